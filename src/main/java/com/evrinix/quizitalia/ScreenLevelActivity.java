/*
 * Shows the current quiz level (its image, number and capitalised name) from the static
 * QuizItalia.level after forcing the UI language chosen in QuizItalia. Tapping the level image
 * opens ShowRequestActivity and closes this screen. A settings button opens ImpostazioniActivity.
 * ManageSetupLayout wires a fade-in/fade-out menu with exit, audio and info icons, whose open
 * state and audio flag live in static QuizItalia fields, so they are shared with other screens and
 * survive leaving this one.
 */
package com.evrinix.quizitalia;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinix.utils.Utils;

import java.util.Locale;

public class ScreenLevelActivity extends Activity{

	
	private TextView textViewLevelNumber;
	private TextView textViewLevelName;
	private ImageView imageViewLevel;
	private Typeface typeface;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, which happens further down, or
		// Android throws.
		super.onCreate(savedInstanceState);
		//rimuove il titolo
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//set portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//Gestione lingua
		Configuration config = getBaseContext().getResources().getConfiguration();
		// Maps the stored language to a Locale; any unlisted value falls back to English.
		switch (QuizItalia.getLanguage(getBaseContext())) {
		case it:
			config.locale = Locale.ITALIAN;
			break;
		case en:
			config.locale = Locale.ENGLISH;
			break;
		case fr:
			config.locale = Locale.FRENCH;
			break;
		case de:
			config.locale = Locale.GERMANY;
			break;
		case es:
			config.locale = new Locale("es", "ES");
			break;
		case nl:
			config.locale = new Locale("nl", "NL");
			break;
		case pt:
			config.locale = new Locale("pt", "PT");
			break;

		default:
			config.locale= Locale.ENGLISH;
			break;
		}
		
		// This is a reference comparison, so the resources are updated and the JVM default
		// replaced unless the default is this very Locale object; it has to happen before
		// setContentView so the layout inflates with the new strings.
		if (Locale.getDefault() != config.locale) {
			getResources().updateConfiguration(config, null);
		    Locale.setDefault(config.locale);
		    getBaseContext().getResources().updateConfiguration(config,
		        getBaseContext().getResources().getDisplayMetrics());
		}
		
		setContentView(R.layout.screen_level_page);
		
