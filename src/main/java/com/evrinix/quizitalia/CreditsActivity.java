package com.evrinix.quizitalia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

/**
 * Activity dei crediti: il nome dell'app e chi la fa
 */
public class CreditsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Configuration config = getResources().getConfiguration();
		config.locale = QuizItalia.localeOf(QuizItalia.getLanguage(this));
		getResources().updateConfiguration(config, null);
		setContentView(R.layout.credits);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
