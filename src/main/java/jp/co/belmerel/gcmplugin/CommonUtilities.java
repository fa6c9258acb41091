/*
 * Sends the plug-in's messages to Android's log at debug level.
 */
package jp.co.belmerel.gcmplugin;

public final class CommonUtilities {
	public static void Log(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
