/*
 * Checks screens reached off the main path. These are the rules page filled from the server's
 * setup, credits opened from settings, the finale between two score screens, the reminder posted
 * by the alarm, the music service started by the welcome page and the Facebook invite grid. Some
 * tests open an activity directly through Host.start with an intent rather than launching through
 * the splash.
 */
package com.evrinix.quizitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.evrinix.utils.BackgroundMusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.RuntimeEnvironment;

/** The screens and parts the first commit named but lacked. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PartsTest extends HostTest {
	/**
	 * Set before each test from Robolectric's application, so intents and system services come
	 * from the same context the app runs in.
	 */
	private Application app;

	@Before
	public void application() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void rulesScreenShowsTheRegulationsOfTheServersSetup() throws Exception {
		Host.launch();
		Host.await(() -> Host.top() instanceof LoginPageActivity, 10000);
		Host.click(R.id.buttonCreateAccountKnowIt);
		Host.click(R.id.iamgeViewSetupOpen);
		Host.click(R.id.imageViewInfo);
		assertTrue(Host.top() instanceof RegulationsActivity);
		assertTrue(Host.shown(), Host.shown().startsWith("Rules\n\nAnswer the questions of each level"));
	}

	@Test
	public void creditsOpenFromTheSettings() {
		// Opening settings directly skips the splash and login, so the test stays on the screens
		// under check.
		Host.start(new Intent(app, ImpostazioniActivity.class), -1);
		Host.click(R.id.buttonCredits);
		assertTrue(Host.top() instanceof CreditsActivity);
		assertEquals("QuizItalia|by Evrinix", Host.shown());
	}

	@Test
	public void finaleReturnsToTheScoreScreensFinalView() throws Exception {
		// With level 2 recorded as the last completed level, the level screen offers level 3, and
		// the five right answers below finish it.
		Host.registeredUser(3).put("last_level_complete", 2);
		Host.launch();
		Host.await(() -> Host.top() instanceof ScreenLevelActivity, 20000);
		Host.click(R.id.imageViewLevel);
		for (int i = 0; i < 5; i++) {
			// Running 600 ms after each answer lets the pause before the next question pass.
			Host.answer(true);
			Host.run(600);
		}
		Host.await(() -> Host.top() instanceof ShowMyScoreActivity, 5000);
		Host.click(R.id.buttonContinue);
		assertTrue(Host.top() instanceof ShowItaliaFinaleActivity);
		Host.click(R.id.imageViewItaliaFinale);
		assertTrue(Host.top() instanceof ShowMyScoreActivity);
		// The score screen reached back from the finale is expected to show its final view, which
		// this text marks.
		assertTrue(Host.shown(), Host.shown().contains("Final destination "));
	}

	@Test
	public void alarmBroadcastPostsTheReminder() throws Exception {
		Host.launch();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Launching schedules the reminder alarm. Sending its PendingIntent by hand delivers what
		// the alarm would, and the short run lets the broadcast be handled.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		Host.run(100);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
		// Tapping the reminder must lead back to the splash screen.
		assertEquals(SplashScreenActivity.class.getName(),
				shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void welcomePageStartsTheMusic() throws Exception {
		Host.registeredUser(2);
		Host.launch();
		Host.await(() -> Host.top() instanceof StartPageActivity, 10000);
		assertEquals(BackgroundMusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void inviteGridShowsTheFriendsNames() throws Exception {
		Host.start(new Intent(app, ShareActivity.class), -1);
		Host.click(R.id.buttonInviteFacebook);
		// Inviting first asks through a dialog, and accepting it opens the grid.
		Host.awaitDialog(Host.top().getString(R.string.share_facebook_life));
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Host.await(() -> Host.top() instanceof InviteFacebookFriendActivity, 5000);
		Host.run(200);
		// The server's friends follow the sort and send controls, listed in alphabetical order.
		assertEquals("A-Z|Z-A|Send invite|Anna Neri|Carlo Gialli|Giulia Bianchi", Host.shown());
	}
}
