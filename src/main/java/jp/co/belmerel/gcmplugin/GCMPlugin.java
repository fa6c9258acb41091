/*
 * Stores the sender id and the game activity's class name in private preferences, then asks GCM to
 * register for that sender.
 */
package jp.co.belmerel.gcmplugin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

/** Unity's start for push: keeps the sender id and the game's activity for GCMIntentService, then registers with GCM. */
public class GCMPlugin {
	public static void register(String senderId) {
		Activity activity = UnityPlayer.currentActivity;
		// commit writes the values at once, so they are stored before registration starts.
		activity.getSharedPreferences("013835573394", Context.MODE_PRIVATE).edit()
				.putString("537458326", senderId)
				.putString("9473955", activity.getClass().getName())
				.commit();
		GCMRegistrar.register(activity, senderId);
	}
}
