/*
 * Turns an alarm broadcast into a notification that, when tapped, starts SplashScreenActivity and
 * then removes itself.
 */
package com.evrinix.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrinix.quizitalia.R;
import com.evrinix.quizitalia.SplashScreenActivity;

/** The 15-day alarm: reminds the player to come back to the tour. */
public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * A fixed id means each new reminder replaces the one still showing rather than adding a
	 * second.
	 */
	public static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent open = new Intent(context, SplashScreenActivity.class);
		// NEW_TASK is needed because a receiver's context is not an activity and cannot start one
		// in an existing task.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, 0, open, 0);
		// Auto-cancel clears the notification as soon as the player taps it.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.play_quizitalia))
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
}
