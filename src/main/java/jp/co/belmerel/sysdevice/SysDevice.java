/*
 * Static device queries for Unity: whether any installed activity can view a URL, the free bytes
 * on the file system holding a path, and a device identifier.
 */
package jp.co.belmerel.sysdevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

public class SysDevice {

	public static boolean CanOpenURL(String url)
	{
		final Activity activity = UnityPlayer.currentActivity;
		PackageManager pm = activity.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// MATCH_DEFAULT_ONLY limits the search to activities that accept the default category, the
		// ones startActivity can reach with this implicit intent.
		ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return (info != null);
	}
	
	public static long GetFreeSize(String path)
	{
		long size = 0;
		if(path != null)
		{
			StatFs stat = new StatFs(path);
			long bkSize = stat.getBlockSize();
			long avaBlocks = stat.getAvailableBlocks();
			// For example 4096-byte blocks times 1000 available blocks gives 4096000 bytes; a null
			// path gives 0.
			size = bkSize * avaBlocks;
		}
		
		return size;
	}
	
	public static String GetDeviceID()
	{
        TelephonyManager manager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String ret =  manager.getDeviceId();
        // Falls back to Settings.Secure.ANDROID_ID when the telephony id is null or empty.
        if( ret == null || ret.isEmpty()) {
        	ret = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID); 
        }
        
        return ret;
	}
}
