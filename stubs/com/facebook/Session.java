// Stand-in for the Facebook SDK's session (a sign-in service, not rebuilt here); no Facebook server is
// reached. Its login screen is an activity started for result: RESULT_OK opens the session with the
// permissions asked and a fresh token, anything else closes it as a failed login. An opened token is
// kept in the app's preferences, so openActiveSession(activity, false, null) reopens it without UI.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	private static Session activeSession;
	private final SharedPreferences cache;
	private SessionState state = SessionState.CREATED;
	private List<String> permissions = new ArrayList<String>();
	private String accessToken;
	private StatusCallback callback;
	private OpenRequest pending;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		final Activity activity;
		List<String> permissions = Collections.emptyList();
		StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest extends OpenRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			super(activity);
			setPermissions(permissions);
		}
	}

	public Session(Context context) {
		cache = context.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
		accessToken = cache.getString("token", null);
		if (accessToken != null) {
			permissions = new ArrayList<String>(Arrays.asList(TextUtils.split(cache.getString("permissions", ""), ",")));
			state = SessionState.CREATED_TOKEN_LOADED;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		if (!allowLoginUI && session.state != SessionState.CREATED_TOKEN_LOADED) return null;
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public final void openForRead(OpenRequest request) {
		open(request);
	}

	public final void openForPublish(OpenRequest request) {
		open(request);
	}

	public final void requestNewReadPermissions(NewPermissionsRequest request) {
		open(request);
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		open(request);
	}

	/**
	 * Here a second callback replaces the first, unlike the SDK, whose addCallback keeps a list
	 * and calls every callback added.
	 */
	public final void addCallback(StatusCallback callback) {
		this.callback = callback;
	}

	private void open(OpenRequest request) {
		if (request.callback != null) callback = request.callback;
		if (accessToken != null && permissions.containsAll(request.permissions)) {
			finish(SessionState.OPENED, null);
			return;
		}
		pending = request;
		if (!isOpened()) state = SessionState.OPENING;
		Intent login = new Intent("com.facebook.LoginActivity").putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions));
		request.activity.startActivityForResult(login, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	/** The login screen's answer. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || pending == null) return false;
		List<String> asked = pending.permissions;
		pending = null;
		if (resultCode != Activity.RESULT_OK) {
			// A refused login gives a plain Exception here, where the SDK reports a cancel as a
			// FacebookOperationCanceledException.
			finish(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in refused"));
			return true;
		}
		for (String permission : asked) {
			if (!permissions.contains(permission)) permissions.add(permission);
		}
		accessToken = UUID.randomUUID().toString();
		cache.edit().putString("token", accessToken).putString("permissions", TextUtils.join(",", permissions)).commit();
		finish(isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
		return true;
	}

	private void finish(SessionState newState, Exception exception) {
		state = newState;
		// The callback runs at once on the calling thread here, while the SDK posts state changes
		// through a handler when one is available.
		if (callback != null) callback.call(this, state, exception);
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public final List<String> getPermissions() {
		return Collections.unmodifiableList(permissions);
	}

	public final String getAccessToken() {
		return accessToken;
	}

	/**
	 * The state is set to CLOSED without calling the callback, whereas the SDK's close notifies
	 * its callbacks of the change.
	 */
	public final void closeAndClearTokenInformation() {
		cache.edit().clear().commit();
		accessToken = null;
		permissions = new ArrayList<String>();
		state = SessionState.CLOSED;
	}
}
