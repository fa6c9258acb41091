/*
 * Checks under Robolectric that GoogleAccount lists the account names of one type, and that the
 * account chooser's answer, received by the game activity, is passed on to Unity as a message
 * naming the receiver object and the callback.
 */
package jp.co.belmerel.googleaccount;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import jp.co.belmerel.UnityHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleAccountTest {
	@Test
	public void listsTheAccountsOfAType() {
		UnityHostExample.GameActivity game = UnityHostExample.startGame();
		shadowOf(AccountManager.get(game)).addAccount(new Account("a@gmail.com", "com.google"));
		shadowOf(AccountManager.get(game)).addAccount(new Account("x", "com.other"));
		// Only the com.google account may come back; the com.other one must be filtered out by its
		// type.
		assertArrayEquals(new String[] {"a@gmail.com"}, GoogleAccount.getAccountsByType("com.google"));
	}

	@Test
	public void chooserAnswerReachesUnityThroughTheGameActivity() {
		UnityHostExample.GameActivity game = UnityHostExample.startGame();
		GoogleAccount.newChooseAccount("Accounts", new String[] {"com.google"});
		Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
		shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "a@gmail.com"));
		GoogleAccount.newChooseAccount("Accounts", new String[] {"com.google"});
		// The second chooser is cancelled with null data, which must give chooseAccountFailed()
		// with no argument rather than an error.
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("Accounts.chooseAccountSucceeded(a@gmail.com)", "Accounts.chooseAccountFailed()"),
				UnityHostExample.unityMessages());
		// With both chooser answers already handled, a further result for request code 1 is
		// expected to be declined with false.
		assertFalse(GoogleAccount.handleActivityResult(1, Activity.RESULT_OK, null));
	}
}
