package com.evrinix.quizitalia;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity dei crediti: il nome dell'app e chi la fa
 */
public class CreditsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QuizItalia.openScreen(this, R.layout.credits);
	}
}
