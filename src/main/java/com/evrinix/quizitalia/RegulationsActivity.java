package com.evrinix.quizitalia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.evrinix.Struct.Setup;

/**
 * Activity che mostra il regolamento inviato dal server (Setup.regulations)
 */
public class RegulationsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Configuration config = getResources().getConfiguration();
		config.locale = QuizItalia.localeOf(QuizItalia.getLanguage(this));
		getResources().updateConfiguration(config, null);
		setContentView(R.layout.regulations);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((TextView) findViewById(R.id.textViewRegulations)).setText(Setup.regulations);
	}
}
