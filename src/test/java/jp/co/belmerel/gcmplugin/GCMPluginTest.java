/*
 * Tests GCMPlugin and GCMIntentService under Robolectric. Before each test the game starts and
 * registers sender sender-1, and the REGISTER request this sends is checked and consumed. Each
 * test then delivers GCM intents to the service through UnityHostExample.deliverToGcmService and
 * compares the lines GCMIntentService logged for each delivery. The notification test also checks
 * what the service posts to the status bar.
 */
package jp.co.belmerel.gcmplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import jp.co.belmerel.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/** Plays GCM: its answers are delivered to GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class GCMPluginTest {
	private UnityHostExample.GameActivity game;

	@Before
	public void register() {
		game = UnityHostExample.startGame();
		GCMPlugin.register("sender-1");
		// Reading the request here removes it from the started services, so a later
		// assertRegisterRequest sees only a new one.
		assertRegisterRequest();
	}

	private void assertRegisterRequest() {
		Intent request = shadowOf(game.getApplication()).getNextStartedService();
		// The request must go to GCM's package with the sender id, and must carry an "app"
		// parcelable.
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("sender-1", request.getStringExtra("sender"));
		assertNotNull(request.getParcelableExtra("app"));
	}

	/**
	 * extras are name, value pairs. For example, ("text", "Event starts!") becomes one string
	 * extra, and an odd count throws. The log is cleared first, so only this delivery's lines are
	 * returned.
	 */
	private List<String> deliver(String action, String... extras) throws InterruptedException {
		Intent intent = new Intent(action);
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		ShadowLog.clear();
		UnityHostExample.deliverToGcmService(intent);
		return UnityHostExample.logs("GCMIntentService");
	}

	@Test
	public void registrationReachesOnRegistered() throws Exception {
		assertEquals(Arrays.asList("Device registered: regId = reg-1"),
				deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-1"));
	}

	@Test
	public void messageIsShownAsANotificationThatOpensTheGame() throws Exception {
		deliver("com.google.android.c2dm.intent.RECEIVE", "text", "Event starts!");
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		// The icon is the game's app_icon drawable. Tapping the notification opens the activity
		// whose class register saved.
		assertEquals(game.getResources().getIdentifier("app_icon", "drawable", game.getPackageName()), notification.icon);
		assertEquals("Unity Plugins", shadowOf(notification).getContentTitle());
		assertEquals("Event starts!", shadowOf(notification).getContentText());
		assertEquals(UnityHostExample.GameActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void otherEventsReachTheirHandlersAndARecoverableErrorRegistersAgain() throws Exception {
		String registration = "com.google.android.c2dm.intent.REGISTRATION";
		// An "unregistered" extra logs two lines, the second of which ignores the unregister.
		assertEquals(Arrays.asList("Device unregistered", "Ignoring unregister callback"), deliver(registration, "unregistered", "reg-1"));
		assertEquals(Arrays.asList("Received error: ACCOUNT_MISSING"), deliver(registration, "error", "ACCOUNT_MISSING"));
		assertEquals(Arrays.asList("Received deleted messages notification"),
				deliver("com.google.android.c2dm.intent.RECEIVE", "message_type", "deleted_messages", "total_deleted", "3"));
		// A recoverable error must lead to a fresh REGISTER request for sender-1, passing the same
		// checks as the one made after register.
		assertEquals(Arrays.asList("Received recoverable error: SERVICE_NOT_AVAILABLE"), deliver(registration, "error", "SERVICE_NOT_AVAILABLE"));
		assertRegisterRequest();
	}
}
