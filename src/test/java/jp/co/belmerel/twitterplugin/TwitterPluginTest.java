/*
 * Checks TwitterPlugin's browser login against TwitterOAuthServer. login starts
 * TwitterPluginActivity, whose WebView shows the authorize page, and the redirect to the callback
 * URL finishes that page and sets off the token exchange. getLoginWork serves as the login state:
 * 0 after logout or a denial, 1 while the page is in progress, 2 with a stored access token, and 3
 * after a failure.
 */
package jp.co.belmerel.twitterplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.twitter.TwitterOAuthServer;

import jp.co.belmerel.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterPluginTest {
	private UnityHostExample.GameActivity game;

	@Before
	public void startGame() throws Exception {
		TwitterOAuthServer.start();
		game = UnityHostExample.startGame();
		TwitterPlugin.init("consumer-key", "consumer-secret");
	}

	/** login, then the page redirects to the callback URL with the query given. */
	private void loginThroughThePage(String redirectQuery) {
		TwitterPlugin.login("game://twitter");
		assertEquals(1, TwitterPlugin.getLoginWork());
		// The page is built from the intent the plugin started for result on the game activity.
		TwitterPluginActivity page = Robolectric.buildActivity(TwitterPluginActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/oauth/authorize?oauth_token="));
		// The WebView client must claim the callback URL by returning true instead of loading it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "game://twitter?" + redirectQuery));
		assertTrue(page.isFinishing());
	}

	@Test
	public void browserLoginSavesTheTokenAndTheNextLoginUsesIt() throws Exception {
		assertFalse(TwitterPlugin.isLogin());
		loginThroughThePage("oauth_token=t&oauth_verifier=v1");
		// The exchange finishes off the test thread, so the state is polled for up to 500 × 10 ms,
		// that is five seconds.
		for (int i = 0; i < 500 && TwitterPlugin.getLoginWork() != 2; ++i) Thread.sleep(10);
		assertEquals(2, TwitterPlugin.getLoginWork());
		assertTrue(TwitterPlugin.isLogin());
		assertEquals(TwitterOAuthServer.accessTokens.get(TwitterPlugin.getAccessToken()), TwitterPlugin.getAccessSecret());
		TwitterPlugin.init("consumer-key", "consumer-secret");
		// After a second init, the saved token makes login go straight to state 2 without opening
		// a page.
		TwitterPlugin.login("game://twitter");
		assertEquals(2, TwitterPlugin.getLoginWork());
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		TwitterPlugin.logout();
		assertEquals(0, TwitterPlugin.getLoginWork());
		assertFalse(TwitterPlugin.isLogin());
		assertNull(TwitterPlugin.getAccessToken());
	}

	@Test
	public void refusedAuthorisationAndRefusedTokens() throws Exception {
		loginThroughThePage("oauth_verifier=v1");
		TwitterPlugin.storeAccessToken("v1"); // the first exchange spends the request token
		for (int i = 0; i < 500 && TwitterPlugin.getLoginWork() != 3; ++i) Thread.sleep(10);
		assertEquals(3, TwitterPlugin.getLoginWork());
		TwitterPlugin.logout();
		// A denial ends at state 0 with no exchange.
		loginThroughThePage("denied=abc");
		assertEquals(0, TwitterPlugin.getLoginWork());
		assertFalse(TwitterPlugin.isLogin());
		TwitterPlugin.init("", "");
		TwitterPlugin.login("game://twitter");
		// With empty keys, login fails at once with state 3.
		assertEquals(3, TwitterPlugin.getLoginWork());
	}
}
