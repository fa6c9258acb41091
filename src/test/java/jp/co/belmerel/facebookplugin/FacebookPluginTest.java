/*
 * Tests FacebookPlugin's login, its session reuse and its logout under Robolectric. Each test
 * clears the active session, starts the game and inits the plug-in. The login helper then runs
 * FacebookPluginActivity from the intent login started and answers its login screen with the
 * chosen result code.
 */
package jp.co.belmerel.facebookplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.Session;

import jp.co.belmerel.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {
	private UnityHostExample.GameActivity game;

	@Before
	public void startGame() {
		// The active session is static and outlives a test, so it is cleared before the game
		// starts.
		Session.setActiveSession(null);
		game = UnityHostExample.startGame();
		FacebookPlugin.init("app-id");
	}

	/** login(bWrite) through FacebookPluginActivity, the login screen answering resultCode. */
	private FacebookPluginActivity login(boolean bWrite, int resultCode) {
		FacebookPlugin.login(bWrite);
		// Login state 1 marks a login in progress before the activity has run.
		assertEquals(1, FacebookPlugin.getLoginWork());
		FacebookPluginActivity activity = Robolectric.buildActivity(FacebookPluginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, null);
		// Clears the game's started activities, so a later check for a new start sees only the
		// ones that follow.
		shadowOf(game).clearNextStartedActivities();
		return activity;
	}

	@Test
	public void loginForReadThenForWriteOnTheOpenSession() {
		assertFalse(FacebookPlugin.isLogin());
		assertTrue(login(false, Activity.RESULT_OK).isFinishing());
		assertEquals(2, FacebookPlugin.getLoginWork());
		assertTrue(FacebookPlugin.isLogin());
		String readToken = FacebookPlugin.getAccessToken();
		// Asking again for permissions the open session already holds starts no activity and keeps
		// state 2.
		FacebookPlugin.login(false);
		assertEquals(2, FacebookPlugin.getLoginWork());
		assertNull(shadowOf(game).getNextStartedActivity());
		login(true, Activity.RESULT_OK);
		assertEquals(2, FacebookPlugin.getLoginWork());
		// After the write login, the session still holds the read permissions.
		assertTrue(FacebookPlugin.ContainsPermission(Session.getActiveSession(), false));
		// Widening the session's permissions gives a new access token.
		assertNotEquals(readToken, FacebookPlugin.getAccessToken());
	}

	@Test
	public void refusedLoginLeavesNoSession() {
		assertTrue(login(false, Activity.RESULT_CANCELED).isFinishing());
		assertEquals(0, FacebookPlugin.getLoginWork());
		assertFalse(FacebookPlugin.isLogin());
	}

	@Test
	public void initReopensTheCachedSessionUntilLogout() {
		login(false, Activity.RESULT_OK);
		String token = FacebookPlugin.getAccessToken();
		// Drops the active session, so init has to find the cached session on its own.
		Session.setActiveSession(null);
		FacebookPlugin.init("app-id");
		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(FacebookPlugin.isLogin());
		assertEquals(token, FacebookPlugin.getAccessToken());
		FacebookPlugin.logout();
		assertFalse(FacebookPlugin.isLogin());
		// Logout clears the token to an empty string, and the init below no longer reopens a
		// session.
		assertEquals("", FacebookPlugin.getAccessToken());
		FacebookPlugin.init("app-id");
		assertFalse(FacebookPlugin.isLogin());
	}
}
