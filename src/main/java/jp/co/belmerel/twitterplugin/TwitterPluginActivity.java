/*
 * Hosts a WebView for the authorisation page and watches its navigations for the callback URL.
 */
package jp.co.belmerel.twitterplugin;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the authorisation page (extra auth_url). Its redirect to TwitterPlugin.callbackURL hands the
 * oauth_verifier to TwitterPlugin.storeAccessToken; a redirect with none (the user refused) sets the
 * login state to 0.
 */
public class TwitterPluginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Other URLs load in the view as usual. So does every URL while callbackURL is
				// null.
				if (TwitterPlugin.callbackURL == null || !url.startsWith(TwitterPlugin.callbackURL)) {
					return false;
				}
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier != null) {
					TwitterPlugin.storeAccessToken(verifier);
					setResult(RESULT_OK);
				} else {
					TwitterPlugin.setLoginWork(0);
					setResult(RESULT_CANCELED);
				}
				finish();
				// true keeps the WebView from loading the callback URL itself.
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("auth_url"));
	}
}
