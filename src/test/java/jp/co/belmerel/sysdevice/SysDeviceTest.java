/*
 * Checks SysDevice's URL check, free space and device id against Robolectric's package manager,
 * StatFs and telephony shadows.
 */
package jp.co.belmerel.sysdevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import jp.co.belmerel.UnityHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SysDeviceTest {
	@Test
	public void canOpenUrlOnlyWhenAnActivityTakesIt() {
		UnityHostExample.GameActivity game = UnityHostExample.startGame();
		// With no activity resolving a VIEW intent for the URL, the answer is false.
		assertFalse(SysDevice.CanOpenURL("twitter://post"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.twitter";
		info.activityInfo.name = "Composer";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://post")), info);
		assertTrue(SysDevice.CanOpenURL("twitter://post"));
	}

	@Test
	public void freeSizeIsBlockSizeTimesAvailableBlocksAndZeroForNull() {
		UnityHostExample.GameActivity game = UnityHostExample.startGame();
		ShadowStatFs.registerStats(game.getFilesDir(), 100, 50, 30);
		// registerStats gives 100 total, 50 free and 30 available blocks; with Robolectric's
		// 4096-byte block size the expected size is 4096 × 30 = 122880, so free space counts
		// available blocks rather than free ones.
		assertEquals(4096L * 30, SysDevice.GetFreeSize(game.getFilesDir().getPath()));
		// A null path gives 0 rather than an exception.
		assertEquals(0L, SysDevice.GetFreeSize(null));
	}

	@Test
	public void deviceIdIsTelephonysElseAndroidId() {
		UnityHostExample.GameActivity game = UnityHostExample.startGame();
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
		assertEquals("android-id", SysDevice.GetDeviceID());
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-1");
		// Once telephony reports an id, it takes precedence over ANDROID_ID.
		assertEquals("imei-1", SysDevice.GetDeviceID());
	}
}
