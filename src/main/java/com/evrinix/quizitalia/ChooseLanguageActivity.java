/*
 * Lists the app's languages and, after the user confirms in a restart dialog, stores the choice
 * with QuizItalia.setLanguage, applies the matching locale to the resources and relaunches
 * SplashScreenActivity in a fresh task. The list entries are localized strings, so the tapped
 * entry is mapped back to a language by comparing its text with the same string resources. Closing
 * with the image or cancelling the dialog leaves the language unchanged.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseLanguageActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.choose_language);
		
		// Fix orientation portrait (vertical)
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    // Final so the nested click listeners can read it; the order of these adds sets the list
	    // positions seen in onItemClick.
	    final ArrayList<String> language = new ArrayList<String>();
	    language.add(getString(R.string.en_lang));
	    language.add(getString(R.string.it_lang));
	    language.add(getString(R.string.es_lang));
	    language.add(getString(R.string.de_lang));
	    language.add(getString(R.string.fr_lang));
	    language.add(getString(R.string.nl_lang));
	    language.add(getString(R.string.pt_lang));
	    
	    ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, language);
	    
	    ImageView imageViewCloseLanguage = (ImageView)findViewById(R.id.imageViewCloseLanguage);
	    imageViewCloseLanguage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
	    ListView listViewLanguage = (ListView)findViewById(R.id.listViewLanguage);
	    listViewLanguage.setAdapter(itemsAdapter);
	    
	    listViewLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Richiamiamo il dialog per il riavvio della App
				// Inflate the dialog with custom view
			    View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_layout_restart_language, null);
			    // Building a Dialog 
			    AlertDialog.Builder builder = new AlertDialog.Builder(ChooseLanguageActivity.this);
			    builder.setView(dialoglayout);
			    // Final so both dialog buttons can dismiss it.
			    final AlertDialog dialog = builder.create();

			    dialog.show();
			    
			    // The buttons are looked up in the inflated dialog view, not in the activity
			    // layout, because they live only in the dialog.
			    Button buttonOkRestart = (Button)dialoglayout.findViewById(R.id.buttonOkRestart);
			    buttonOkRestart.setOnClickListener(new View.OnClickListener() {
					
					// Maps the tapped text back to a language; text that matches none of the
					// listed strings, English included, falls to the en branch.
					@Override
					public void onClick(View v) {
						// Setting the new Language followed by restart
						if (language.get(position).equals(getString(R.string.it_lang))) {
							QuizItalia.setLanguage(QuizItalia.languages.it, ChooseLanguageActivity.this);
						} else if (language.get(position).equals(getString(R.string.es_lang))) {
							QuizItalia.setLanguage(QuizItalia.languages.es, ChooseLanguageActivity.this);
						} else if (language.get(position).equals(getString(R.string.de_lang))) {
							QuizItalia.setLanguage(QuizItalia.languages.de, ChooseLanguageActivity.this);
						} else if (language.get(position).equals(getString(R.string.fr_lang))) {
							QuizItalia.setLanguage(QuizItalia.languages.fr, ChooseLanguageActivity.this);
						} else if (language.get(position).equals(getString(R.string.nl_lang))) {
							QuizItalia.setLanguage(QuizItalia.languages.nl, ChooseLanguageActivity.this);
						} else if (language.get(position).equals(getString(R.string.pt_lang))) {
							QuizItalia.setLanguage(QuizItalia.languages.pt, ChooseLanguageActivity.this);
						} else {
							QuizItalia.setLanguage(QuizItalia.languages.en, ChooseLanguageActivity.this);
						}
						
						// Apply the chosen locale to the resources
						Configuration config = new Configuration();
						// Reads the stored language back through getLanguage, so the locale
						// follows what was saved. Example: tapping the Spanish entry stores es and
						// gives the locale es_ES.
						switch(QuizItalia.getLanguage(getBaseContext())) {
							case it:
								config.locale = Locale.ITALIAN;
								break;
									
							case es:
								config.locale = new Locale("es", "ES");
								break;
									
							case de:
								config.locale = Locale.GERMANY;
								break;
													
							case fr:
								config.locale = Locale.FRENCH;
								break;
									
							case nl:
								config.locale = new Locale("nl", "NL");
								break;
								
							case pt:
								config.locale = new Locale("pt", "PT");
								break;
							
							default:
								config.locale = Locale.ENGLISH;
								break;
						}
						// Changes this process's resources so the restarted screens load strings
						// for the new locale.
						getResources().updateConfiguration(config, null);
						
						// Restart the SplashScreenActivity
						Intent intent = new Intent(ChooseLanguageActivity.this, SplashScreenActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// CLEAR_TASK together with NEW_TASK empties the existing task before
						// SplashScreenActivity starts, so no screen built with the old language
						// remains.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						
						// Dismissed before finish so the dialog window is not left attached to a
						// finished activity.
						dialog.dismiss();
						finish();
					}
			    });
			    
			    Button buttonAnnullaRestart = (Button)dialoglayout.findViewById(R.id.buttonAnnullaRestart);
			    buttonAnnullaRestart.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cancel only closes the dialog; the list stays open for another choice.
						dialog.dismiss();
					}
			    });
			}
		});
	    
	}
}
