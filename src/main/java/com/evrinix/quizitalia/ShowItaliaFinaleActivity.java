package com.evrinix.quizitalia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Activity finale del tour: l'Italia intera; si chiude con un tocco o con back
 */
public class ShowItaliaFinaleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QuizItalia.openScreen(this, R.layout.italia_finale);
		findViewById(R.id.imageViewItaliaFinale).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
