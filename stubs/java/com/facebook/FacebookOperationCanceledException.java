/* Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): see the README. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
