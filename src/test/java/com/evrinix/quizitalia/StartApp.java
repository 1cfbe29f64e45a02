package com.evrinix.quizitalia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The start command (see the README): the host starts the app with the game server stand-in
 * and prints each screen reached with its texts. No clicks, no assertions.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.print = true;
		System.out.println("Game server stand-in at " + Host.install().url());
		Host.launch();
		Host.runUntil(() -> !(Host.top() instanceof SplashScreenActivity), 30000);
		// the screen after the splash may move on by itself, as the welcome page does
		Activity shown;
		do {
			shown = Host.top();
			Host.run(4000);
		} while (Host.top() != shown);
		Host.print = false;
	}
}
