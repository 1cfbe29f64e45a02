package com.evrinix.quizitalia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Activity finale del tour: l'Italia intera; si chiude con un tocco o con back
 */
public class ShowItaliaFinaleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Configuration config = getResources().getConfiguration();
		config.locale = QuizItalia.localeOf(QuizItalia.getLanguage(this));
		getResources().updateConfiguration(config, null);
		setContentView(R.layout.italia_finale);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		findViewById(R.id.imageViewItaliaFinale).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
