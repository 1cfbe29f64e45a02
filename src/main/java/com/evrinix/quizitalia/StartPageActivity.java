/*
 * Splash screen: it inflates start_page and starts BackgroundMusicService. It then waits about
 * three seconds on a background thread before opening the next screen and finishing itself.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.evrinix.Struct.Setup;
import com.evrinix.utils.BackgroundMusicService;

public class StartPageActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start_page);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		startService(new Intent(this, BackgroundMusicService.class));
		
		startThread();	
	}
	
	private Thread welcomeThread;

	/** Leaving the welcome page stops its wait, so the next screen is not opened. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		welcomeThread.interrupt();
	}

	public void startThread(){
		welcomeThread = new Thread() {

			int wait = 0;

			@Override
			public void run() {
				try {
					super.run();
					// Thirty sleeps of 100 ms, about 3 seconds. An interrupt from onDestroy throws
					// out of sleep into the catch and skips navigation.
					while (wait < 3000) {
						sleep(100);
						wait += 100;
					}
					// A level past Setup.maxLevels goes straight to ShowMyScoreActivityAppClose;
					// any other level goes to TourPageActivity.
					if (QuizItalia.nlevel > Setup.maxLevels)
					{
						Intent i = new Intent(StartPageActivity.this, ShowMyScoreActivityAppClose.class);
						startActivity(i);
						finish();
					}
					else {
						Intent i = new Intent(StartPageActivity.this, TourPageActivity.class);
						startActivity(i);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		welcomeThread.start();

		
	}
}
