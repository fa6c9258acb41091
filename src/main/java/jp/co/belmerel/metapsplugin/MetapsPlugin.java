/*
 * Static entry points that Unity calls to drive the Metaps SDK against
 * UnityPlayer.currentActivity. Each call wraps its SDK work in a try block. Initialize is the only
 * one that reports a failure, by returning false. The others swallow any exception silently.
 */
package jp.co.belmerel.metapsplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import net.metaps.sdk.Factory;
import net.metaps.sdk.FeaturedAppDialog;

public class MetapsPlugin 
{
	public static boolean Initialize(String userId, String appId, String secretKey, boolean bTest)
	{
		Activity activity = UnityPlayer.currentActivity;
		
		// The SDK takes the test mode as an int, so true becomes 1 and false becomes 0.
		int testFlag = 1;
		if ( !bTest )
			testFlag = 0;

		try
		{
			Factory.initialize(activity, null, userId, appId, secretKey, testFlag);
		}
		catch ( Exception e )
		{
			return false;
		}
		
		return true;
	}
	
	public static void RunInstallReport()
	{
		try
		{
			Factory.runInstallReport();
		}
		catch ( Exception e )
		{
		}
	}
	
	public static void LaunchOfferWall(String endUserId, String scenario)
	{
		Activity activity = UnityPlayer.currentActivity;
		try
		{
			Factory.launchOfferWall(activity, endUserId, scenario);
		}
		catch ( Exception e )
		{
		}
	}
	
	public static void ShowFeaturedDialog(String endUserId, String scenario)
	{
		Activity activity = UnityPlayer.currentActivity;
		try
		{
			// prepare is called with the user and scenario before show displays the dialog.
			FeaturedAppDialog.prepare(endUserId, scenario);
			FeaturedAppDialog.show(activity, null);
		}
		catch ( Exception e )
		{
		}
	}
}
