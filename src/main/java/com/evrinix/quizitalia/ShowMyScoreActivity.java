/*
 * Displays the outcome of a just-finished quiz level: it scores the level, folds the result into
 * the shared static QuizItaliaUser totals, plays a pass or fail sound and enables repeat,
 * continue, certificate or purchase actions according to score, remaining lives and user status.
 * Server calls run on worker threads; each response handler streams the reply into a JSON file
 * under QuizItalia.dirLavoro and posts a text tag through showMessageOnOutput to myHandler, whose
 * UI-thread code calls the matching examineJsonFile method. onCreate scores the level before it
 * sends the answers or prints the percentages, since both read actualAverageScore. A background
 * loop refreshes the lives counters and the next-life countdown every second until
 * canRunRefreshVite is cleared.
 */
package com.evrinix.quizitalia;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinix.Struct.Level;
import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.Struct.Setup;
import com.evrinix.utils.AsyncImageRetrieve;
import com.evrinix.utils.JSONSharedPreferences;
import com.evrinix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is handed to AsyncImageRetrieve in onCreate; of the two
 * InterfaceClosedThread callbacks, only removeImageThread does anything here, revealing the
 * advertising panel.
 */
public class ShowMyScoreActivity extends Activity implements
		InterfaceClosedThread {

	/**
	 * Request code for ShowItaliaFinaleActivity; onActivityResult reacts to it whatever the result
	 * code by switching the screen to the final-destination layout.
	 */
	protected static final int ClosedItaliaFinale = 10002;
	/**
	 * Request code for BuyInAppActivity: RESULT_OK re-queries the user status from the server, and
	 * any other result reopens the buy-app dialog, whose button starts the purchase again with
	 * this same code.
	 */
	private final int BUY_APP = 10000;
	/**
	 * Request code for YourNameActivity; on return the certificate is requested only if the name
	 * or the surname is non-empty.
	 */
	private final int SET_YOUR_NAME = 10001;

	/**
	 * The pass threshold used throughout is 0.6: with a Setup.numRequestForLevel of 10, six right
	 * answers give 0.6 and pass, five give 0.5 and fail. Only calculateGameScore sets it, so it
	 * stays 0 when the level was not finished.
	 */
	private float actualAverageScore;// media del punteggio di domande corrette
										// sulle totali del livello, in valore
										// tra 0 e1
	private float totalAverageScore;// media del punteggio totale di domande
									// corrette sulle totali del totale dei
									// livelli giocati, in valore tra 0 e 1
	private int totalScore;
	/**
	 * Snapshot of the user's last-level score, total score and total average, taken just before a
	 * passing level overwrites them; the repeat button writes them back so the replayed level is
	 * not counted twice.
	 */
	private int saveScoreLastLevel = 0;
	private int saveTotalScore = 0;
	private float saveTotalAverageScore = 0.0f;
	/**
	 * Set by the first tap on repeat or continue; nothing here clears it, so later taps on either
	 * button do nothing for this activity instance.
	 */
	protected boolean clicked;
	private TextView textViewActualAverageScore,
			textViewTotalAverageScore;// Visualizzano i punteggi
	/**
	 * Created and shown by sendHttpUserStatusRequest and dismissed in that request's worker thread
	 * once the call ends, successfully or not.
	 */
	private ProgressDialog pd; // gestione della progress bar
	/**
	 * Created on the UI thread in onCreate, so its handleMessage runs there even when
	 * showMessageOnOutput is called from a worker thread.
	 */
	private Handler myHandler;
	/**
	 * Created in onCreate from raw resources and released in onDestroy; finishedApp plays on the
	 * final destination and is the one the audio toggle stops.
	 */
	private MediaPlayer levelDone, levelFailed, finishedApp;
	private Button buttonRepeat, buttonContinue, buttonShare, buttonAppGratuita,
			buttonCertificate;
	private ImageView imageViewAdvertise;
	private TextView textView1, textView2, textViewNLevel,
			textViewCongratulations;
	private ProgressBar progressBarAdv;
	private ImageButton imageButtonClose;
	private RelativeLayout relativeLayoutAdvertise;
	private Typeface typeface;
	private RelativeLayout layoutPunteggio;
	private View viewPadding;
	private TextView textViewCountDown;
	private TextView textViewFreeLife;
	private TextView textViewCuore;
	/**
	 * Runs the one-second refresh loop started by startTimerRefreshVite.
	 */
	private Thread timerRefreshVite;
	/**
	 * Loop condition of the refresh thread; volatile so a false written on the UI thread is seen
	 * by that thread, which then exits after its current sleep.
	 */
	protected volatile boolean canRunRefreshVite;

	public ShowMyScoreActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, as Android only accepts window features requested
		// before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// GESTIONE DELLE IMPOSTAZIONI DI LINGUA
		Configuration conf = getBaseContext().getResources().getConfiguration();
		// Maps the stored language to a locale: it, de and fr use the built-in constants, es, nl
		// and pt get explicit country codes, and any other value falls back to English.
		switch (QuizItalia.getLanguage(getBaseContext())) {
		case it:
			conf.locale = Locale.ITALIAN;
			break;
		case es:
			conf.locale = new Locale("es", "ES");
			break;
		case de:
			conf.locale = Locale.GERMANY;
			break;
		case fr:
			conf.locale = Locale.FRENCH;
			break;
		case nl:
			conf.locale = new Locale("nl", "NL");
			break;
		case pt:
			conf.locale = new Locale("pt", "PT");
			break;
		default:
			conf.locale = Locale.ENGLISH;
			break;
		}

		// The locale goes to this activity's resources, the base context and the JVM default
		// before setContentView, so the layout inflates with the matching strings and later
		// default-locale formatting follows it.
		if (Locale.getDefault() != conf.locale) {
			getResources().updateConfiguration(conf, null);
			Locale.setDefault(conf.locale);
			getBaseContext()
					.getResources()
					.updateConfiguration(
							conf,
							getBaseContext().getResources().getDisplayMetrics());
		}

		setContentView(R.layout.show_result);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// CREAZIONE DEL GESTORE DEI MESSAGGI
		myHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// Each worker reports with one tag under the key risposta, and the tags all
				// differ, so at most one of these branches runs per message.
				if (msg.getData().getString("risposta")
						.equals("UserActive")) {
					// examineJsonFileUserActive returns -1 if userStatus.json cannot be read or
					// parsed or lacks a status; only a real status moves the flow on.
					if (examineJsonFileUserActive() > -1)
						chooseNextAction();
					else
						Toast.makeText(
								ShowMyScoreActivity.this,
								getString(R.string.error_contact_support),
								Toast.LENGTH_LONG).show();
				}
				if (msg.getData().getString("risposta").equals("OKSendAnswer")) {
					examineJsonFileAnswer();
				}
				if (msg.getData().getString("risposta").equals("OKSendScore")) {
					examineJsonFileUserScore();
				}
				if (msg.getData().getString("risposta")
						.equals("OKAdvertise")) {
					examineJsonFileAdvertise();
				}
				// KO is posted by the request paths on an exception or read failure; the alert
				// only informs and does not retry.
				if (msg.getData().getString("risposta").equals("KO")) {
					new AlertDialog.Builder(ShowMyScoreActivity.this)
							.setTitle("Warning").setMessage("No Connection")
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
				}
			};
		};

		// The gear button opens ImpostazioniActivity on top, leaving this screen in place.
		ImageButton imageButtonOption = (ImageButton) findViewById(R.id.imageButtonOption);
		imageButtonOption.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShowMyScoreActivity.this,
						ImpostazioniActivity.class);
				startActivity(i);
			}
		});

		// gestione pubblicità/banner addmob
		relativeLayoutAdvertise = (RelativeLayout) findViewById(R.id.relativeLayoutAdvertise);
		// The spinner stays visible until showAdv hides it once the image is ready.
		progressBarAdv = (ProgressBar) findViewById(R.id.progressBarAdv);
		progressBarAdv.setVisibility(View.VISIBLE);
		imageViewAdvertise = (ImageView) findViewById(R.id.imageViewAdvertise);
		// Built here with the working directory and the target ImageView, but executed only
		// further down, when the level carries an advertisement.
		AsyncImageRetrieve asyncImageRetrieve = new AsyncImageRetrieve(this,
				imageViewAdvertise, QuizItalia.dirLavoro, false, true);

		// Closing the ad also reports the view to the server and plays the held-back level sound,
		// through closeAdv.
		imageButtonClose = (ImageButton) findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeAdv();
			}
		});

		// gestione font
		typeface = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");

		// GESTIONE BOTTONE "RIPETI LIVELLO"
		buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
		buttonRepeat.setTypeface(typeface);
		buttonRepeat.setVisibility(View.VISIBLE);
		buttonRepeat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// clicked makes repeat and continue share a single handling per activity instance.
				if (clicked == false) {
					clicked = true;
					// se il punteggio del livello è buono si riportano i dati
					// ad uno stato precedente
					if (actualAverageScore >= 0.6) {
						// Only a passing level changed the user totals in calculateGameScore, so
						// only then are the saved values restored. Example: a total of 30 before a
						// level scored 8 of 10 became 38, and goes back to 30 on repeat.
						QuizItaliaUser
								.setScoreLastLevel(saveScoreLastLevel);
						QuizItaliaUser.setTotalScore(saveTotalScore);
						QuizItaliaUser.totalAverageScore = saveTotalAverageScore;
					}
					// nlevel is not advanced here, unlike continue, so chooseNextAction sees the
					// level just played.
					chooseNextAction();
				}
			}
		});

		// GESTIONE BOTTONE "CONTINUA"
		buttonContinue = (Button) findViewById(R.id.buttonContinue);
		buttonContinue.setTypeface(typeface);
		buttonContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (clicked == false) {
					clicked = true;
					// nlevel is advanced first so chooseNextAction works with the next level's
					// number.
					QuizItalia.nlevel++;
					// QuizItalia.level still describes the level just played, so this asks whether
					// that was the last one; if so the finale opens and the screen switches to
					// congratulations plus the certificate button.
					if (QuizItalia.level
							.getNumLevel() >= Setup.maxLevels) {
						Intent i = new Intent(ShowMyScoreActivity.this,
								ShowItaliaFinaleActivity.class);
						startActivityForResult(i, ClosedItaliaFinale);
						textViewCongratulations.setVisibility(View.VISIBLE);
						buttonContinue.setVisibility(View.GONE);
						buttonRepeat.setVisibility(View.GONE);
						buttonCertificate.setVisibility(View.VISIBLE);
					} else {
						chooseNextAction();
					}
				}
			}
		});

		// GESTIONE BOTTONE "CONDIVIDI"
		buttonShare = (Button) findViewById(R.id.buttonShare);
		buttonShare.setTypeface(typeface);
		buttonShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShowMyScoreActivity.this,
						ShareActivity.class);
				startActivity(i);
			}
		});

		textViewCongratulations = (TextView) findViewById(R.id.textViewCongratulations);
		textViewCongratulations.setVisibility(View.GONE);
		textViewCongratulations.setTypeface(typeface);

		layoutPunteggio = (RelativeLayout) findViewById(R.id.layoutPunteggio);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// On high-density screens whose Utils.screenSize value is under 425000, the score box gets
		// a fixed 450 by 300 pixel size, placed below the congratulations text and centred.
		if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH && Utils.screenSize(this) < 425000) {
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
					450, 300);
			parms.addRule(RelativeLayout.BELOW,
					textViewCongratulations.getId());
			parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutPunteggio.setLayoutParams(parms);
		}
		// Tapping the score box opens the ranking with tipoClassifica set to classica.
		layoutPunteggio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShowMyScoreActivity.this,
						ClassificaActivity.class);
				i.putExtra("tipoClassifica", "classica");
				startActivity(i);
			}
		});

		textView1 = (TextView) findViewById(R.id.textView1);
		textView1.setTypeface(typeface);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView2.setTypeface(typeface);
		textViewNLevel = (TextView) findViewById(R.id.textViewNLevel);
		textViewNLevel.setTypeface(typeface);

		// GESTIONE BOTTONE "APP GRATUITA"
		buttonAppGratuita = (Button) findViewById(R.id.buttonAppGratuita);
		buttonAppGratuita.setTypeface(typeface);
		// Hidden at start; shown only by the paths that find the user's total average at 1 or
		// above.
		buttonAppGratuita.setVisibility(View.GONE);
		buttonAppGratuita.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Advances nlevel, then opens the finale when the level number exceeds maxLevels;
				// otherwise an empty getFacebookId() runs the usual next-step routing, and a
				// non-empty one replaces this screen with ModEssentialDataActivity.
				QuizItalia.nlevel++;
				if (QuizItalia.level.getNumLevel() > Setup.maxLevels) {
					Intent i = new Intent(ShowMyScoreActivity.this,
							ShowItaliaFinaleActivity.class);
					startActivityForResult(i, ClosedItaliaFinale);
					textViewCongratulations.setVisibility(View.VISIBLE);
					buttonContinue.setVisibility(View.GONE);
					buttonRepeat.setVisibility(View.GONE);
					buttonCertificate.setVisibility(View.VISIBLE);
				} else {
					if (QuizItaliaUser.getFacebookId().isEmpty()) {
						chooseNextAction();
					} else {
						Intent i = new Intent(ShowMyScoreActivity.this,
								ModEssentialDataActivity.class);
						startActivity(i);
						ShowMyScoreActivity.this.finish();
					}
				}
			}
		});

		// GESTIONE BOTTONE "ATTESTATO"
		buttonCertificate = (Button) findViewById(R.id.buttonCertificate);
		buttonCertificate.setTypeface(typeface);
		buttonCertificate.setVisibility(View.GONE);
		buttonCertificate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Three cases: a user with status below 2 who has not been sent an email must log
				// in first; a status-2 user at the free level may be granted the app and then
				// names the certificate; everyone else names it at the free level or requests it
				// directly.
				if ((QuizItaliaUser.getStatus() < 2)
						&& (QuizItaliaUser.emailSended == false)) {
					// The refresh loop is stopped because the dialog leads to finishing this
					// activity.
					canRunRefreshVite = false;
					new AlertDialog.Builder(ShowMyScoreActivity.this)
							.setTitle(getString(R.string.finish_free_level))
							.setMessage(getString(R.string.must_go_to_login))
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// nlevel is advanced and certificateRequest set before
											// leaving for login; sendHttpCertificateRequest clears
											// that flag when it runs.
											QuizItalia.nlevel++;
											QuizItalia.certificateRequest = true;
											Intent intent = new Intent(
													ShowMyScoreActivity.this,
													LoginPageActivity.class);
											startActivity(intent);
											ShowMyScoreActivity.this.finish();
											dialog.dismiss();
										}
									}).show();
				} else if (QuizItaliaUser.getStatus() == 2
						&& QuizItalia.nlevel == Setup.freeLevel) {

					// A total average of 1 grants the app: buyAppComplete marks it locally, the
					// free-app button replaces continue and repeat, and the server status is
					// re-read.
					if (QuizItaliaUser.totalAverageScore >= 1) {
						QuizItaliaUser.buyAppComplete();
						buttonAppGratuita.setVisibility(View.VISIBLE);
						buttonContinue.setEnabled(false);
						buttonRepeat.setVisibility(View.GONE);
						sendHttpUserStatusRequest();
					}
					// apri la pagina per selezionare il nome
					if (QuizItalia.nlevel == Setup.freeLevel) {
						Intent i = new Intent(ShowMyScoreActivity.this,
								YourNameActivity.class);
						startActivityForResult(i, SET_YOUR_NAME);
					} else {
						sendHttpCertificateRequest();
					}
				} else {
					// apri la pagina per selezionare il nome
					if (QuizItalia.nlevel == Setup.freeLevel) {
						Intent i = new Intent(ShowMyScoreActivity.this,
								YourNameActivity.class);
						startActivityForResult(i, SET_YOUR_NAME);
					} else {
						sendHttpCertificateRequest();
					}
				}
			}
		});

		imageViewAdvertise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click is recorded on the level first so sendHttpAdvertise, called by
				// closeAdv, reports link_clicked as 1.
				QuizItalia.level.setLinkClicked(true);
				// A link that cannot be parsed or opened is only logged, so the ad still closes.
				try {
					Uri uri = Uri.parse(QuizItalia.level.getLinkAdvertise());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				closeAdv();
			}
		});

		textViewCountDown = (TextView) findViewById(R.id.textViewCountDown);
		textViewCountDown.setTypeface(typeface);
		textViewFreeLife = (TextView) findViewById(R.id.textViewFreeLife);
		textViewFreeLife.setTypeface(typeface);
		// textViewFreeLife shows only the free lives and is visible only while bought lives exist;
		// textViewCuore shows free plus bought.
		textViewFreeLife.setText("" + QuizItaliaUser.lifes);
		if (QuizItaliaUser.lifes_buied > 0)
			textViewFreeLife.setVisibility(View.VISIBLE);
		else
			textViewFreeLife.setVisibility(View.GONE);
		textViewCuore = (TextView) findViewById(R.id.textViewCuore);
		textViewCuore.setTypeface(typeface);
		textViewCuore.setText(""
				+ (QuizItaliaUser.lifes + QuizItaliaUser.lifes_buied));
		// Tapping the heart count opens the lives shop.
		textViewCuore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShowMyScoreActivity.this,
						BuyInAppActivity.class);
				startActivity(i);
			}
		});

		viewPadding = findViewById(R.id.viewPadding);
		// The padding stays until the certificate button takes its place.
		viewPadding.setVisibility(View.VISIBLE);

		// gestiamo il caso del livello concluso con esito positivo o negativo
		levelDone = MediaPlayer.create(this, R.raw.level_done);
		levelFailed = MediaPlayer.create(this, R.raw.level_failed);
		finishedApp = MediaPlayer.create(this, R.raw.start_game);

		// se esite livello
		if (QuizItalia.level != null) {
			// The ad panel is shown before the image arrives; the spinner covers it until showAdv.
			if (QuizItalia.level.getHaveAdvertise() == true) {
				relativeLayoutAdvertise.setVisibility(View.VISIBLE);
			}
			// modifica del titolo, con il livello giocato
			textViewNLevel.setText(QuizItalia.level.getNumLevel() + "");
			// Levels with a certificate get the button here, except the last one, which gets it
			// after the finale.
			if ((QuizItalia.level.getHaveCertificate() == true)
					&& QuizItalia.level.getNumLevel() != Setup.maxLevels) {
				viewPadding.setVisibility(View.GONE);
				buttonCertificate.setVisibility(View.VISIBLE);
			}
			// il livello si è concluso col calcolo del punteggio (positivo o
			// negativo)
			if (QuizItalia.level.getStatus() == Level.Status.finished) {
				// senza vite e senza pubblicità si propone l'acquisto di vite
				if (QuizItaliaUser.lifes
						+ QuizItaliaUser.lifes_buied <= 0)
					if (!(QuizItalia.level.getHaveAdvertise()))
					{
						// Out of lives with no ad to watch, the buy-lives dialog opens at once;
						// with an ad, closeAdv shows the same dialog once the ad is dismissed.
						LayoutInflater inflater = getLayoutInflater();
						View dialoglayout = inflater
								.inflate(
										R.layout.dialog_layout_lost_life_buy,
										null);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								ShowMyScoreActivity.this);
						builder.setView(dialoglayout);
						final AlertDialog dialog = builder.create();
						dialog.show();

						Button buttonBuyLife = (Button) dialoglayout
								.findViewById(R.id.buttonBuyLife);
						buttonBuyLife.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								Intent i = new Intent(
										ShowMyScoreActivity.this,
										BuyInAppActivity.class);
								startActivity(i);
								dialog.dismiss();
							}
						});
					}
				// Scoring happens here, before the result is sent and the percentages shown. While
				// an ad is showing, the pass or fail sound is held back for closeAdv.
				if (calculateGameScore() == true) {
					if (QuizItalia.audio
							&& !(QuizItalia.level
									.getHaveAdvertise()))
						levelDone.start();
					// A passing level allows continue and repeat only while some life, free or
					// bought, remains.
					if (QuizItaliaUser.lifes
							+ QuizItaliaUser.lifes_buied > 0) {
						buttonContinue.setEnabled(true);
						buttonRepeat.setEnabled(true);
					} else {
						buttonContinue.setEnabled(false);
						buttonRepeat.setEnabled(false);
					}
				} else {
					if (QuizItalia.audio
							&& !(QuizItalia.level
									.getHaveAdvertise()))
						levelFailed.start();
					// A failing level never allows continue; repeat needs a remaining life.
					buttonContinue.setEnabled(false);
					if (QuizItaliaUser.lifes
							+ QuizItaliaUser.lifes_buied > 0)
						buttonRepeat.setEnabled(true);
					else
						buttonRepeat.setEnabled(false);
				}
			}

			// Persists the totals just updated by calculateGameScore.
			QuizItaliaUser.putIntoSharedPreferences(this);

			// dobbiamo inviare i punteggi al server
			sendHttpResult();

			// percentuale punteggio con una cifra decimale
			DecimalFormat form = new DecimalFormat("0.0");

			// calcolare la media corrente
			textViewActualAverageScore = (TextView) findViewById(R.id.textViewActualAverageScore);
			textViewActualAverageScore.setTypeface(typeface);
			// Percentages use one decimal, so 0.6667 becomes 66.7. DecimalFormat follows the
			// default locale set above, so Italian shows 66,7. An unfinished level shows 0.0, as
			// the averages were never computed.
			String actualAverageScoreString = form
					.format(actualAverageScore * 100);
			textViewActualAverageScore.setText(actualAverageScoreString + "%");

			// caolcolare la media totale
			textViewTotalAverageScore = (TextView) findViewById(R.id.textViewTotalAverageScore);
			textViewTotalAverageScore.setTypeface(typeface);
			String actualTotalAverageScoreString = form
					.format(totalAverageScore * 100);
			textViewTotalAverageScore
					.setText(actualTotalAverageScoreString + "%");

			// carichiamo l'immagine, quindi costruisco l'url dell'immagine
			// in base alla dimensione dello schermo
			if (QuizItalia.level.getHaveAdvertise() == true) {
				// The image folder depends on Utils.screenSize: med by default, small below
				// 500000, xsmall below 400000, the second test overriding the first; 450000 gives
				// small and 350000 gives xsmall.
				String imageAdvertise = QuizItalia.level
						.getImageAdvertise();
				String URLImageAdvReq = QuizItalia.TARGET_URL+"images/advertise/med/";
				if (Utils.screenSize(this) < 500000)
					URLImageAdvReq = QuizItalia.TARGET_URL+"images/advertise/small/";
				if (Utils.screenSize(this) < 400000)
					URLImageAdvReq = QuizItalia.TARGET_URL
							+ "images/advertise/xsmall/";
				// The second argument is the last path segment of the image name, so a/b/c.png is
				// requested under the chosen folder and named c.png.
				asyncImageRetrieve.execute(URLImageAdvReq
						+ imageAdvertise,
						imageAdvertise.split("/")[imageAdvertise.split("/").length - 1]);
			}
			
			// At the free level a total average of 1 swaps continue, repeat and the lives display
			// for the free-app button.
			if(QuizItalia.level.getNumLevel() == Setup.freeLevel)
			{
				if (QuizItaliaUser.totalAverageScore >= 1) {
					buttonAppGratuita.setVisibility(View.VISIBLE);
					buttonContinue.setEnabled(false);
					buttonRepeat.setVisibility(View.GONE);
					textViewCountDown.setVisibility(View.GONE);
					textViewFreeLife.setVisibility(View.GONE);
					textViewCuore.setVisibility(View.GONE);
				}
			}
		}
		// Runs whether or not a level exists, as does the lives refresh loop.
		ManageSetupLayout();
		startTimerRefreshVite();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag ends the refresh loop after its current sleep; the players are then
		// released and must not be used again.
		canRunRefreshVite = false;
		finishedApp.release();
		levelDone.release();
		levelFailed.release();
	}
	
	/**
	 * Restores the settings panel from the static QuizItalia.setupClosed, so its open or closed
	 * state carries over between screens, and wires the toggle, exit, audio and info icons.
	 */
	public void ManageSetupLayout() {
		ImageView iamgeViewSetupOpen = (ImageView) findViewById(R.id.iamgeViewSetupOpen);
		final ImageView imageViewOpenCircle = (ImageView) findViewById(R.id.imageViewOpenCircle);
		final ImageView imageViewExit = (ImageView) findViewById(R.id.imageViewExit);
		final ImageView imageViewAudio = (ImageView) findViewById(R.id.imageViewAudio);
		final ImageView imageViewInfo = (ImageView) findViewById(R.id.imageViewInfo);
		final RelativeLayout buttonSetup = (RelativeLayout) findViewById(R.id.buttonSetup); 
		
		// The audio icon's selected state mirrors QuizItalia.audio.
		imageViewAudio.setSelected(QuizItalia.audio);

		// Open panel: everything is visible at full opacity.
		if (QuizItalia.setupClosed==false) {
			buttonSetup.setVisibility(View.VISIBLE);
			imageViewOpenCircle.setVisibility(View.VISIBLE);
			imageViewOpenCircle.setAlpha(1.0f);
			imageViewExit.setVisibility(View.VISIBLE);
			imageViewExit.setAlpha(1.0f);
			imageViewAudio.setVisibility(View.VISIBLE);
			imageViewAudio.setAlpha(1.0f);
			imageViewInfo.setVisibility(View.VISIBLE);
			imageViewInfo.setAlpha(1.0f);
		}else
		{
			// Closed panel: alpha is set to 0 as well as GONE so the fade-in on opening starts
			// from transparent.
			buttonSetup.setVisibility(View.GONE);
			imageViewOpenCircle.setVisibility(View.GONE);
			imageViewOpenCircle.setAlpha(0.0f);
			imageViewExit.setAlpha(0.0f);
			imageViewExit.setVisibility(View.GONE);
			imageViewAudio.setAlpha(0.0f);
			imageViewAudio.setVisibility(View.GONE);
			imageViewInfo.setAlpha(0.0f);
			imageViewInfo.setVisibility(View.GONE);
		}
		
		iamgeViewSetupOpen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening: views become visible first, then fade in over 300 ms, the circle after
				// 100 ms and the icons after 300 ms.
				if (QuizItalia.setupClosed==true) {
					QuizItalia.setupClosed = false;
					buttonSetup.setVisibility(View.VISIBLE);
					imageViewOpenCircle.setVisibility(View.VISIBLE);
					imageViewOpenCircle.animate().alpha(1.0f).setStartDelay(100).setDuration(300);
					imageViewExit.setVisibility(View.VISIBLE);
					imageViewAudio.setVisibility(View.VISIBLE);
					imageViewInfo.setVisibility(View.VISIBLE);
					
					imageViewExit.animate().alpha(1.0f).setStartDelay(300).setDuration(300);
					imageViewAudio.animate().alpha(1.0f).setStartDelay(300).setDuration(300);
					imageViewInfo.animate().alpha(1.0f).setStartDelay(300).setDuration(300);

				}else
				{
					// Closing: icons fade out after 100 ms and the circle after 300 ms, and
					// everything becomes GONE only when the circle's fade ends.
					QuizItalia.setupClosed =true;
					imageViewOpenCircle.animate().alpha(0.0f).setStartDelay(300).setDuration(300).setListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							// A ViewPropertyAnimator keeps its listener for later animations, so
							// it is cleared here; otherwise the next opening fade would hide the
							// panel when it ended.
							imageViewOpenCircle.animate().setListener(null); //listener delete
							buttonSetup.setVisibility(View.GONE);
							imageViewOpenCircle.setVisibility(View.GONE);
							imageViewExit.setVisibility(View.GONE);
							imageViewAudio.setVisibility(View.GONE);
							imageViewInfo.setVisibility(View.GONE);
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});					
					imageViewExit.animate().alpha(0.0f).setStartDelay(100).setDuration(300);
					imageViewAudio.animate().alpha(0.0f).setStartDelay(100).setDuration(300);
					imageViewInfo.animate().alpha(0.0f).setStartDelay(100).setDuration(300);
				}
			}
		});
		
		imageViewExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes only this screen; the activity below it resumes.
				ShowMyScoreActivity.this.finish();
			}
		});
		
		imageViewAudio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(imageViewAudio.isSelected())
				{
					// Turning audio off also stops finishedApp in case it is playing.
					QuizItalia.audio = false;
					imageViewAudio.setSelected(false);
					finishedApp.stop();
					// A stopped player must be prepared again before it can start.
					try {
						finishedApp.prepare();
					} catch (Exception e) {
					}
				}					
				else
				{
					// Turning audio on plays nothing now; it only affects the next sound.
					QuizItalia.audio = true;
					imageViewAudio.setSelected(true);
				}				
			}
		});
		
		imageViewInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent info = new Intent(ShowMyScoreActivity.this,
						RegulationsActivity.class);
				startActivity(info);	
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// se torno da un acquisto in app, quindi l'utente è diventato active
		switch (requestCode) {
		// Any result from the finale, including a cancel, switches to the final-destination
		// layout.
		case (ClosedItaliaFinale):
			// gestiamo il layout dell'italia finale
			openFinalDestination();
			break;
		case (BUY_APP):
			if (resultCode == Activity.RESULT_OK) {
				// A completed purchase re-reads the user status; the reply reaches
				// chooseNextAction through the handler.
				sendHttpUserStatusRequest();
			} else {
				// Anything else reopens the buy-app dialog; its button starts BuyInAppActivity
				// with BUY_APP again, so this case repeats until a purchase succeeds or the dialog
				// is left.
				LayoutInflater inflater = getLayoutInflater();
				View dialoglayout = inflater
						.inflate(R.layout.dialog_layout_buy_app, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(dialoglayout);
				builder.show();

				Button buttonBuyApp = (Button) dialoglayout
						.findViewById(R.id.buttonBuyApp);
				buttonBuyApp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View dialog) {
						Intent i = new Intent(ShowMyScoreActivity.this,
								BuyInAppActivity.class);
						startActivityForResult(i, BUY_APP);
					}
				});
			}
			break;
		case (SET_YOUR_NAME):
			// Both empty means no name was given, so no certificate is requested.
			if (QuizItaliaUser.getName().isEmpty()
					&& QuizItaliaUser.getSurname().isEmpty()) {

			} else {
				sendHttpCertificateRequest();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Swaps the level number for a final-destination title, shows the certificate button and plays
	 * finishedApp when audio is on.
	 */
	private void openFinalDestination() {
		// il requestcode indica la risposta da arrivo a destinazione finale
		textViewNLevel.setVisibility(View.INVISIBLE);
		textView1.setVisibility(View.INVISIBLE);
		textView2.setText("Final destination ");
		viewPadding.setVisibility(View.GONE);
		buttonCertificate.setVisibility(View.VISIBLE);
		if(QuizItalia.audio)
			finishedApp.start();
	}
	
	public void sendHttpResendEmail() {

		// Asks the server to resend the email as fire-and-forget: the response is not read, and
		// any exception is swallowed without a KO message.
		Thread workerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();

					// The base URL gets a ? unless it already ends in one, followed by the
					// URL-encoded parameters, as in
					// webservice-user.php?action=resend_email&id=42&verify_code=...
					String url = QuizItalia.TARGET_URL+"webservice-user.php";
					if (url.endsWith("?") == false)
						url += "?";

					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action",
							"resend_email"));
					paramsValuePair.add(new BasicNameValuePair("id",
							String.valueOf(QuizItaliaUser.getId())));
					// verify_code is the MD5 digest of the device id followed by the verify
					// string, written as 32 lowercase hex characters; every request in this class
					// builds it the same way.
					String verifyCode = new String(
							Hex.encodeHex(DigestUtils.md5(QuizItaliaUser
									.getDeviceId()
									+ QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code",
							verifyCode));
					String paramString = URLEncodedUtils.format(
							paramsValuePair, "utf-8");
					url += paramString;
					URI targetUri = new URI(url);
					request.setURI(targetUri);

					httpClient.execute(request);
				} catch (Exception e) {
				}
			}
		});
		workerThread.start();
	}

	/**
	 * choose next action from next level from user status
	 */
	protected void chooseNextAction() {
		// livelli superiori al gratuito
		if (QuizItalia.nlevel > Setup.freeLevel) {
			// Routing uses QuizItalia.nlevel as the caller leaves it. Beyond the free level the
			// route depends on user status, and up to it the next tour page opens. A status below
			// 2 without an email sent must log in; with one sent, a dialog offers to re-check or
			// resend.
			if ((QuizItaliaUser.getStatus() < 2)
					&& (QuizItaliaUser.emailSended == false)) {
				// The refresh loop stops because the dialog ends by finishing this activity.
				canRunRefreshVite = false;
				new AlertDialog.Builder(ShowMyScoreActivity.this)
						.setTitle(getString(R.string.finish_free_level))
						.setMessage(getString(R.string.must_go_to_login))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Intent intent = new Intent(
												ShowMyScoreActivity.this,
												LoginPageActivity.class);
										startActivity(intent);
										ShowMyScoreActivity.this.finish();
										dialog.dismiss();
									}
								}).show();

			} else if ((QuizItaliaUser.getStatus() < 2)
					&& (QuizItaliaUser.emailSended == true)) {
				new AlertDialog.Builder(ShowMyScoreActivity.this)
						.setTitle(getString(R.string.email_inviata))
						.setMessage(getString(R.string.abbiamo_inviato_email))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// Re-checking the status comes back here through the
										// handler and examineJsonFileUserActive, so the dialog
										// returns until the server reports a different status.
										sendHttpUserStatusRequest();
									}
								})
						.setNegativeButton(getString(R.string.reinvia_email),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// Resend is fire-and-forget and leaves this screen open.
										sendHttpResendEmail();
									}
								}).show();
			} else if (QuizItaliaUser.getStatus() == 2) {
				// Status 2: the refresh loop stops and the outcome depends on whether
				// getFacebookId() is empty.
				canRunRefreshVite = false;
				if (QuizItaliaUser.getFacebookId().isEmpty()) {
					// With no id, a total average of 1 or more grants the app; otherwise the
					// buy-app dialog leads to BuyInAppActivity, whose result arrives in
					// onActivityResult under BUY_APP.
					if (QuizItaliaUser.totalAverageScore >= 1) {
						QuizItaliaUser.buyAppComplete();
						buttonAppGratuita.setVisibility(View.VISIBLE);
						buttonContinue.setEnabled(false);
						buttonRepeat.setVisibility(View.GONE);
						sendHttpUserStatusRequest();
					} else {
						LayoutInflater inflater = getLayoutInflater();
						View dialoglayout = inflater
								.inflate(
										R.layout.dialog_layout_buy_app, null);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setView(dialoglayout);
						builder.show();

						Button buttonBuyApp = (Button) dialoglayout
								.findViewById(R.id.buttonBuyApp);
						buttonBuyApp.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View dialog) {
								Intent i = new Intent(ShowMyScoreActivity.this,
										BuyInAppActivity.class);
								startActivityForResult(i, BUY_APP);
							}
						});
					}
				} else {
					// With an id set, the free-app grant needs a total average of exactly 1;
					// otherwise ModEssentialDataActivity replaces this screen.
					if (QuizItaliaUser.totalAverageScore == 1) {
						QuizItaliaUser.buyAppComplete();
						buttonAppGratuita.setVisibility(View.VISIBLE);
						buttonContinue.setEnabled(false);
						buttonRepeat.setVisibility(View.GONE);
						sendHttpUserStatusRequest();
					} else {
						Intent i = new Intent(this,
								ModEssentialDataActivity.class);
						startActivity(i);
						ShowMyScoreActivity.this.finish();
					}
				}
			} else if (QuizItaliaUser.getStatus() == 3
					&& QuizItalia.nlevel == Setup.freeLevel) {
				canRunRefreshVite = false;
				if (QuizItaliaUser.totalAverageScore == 1) {
					buttonAppGratuita.setVisibility(View.VISIBLE);
					buttonContinue.setEnabled(false);
					buttonRepeat.setVisibility(View.GONE);
					sendHttpUserStatusRequest();
				}
			} else if (QuizItaliaUser.getStatus() > 2) {
				// Any status above 2 goes straight to the next tour page.
				canRunRefreshVite = false;
				Intent intent = new Intent(ShowMyScoreActivity.this,
						TourPageActivity.class);
				startActivity(intent);
				ShowMyScoreActivity.this.finish();
			}
		} else {// fino al primo livello gratuito
			// At or below the free level no status check is made; the next tour page replaces this
			// screen.
			canRunRefreshVite = false;
			Intent intent = new Intent(ShowMyScoreActivity.this,
					TourPageActivity.class);
			startActivity(intent);
			ShowMyScoreActivity.this.finish();
		}
	}

	/**
	 * Request for sending user is active
	 */
	public void sendHttpUserStatusRequest() {
		// Must be called on the UI thread, since it builds and shows a non-cancelable progress
		// dialog that blocks input until the request ends.
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.waiting));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		Thread workerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();

					String url = QuizItalia.TARGET_URL+"webservice-user.php";
					if (url.endsWith("?") == false)
						url += "?";

					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action",
							"user_is_active"));
					paramsValuePair.add(new BasicNameValuePair("id",
							String.valueOf(QuizItaliaUser.getId())));
					String verifyCode = new String(
							Hex.encodeHex(DigestUtils.md5(QuizItaliaUser
									.getDeviceId()
									+ QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code",
							verifyCode));
					String paramString = URLEncodedUtils.format(
							paramsValuePair, "utf-8");
					url += paramString;
					URI targetUri = new URI(url);
					request.setURI(targetUri);

					// The handler's return value is not used; the outcome reaches the UI only
					// through the message the handler posts.
					httpClient.execute(request, myResponseHandlerUserStatus);
				} catch (Exception e) {
					// Network or URI errors post KO; the finally below then dismisses the progress
					// dialog.
					showMessageOnOutput("KO");
				} finally {
					try {
						// The dialog may already be gone, for instance if the activity closed, so
						// errors from dismissing are ignored.
						if ((pd != null) && pd.isShowing())
							pd.dismiss();
					} catch (final IllegalArgumentException e) {
					} catch (final Exception e) {
					}
				}
			}
		});
		workerThread.start();
	}

	/**
	 * Streams the reply into userStatus.json in 4096-byte chunks, replacing the previous file.
	 * UserActive is posted only after the whole body is written, so examineJsonFileUserActive
	 * reads a complete file; a read failure posts KO instead.
	 */
	private final ResponseHandler<String> myResponseHandlerUserStatus = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String result = "";
			try {
				byte buf[] = new byte[4096];
				InputStream inputStream = null;
				inputStream = response.getEntity().getContent();
				File file = new File(QuizItalia.dirLavoro,
						"userStatus.json");
				FileOutputStream out1 = null;
				try {
					out1 = new FileOutputStream(file);
					try {
						do {
							int numread = inputStream.read(buf);
							if (numread == -1) {
								break;
							}
							out1.write(buf, 0, numread);
						} while (true);
						result = "UserActive";
						showMessageOnOutput(result);
					} catch (IOException e) {
						result = "KO";
						showMessageOnOutput(result);
					}
				} finally {
					try {
						out1.close();
					} catch (IOException e) {
					}
				}
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			} catch (IllegalStateException e) {
			} catch (IOException e) {
				// An IllegalStateException from getContent is ignored and posts nothing; other I/O
				// errors post KO.
				result = "KO";
				showMessageOnOutput(result);
			}
			return result;
		}
	};

	/**
	 * Examine json file from server and call last action
	 * 
	 * @return the user status, -1 on error
	 */
	private int examineJsonFileUserActive() {
		// Reads the whole file as UTF-8 in 8192-char chunks and parses it as one JSON object;
		// {"status":3} stores 3 through QuizItaliaUser.setStatus and returns 3. A missing or
		// non-numeric status leaves -1 and the stored status unchanged.
		int status = -1;
		try {
			File jsonFile = new File(QuizItalia.dirLavoro,
					"userStatus.json");
			StringBuilder jsontext = new StringBuilder();
			FileInputStream input = new FileInputStream(jsonFile);
			char[] buffer = new char[8192];
			Reader reader = new InputStreamReader(input, "UTF-8");
			do {
				int len = reader.read(buffer);
				if (len == -1)
					break;
				jsontext.append(buffer, 0, len);
			} while (true);

			input.close();
			reader.close();
			JSONObject userActiveJson = new JSONObject(jsontext.toString());

			try {
				status = Integer.valueOf(userActiveJson.getInt("status"));
				QuizItaliaUser.setStatus(status);
			} catch (JSONException e) {
			}
		}
		catch (Exception e) {
			// A missing file or invalid JSON also ends here and returns -1.
			e.printStackTrace();
		}
		return status;
	}

	@Override
	public void removeImageThread() {
		// Called back when the ad image finishes loading; reveals the panel.
		showAdv();
	}

	@Override
	public void addImageThread() {

	}

	/**
	 * rendiamo invisibile l'advertise
	 */
	protected void closeAdv() {
		// Dismisses the ad, reports it, then does what onCreate held back while the ad was up: the
		// pass or fail sound and, with no lives left, the buy-lives dialog. removeAllViews empties
		// the panel, so making it visible again would show nothing.
		relativeLayoutAdvertise.setVisibility(View.GONE);
		relativeLayoutAdvertise.removeAllViews();
		// invio al server dei dati dell'advertise, compreso il click sul link
		sendHttpAdvertise();

		// Same 0.6 pass threshold as calculateGameScore.
		if(actualAverageScore >= 0.6)
		{
			if (QuizItalia.audio)
			levelDone.start();
		}else
		{
			if (QuizItalia.audio)
			levelFailed.start();
		}		
			
		// Same condition as the dialog in onCreate, which skipped levels with an ad.
		if (QuizItaliaUser.lifes
				+ QuizItaliaUser.lifes_buied <= 0) {
			LayoutInflater inflater = getLayoutInflater();
			View dialoglayout = inflater.inflate(
					R.layout.dialog_layout_lost_life_buy, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialoglayout);
			final AlertDialog dialog = builder.create();
			dialog.show();

			Button buttonBuyLife = (Button) dialoglayout
					.findViewById(R.id.buttonBuyLife);
			buttonBuyLife.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent i = new Intent(ShowMyScoreActivity.this,
							BuyInAppActivity.class);
					startActivity(i);
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * rendiamo visibile l'advertise
	 */
	protected void showAdv() {
		relativeLayoutAdvertise.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the spinner's space in the layout, unlike GONE.
		progressBarAdv.setVisibility(View.INVISIBLE);
	}

	/**
	 * Calculate score from level
	 * 
	 * @return true if level is have good score false if don't
	 */
	private Boolean calculateGameScore() {
		// andiamo a calcolare il punteggio parziale dello user...
		Boolean ret = null;
		
		// The first call per level updates the shared totals and marks the level as scored; later
		// calls, as from a recreated activity, only recompute actualAverageScore, so totals are
		// never added twice. Returns true for a pass. A PRIMA line with the raw counts is first
		// appended to debug.txt; write errors are only logged.
		if (QuizItalia.level.getScoredCalculated() == false) {
			try {
				FileWriter fw = new FileWriter(QuizItalia.dirLavoro
						+ "/debug.txt", true);
				fw.write("PRIMA   " + "level" + QuizItalia.nlevel
						+ " actualAverageScore" + actualAverageScore
						+ " scorelastlevel" + QuizItaliaUser.getScoreLastLevel()
						+ " totalscore" + QuizItaliaUser.totalScore
						+ " numRightAnswer" + QuizItalia.level.numRightAnswer + " numBadAnswer"
						+ QuizItalia.level.numBadAnswer);
				fw.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	
			// Marked first, so every later call takes the recompute-only branch.
			QuizItalia.level.setScoredCalculated(true);

			// prendi il numero di messaggi buoni, e crea una percentuale
			if (QuizItalia.level.numRightAnswer > Setup.numRequestForLevel)
				QuizItalia.level.numRightAnswer = Setup.numRequestForLevel - QuizItalia.level.numBadAnswer;
	
			// Right answers above Setup.numRequestForLevel were first cut to numRequestForLevel
			// minus the bad answers and written back to the level; with a limit of 10, 12 right
			// and 1 bad give 9 and an average of 0.9. The cap below keeps the value at most 1.
			actualAverageScore = ((float) QuizItalia.level.numRightAnswer)
					/ Setup.numRequestForLevel;
			if (actualAverageScore > 1)
				actualAverageScore = 1;
			
			// Cumulative right answers including this level.
			totalScore = QuizItaliaUser.totalScore
					+ QuizItalia.level.numRightAnswer;
			
			// Cumulative score divided by this level's number and by numRequestForLevel: a total
			// of 24 at level 3 with 10 questions per level gives 24 / 3 / 10 = 0.8; the value is
			// capped at 1.
			totalAverageScore = ((float) totalScore) / QuizItalia.level.getNumLevel()
					/ Setup.numRequestForLevel;
			if (totalAverageScore > 1)
				totalAverageScore = 1;
			
			if (actualAverageScore >= 0.6) {
				// Saved before the user fields change, for the repeat button to restore.
				saveScoreLastLevel = QuizItaliaUser.getScoreLastLevel();
				saveTotalScore = QuizItaliaUser.totalScore;
				saveTotalAverageScore = QuizItaliaUser.totalAverageScore;
				
				// scoreLastLevel receives the total from before this level and the total gets the
				// new sum: 30 before plus 8 gives scoreLastLevel 30 and total 38.
				QuizItaliaUser.setScoreLastLevel(QuizItaliaUser.totalScore);
				QuizItaliaUser.setTotalScore(totalScore);
				QuizItaliaUser.totalAverageScore = totalAverageScore;
				// Records this level's number as the last one completed.
				QuizItaliaUser.setLastLevelComplete(QuizItalia.level.getNumLevel());
				try {
					FileWriter fw = new FileWriter(QuizItalia.dirLavoro
							+ "/debug.txt", true);
					fw.write("PASS   " + "level"
							+ QuizItalia.nlevel + " actualAverageScore"
							+ actualAverageScore + " scorelastlevel"
							+ QuizItaliaUser.getScoreLastLevel() + " totalscore"
							+ QuizItaliaUser.totalScore + " num");
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				ret = true;
			} else {
				try {
					FileWriter fw = new FileWriter(QuizItalia.dirLavoro
							+ "/debug.txt", true);
					fw.write("NOPASS " + "level" + QuizItalia.nlevel
							+ " actualAverageScore" + actualAverageScore
							+ " scorelastlevel" + QuizItaliaUser.getScoreLastLevel()
							+ " totalscore" + QuizItaliaUser.totalScore);
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A failing level leaves every user field untouched, so repeat has nothing to
				// restore.
				ret = false;
			}
		}
		else{
			// Already scored: only the level average is recomputed from the stored, possibly cut,
			// count; the shared totals stay as they are.
			actualAverageScore = ((float) QuizItalia.level.numRightAnswer)
					/ Setup.numRequestForLevel;
			if(actualAverageScore>=0.6)
				ret = true;
			else
				ret = false;
		}
		return ret;
	}

	/**
	 * Request for sending advertise click
	 */
	public void sendHttpAdvertise() {
		// Reports the ad view with link_clicked 1 if the image was tapped, else 0; the reply is
		// saved as sendAdvertise.json and posted as OKAdvertise.
		Thread workerThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();

					String url = QuizItalia.TARGET_URL+"webservice-level.php";
					if (url.endsWith("?") == false)
						url += "?";

					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action",
							"ins_data"));
					paramsValuePair.add(new BasicNameValuePair("user_id",
							String.valueOf(QuizItaliaUser.getId())));
					paramsValuePair.add(new BasicNameValuePair("adv_id",
							String.valueOf(QuizItalia.level.getIdAdvertise())));
					String verifyCode = new String(Hex.encodeHex(DigestUtils
							.md5(QuizItaliaUser.getDeviceId()
									+ QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code",
							verifyCode));
					
					if(QuizItalia.level.getLinkClicked())
						paramsValuePair.add(new BasicNameValuePair("link_clicked",
							"1"));
					else
						paramsValuePair.add(new BasicNameValuePair("link_clicked",
								"0"));

					String paramString = URLEncodedUtils.format(
							paramsValuePair, "utf-8");
					url += paramString;
					URI targetUri = new URI(url);
					request.setURI(targetUri);

					httpClient.execute(request, myResponseHandlerAdvertise);
				} catch (Exception e) {
					showMessageOnOutput("KO");
				}
			}
		});
		workerThread.start();
	}

	/**
	 * Advertise Json file response from the server
	 * 
	 * @return false
	 */
	private Boolean examineJsonFileAdvertise() {
		// Parses sendAdvertise.json and only checks for a user string; nothing depends on that
		// check, and false is returned on every path.
		Boolean action = false;
		try {
			File jsonFile = new File(QuizItalia.dirLavoro,
					"sendAdvertise.json");
			StringBuilder jsontext = new StringBuilder();
			FileInputStream input = new FileInputStream(jsonFile);
			char[] buffer = new char[8192];
			Reader reader = new InputStreamReader(input, "UTF-8");
			do {
				int len = reader.read(buffer);
				if (len == -1)
					break;
				jsontext.append(buffer, 0, len);
			} while (true);

			input.close();
			reader.close();
			JSONObject sendAdvertiseJson = new JSONObject(jsontext.toString());

			try {
				sendAdvertiseJson.getString("user");
			} catch (JSONException e) {
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return action;
	}

	/**
	 * Request for sending the user score
	 */
	public void sendHttpUserScore() {

		// The scores are first stored as a one-element array under PREF_USER / UserScores,
		// replacing any earlier entry, so they persist if sending fails; examineJsonFileUserScore
		// removes the entry once the server answers with a user field. The request then sends
		// position and scores with action mod_data.
		JSONObject userScore = new JSONObject();
		try {
			userScore.put("score_last_level", QuizItaliaUser.getScoreLastLevel());
			userScore.put("total_score", QuizItaliaUser.getTotalScore());

			JSONArray jsonTmp = new JSONArray();
			jsonTmp.put(userScore);

			JSONSharedPreferences.remove(ShowMyScoreActivity.this, "PREF_USER",
					"UserScores");
			JSONSharedPreferences.saveJSONArray(ShowMyScoreActivity.this,
					"PREF_USER", "UserScores", jsonTmp);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Thread workerThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();

					String url = QuizItalia.TARGET_URL+"webservice-user.php";
					if (url.endsWith("?") == false)
						url += "?";

					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action",
							"mod_data"));
					paramsValuePair.add(new BasicNameValuePair("id",
							String.valueOf(QuizItaliaUser.getId())));
					String verifyCode = new String(Hex.encodeHex(DigestUtils
							.md5(QuizItaliaUser.getDeviceId()
									+ QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code",
							verifyCode));
					paramsValuePair.add(new BasicNameValuePair("lat_actual",
							String.valueOf(QuizItaliaUser.lat)));
					paramsValuePair.add(new BasicNameValuePair("lon_actual",
							String.valueOf(QuizItaliaUser.lon)));
					paramsValuePair.add(new BasicNameValuePair(
							"score_last_level",
							String.valueOf(QuizItaliaUser.getScoreLastLevel())));
					paramsValuePair.add(new BasicNameValuePair("total_score",
							String.valueOf(QuizItaliaUser.getTotalScore())));

					String paramString = URLEncodedUtils.format(
							paramsValuePair, "utf-8");
					url += paramString;
					URI targetUri = new URI(url);
					request.setURI(targetUri);

					httpClient.execute(request, myResponseHandlerUserScore);
				} catch (Exception e) {
					showMessageOnOutput("KO");
				}
			}
		});
		workerThread.start();
	}

	/**
	 * Same streaming as the user-status handler, into sendAdvertise.json; here only a read error
	 * posts KO, and other I/O errors post nothing.
	 */
	private final ResponseHandler<String> myResponseHandlerAdvertise = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String result = "";
			try {
				byte buf[] = new byte[4096];
				InputStream inputStream = null;
				inputStream = response.getEntity().getContent();
				File file = new File(QuizItalia.dirLavoro,
						"sendAdvertise.json");
				FileOutputStream out1 = null;
				try {
					out1 = new FileOutputStream(file);
					try {
						do {
							int numread = inputStream.read(buf);
							if (numread == -1) {
								break;
							}
							out1.write(buf, 0, numread);
						} while (true);
						result = "OKAdvertise";
						showMessageOnOutput(result);
					} catch (IOException e) {
						result = "KO";
						showMessageOnOutput(result);
					}
				} finally {
					try {
						out1.close();
					} catch (IOException e) {
					}
				}
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			return result;
		}
	};

	/**
	 * Same pattern into userScore.json, posting OKSendScore on success.
	 */
	private final ResponseHandler<String> myResponseHandlerUserScore = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String result = "";
			try {
				byte buf[] = new byte[4096];
				InputStream inputStream = null;
				inputStream = response.getEntity().getContent();
				File file = new File(QuizItalia.dirLavoro,
						"userScore.json");
				FileOutputStream out1 = null;
				try {
					out1 = new FileOutputStream(file);
					try {
						do {
							int numread = inputStream.read(buf);
							if (numread == -1) {
								break;
							}
							out1.write(buf, 0, numread);
						} while (true);
						result = "OKSendScore";
						showMessageOnOutput(result);
					} catch (IOException e) {
						result = "KO";
						showMessageOnOutput(result);
					}
				} finally {
					try {
						out1.close();
					} catch (IOException e) {
					}
				}
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			return result;
		}
	};

	/**
	 * Clears the pending UserScores entry when userScore.json holds a user string; a reply without
	 * one keeps the entry. Returns false on every path.
	 */
	private Boolean examineJsonFileUserScore() {
		Boolean depopulate = false;
		try {
			File jsonFile = new File(QuizItalia.dirLavoro,
					"userScore.json");
			StringBuilder jsontext = new StringBuilder();
			FileInputStream input = new FileInputStream(jsonFile);
			char[] buffer = new char[8192];
			Reader reader = new InputStreamReader(input, "UTF-8");
			do {
				int len = reader.read(buffer);
				if (len == -1)
					break;
				jsontext.append(buffer, 0, len);
			} while (true);

			input.close();
			reader.close();
			JSONObject userScoreJson = new JSONObject(jsontext.toString());

			try {
				// getString throws when user is absent, which skips the removal.
				userScoreJson.getString("user");
				JSONSharedPreferences.remove(ShowMyScoreActivity.this,
						"PREF_USER", "UserScores");// rimuovo le info riguardanti
													// l'utente
			} catch (JSONException e) {
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return depopulate;
	}

	/**
	 * Sends the played level's answers and scores with action ins_data. Before the request goes
	 * out, its full URL is appended to the PREF_USER / UserAnswers array, kept until
	 * examineJsonFileAnswer sees a user field in answerResult.json.
	 */
	public void sendHttpResult() {

		Thread workerThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();

					String url = QuizItalia.TARGET_URL+"webservice-user_answers.php";
					if (url.endsWith("?") == false)
						url += "?";

					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action",
							"ins_data"));
					paramsValuePair.add(new BasicNameValuePair("id",
							String.valueOf(QuizItaliaUser.getId())));
					paramsValuePair.add(new BasicNameValuePair("nlevel",
							String.valueOf(QuizItalia.nlevel)));
					String verifyCode = new String(Hex.encodeHex(DigestUtils
							.md5(QuizItaliaUser.getDeviceId()
									+ QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code",
							verifyCode));
					paramsValuePair.add(new BasicNameValuePair("lifes",
							String.valueOf(QuizItaliaUser.lifes)));// vite non 
															// comprate
					paramsValuePair.add(new BasicNameValuePair("lifes_buied",
							String.valueOf(QuizItaliaUser.lifes_buied)));// vite
																	// comprate
					if(actualAverageScore > 0.6)
						paramsValuePair.add(new BasicNameValuePair("level_complete",
								"1"));
					else
						paramsValuePair.add(new BasicNameValuePair("level_complete",
								"0"));
			
					// Request ids and chosen answers are joined with commas in the same order,
					// such as ids 5,9,12 with answers 2,0,1; URL encoding turns each comma into
					// %2C. An empty request list makes get(0) throw, which is caught below as KO.
					String idRequests = String.valueOf(QuizItalia.level
							.getRequests().get(0).getId());
					String numAnswers = String.valueOf(QuizItalia.level
							.getRequests().get(0).getAnswerChoosed());
					for (int i = 1; i < QuizItalia.level.getRequests()
							.size(); i++) {
						idRequests += ","
								+ String.valueOf(QuizItalia.level
										.getRequests().get(i).getId());
						numAnswers += ","
								+ String.valueOf(QuizItalia.level
										.getRequests().get(i)
										.getAnswerChoosed());
					}

					paramsValuePair.add(new BasicNameValuePair("id_requests",
							idRequests));
					paramsValuePair.add(new BasicNameValuePair("num_answers",
							numAnswers));
					paramsValuePair.add(new BasicNameValuePair(
							"score_last_level",
							String.valueOf(QuizItaliaUser.getScoreLastLevel())));
					paramsValuePair.add(new BasicNameValuePair("total_score",
							String.valueOf(QuizItaliaUser.getTotalScore())));

					String paramString = URLEncodedUtils.format(
							paramsValuePair, "utf-8");
					url += paramString;
					URI targetUri = new URI(url);
					request.setURI(targetUri);

					JSONArray jsonArrayAnswers = new JSONArray();

					// If the stored array cannot be loaded, the list restarts from this single
					// entry.
					try {
						jsonArrayAnswers = JSONSharedPreferences
								.loadJSONArray(ShowMyScoreActivity.this,
										"PREF_USER", "UserAnswers");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					JSONObject userAnswers = new JSONObject();
					try {
						userAnswers.put("url", url);
						jsonArrayAnswers.put(userAnswers);
						JSONSharedPreferences.remove(ShowMyScoreActivity.this,
								"PREF_USER", "UserAnswers");
						JSONSharedPreferences.saveJSONArray(
								ShowMyScoreActivity.this, "PREF_USER",
								"UserAnswers", jsonArrayAnswers);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Queued first, then sent, so an entry exists even when the request fails.
					httpClient.execute(request, myResponseHandlerResult);
				} catch (Exception e) {
					showMessageOnOutput("KO");
				}
			}
		});
		workerThread.start();
	}

	/**
	 * Same pattern into answerResult.json, posting OKSendAnswer on success.
	 */
	private final ResponseHandler<String> myResponseHandlerResult = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String result = "";
			try {
				byte buf[] = new byte[4096];
				InputStream inputStream = null;
				inputStream = response.getEntity().getContent();
				File file = new File(QuizItalia.dirLavoro,
						"answerResult.json");
				FileOutputStream out1 = null;
				try {
					out1 = new FileOutputStream(file);
					try {
						do {
							int numread = inputStream.read(buf);
							if (numread == -1) {
								break;
							}
							out1.write(buf, 0, numread);
						} while (true);
						result = "OKSendAnswer";
						showMessageOnOutput(result);
					} catch (IOException e) {
						result = "KO";
						showMessageOnOutput(result);
					}
				} finally {
					try {
						out1.close();
					} catch (IOException e) {
					}
				}
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			return result;
		}
	};

	/**
	 * When answerResult.json holds a user string, marks the level's answers as sent and clears the
	 * queued UserAnswers list; otherwise both stay. Returns false on every path.
	 */
	private Boolean examineJsonFileAnswer() {
		Boolean depopulate = false;
		try {
			File jsonFile = new File(QuizItalia.dirLavoro,
					"answerResult.json");
			StringBuilder jsontext = new StringBuilder();
			FileInputStream input = new FileInputStream(jsonFile);
			char[] buffer = new char[8192];
			Reader reader = new InputStreamReader(input, "UTF-8");
			do {
				int len = reader.read(buffer);
				if (len == -1)
					break;
				jsontext.append(buffer, 0, len);
			} while (true);
			input.close();
			reader.close();
			JSONObject levelRequestJson = new JSONObject(jsontext.toString());
			try {
				levelRequestJson.getString("user");
				QuizItalia.level.setHaveSendedAnswer(true);
				JSONSharedPreferences.remove(ShowMyScoreActivity.this,
						"PREF_USER", "UserAnswers");
			} catch (JSONException e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return depopulate;
	}

	/**
	 * Request for obtaining creation of certificate according to the level used
	 */
	public void sendHttpCertificateRequest() {
		// The flag set before login is cleared as soon as a certificate is asked for, and the
		// toast appears before the request runs, whatever its outcome.
		QuizItalia.certificateRequest = false;
		Toast.makeText(this, getString(R.string.certificate_sended),
				Toast.LENGTH_LONG).show();
		Thread workerThread = new Thread(new Runnable() {

			@SuppressWarnings("static-access")
			@Override
			public void run() {

				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();

					// Uses QuizItalia.CERTIFICATE_HOST rather than TARGET_URL, and the response is
					// not read.
					String url = QuizItalia.CERTIFICATE_HOST + "knowit/admin/crea_certificate.php";
					if (url.endsWith("?") == false)
						url += "?";

					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("id", String
							.valueOf(QuizItaliaUser.getId())));
					// level is capped at Setup.maxLevels, since nlevel may already be past it
					// after the finale.
					if (QuizItalia.nlevel > Setup.maxLevels) {
						paramsValuePair.add(new BasicNameValuePair(
								"level", String.valueOf(Setup.maxLevels)));
					} else {
						paramsValuePair.add(new BasicNameValuePair(
								"level", String.valueOf(QuizItalia.nlevel)));
					}
					// perc is the total average times 100 as a float string, so 0.85 gives 85.0 or
					// a value very close to it.
					paramsValuePair
							.add(new BasicNameValuePair("perc", String
									.valueOf(QuizItaliaUser.totalAverageScore * 100)));
					paramsValuePair.add(new BasicNameValuePair("lang",
							QuizItalia.getLanguage(ShowMyScoreActivity.this)
									.toString()));
					String paramString = URLEncodedUtils.format(
							paramsValuePair, "utf-8");
					url += paramString;
					URI targetUri = new URI(url);
					request.setURI(targetUri);

					httpClient.execute(request);
				} catch (Exception e) {
					showMessageOnOutput("KO");
				}
			}
		});
		workerThread.start();
	}

	/**
	 * start the mecanism for hearts, countdown and other
	 */
	private void startTimerRefreshVite() {
		// The flag is set before the thread starts so the loop body runs at least once; UI work is
		// posted to the main thread and the worker sleeps one second between updates.
		canRunRefreshVite = true;
		timerRefreshVite = new Thread() {
			@Override
			public void run() {
				while (canRunRefreshVite) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Lives can change while this screen is open, so the counters and
							// buttons are refreshed each second.
							textViewFreeLife.setText(""
									+ QuizItaliaUser.lifes);
							textViewCuore.setText(""
									+ (QuizItaliaUser.lifes + QuizItaliaUser.lifes_buied));
							// Only ever shows the free-lives label; this loop never hides it
							// again.
							if (QuizItaliaUser.lifes_buied > 0)
								textViewFreeLife.setVisibility(View.VISIBLE);
							// Same enabling rules as in onCreate: a pass needs a life for both
							// buttons, and a fail never enables continue.
							if (actualAverageScore >= 0.6) {
								if (QuizItaliaUser.lifes
										+ QuizItaliaUser.lifes_buied > 0) {
									buttonContinue.setEnabled(true);
									buttonRepeat.setEnabled(true);
								} else {
									buttonContinue.setEnabled(false);
									buttonRepeat.setEnabled(false);
								}
							} else {
								buttonContinue.setEnabled(false);
								if (QuizItaliaUser.lifes
										+ QuizItaliaUser.lifes_buied > 0)
									buttonRepeat.setEnabled(true);
								else
									buttonRepeat.setEnabled(false);
							}
							// countdown per la prossima vita gratuita
							if (QuizItaliaUser.lifes < Setup.maxLifes) {
								// Fewer than Setup.maxLifes: counts down to the next free life
								// from QuizItalia.timestampforNewLife.
								textViewCountDown.setVisibility(View.VISIBLE);
								long timestampNow = System.currentTimeMillis();
								// Remaining ms = Setup.timeForNewLife in seconds × 1000 minus the
								// elapsed time: 600 s with 125000 ms elapsed leaves 475000 ms,
								// shown as 7:55.
								long timeStampMinSec = Setup.timeForNewLife
										* 1000
										- (timestampNow - QuizItalia.timestampforNewLife);
								// A duration, so read in UTC and not as local wall-clock time.
								Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								// Minutes and seconds are read from the duration as UTC time, so
								// hours are dropped.
								c.setTimeInMillis(timeStampMinSec);
								int seconds = c.get(Calendar.SECOND);
								String minSec = Integer.toString(c
										.get(Calendar.MINUTE)) + ":";
								// Seconds are padded to two digits but minutes are not: 65000 ms
								// gives 1:05.
								if (seconds < 10)
									minSec += "0"
											+ (Integer.toString(seconds));
								else
									minSec += (Integer.toString(seconds));

								// A negative remainder such as -5000 ms reads as minute 59, second
								// 55; with a Setup.timeForNewLife below 3540 s this test then
								// shows 00:00.
								if (c.get(Calendar.MINUTE) * 60 > Setup.timeForNewLife)
									textViewCountDown.setText("00:00");
								else
									textViewCountDown.setText(minSec);
							} else {
								// Lives are full, so there is nothing to count down.
								textViewCountDown.setText("00:00");
							}
						}
					});
					try {
						// An interrupt only moves to the next iteration; the flag alone ends the
						// loop.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		timerRefreshVite.start();
	}

	/**
	 * Show on the output message from server
	 * 
	 * @param message
	 */
	private void showMessageOnOutput(String message) {
		// Callable from any thread: the message is queued on myHandler and handled on the UI
		// thread, with the tag under the key risposta.
		android.os.Message messageToSend = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("risposta", message);
		messageToSend.setData(b);
		myHandler.sendMessage(messageToSend);
	}
}
