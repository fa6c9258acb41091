/*
 * Push-notification service for the GCM client library, which calls these hooks on registration,
 * unregistration, messages and errors. All hooks except onMessage only log through
 * CommonUtilities. The sender ID and the activity class to open are both read from one private
 * SharedPreferences file, so they must be stored there before messages arrive. onMessage takes the
 * "text" extra, and generateNotification turns it into a status-bar notification titled with the
 * app name that opens that activity when tapped.
 */
package jp.co.belmerel.gcmplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
    /**
     * Log tag passed to CommonUtilities.Log by every hook.
     */
    private static final String TAG = "GCMIntentService";
    @Override
    protected String [] getSenderIds(Context context) {
    	
    	SharedPreferences pref = getSharedPreferences("013835573394", Context.MODE_PRIVATE);
    	// Returns a one-element array; if the key was never stored, that element is the default ""
    	// and the array is not empty.
    	String [] strings = {pref.getString("537458326", "")};
        return strings;
    }

    /**
     * 端末登録時の処理
     *
     * @param context  実行時のコンテキスト
     * @param registrationId 登録ID
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	CommonUtilities.Log( TAG, "Device registered: regId = " + registrationId);
    }

    /**
     * 端末登録解除時の処理
     *
     * @param context  実行時のコンテキスト
     * @param registrationId 登録ID
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        
    	CommonUtilities.Log( TAG, "Device unregistered");
        // Only logs in either case; no state is changed here.
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
        	CommonUtilities.Log( TAG, "Ignoring unregister callback");
        }
    }

    /**
     * プッシュ通知メッセージの処理
     *
     * @param context  実行時のコンテキスト
     * @param intent   Intent
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        // メッセージ処理
    	CommonUtilities.Log( TAG, "Received message");
        // getStringExtra gives null when the message has no "text" extra, and that null is passed
        // on as the notification text.
        String message = intent.getStringExtra("text");
        generateNotification(context, message);
    }

    /**
     * サーバ側で削除されたメッセージの通知
     *
     * @param context  実行時のコンテキスト
     * @param total    total
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
    	CommonUtilities.Log( TAG, "Received deleted messages notification");
    }

    /**
     * エラー時処理
     *
     * @param context  実行時のコンテキスト
     * @param errorId  errorId
     */
    @Override
    public void onError(Context context, String errorId) {
        // エラー処理
    	CommonUtilities.Log( TAG, "Received error: " + errorId);
    }

    /**
     * 回復可能なエラー時処理
     *
     * @param context  実行時のコンテキスト
     * @param errorId  errorId
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        //リカバリ処理
    	CommonUtilities.Log( TAG, "Received recoverable error: " + errorId);
        // The base class's answer decides whether the library retries the failed operation.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * プッシュ通知の受信を表示
     *
     * @param context  実行時のコンテキスト
     * @param message  message
     */
    private static void generateNotification(Context context, String message) {
    	try
    	{
    		SharedPreferences pref = context.getSharedPreferences("013835573394", Context.MODE_PRIVATE);
    		// The class name comes from preferences; if it is absent or names no loadable class,
    		// ClassNotFoundException jumps to the catch and no notification is shown.
    		Class<?> cls = Class.forName(pref.getString("9473955", ""));
	        // パラメータの取得
	        Resources res = context.getResources();
	        // getIdentifier looks the resource up by name in this package at run time and yields 0
	        // when no such resource exists.
	        int icon = res.getIdentifier( "app_icon" , "drawable" , context.getPackageName());
	        final long when = System.currentTimeMillis();
	        String title = res.getString(res.getIdentifier( "app_name" , "string" , context.getPackageName()));
	        
	        // ステータスバーにプッシュ通知
	        Intent notificationIntent = new Intent(context, cls);
	        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity and drops
	        // the activities above it, instead of stacking a new copy.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent intent =
	            PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
	        Notification notification = new Notification(icon, message, when);
	        // The Notification constructor sets the icon, ticker text and time; this call sets the
	        // expanded title, text and tap action.
	        notification.setLatestEventInfo(context, title, message, intent);
	        // AUTO_CANCEL removes the notification once the user taps it.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
	        // 通知
	        NotificationManager notificationManager =
	            (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
	        // The id is always 0, so each new message replaces the previous notification instead
	        // of adding another.
	        notificationManager.notify(0, notification);
    	}
    	catch( ClassNotFoundException e )
    	{
    		// Only a missing class is handled here; the failure is printed and the message is
    		// dropped.
    		e.printStackTrace();
    	}
    }
}
