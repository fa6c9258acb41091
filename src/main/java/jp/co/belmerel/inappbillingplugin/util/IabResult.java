/*
 * Pairs a billing response code with a message. Only code 0 counts as success, so every other
 * code, a user's cancel (1) included, reports isFailure.
 */
package jp.co.belmerel.inappbillingplugin.util;

/** A billing answer: the store's response code (0 OK, 1 user cancelled, 3 billing unavailable, 4 item unavailable, 6 error, 7 already owned, 8 not owned) and a message. */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() {
		// IabHelper logs this text, for example "IabResult: Setup successful. (response 0)".
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
