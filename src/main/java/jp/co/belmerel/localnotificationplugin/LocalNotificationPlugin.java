/*
 * Schedules local notifications as wake-up alarms that broadcast to LocalNotificationReceiver at a
 * given Unix time, and cancels them later. ScheduleNotification records each id both in the
 * in-memory list and in a private preferences string set, so ClearNotification can rebuild the
 * full id set after a process restart and cancel each alarm by recreating a matching
 * PendingIntent. CancelNotification first cancels pending alarms, then removes notifications
 * already on screen. Every call goes through UnityPlayer.currentActivity, so a live Unity activity
 * is needed.
 */
package jp.co.belmerel.localnotificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class LocalNotificationPlugin
{
	private boolean bStartService = false;
	/**
	 * Ids scheduled or restored in this process; the same id appears twice when it is scheduled
	 * twice.
	 */
	private ArrayList<Integer> notifications = new ArrayList<Integer>();

	public void Init() 
	{
	}
	
	public void ClearNotification()
	{
		Activity activity = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		// Ids scheduled before the process restarted are only in the preferences.
		for(String id : activity.getSharedPreferences("jp.co.belmerel.localnotification", Context.MODE_PRIVATE).getStringSet("notifyIds", new HashSet<String>()))
			if(!notifications.contains(Integer.valueOf(id))) notifications.add(Integer.valueOf(id));
		for(Integer id : notifications)
		{
			Intent intent = new Intent(activity, LocalNotificationReceiver.class);
			// Alarm matching uses the request code and the intent's class, not its extras, so this
			// bare intent with the same id finds the alarm set in ScheduleNotification.
			PendingIntent sender = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
			// アラームをキャンセル
			alarmManager.cancel(sender);
		}	
	}
		
	public void CancelNotification()
	{
		// cancelAll only removes notifications already posted, so pending alarms are cancelled
		// first or they would still fire later.
		ClearNotification();
		NotificationManager nm
								= (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	
	public void ScheduleNotification(int notifyId, String tickerText, String contentTitle, String contentText, long fireUnixTime)
	{
		// Seconds to milliseconds, as RTC_WAKEUP expects wall-clock milliseconds: 1000 becomes
		// 1000000.
		long when = fireUnixTime*1000;

		Activity activity = UnityPlayer.currentActivity;		
		Intent intent = new Intent(activity, LocalNotificationReceiver.class);
		intent.putExtra("notifyId", notifyId);		
		// Looks up the drawable named app_icon at run time; the result is 0 when no such resource
		// exists.
		int icon = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());
		intent.putExtra("icon", icon);
		intent.putExtra("tickerText", tickerText);
		intent.putExtra("contentTitle", contentTitle);
		intent.putExtra("contentText", contentText);
		intent.putExtra("activity", activity.getClass().getName());

		// The id as request code gives one PendingIntent per id; FLAG_UPDATE_CURRENT swaps in the
		// new extras and set below replaces any earlier alarm for that id.
		PendingIntent sender = PendingIntent.getBroadcast(activity, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
		 
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, when, sender); 		
		
		notifications.add(notifyId);
		SharedPreferences pref = activity.getSharedPreferences("jp.co.belmerel.localnotification", Context.MODE_PRIVATE);
		// Copied because the set returned by getStringSet must not be modified; commit writes the
		// copy synchronously.
		Set<String> ids = new HashSet<String>(pref.getStringSet("notifyIds", new HashSet<String>()));
		ids.add(String.valueOf(notifyId));
		pref.edit().putStringSet("notifyIds", ids).commit();
	}
}
