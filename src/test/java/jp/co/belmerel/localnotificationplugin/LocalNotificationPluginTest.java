/*
 * Checks that LocalNotificationPlugin schedules a wake-up alarm whose broadcast posts a
 * notification that opens GameActivity. It also checks that clearing drops the scheduled alarms,
 * while cancelling also removes notifications already shown. CancelNotification is called on a
 * fresh plugin object, so the scheduled alarms must be found without the first object's fields.
 */
package jp.co.belmerel.localnotificationplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import jp.co.belmerel.UnityHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
	@Test
	public void scheduledAlarmFiresTheNotificationThatOpensTheGame() throws Exception {
		UnityHostExample.GameActivity game = UnityHostExample.startGame();
		// The last argument is taken in seconds: 2000000000 becomes a trigger time of
		// 2000000000000 milliseconds.
		new LocalNotificationPlugin().ScheduleNotification(3, "ticker", "title", "text", 2000000000L);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(2000000000000L, alarm.triggerAtTime);
		alarm.operation.send();
		// Sending the alarm's PendingIntent delivers the broadcast, and idling the main looper
		// lets the notification be posted before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The notification id is the first argument given to ScheduleNotification, here 3.
		Notification notification = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
		assertEquals("ticker", notification.tickerText);
		// The small icon is the app's drawable named app_icon.
		assertEquals(game.getResources().getIdentifier("app_icon", "drawable", game.getPackageName()), notification.icon);
		assertEquals("title", shadowOf(notification).getContentTitle());
		assertEquals("text", shadowOf(notification).getContentText());
		assertEquals(UnityHostExample.GameActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void clearCancelsAlarmsAndCancelAfterARestartAlsoRemovesShownNotifications() {
		UnityHostExample.GameActivity game = UnityHostExample.startGame();
		LocalNotificationPlugin plugin = new LocalNotificationPlugin();
		// Clearing when nothing is scheduled is expected not to throw.
		plugin.ClearNotification();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		manager.notify(9, new Notification());
		plugin.ScheduleNotification(1, "a", "a", "a", 2000000000L);
		plugin.ScheduleNotification(2, "b", "b", "b", 2000000100L);
		plugin.ClearNotification();
		assertEquals(0, alarms.getScheduledAlarms().size());
		// Notification 9 was posted straight to the manager, and ClearNotification leaves it
		// shown.
		assertEquals(1, notifications.size());
		plugin.ScheduleNotification(1, "a", "a", "a", 2000000000L);
		new LocalNotificationPlugin().CancelNotification();
		assertEquals(0, alarms.getScheduledAlarms().size());
		// CancelNotification removes both the rescheduled alarm and every shown notification, 9
		// included.
		assertEquals(0, notifications.size());
	}
}
