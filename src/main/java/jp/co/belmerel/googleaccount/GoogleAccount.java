/*
 * Lets Unity list device accounts by type and show the system account picker, reporting the choice
 * back through UnitySendMessage. newChooseAccount stores the target GameObject name and starts the
 * picker. The hosting activity must forward its onActivityResult to handleActivityResult, which
 * answers that object.
 */
package jp.co.belmerel.googleaccount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class GoogleAccount {
	/**
	 * Shared between the two calls; a second newChooseAccount before the result arrives redirects
	 * the answer.
	 */
	private static String callbackGo;
	private static final int RC_REQUEST = 11001;
	public static String[] getAccountsByType( String type )
	{
		AccountManager manager = AccountManager.get(UnityPlayer.currentActivity);
		Account[] accounts = manager.getAccountsByType(type);
		// The result is an empty array when no account of the type exists.
		String[] account_array = new String[accounts.length];
		for (int i = 0; i < accounts.length ; ++i ) {
			account_array[i] = accounts[i].name;
		}
		return account_array;
	}
	public static void newChooseAccount( String goName , String[] accountTypes )
	{
		callbackGo = goName;
		// The null filters allow any account of the given types, and the true argument always
		// shows the picker, even when only one account is available.
		Intent intent = AccountManager.newChooseAccountIntent(
				null, 
				null, 
				accountTypes, 
				true, 
				null, 
				null, 
				null, 
				null);
		UnityPlayer.currentActivity.startActivityForResult( intent , RC_REQUEST );
	}
	public static boolean handleActivityResult( int requestCode, int resultCode, final Intent data )
	{
		boolean retValue = false;
		// True tells the caller the result belonged to the picker; other request codes are left
		// untouched.
		if( requestCode == RC_REQUEST )
		{
			retValue = true;
			if (resultCode == Activity.RESULT_OK) {
				String accountName = data.getStringExtra( AccountManager.KEY_ACCOUNT_NAME );
				UnityPlayer.UnitySendMessage( callbackGo , "chooseAccountSucceeded" , accountName );
	        } else {
				// Cancel or any other non-OK code yields an empty string argument.
				UnityPlayer.UnitySendMessage( callbackGo , "chooseAccountFailed" , "" );
	        }
		}
		return retValue;
	}
}
