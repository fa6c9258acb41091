/*
 * Runs when an alarm from LocalNotificationPlugin fires: reads the id, icon, texts and activity
 * class name from the extras and posts a status-bar notification under that id, whose tap opens
 * the named activity. If the class cannot be loaded, the stack trace is printed and nothing is
 * posted.
 */
package jp.co.belmerel.localnotificationplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive (Context context, Intent intent)
	{
		// 0 is used when an extra is absent.
		int notifyId = intent.getIntExtra("notifyId", 0);
		int icon = intent.getIntExtra("icon", 0);
		String tickerText = intent.getStringExtra("tickerText");
		String contentTitle = intent.getStringExtra("contentTitle");
		String contentText = intent.getStringExtra("contentText");
		String activityClassName = intent.getStringExtra("activity");
		
		try {
			Class<?> activityClass = Class.forName(activityClassName);
			
			Notification notification = new Notification();
			notification.icon = icon;   //ステータスバーに表示されるアイコン
			notification.tickerText = tickerText; //通知時に表示されるテキスト
			notification.when = System.currentTimeMillis();  //日付設定

			Intent newIntent = new Intent(context,activityClass);
			// Request code 0 and no flags, so notifications that open the same activity share one
			// content PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newIntent, 0);
			notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);  //Activity起動のIntent設定
			//通知要求
			NotificationManager nm 
					= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting under the alarm's id means a later notification with the same id replaces
			// this one.
			nm.notify(notifyId, notification);		
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
