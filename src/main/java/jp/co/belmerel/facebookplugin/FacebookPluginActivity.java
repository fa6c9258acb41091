/*
 * Passes a login request from FacebookPlugin to the Facebook SDK session. onCreate reads bWrite
 * from the start intent and either widens the open session or opens a new active one.
 * onActivityResult passes the login screen's answer to that session. The session's status
 * callback, call, turns a final state into FacebookPlugin.nLoginWork and then closes the activity.
 */
package jp.co.belmerel.facebookplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

/**
 * Started by FacebookPlugin.login: opens the active session for read or publish permissions (on a
 * session already open, asks for the missing ones), then sets FacebookPlugin.nLoginWork to 2 when the
 * session is open with them, or 0 when the login fails or is refused, and finishes.
 */
public class FacebookPluginActivity extends Activity implements Session.StatusCallback {
	public static final List<String> kREAD_PERMISSION = Arrays.asList("public_profile", "email", "user_friends");
	public static final List<String> kWRITE_PERMISSION = Arrays.asList("publish_actions");
	/**
	 * Read from the start intent. It chooses which permission list is requested, and which kind
	 * ContainsPermission checks in call.
	 */
	private boolean bWrite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bWrite = getIntent().getBooleanExtra("bWrite", false);
		List<String> permissions = bWrite ? kWRITE_PERMISSION : kREAD_PERMISSION;
		Session session = Session.getActiveSession();
		// An open session keeps its token and only asks for the permissions it lacks. This
		// activity adds itself as callback because the request carries none.
		if (session != null && session.isOpened()) {
			session.addCallback(this);
			Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, permissions);
			if (bWrite) session.requestNewPublishPermissions(request);
			else session.requestNewReadPermissions(request);
		} else {
			// With no open session, a new one replaces the active session, so that
			// onActivityResult passes the answer to this same session.
			session = new Session(this);
			Session.setActiveSession(session);
			Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(permissions).setCallback(this);
			if (bWrite) session.openForPublish(request);
			else session.openForRead(request);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login screen's answer must reach the session, or its state never changes and call
		// never finishes this activity. This relies on onCreate having set an active session.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (session.isOpened() && FacebookPlugin.ContainsPermission(session, bWrite)) {
			FacebookPlugin.nLoginWork = 2;
		} else if (exception != null || state == SessionState.CLOSED_LOGIN_FAILED) {
			FacebookPlugin.nLoginWork = 0;
		} else {
			// Intermediate states, such as an opening session, leave nLoginWork untouched and the
			// activity running until a final state arrives.
			return;
		}
		finish();
	}
}
