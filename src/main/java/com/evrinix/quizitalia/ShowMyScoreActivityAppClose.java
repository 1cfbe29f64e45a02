/*
 * End-of-game score screen: it applies the saved language to the resources and inflates
 * show_result. It hides the repeat, continue, countdown, free-life, heart, free-app and ad views,
 * and shows a congratulations line, the certificate button and two percentages. Both percentages
 * come from static score fields on QuizItaliaUser and constants on Setup, and each is capped at
 * 100%. ManageSetupLayout wires the collapsible setup menu, whose open or closed state lives in
 * the static QuizItalia.setupClosed, so it carries over between screens. The certificate button
 * sends a background HTTP GET built from the user id, the level clamped to Setup.maxLevels, the
 * total percentage and the language.
 */
package com.evrinix.quizitalia;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.Struct.Setup;
import com.evrinix.utils.Utils;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ShowMyScoreActivityAppClose extends Activity {
	protected static final int ClosedItaliaFinale = 10002;
	protected boolean clicked;
	private ImageView imageViewAdvertise;
	private TextView textViewCongratulations;
	private TextView textViewNLevel;
	private TextView textViewCountDown;
	private TextView textViewFreeLife;
	private TextView textViewCuore;
	private Button buttonRepeat;
	private Button buttonContinue;
	private Button buttonAppGratuita;
	private Button buttonShare;
	private Button buttonCertificate;
	private TextView textViewActualAverageScore;
	private TextView textViewTotalAverageScore;
	private TextView textView1;
	private TextView textView2;
	private Typeface typeface;
	private float actualAverageScore;
	/**
	 * Fraction of all possible answers across every level that were right, from 0 to 1. It is set
	 * in onCreate and read again by the certificate request thread as the perc parameter.
	 */
	private float totalAverageScore;
	private RelativeLayout layoutPunteggio;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/*****************************************************************************************************/
		Configuration config = getBaseContext().getResources().getConfiguration();

		// Each saved language maps to a locale; any value without its own case falls through to
		// Locale.ENGLISH.
		QuizItalia.languages language = QuizItalia.getLanguage(getBaseContext());
		switch (language)
		{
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

		// The locale is written to the resources and to the JVM default before setContentView, so
		// strings in show_result and later getString calls resolve in the chosen language.
		if(Locale.getDefault() != config.locale){
			getResources().updateConfiguration(config, null);
			Locale.setDefault(config.locale);
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}
		/*****************************************************************************************************/

		setContentView(R.layout.show_result);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The options icon starts ImpostazioniActivity on top of this screen without finishing it.
		ImageButton imageButtonOption = (ImageButton)findViewById(R.id.imageButtonOption);
		imageButtonOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShowMyScoreActivityAppClose.this, ImpostazioniActivity.class);
				startActivity(i);
			}
		});

		imageViewAdvertise=(ImageView)findViewById(R.id.imageViewAdvertise);
		imageViewAdvertise.setVisibility(View.GONE);

		typeface = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");

		// Replay and continue are set to GONE rather than INVISIBLE, so they take no space in the
		// layout.
		buttonRepeat = (Button)findViewById(R.id.buttonRepeat);
		buttonRepeat.setVisibility(View.GONE);
		
		buttonContinue = (Button)findViewById(R.id.buttonContinue);		
		buttonContinue.setVisibility(View.GONE);

		buttonShare = (Button)findViewById(R.id.buttonShare);
		buttonShare.setTypeface(typeface);
        buttonShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShowMyScoreActivityAppClose.this, ShareActivity.class);
			    startActivity(i);
			}});

		textViewCongratulations=(TextView)findViewById(R.id.textViewCongratulations);
		textViewCongratulations.setVisibility(View.VISIBLE);
		textViewCongratulations.setTypeface(typeface);

		layoutPunteggio = (RelativeLayout)findViewById(R.id.layoutPunteggio);

		// Se il dispositivo è di piccole dimensioni ridimensionare un po' i layout della classica e dei messaggi motivazionali
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// A new LayoutParams drops the rules that came from the XML, so BELOW the congratulations
		// text and CENTER_HORIZONTAL are added again. Without them the fixed 450 by 300 pixel
		// panel would sit at the parent's top-left corner.
		if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) { // 240
			if (Utils.screenSize(this) < 425000) {
				RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(450, 300);
				parms.addRule(RelativeLayout.BELOW, textViewCongratulations.getId());
				parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutPunteggio.setLayoutParams(parms);
			}
		}

		// Tapping the score panel opens ClassificaActivity with the extra tipoClassifica set to
		// classica.
		layoutPunteggio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShowMyScoreActivityAppClose.this, ClassificaActivity.class);
				i.putExtra("tipoClassifica", "classica");
				startActivity(i);
			}
		});
		
		textView1 = (TextView)findViewById(R.id.textView1);
		textView1.setTypeface(typeface);
		textView2 = (TextView)findViewById(R.id.textView2);
		textView2.setTypeface(typeface);

		// INVISIBLE rather than GONE keeps textView1's space, so the layout around it keeps its
		// size.
		textView1.setVisibility(View.INVISIBLE);
		textView2.setText("Final destination ");

		textViewNLevel = (TextView)findViewById(R.id.textViewNLevel);
		textViewNLevel.setTypeface(typeface);
		textViewNLevel.setVisibility(View.INVISIBLE);
		
		buttonAppGratuita = (Button)findViewById(R.id.buttonAppGratuita);
		buttonAppGratuita.setTypeface(typeface);
		buttonAppGratuita.setVisibility(View.GONE);

		buttonCertificate = (Button)findViewById(R.id.buttonCertificate);
		buttonCertificate.setTypeface(typeface);
		buttonCertificate.setVisibility(View.VISIBLE);
		// Every tap calls sendHttpCertificateRequest, which shows its toast and starts a new
		// request thread each time.
		buttonCertificate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendHttpCertificateRequest();
			}
		});
		
		textViewCountDown = (TextView)findViewById(R.id.textViewCountDown);
		textViewCountDown.setTypeface(typeface);
		textViewCountDown.setVisibility(View.GONE);
		
		textViewFreeLife = (TextView)findViewById(R.id.textViewFreeLife);
		textViewFreeLife.setTypeface(typeface);
		textViewFreeLife.setVisibility(View.GONE);
		
		textViewCuore = (TextView)findViewById(R.id.textViewCuore);
		textViewCuore.setTypeface(typeface);
		textViewCuore.setVisibility(View.GONE);

		findViewById(R.id.viewPadding).setVisibility(View.VISIBLE);

		// Right answers for the current level are the total score minus
		// QuizItaliaUser.getScoreLastLevel(), and the float cast avoids integer division. For
		// example, 47 - 40 = 7, and with Setup.numRequestForLevel at 10 this gives 0.7, shown as
		// 70.0%.
		int numRightAnswer = QuizItaliaUser.getTotalScore() - QuizItaliaUser.getScoreLastLevel();
		actualAverageScore = ((float)numRightAnswer) / Setup.numRequestForLevel;
		// Capped so the label never shows more than 100%.
		if (actualAverageScore > 1)
			actualAverageScore = 1;
		int totalScore =  QuizItaliaUser.totalScore;
		// Divides by levels and then by questions per level, left to right in float. For example,
		// a total of 150 with 20 levels and 10 questions per level gives 150 / 20 / 10 = 0.75,
		// shown as 75.0%.
		totalAverageScore =  ((float)totalScore) / Setup.maxLevels / Setup.numRequestForLevel;
		if (totalAverageScore > 1)
			totalAverageScore = 1;

		// The pattern gives one decimal place, so 0.75 * 100 becomes 75.0. Separator symbols come
		// from the default locale, which the language switch above may have changed, so Italian
		// can show 75,0.
		DecimalFormat form = new DecimalFormat("0.0");

		textViewActualAverageScore = (TextView)findViewById(R.id.textViewActualAverageScore);
		textViewActualAverageScore.setTypeface(typeface);
		String actualAverageScoreString = form.format((actualAverageScore * 100));
		textViewActualAverageScore.setText(actualAverageScoreString + "%");
		textViewTotalAverageScore = (TextView)findViewById(R.id.textViewTotalAverageScore);
		textViewTotalAverageScore.setTypeface(typeface);
		String actualTotalAverageScoreString = form.format((totalAverageScore * 100));
		textViewTotalAverageScore.setText(actualTotalAverageScoreString + "%");

		// Runs after setContentView because it looks up the setup menu views in the inflated
		// layout.
		ManageSetupLayout();
	}

	/**
	 * Brings the setup menu and the audio icon in line with the static QuizItalia flags, then
	 * attaches the click handlers that toggle them. It keeps no state of its own: the open or
	 * closed state is read from and written to QuizItalia.setupClosed.
	 */
	public void ManageSetupLayout() {

		final ImageView iamgeViewSetupOpen = (ImageView)findViewById(R.id.iamgeViewSetupOpen);
		final ImageView imageViewOpenCircle = (ImageView)findViewById(R.id.imageViewOpenCircle);
		final ImageView imageViewExit = (ImageView)findViewById(R.id.imageViewExit);
		final ImageView imageViewAudio = (ImageView)findViewById(R.id.imageViewAudio);
		final ImageView imageViewInfo = (ImageView)findViewById(R.id.imageViewInfo);
		final RelativeLayout buttonSetup = (RelativeLayout)findViewById(R.id.buttonSetup);

		imageViewAudio.setSelected(QuizItalia.audio);

		// The starting state is applied without animation. Alpha is set as well as visibility
		// because the toggle animations fade from whatever alpha the views hold; a closed menu
		// starts at 0, so opening it fades in from nothing.
		if (QuizItalia.setupClosed == false) {
			buttonSetup.setVisibility(View.VISIBLE);
			imageViewOpenCircle.setVisibility(View.VISIBLE);
			imageViewOpenCircle.setAlpha(1);
			imageViewExit.setVisibility(View.VISIBLE);
			imageViewExit.setAlpha(1);
			imageViewAudio.setVisibility(View.VISIBLE);
			imageViewAudio.setAlpha(1);
			imageViewInfo.setVisibility(View.VISIBLE);
			imageViewInfo.setAlpha(1);
		}
		else {
			buttonSetup.setVisibility(View.GONE);
			imageViewOpenCircle.setVisibility(View.GONE);
			imageViewOpenCircle.setAlpha(0);
			imageViewExit.setAlpha(0);
			imageViewExit.setVisibility(View.GONE);
			imageViewAudio.setAlpha(0);
			imageViewAudio.setVisibility(View.GONE);
			imageViewInfo.setAlpha(0);
			imageViewInfo.setVisibility(View.GONE);
		}

		iamgeViewSetupOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Opening: views are made visible first and then faded in from their current
				// alpha, the circle after 100 ms and the three icons after 300 ms, each over 300
				// ms.
				if (QuizItalia.setupClosed) {
					QuizItalia.setupClosed = false;
					// Setup Menu
					buttonSetup.setVisibility(View.VISIBLE);
					imageViewOpenCircle.setVisibility(View.VISIBLE);
					imageViewOpenCircle.animate().alpha(1).setStartDelay(100).setDuration(300);
					imageViewExit.setVisibility(View.VISIBLE);
					imageViewAudio.setVisibility(View.VISIBLE);
					imageViewInfo.setVisibility(View.VISIBLE);
					imageViewExit.animate().alpha(1).setStartDelay(300).setDuration(300);
					imageViewAudio.animate().alpha(1).setStartDelay(300).setDuration(300);
					imageViewInfo.animate().alpha(1).setStartDelay(300).setDuration(300);
				} else {
					// Closing: the icons fade first (100 ms delay) and the circle last (300 ms
					// delay). The circle's fade therefore ends 600 ms after the tap, after the
					// icons end at 400 ms, and only then are all views set to GONE.
					QuizItalia.setupClosed = true;
					// Setup Menu

					imageViewOpenCircle.animate().alpha(0).setStartDelay(300).setDuration(300)
							.setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									// ViewPropertyAnimator keeps its listener for later animations
									// on the same view, so it is cleared here. Otherwise the next
									// opening fade-in would end by hiding the menu again.
									imageViewOpenCircle.animate().setListener(null);
									buttonSetup.setVisibility(View.GONE);
									imageViewOpenCircle.setVisibility(View.GONE);
									imageViewExit.setVisibility(View.GONE);
									imageViewAudio.setVisibility(View.GONE);
									imageViewInfo.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationCancel(Animator animation) {
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
								}
							});
					imageViewExit.animate().alpha(0).setStartDelay(100).setDuration(300);
					imageViewAudio.animate().alpha(0).setStartDelay(100).setDuration(300);
					imageViewInfo.animate().alpha(0).setStartDelay(100).setDuration(300);
				}
			}
		});

		// Closes only this activity; screens below it on the back stack remain.
		imageViewExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		imageViewAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon's selected state and QuizItalia.audio are flipped together so they stay
				// in step. The flag is static, so other screens read the new value.
				if (imageViewAudio.isSelected()) {
					QuizItalia.audio = false;
					imageViewAudio.setSelected(false);
				}
				else {
					QuizItalia.audio = true;
					imageViewAudio.setSelected(true);
				}
			}
		});

		imageViewInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent info = new Intent(ShowMyScoreActivityAppClose.this, RegulationsActivity.class);
				startActivity(info);
			}
		});

	}

	/**
	 * Shows the confirmation toast at once on the UI thread, before the request is sent. The
	 * network call then runs on a new thread, because Android forbids network access on the main
	 * thread. No response is read.
	 */
	public void sendHttpCertificateRequest() {

		Toast.makeText(this, getString(R.string.certificate_sended), Toast.LENGTH_LONG).show();

		Thread workerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					String url = QuizItalia.CERTIFICATE_HOST + "knowit/admin/crea_certificate.php";

					// Adds the '?' that separates the path from the query, unless the URL already
					// ends with one.
					if (!url.endsWith("?")) {
						url += "?";
					}

					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser.getId())));
					// The level is clamped to Setup.maxLevels; for example, an nlevel of maxLevels
					// + 1 is sent as maxLevels.
					if (QuizItalia.nlevel > Setup.maxLevels)
						paramsValuePair.add(new BasicNameValuePair("level", String.valueOf(Setup.maxLevels)));
					else
						paramsValuePair.add(new BasicNameValuePair("level", String.valueOf(QuizItalia.nlevel)));
					// String.valueOf(float) always uses a dot whatever the display locale, so
					// 0.75f * 100f is sent as 75.0.
					paramsValuePair.add(new BasicNameValuePair("perc", String.valueOf(totalAverageScore*100f)));
					paramsValuePair.add(new BasicNameValuePair("lang", QuizItalia.getLanguage(ShowMyScoreActivityAppClose.this).toString()));


					// URLEncodedUtils.format percent-encodes each name and value in UTF-8 and
					// joins the pairs with '&', giving for example id=5&level=20&perc=75.0
					// followed by the lang pair.
					String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
					url += paramString;

					URI targetUri = new URI(url);
					request.setURI(targetUri);

					httpClient.execute(request);
					// Shutting down the connection manager releases its connections; each request
					// builds and discards its own client.
					httpClient.getConnectionManager().shutdown();

				} catch (Exception e) {

				}

			}
		});

		// The thread is not joined. The method returns right away, and the request may finish
		// after the activity is gone.
		workerThread.start();			
	}
}
