/* Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): see the README. */
package com.facebook;

import android.content.Context;

/** No-op: the stand-in sends no app events. */
public class AppEventsLogger {
	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}
}
