/* Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): see the README. */
package com.facebook;

/** No-op: the stand-in logs nothing. */
public final class Settings {
	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
