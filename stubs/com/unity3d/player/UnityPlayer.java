// Stand-in for Unity's player (the host engine, not rebuilt here): the game's current activity,
// and UnitySendMessage, which writes one log line (tag "Unity") instead of calling into C#.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	/**
	 * This stays null until something sets it, where Unity's player sets it itself.
	 */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
