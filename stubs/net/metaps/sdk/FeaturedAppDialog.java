// Stand-in for the Metaps SDK's featured-app dialog (an ad service, not rebuilt here): logs the
// calls (tag "Metaps") instead of showing an ad.
package net.metaps.sdk;

import android.app.Activity;

public class FeaturedAppDialog {
	private static String prepared;

	public static void prepare(String endUserId, String scenario) {
		Factory.log("FeaturedAppDialog.prepare(" + endUserId + "," + scenario + ")");
		prepared = endUserId + "," + scenario;
	}

	public static void show(Activity activity, Object listener) {
		if (prepared == null) {
			throw new IllegalStateException("show before prepare");
		}
		Factory.log("FeaturedAppDialog.show(" + prepared + ")");
		prepared = null;
	}
}
