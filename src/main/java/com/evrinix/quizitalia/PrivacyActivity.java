/*
 * Shows the privacy policy in a WebView, loading a local HTML page from the assets folder for the
 * German, Spanish, French, Italian, Dutch or Portuguese setting, and the English page for any
 * other language. The screen has no title bar and is locked to portrait.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

/**
 * Activity utilizzata per mostrare le pagine delle Privacy
 *
 */
public class PrivacyActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.privacy);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		WebView webView=(WebView)findViewById(R.id.privacyWebView);
		// The saved language is read again for each comparison. The checks run in order, and the
		// final else covers English and any unlisted value.
		if(QuizItalia.getLanguage(this)==QuizItalia.languages.de)
			webView.loadUrl("file:///android_asset/DE/privacyDEGooglePlay.htm");
		else
			if(QuizItalia.getLanguage(this)==QuizItalia.languages.es)
				webView.loadUrl("file:///android_asset/ES/privacyESGooglePlay.htm");
			else
				if(QuizItalia.getLanguage(this)==QuizItalia.languages.fr)
					webView.loadUrl("file:///android_asset/FR/privacyFRGooglePlay.htm");
				else
					if(QuizItalia.getLanguage(this)==QuizItalia.languages.it)
						webView.loadUrl("file:///android_asset/IT/privacyITGooglePlay.htm");
					else
						if(QuizItalia.getLanguage(this)==QuizItalia.languages.nl)
							webView.loadUrl("file:///android_asset/NL/privacyNLGooglePlay.htm");
						else
							if(QuizItalia.getLanguage(this)==QuizItalia.languages.pt)
								webView.loadUrl("file:///android_asset/PT/privacyPTGooglePlay.htm");
							else
								webView.loadUrl("file:///android_asset/EN/privacyENGooglePlay.htm");
	}
}
