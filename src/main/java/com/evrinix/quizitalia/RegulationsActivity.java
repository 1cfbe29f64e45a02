/*
 * Puts the static Setup.regulations text into the regulations layout, reading it once when the
 * screen is created.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.evrinix.Struct.Setup;

/**
 * Activity che mostra il regolamento inviato dal server (Setup.regulations)
 */
public class RegulationsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QuizItalia.openScreen(this, R.layout.regulations);
		((TextView) findViewById(R.id.textViewRegulations)).setText(Setup.regulations);
	}
}
