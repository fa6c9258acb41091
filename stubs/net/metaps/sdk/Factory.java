// Stand-in for the Metaps offer-wall SDK (an ad service, not rebuilt here): initialize keeps what it
// is given, and each call writes a log line (tag "Metaps") instead of reaching Metaps' servers.
package net.metaps.sdk;

import android.app.Activity;
import android.util.Log;

public class Factory {
	static String userId;
	static String appId;
	static int testMode;

	public static void initialize(Activity activity, Object receiver, String userId, String appId, String secretKey, int testMode) {
		if (appId == null || appId.isEmpty() || secretKey == null || secretKey.isEmpty()) {
			throw new IllegalArgumentException("app id and secret key are required");
		}
		Factory.userId = userId;
		Factory.appId = appId;
		Factory.testMode = testMode;
		log("initialize(" + userId + "," + appId + "," + testMode + ")");
	}

	public static void runInstallReport() {
		log("runInstallReport()");
	}

	public static void launchOfferWall(Activity activity, String endUserId, String scenario) {
		log("launchOfferWall(" + endUserId + "," + scenario + ")");
	}

	static void log(String call) {
		if (appId == null) {
			throw new IllegalStateException(call + " before initialize");
		}
		Log.i("Metaps", call);
	}
}