		ImageButton imageButtonOption = (ImageButton)findViewById(R.id.imageButtonOption);
		imageButtonOption.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScreenLevelActivity.this, ImpostazioniActivity.class);
				// The activity is not finished here, so Back from settings returns to this screen.
				startActivity(intent);
				
			}
		});
		
		// A single typeface loaded from assets is shared by the number and name views.
		typeface = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");
		
		
		textViewLevelNumber = (TextView) findViewById(R.id.textViewLevelNumber);
		textViewLevelNumber.setTypeface(typeface);
		
		imageViewLevel = (ImageView) findViewById(R.id.imageViewLevel);
		
		textViewLevelName = (TextView) findViewById(R.id.textViewLevelName);
		textViewLevelName.setTypeface(typeface);
		
		// With no level set, the image, number and name keep their layout defaults and the image
		// gets no click handler.
		if(QuizItalia.level != null)
		{
			Bitmap bitmap = BitmapFactory.decodeFile(Utils.getPathLevelImage(QuizItalia.level.getLevelImage()));
			imageViewLevel.setImageBitmap(bitmap);
			// Appending "" turns the number into a String, so the CharSequence form of setText is
			// called.
			textViewLevelNumber.setText(QuizItalia.level.getNumLevel()+"");
			imageViewLevel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ScreenLevelActivity.this, ShowRequestActivity.class);
					startActivity(intent);
					// Finishing removes this screen from the back stack, so Back from the question
					// screen does not return here.
					ScreenLevelActivity.this.finish();
				}
			});
			
			// Capitalises only the first character, e.g. "roma" becomes "Roma"; an empty
			// description would make substring(0, 1) throw.
			String upperStringLevelName = QuizItalia.level.getDescription().substring(0, 1).toUpperCase()+QuizItalia.level.getDescription().substring(1);
			// fromHtml decodes entities and tags, and toString keeps only the plain text.
			textViewLevelName.setText(Html.fromHtml(upperStringLevelName).toString());
		}
		
		ManageSetupLayout();
	}


	/**
	 * La seguente fuznione gestisce il layout del menu per configurare l'audio abilitato/disabilitato.
	 *
	 */
	public void ManageSetupLayout()
	{
		final ImageView iamgeViewSetupOpen 	= (ImageView) findViewById(R.id.iamgeViewSetupOpen);
		final ImageView imageViewOpenCircle 	= (ImageView) findViewById(R.id.imageViewOpenCircle);
		final ImageView imageViewExit 		= (ImageView) findViewById(R.id.imageViewExit);
		final ImageView imageViewAudio 		= (ImageView) findViewById(R.id.imageViewAudio);
		final ImageView imageViewInfo 		= (ImageView) findViewById(R.id.imageViewInfo);
		
		final RelativeLayout buttonSetup	= (RelativeLayout) findViewById(R.id.buttonSetup);

		// The selected state of the audio icon mirrors QuizItalia.audio, and the toggle below
		// keeps the two in step.
		imageViewAudio.setSelected(QuizItalia.audio);
		
		//Se è aperto in precedenza
		if(!QuizItalia.setupClosed)
		{
			buttonSetup.setVisibility(android.view.View.VISIBLE);
			imageViewOpenCircle.setVisibility(android.view.View.VISIBLE);
			imageViewOpenCircle.setAlpha(1f);
			imageViewExit.setVisibility(android.view.View.VISIBLE);
			imageViewExit.setAlpha(1f);
			imageViewAudio.setVisibility(android.view.View.VISIBLE);
			imageViewAudio.setAlpha(1f);
			imageViewInfo.setVisibility(android.view.View.VISIBLE);
			imageViewInfo.setAlpha(1f);
		}
		else
		{
			buttonSetup.setVisibility(android.view.View.GONE);
			imageViewOpenCircle.setVisibility(android.view.View.GONE);
			imageViewOpenCircle.setAlpha(0f);
			imageViewExit.setAlpha(0f);
			imageViewExit.setVisibility(android.view.View.GONE);
			imageViewAudio.setAlpha(0f);
			imageViewAudio.setVisibility(android.view.View.GONE);
			imageViewInfo.setAlpha(0f);
			imageViewInfo.setVisibility(android.view.View.GONE);
		}
		
		iamgeViewSetupOpen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening shows everything at once, then fades the circle in after 100 ms and the
				// icons after 300 ms; closing reverses the order.
				if(QuizItalia.setupClosed)
				{
					QuizItalia.setupClosed = false;
					buttonSetup.setVisibility(android.view.View.VISIBLE);
					imageViewOpenCircle.setVisibility(android.view.View.VISIBLE);
					imageViewOpenCircle.animate().alpha(1f).setStartDelay(100).setDuration(300);
					imageViewExit.setVisibility(android.view.View.VISIBLE);
					imageViewAudio.setVisibility(android.view.View.VISIBLE);
					imageViewInfo.setVisibility(android.view.View.VISIBLE);
					imageViewExit.animate().alpha(1f).setStartDelay(300).setDuration(300);
					imageViewAudio.animate().alpha(1f).setStartDelay(300).setDuration(300);
					imageViewInfo.animate().alpha(1f).setStartDelay(300).setDuration(300);
				}
				else
				{
					QuizItalia.setupClosed = true;
					// a fine animazione nasconde tutto il menu
					imageViewOpenCircle.animate().alpha(0f).setStartDelay(300).setDuration(300).setListener(new Animator.AnimatorListener() {

									@Override
									public void onAnimationStart(Animator animation) {}

									@Override
									public void onAnimationEnd(Animator animation) {
										// A ViewPropertyAnimator keeps its listener for later
										// animations; clearing it stops the next opening fade from
										// hiding the menu when it ends.
										imageViewOpenCircle.animate().setListener(null);
										buttonSetup.setVisibility(android.view.View.GONE);
										imageViewOpenCircle.setVisibility(android.view.View.GONE);
										imageViewExit.setVisibility(android.view.View.GONE);
										imageViewAudio.setVisibility(android.view.View.GONE);
										imageViewInfo.setVisibility(android.view.View.GONE);
									}

									@Override
									public void onAnimationCancel(Animator animation) {}

									@Override
									public void onAnimationRepeat(Animator animation) {}

								});
					imageViewExit.animate().alpha(0f).setStartDelay(100).setDuration(300);
					imageViewAudio.animate().alpha(0f).setStartDelay(100).setDuration(300);
					imageViewInfo.animate().alpha(0f).setStartDelay(100).setDuration(300);
				}
				
			}
		});
		
		imageViewExit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Exit finishes only this activity.
				finish();
			}
		});
		
		imageViewAudio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The icon's selected state decides the toggle, and the static audio flag is
				// written alongside it.
				if(imageViewAudio.isSelected())
				{
					QuizItalia.audio = false;
					imageViewAudio.setSelected(false);
				}
				else
				{
					QuizItalia.audio = true;
					imageViewAudio.setSelected(true);
				}
			}
		});
		
		// Raises the info icon above overlapping siblings in its parent, so it draws on top and
		// gets touches before them.
		imageViewInfo.bringToFront();
		imageViewInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent info = new Intent(ScreenLevelActivity.this, RegulationsActivity.class);
				startActivity(info);
				
			}
		});
			
	}
}
