// Stand-in for the Facebook SDK's session states (see Session.java).
package com.facebook;

/**
 * Unlike the Facebook SDK's enum, this has no isOpened or isClosed.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
