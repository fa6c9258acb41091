/*
 * Runs as one Robolectric test, with the game activity standing in for Unity's. startGame makes it
 * UnityPlayer.currentActivity and clears the log. play then calls each plug-in in turn, answering
 * any screens they open and firing their alarms and intents by hand. show prints each answer with
 * the Unity, Metaps and GCMIntentService log lines gathered since the last print, then clears the
 * log. The other helpers wait for worker threads and services, and the plug-in tests reuse them.
 */
package jp.co.belmerel;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.PlayBillingService;
import com.twitter.TwitterOAuthServer;
import com.unity3d.player.UnityPlayer;

import jp.co.belmerel.facebookplugin.FacebookPlugin;
import jp.co.belmerel.facebookplugin.FacebookPluginActivity;
import jp.co.belmerel.gcmplugin.GCMIntentService;
import jp.co.belmerel.gcmplugin.GCMPlugin;
import jp.co.belmerel.googleaccount.GoogleAccount;
import jp.co.belmerel.inappbillingplugin.IABActivity;
import jp.co.belmerel.inappbillingplugin.InAppBillingPlugin;
import jp.co.belmerel.localnotificationplugin.LocalNotificationPlugin;
import jp.co.belmerel.mailclientview.MailClientView;
import jp.co.belmerel.mailclientview.MailClientViewActivity;
import jp.co.belmerel.metapsplugin.MetapsPlugin;
import jp.co.belmerel.photoalbumplugin.PhotoAlbumPlugin;
import jp.co.belmerel.sysalert.SysAlert;
import jp.co.belmerel.sysdevice.SysDevice;
import jp.co.belmerel.twitterplugin.TwitterPlugin;
import jp.co.belmerel.twitterplugin.TwitterPluginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the Unity game (the host's part) and calls each plug-in once as C# would,
 * printing what it returns and what reached Unity through UnitySendMessage.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/** The game's activity: Unity's current activity, handing its results to the plug-ins. */
	public static class GameActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The plug-ins use UnityPlayer.currentActivity, so the game must exist before any
			// plug-in call.
			UnityPlayer.currentActivity = this;
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only GoogleAccount's answers are passed on. Results for the other plug-ins go to
			// their own activities.
			GoogleAccount.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/** Starts the game: its activity becomes UnityPlayer.currentActivity. */
	public static GameActivity startGame() {
		// Clearing first means logs and unityMessages see only what this game produced.
		ShadowLog.clear();
		return Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** What was logged under the tag since the last clear. */
	public static List<String> logs(String tag) {
		List<String> out = new ArrayList<String>();
		// Only the message text is kept. The tag is already known and the level is dropped.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
		return out;
	}

	/** What reached Unity (UnitySendMessage lines) since the last call. */
	public static List<String> unityMessages() {
		List<String> out = logs("Unity");
		// Clears every tag, not just Unity, so the next call starts from an empty log.
		ShadowLog.clear();
		return out;
	}

	/** Waits for an answer from a worker thread to reach Unity on the main thread. */
	public static List<String> awaitUnity() throws InterruptedException {
		waitForUnity();
		return unityMessages();
	}

	private static void waitForUnity() throws InterruptedException {
		// Polls at most 500 times, 10 ms apart (about 5 s). Each pass runs the main thread's
		// queued tasks, such as IabHelper's posted answers. It returns when any Unity line
		// appears, and does not fail on timeout.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").isEmpty(); ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Makes the store the device's Play billing service. */
	public static void installBillingService(Activity game, PlayBillingService store) {
		// Binding to the same intent that IabHelper.startSetup builds now connects to store.
		shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), store);
	}

	/** Plays GCM: delivers its intent to GCMIntentService and waits until the service has handled it. */
	public static void deliverToGcmService(Intent gcm) throws InterruptedException {
		// Creates the service and starts it with flags 0 and start id 1. It then polls every 10
		// ms, up to about 5 s, until the service stops itself, and returns quietly if it never
		// does.
		Service service = Robolectric.buildService(GCMIntentService.class, gcm).create().startCommand(0, 1).get();
		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); ++i) Thread.sleep(10);
	}

	/** Prints a call's answer, then what reached Unity, the Metaps SDK and GCMIntentService's log. */
	static void show(String call, Object result) {
		// Runs queued main-thread work first, so any lines it logs are printed with this call.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(call + " -> " + result);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.matches("Unity|Metaps|GCMIntentService")) System.out.println("    " + item.tag + ": " + item.msg);
		}
		// Clears the log so the next show prints only lines logged after this one.
		ShadowLog.clear();
	}

	static void showAnswer(String call) throws InterruptedException {
		// Blocks until an answer from a worker thread reaches Unity, or about 5 s pass.
		waitForUnity();
		show(call, "");
	}

	@Test
	public void play() throws Exception {
		GameActivity game = startGame();
		// Gives the files directory 1000 blocks, 500 free and 400 available, for GetFreeSize.
		ShadowStatFs.registerStats(game.getFilesDir(), 1000, 500, 400);
		// Sets a known ANDROID_ID before GetDeviceID is called.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		// One Google-type account, for getAccountsByType and the account chooser below.
		shadowOf(AccountManager.get(game)).addAccount(new Account("player@example.com", "com.google"));

		show("SysDevice.CanOpenURL(market://x)", SysDevice.CanOpenURL("market://x"));
		show("SysDevice.GetFreeSize(filesDir)", SysDevice.GetFreeSize(game.getFilesDir().getPath()));
		show("SysDevice.GetDeviceID()", SysDevice.GetDeviceID());

		SysAlert alert = new SysAlert();
		alert.Init("AlertReceiver", "OnAlertButton");
		alert.Show2Button("Save before quitting?", "Yes", "No");
		// Runs queued main-thread work, so a dialog shown from a posted task exists before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		show("SysAlert.Show2Button, the player taps Yes", "");

		File image = new File(game.getFilesDir(), "screenshot.png");
		// Writes a real 8×8 PNG, used by both the photo album save and the mail attachment.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
		PhotoAlbumPlugin.SaveFromPath(image.getPath());
		show("PhotoAlbumPlugin.SaveFromPath, MediaStore inserts", shadowOf(game.getContentResolver()).getInsertStatements().size());

		LocalNotificationPlugin notifications = new LocalNotificationPlugin();
		// The fire time is in seconds since the epoch, 60 s from now.
		notifications.ScheduleNotification(7, "Stamina full", "Game", "Your stamina is full", System.currentTimeMillis() / 1000 + 60);
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		// Fires the scheduled alarm's pending intent at once instead of waiting a minute.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		show("LocalNotificationPlugin.ScheduleNotification(7), the alarm fires", shadowOf(manager).getNotification(7).tickerText);
		notifications.CancelNotification();
		// Prints how many alarms remain scheduled after the cancel.
		show("LocalNotificationPlugin.CancelNotification(), alarms", shadowOf(alarms).getScheduledAlarms().size());

		MailClientView mail = new MailClientView();
		mail.popUpMailDialogWithMessage("Join me!", "Invitation", "friend@example.com", image.getPath());
		// The mail dialog starts MailClientViewActivity from the game. That intent builds the
		// activity here.
		Activity mailActivity = Robolectric.buildActivity(MailClientViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		// Answers the mail app's screen with RESULT_OK, as if the mail had been sent.
		shadowOf(mailActivity).receiveResult(shadowOf(mailActivity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		show("MailClientView.popUpMailDialogWithMessage, the mail is sent; completed", mail.isMailDialogCompleted());

		show("GoogleAccount.getAccountsByType(com.google)", String.join(",", GoogleAccount.getAccountsByType("com.google")));
		GoogleAccount.newChooseAccount("AccountReceiver", new String[] {"com.google"});
		// Acts as the account chooser returning a picked name. GameActivity.onActivityResult hands
		// it to GoogleAccount.
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
		show("GoogleAccount.newChooseAccount, the player picks an account", "");

		MetapsPlugin.Initialize("user1", "app1", "secret", true);
		MetapsPlugin.RunInstallReport();
		MetapsPlugin.LaunchOfferWall("user1", "scenario1");
		MetapsPlugin.ShowFeaturedDialog("user1", "scenario1");
		show("MetapsPlugin.Initialize, RunInstallReport, LaunchOfferWall, ShowFeaturedDialog", "");

		// The device's Play Store billing service, as a new device has it: it sells nothing and nothing is paid.
		installBillingService(game, new PlayBillingService(game));
		InAppBillingPlugin billing = InAppBillingPlugin.getInstance();
		billing.setReceiver("IABReceiver");
		billing.init();
		// Setup is answered from the service connection, so this waits for its message.
		showAnswer("InAppBillingPlugin.init()");
		billing.queryDetails(new String[] {"gem_pack"});
		showAnswer("InAppBillingPlugin.queryDetails(gem_pack)");
		billing.purchaseProduct("gem_pack", "payload");
		// purchaseProduct starts IABActivity from the game, and running that activity starts the
		// purchase.
		Robolectric.buildActivity(IABActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		show("InAppBillingPlugin.purchaseProduct(gem_pack)", "");
		billing.consumeProduct("gem_pack");
		show("InAppBillingPlugin.consumeProduct(gem_pack)", "");
		// Unbinds the billing service before the next plug-in.
		billing.unbindService();

		FacebookPlugin.init("fb-app-id");
		FacebookPlugin.login(false);
		// login starts FacebookPluginActivity from the game. Building it opens the session, which
		// starts the login screen.
		Activity facebook = Robolectric.buildActivity(FacebookPluginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		// Answers the login screen with RESULT_OK, so the session opens and call sets the login
		// state.
		shadowOf(facebook).receiveResult(shadowOf(facebook).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		show("FacebookPlugin.login(false), the player accepts; getLoginWork(), getAccessToken()", FacebookPlugin.getLoginWork() + ", " + FacebookPlugin.getAccessToken());
		FacebookPlugin.logout();
		show("FacebookPlugin.logout(); isLogin()", FacebookPlugin.isLogin());

		// Starts the local OAuth server before the plug-in is set up.
		TwitterOAuthServer.start();
		TwitterPlugin.init("consumer-key", "consumer-secret");
		TwitterPlugin.login("game://twitter");
		// login starts the authorisation page for result, with the page address in its auth_url
		// extra.
		Intent page = shadowOf(game).getNextStartedActivityForResult().intent;
		show("TwitterPlugin.login, the page shows " + page.getStringExtra("auth_url") + "; getLoginWork()", TwitterPlugin.getLoginWork());
		WebView webView = (WebView) ((ViewGroup) Robolectric.buildActivity(TwitterPluginActivity.class, page).setup().get().findViewById(android.R.id.content)).getChildAt(0);
		// Acts as the page redirecting to the callback URL with verifier v1.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "game://twitter?oauth_verifier=v1");
		// Polls every 10 ms, for about 5 s at most, while the login state is still 1.
		for (int i = 0; i < 500 && TwitterPlugin.getLoginWork() == 1; ++i) Thread.sleep(10);
		show("  the player authorises; getLoginWork()", TwitterPlugin.getLoginWork());
		show("TwitterPlugin.isLogin(), getAccessToken(), getAccessSecret()", TwitterPlugin.isLogin() + ", " + TwitterPlugin.getAccessToken() + ", " + TwitterPlugin.getAccessSecret());
		TwitterPlugin.logout();
		show("TwitterPlugin.logout(); isLogin()", TwitterPlugin.isLogin());

		// Clears earlier service starts so the next one read is GCM's registration request.
		shadowOf(game.getApplication()).clearStartedServices();
		GCMPlugin.register("123456789");
		show("GCMPlugin.register(123456789), to GCM", shadowOf(game.getApplication()).getNextStartedService().getStringExtra("sender"));
		// GCM's registration answer is delivered first, then a pushed message.
		for (Intent gcm : new Intent[] {new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"),
				new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", "A new event has started!")}) {
			deliverToGcmService(gcm);
		}
		// Prints the text of the status bar notification with id 0.
		show("GCM answers and pushes a message; the status bar shows", shadowOf(shadowOf(manager).getNotification(0)).getContentText());
	}
}
