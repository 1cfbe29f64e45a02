/* Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): see the README. */
package com.facebook;

public enum LoggingBehavior {
	REQUESTS
}
