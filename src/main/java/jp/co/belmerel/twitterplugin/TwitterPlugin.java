/*
 * Keeps a static Twitter OAuth login state through twitter4j's asynchronous client, which Unity
 * polls with getLoginWork. init sets the consumer key and secret; login then either reuses a token
 * pair saved in private preferences (state 2) or fetches a request token and opens
 * TwitterPluginActivity at its authorization URL (state 1). storeAccessToken(String) must follow
 * with the verifier, on the same client and request token; the listener added in login then saves
 * the tokens and sets 2, or sets 3 on failure. logout clears the saved pair and the state.
 */
package jp.co.belmerel.twitterplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterPlugin {
	/**
	 * nLoginWork_ states: 0 idle or logged out, 1 waiting for browser authorisation, 2 logged in,
	 * 3 request or access token failed.
	 */
	private static final int REQUEST_CODE_AUTH = 1;
	/** Twitterログイン完了ワーク */
	public static int nLoginWork_ = 0;
	/** コンシューマ キー */
	private static String consumerKey = null;
	/** コンシューマ シークレット */
	private static String consumerSecret = null;
	/**
	 * Filled only by restoreAccessToken; the listener writes new tokens to preferences without
	 * updating these fields.
	 */
	private static String accessToken = null;
	private static String accessSecret = null;
	
	private static AsyncTwitter twitterInstance_ = null;
	private static RequestToken requestToken_ = null; 
	public static String callbackURL = null;
	
	/* PUBLIC Method */
	/* 初期化 */
	public static void init(String key, String secret) {
		nLoginWork_ = 0;
		consumerKey = key;
		consumerSecret = secret;
	}
	
	/* ログイン */
	public static void login(String _callbackURL) {
		callbackURL = _callbackURL;
		// A fresh client per login call; the listener below is attached only to it.
		AsyncTwitterFactory factory = new AsyncTwitterFactory();
		twitterInstance_ = factory.getInstance();
		twitterInstance_.setOAuthConsumer(consumerKey, consumerSecret);
		
		// Fires once storeAccessToken(String) finishes the exchange; it saves the token and sets
		// state 2, or state 3 when the exchange fails.
		twitterInstance_.addListener(new TwitterAdapter() {
			
			@Override
		    public void gotOAuthAccessToken(AccessToken token) {
				// 認証結果を保存
				storeAccessToken(token.getToken(), token.getTokenSecret());
				setLoginWork(2);
		    }

			@Override
			public void onException(TwitterException te, TwitterMethod method) {
				// Fires for any failed asynchronous call on this client, not only the token
				// exchange.
				setLoginWork(3);
			}
		});
		
		// A saved pair skips the browser: the token is set on the client and state 2 is reached at
		// once.
		if( restoreAccessToken() ) {
			// アクセストークン設定
			twitterInstance_.setOAuthAccessToken(new AccessToken(accessToken, accessSecret));
			nLoginWork_ = 2;
		} else {
			try {
				Activity activity = UnityPlayer.currentActivity;
				// Kept in requestToken_ because the later exchange in storeAccessToken(String)
				// must use this same token.
				requestToken_ = twitterInstance_.getOAuthRequestToken();
				Intent authIntent = new Intent(activity, TwitterPluginActivity.class);
				authIntent.putExtra("auth_url", requestToken_.getAuthorizationURL());
				// Set before launching so a poll right after sees 1.
				nLoginWork_ = 1;
				activity.startActivityForResult(authIntent, REQUEST_CODE_AUTH);
			} catch (TwitterException e) {
				e.printStackTrace();
				// Same code 3 as a failed access-token exchange.
				nLoginWork_ = 3;
			}
		}	
	}
	
	/* ログアウト */
	public static void logout() {
		// 保存しているユーザ情報を削除
		SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences("jp.co.belmerel.twp.oauth", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
        editor.remove("token");
        editor.remove("secret");
        editor.commit();
        
        accessToken = null;
        accessSecret = null;
        // ログインワークを初期状態に戻す
        nLoginWork_ = 0;
        
        // ログインインスタンスを削除
        if(twitterInstance_ != null) {
        	// Dropping the client also drops its listener; a new login builds both again.
        	twitterInstance_ = null;
        }
	}
	
	/* ユーザ保存情報の復帰 */
	private static boolean restoreAccessToken() {
		SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences("jp.co.belmerel.twp.oauth", Activity.MODE_PRIVATE);
		accessToken = pref.getString("token", null);
		accessSecret = pref.getString("secret", null);
		// Both values must be present; a pair with only one counts as logged out.
		return (accessToken != null && accessSecret != null);
	}
	
	/* アクセストークンの登録 */
	public static void storeAccessToken(String oauthVerifier) {
		// Needs login to have run, as both twitterInstance_ and requestToken_ come from it;
		// returns at once and the listener reports the outcome.
		twitterInstance_.getOAuthAccessTokenAsync(requestToken_, oauthVerifier);		
	}
	
	/* ユーザ情報の保存 */
	private static void storeAccessToken(String token, String secret) {
		SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences("jp.co.belmerel.twp.oauth", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", token);
        editor.putString("secret", secret);
        editor.commit();
	}
	
	/* Twitterログイン状態に対するゲッター */
	public static int getLoginWork() {
		return nLoginWork_;
	}
	
	/* Twitterログイン状態に対するセッター */
	public static void setLoginWork(int nLoginWork) {
		nLoginWork_ = nLoginWork;
	}
	
	/* ログイン済みか */
	public static boolean isLogin() {
		// Reads preferences on each call, which also refreshes the cached accessToken and
		// accessSecret.
		return restoreAccessToken();
	}

	/* アクセストークンの取得 */
	public static String getAccessToken() {
        return accessToken;
    }

	/* アクセスシークレットの取得 */
	public static String getAccessSecret() {
		return accessSecret;
	}
}
