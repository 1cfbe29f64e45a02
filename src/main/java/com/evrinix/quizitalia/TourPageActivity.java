/*
 * Runs the tour screen shown before each quiz level. It reveals a map in proportion to the level
 * reached, checks lives and account status, downloads the level's questions and images, and then
 * opens ScreenLevelActivity. Network calls run on plain worker threads that save each response to
 * a JSON file in QuizItalia.dirLavoro and post a "risposta" string to myHandler, which parses the
 * file on the UI thread. Parsing stores the built Level in QuizItalia.level and sets domandeOK,
 * while image downloads run on executor and report through addImageThread and removeImageThread.
 * openScreenLevelPage starts the next screen only once both the questions and the animation, or
 * its 30-second timer, are done.
 */
package com.evrinix.quizitalia;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evrinix.Struct.Answer;
import com.evrinix.Struct.Level;
import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.Struct.Request;
import com.evrinix.Struct.Setup;
import com.evrinix.utils.AsyncImageRetrieve;
import com.evrinix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
 * Implements InterfaceClosedThread so image downloads can report their start and end through
 * addImageThread and removeImageThread, which keep numThread up to date.
 */
public class TourPageActivity extends Activity implements InterfaceClosedThread {

	/**
	 * Set by the handler from the result of examineJsonFile. It is one of the two conditions
	 * openScreenLevelPage waits for, and it is cleared again when that page is started.
	 */
	private boolean domandeOK = false;

	private ImageView image;
	private Bitmap bm;
	/**
	 * Target level for the ClipDrawable, from 0 to 10000. Example: nlevel 53 gives 530000 / 106 =
	 * 5000, which reveals half of the map.
	 */
	private int percItalia;

	/**
	 * Pool of five threads, created in onCreate, for the level, answer and advertising image
	 * downloads. It is shut down once the level page opens, or when the downloads drain without
	 * questions ready.
	 */
	private ExecutorService executor = null;

	/**
	 * Guards openScreenLevelPage so ScreenLevelActivity is started only once, even when both the
	 * timer and removeImageThread reach it.
	 */
	private boolean started = false;

	/**
	 * Set by the animator listener or by the 30-second timer thread. It is the other condition
	 * that openScreenLevelPage checks.
	 */
	private boolean animationFinished = false;

	/**
	 * Request code passed with BuyInAppActivity, as BUY_APP below is, and matched in
	 * onActivityResult.
	 */
	protected static final int BUY_LIFE = 10000;

	protected static final int BUY_APP = 10001;

	private Thread threadAnimationClose;

	private ProgressBar progressBarTour;

	/**
	 * Lost-life dialog. While it is non-null, testLifes builds no new one, so it is created at
	 * most once per activity instance.
	 */
	private AlertDialog dialog;

	/*
	 * Receives the results posted by the worker threads: parses the downloaded
	 * data or shows a connection error.
	 */
	private Handler myHandler;

	/*
	 * Saves the level response into levelRequest.json and notifies the handler.
	 */
	private final ResponseHandler<String> myResponseHandler = new ResponseHandler<String>() {

		public String handleResponse(final HttpResponse response)

		throws ClientProtocolException, IOException {
			// When getContent fails, the empty result is returned and nothing is posted to
			// myHandler, so the progress bar stays visible.
			String result = "";

			// Copies the body to the file in 4096-byte chunks, so the whole body is never held in
			// memory.
			byte[] buffer = new byte[4096];
			try {
				InputStream is = response.getEntity().getContent();
				File newXml = new File(QuizItalia.dirLavoro, "levelRequest.json");
				FileOutputStream fo = null;
				try {
					fo = new FileOutputStream(newXml);
					try {
						int count;
						while ((count = is.read(buffer)) != -1) {
							fo.write(buffer, 0, count);
						}
						// "OK" is posted only after the whole body has been written, so the UI
						// thread never parses a partial file.
						result = "OK";
						showMessageOnOutput(result);
					} catch (IOException e) {
						result = "KO";
						showMessageOnOutput(result);
					} finally {
						try {
							fo.close();
						} catch (IOException e) {

						}
					}
				} catch (FileNotFoundException e) {

				} finally {
					try {
						fo.close();
					} catch (IOException e) {

					}
				}
				try {
					is.close();
				} catch (IOException e) {

				}
			} catch (IllegalStateException e) {

			} catch (IOException e) {
				result = "KO";
				showMessageOnOutput(result);
			}
			// The caller ignores the string returned through execute; only the posted message
			// drives the UI.
			return result;

		}
	};

	/**
	 * Number of image downloads in progress. addImageThread raises it, and removeImageThread
	 * lowers it and, at zero or below, decides whether to open the level page.
	 */
	private int numThread = 0;

	/*
	 * Saves the user status response into userActive.json and notifies the handler.
	 */
	private final ResponseHandler<String> myResponseHandlerUserActive = new ResponseHandler<String>() {

		public String handleResponse(final HttpResponse response)

		throws ClientProtocolException, IOException {
			String result = "";

			byte[] buffer = new byte[4096];
			try {
				InputStream is = response.getEntity().getContent();
				File newXml = new File(QuizItalia.dirLavoro, "userActive.json");
				FileOutputStream fo = null;
				try {
					fo = new FileOutputStream(newXml);
					try {
						int count;
						while ((count = is.read(buffer)) != -1) {
							fo.write(buffer, 0, count);
						}
						// Posted only after the whole body is written, so
						// examineJsonFileUserActive reads a complete file.
						result = "UserActive";
						showMessageOnOutput(result);
					} catch (IOException e) {
						result = "KO";
						showMessageOnOutput(result);
					} finally {
						try {
							fo.close();
						} catch (IOException e) {

						}
					}
				} catch (FileNotFoundException e) {

				} finally {
					try {
						fo.close();
					} catch (IOException e) {

					}
				}
				try {
					is.close();
				} catch (IOException e) {

				}
			} catch (IllegalStateException e) {

			} catch (IOException e) {

			}
			return result;

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, which runs only after the locale
		// has been chosen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Configuration conf = getBaseContext().getResources().getConfiguration();
		// Maps the app's language setting to a locale; any language not listed falls back to
		// English.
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

		/*
		 * Change locale settings in the app.
		 */
		if (Locale.getDefault() != conf.locale) {
			// Applied before setContentView so that the layout and getString calls use the chosen
			// language.
			getResources().updateConfiguration(conf, null);
			Locale.setDefault(conf.locale);
			getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
		}

		setContentView(R.layout.tour_page);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		executor = Executors.newFixedThreadPool(5);

		/*
		 * "OK": the level data has arrived, "UserActive": the user status has
		 * arrived, "KO": the request failed.
		 */
		myHandler = new Handler() {
			public void handleMessage(Message msg) {

					if (msg.getData().getString("risposta").equals("OK")) {
						// Only records the result. The level page is opened later by
						// removeImageThread or by the timer, and both of these check domandeOK.
						domandeOK = examineJsonFile();
					}

					if (msg.getData().getString("risposta").equals("UserActive")) {
						// The spinner of the status request goes; a level request shows it again.
						progressBarTour.setVisibility(View.GONE);
						// examineJsonFileUserActive stores the new status first, so testLifes sees
						// the updated value when it chooses between requesting the level and
						// showing a dialog.
						boolean userActive = examineJsonFileUserActive();
						if(userActive){
							testLifes();
						}
					}

					if (msg.getData().getString("risposta").equals("KO")) {


						// Hides the spinner shown by sendHttpRequestLevel or
						// sendHttpUserActiveRequest before the error dialog appears.
						progressBarTour.setVisibility(View.GONE);

						new AlertDialog.Builder(TourPageActivity.this).setTitle("Warning").setMessage("No Connection")
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();

					}
									
			}
		};

		progressBarTour = (ProgressBar) findViewById(R.id.progressBarTour);

		image = (ImageView) findViewById(R.id.imageViewItalia);

		BitmapFactory.Options ops = new BitmapFactory.Options();
		// Decodes at half width and half height, a quarter of the pixels, to save memory; bm is
		// recycled in onDestroy.
		ops.inSampleSize = 2;
		bm = BitmapFactory.decodeResource(getResources(), R.drawable.italia_piena, ops);
		Drawable d = new BitmapDrawable(getResources(), bm);
		// The ClipDrawable shows a part of the bitmap proportional to its level, from 0 to 10000,
		// clipping vertically. The level starts at 0, so nothing is visible until the animator
		// runs.
		ClipDrawable cd1 = new ClipDrawable(d, 80, ClipDrawable.VERTICAL);

		image.setImageDrawable(cd1);

		// Computed once here. sendHttpRequestLevel may later raise nlevel from 0 to 1 without
		// updating this value.
		percItalia = (QuizItalia.nlevel * 10000) / 106;

		/*
		 * Reveals the map of Italy in proportion to the level reached, over one
		 * second, through the level of the ClipDrawable.
		 */
		ObjectAnimator anim = ObjectAnimator.ofInt(image, "ImageLevel", 0, percItalia);
		anim.setDuration(1000);
		anim.start();
		// The listener is added after start; onAnimationEnd still arrives because the animation
		// lasts one second.
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// The page opens here when the data is already in, else from removeImageThread.
				animationFinished = true;
				openScreenLevelPage();
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		
	}// fine onCreate

	/*
	 * While levels remain, checks the lives and starts the fallback timer.
	 */
	public void onResume() {
		super.onResume();
		
		// Once nlevel is past Setup.maxLevels, neither the lives check nor the timer is started.
		if(QuizItalia.nlevel <= Setup.maxLevels){
			testLifes();
			// Each onResume starts another timer thread.
			threadForceCloseAnimation();
		}
		
	}

	
	/*
	 * After 30 seconds marks the animation as finished, so the level page can
	 * open even if the animation did not end.
	 */
	public void threadForceCloseAnimation() {

		threadAnimationClose = new Thread() {
			@Override
			public void run() {
				try {
					// An interrupt is ignored, so the flag is still set and the page check still
					// runs even if the sleep is cut short.
					sleep(30000);
				} catch (InterruptedException e) {
				}

				animationFinished = true;

				// openScreenLevelPage starts an activity, so it is run on the UI thread. It still
				// opens nothing unless domandeOK is true.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openScreenLevelPage();
					}
				});
			}
		};

		threadAnimationClose.start();
	}
	
	/*
	 * Releases the map bitmap.
	 */
	public void onDestroy() {
		super.onDestroy();
		// Frees the pixel memory of the decoded map, so the bitmap must not be drawn after this
		// point.
		bm.recycle();
		image = null;
	}

	/*
	 * Checks the user's lives and, from the level reached compared with
	 * Setup.freeLevel and the user status, requests the level, asks for the
	 * account activation or offers the purchase.
	 */
	private void testLifes() {

		// Purchased lives count as lives too. For example, 0 lifes and 2 lifes_buied passes this
		// check.
		if (QuizItaliaUser.lifes + QuizItaliaUser.lifes_buied > 0) {

			// Free levels need no account check.
			if (QuizItalia.nlevel <= Setup.freeLevel) {

				sendHttpRequestLevel();

			} else if (QuizItalia.nlevel > Setup.freeLevel && QuizItaliaUser.getStatus() > 2) {

				// Past the free levels, this path is taken only when the status is above 2.
				sendHttpRequestLevel();

			} else if (QuizItalia.nlevel > Setup.freeLevel && QuizItaliaUser.getStatus() < 2) {

				// When an activation e-mail was sent, OK asks the server for the status again, and
				// the handler then calls testLifes if the status is above 0. The other button asks
				// for a new e-mail.
				if (QuizItaliaUser.emailSended) {

					QuizItaliaUser.emailSended = true;
					QuizItaliaUser.putIntoSharedPreferences(this);

					new AlertDialog.Builder(this).setTitle(getString(R.string.email_inviata))
							.setMessage(getString(R.string.abbiamo_inviato_email))
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									sendHttpUserActiveRequest();
								}
							}).setNegativeButton(getString(R.string.reinvia_email), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									sendHttpResendEmail();
								}
							}).show();

				} else {
					// When no e-mail was sent, the user is taken to the login page and this screen
					// closes.
					Intent intent = new Intent(this, LoginPageActivity.class);
					startActivity(intent);
					finish();
				}

			} else {
				// Past the free levels, this path is reached when the status is exactly 2. The buy
				// button starts the purchase with BUY_APP, which onActivityResult handles.
				View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_layout_buy_app, null);
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(dialoglayout);
				builder.show();

				Button buttonBuyApp = (Button) dialoglayout.findViewById(R.id.buttonBuyApp);
				buttonBuyApp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent i = new Intent(TourPageActivity.this, BuyInAppActivity.class);
						startActivityForResult(i, BUY_APP);
					}
				});

			}

		} else {

			if (dialog == null) {

				View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_layout_lost_life_buy, null);
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(dialoglayout);

				dialog = builder.create();
				dialog.show();

				Button buttonBuyLife = (Button) dialoglayout.findViewById(R.id.buttonBuyLife);
				buttonBuyLife.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						Intent i = new Intent(TourPageActivity.this, BuyInAppActivity.class);
						// On return, onResume calls testLifes again.
						startActivityForResult(i, BUY_LIFE);
						dialog.dismiss();
						// Cleared so that testLifes can show the dialog again on return.
						dialog = null;
					}
				});

			}

		}

	}

	/*
	 * Asks the web service to send the activation e-mail again.
	 */
	public void sendHttpResendEmail() {

		// Fire-and-forget: the response and any exception are ignored and no message is posted, so
		// the UI gets no feedback.
		Thread workerThread = new Thread(new Runnable() {

			public void run() {

				try {

					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet();

					// "?" is appended only when it is missing, and URLEncodedUtils then joins the
					// parameters as name=value pairs separated by "&".
					String paramStringa = QuizItalia.TARGET_URL + "webservice-user.php";

					if (paramStringa.endsWith("?") == false) {
						paramStringa += "?";
					}

					List<NameValuePair> params = new ArrayList<NameValuePair>();

					params.add(new BasicNameValuePair("action", "resend_email"));

					params.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser.getId())));

					String codeString = QuizItaliaUser.getDeviceId() + QuizItaliaUser.getVerifyString();

					// verify_code is the MD5 of the device id followed by the verify string,
					// written as 32 lowercase hex digits. The other two requests build the same
					// value.
					String hex = new String(Hex.encodeHex(DigestUtils.md5(codeString)));

					params.add(new BasicNameValuePair("verify_code", hex));

					String paramString = URLEncodedUtils.format(params, "utf-8");

					paramStringa += paramString;

					URI targetUri = new URI(paramStringa);

					httpGet.setURI(targetUri);

					httpClient.execute(httpGet);

				} catch (Exception e) {
				}

			}
		});

		workerThread.start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code is ignored.
		switch (requestCode) {
		case BUY_LIFE:
			// onResume, which follows, checks the lives again.
			break;
		case BUY_APP:

			if (resultCode == RESULT_OK) {
				// Asks for the account status. When the reply has a status above 0, the handler
				// calls testLifes, which then requests the level.
				sendHttpUserActiveRequest();
			} else {

				// A purchase that did not return RESULT_OK shows the buy dialog again, with a
				// button that starts the same purchase.
				View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_layout_buy_app, null);
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(dialoglayout);
				builder.show();

				Button buttonBuyApp = (Button) dialoglayout.findViewById(R.id.buttonBuyApp);
				buttonBuyApp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						  Intent i = new Intent(TourPageActivity.this, BuyInAppActivity.class); startActivityForResult(i, BUY_APP); }
				});
			}

			break;
		}
	}

	/*
	 * Requests the questions of the current level from the server.
	 */
	public void sendHttpRequestLevel() {
		// Shown here on the UI thread. It is hidden by the "KO" handler or by removeImageThread.
		progressBarTour.setVisibility(View.VISIBLE);
		Thread workerThread = new Thread(new Runnable() {

			public void run() {

				try {

					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet();

					String paramStringa = QuizItalia.TARGET_URL + "webservice-level.php";

					if (paramStringa.endsWith("?") == false) {
						paramStringa += "?";
					}

					List<NameValuePair> params = new ArrayList<NameValuePair>();

					params.add(new BasicNameValuePair("action", "get_data"));

					params.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser.getId())));

					params.add(new BasicNameValuePair("lang", QuizItalia.getLanguage(TourPageActivity.this).toString()));

					// Level 0 is sent as 1, and QuizItalia.nlevel itself is raised, so
					// examineJsonFile also numbers the Level as 1.
					if (QuizItalia.nlevel == 0) {
						QuizItalia.nlevel++;
					}

					params.add(new BasicNameValuePair("nlevel", String.valueOf(QuizItalia.nlevel)));

					// Codice di verifica
					String codeString = QuizItaliaUser.getDeviceId() + QuizItaliaUser.getVerifyString();
					String hex = new String(Hex.encodeHex(DigestUtils.md5(codeString)));
					params.add(new BasicNameValuePair("verify_code", hex));

					// Stato da dove mi connetto
					if (QuizItaliaUser.getCountryIsoCode().isEmpty()) {
						// Falls back to the country of the default locale, which onCreate may have
						// replaced. For example, Locale.GERMANY gives "DE", while a language-only
						// locale such as Locale.ENGLISH gives an empty country.
						QuizItaliaUser.setCountryIsoCode(Locale.getDefault().getCountry());
					}

					params.add(new BasicNameValuePair("nation_iso_code", QuizItaliaUser.getCountryIsoCode()));
					params.add(new BasicNameValuePair("city", QuizItaliaUser.getCityName()));

					String paramString = URLEncodedUtils.format(params, "utf-8");

					paramStringa += paramString;

					URI targetUri = new URI(paramStringa);

					httpGet.setURI(targetUri);

					// myResponseHandler writes levelRequest.json and posts "OK". Any exception
					// here, including a malformed URI, posts "KO" instead.
					httpClient.execute(httpGet, myResponseHandler);

				} catch (Exception e) {
					showMessageOnOutput("KO");
				}

			}
		});

		workerThread.start();

	}

	/*
	 * Builds the level from levelRequest.json and starts downloading its images.
	 */
	private Boolean examineJsonFile() {

		// The file is deleted on every return path of this method, so each response is parsed at
		// most once.
		final File jsonFile = new File(QuizItalia.dirLavoro, "levelRequest.json");

		// If the file is missing, the method skips to the end and returns false without any
		// dialog.
		if (jsonFile.exists()) {

			try {

				StringBuilder jsontext = new StringBuilder();
				FileInputStream fileInputStream = new FileInputStream(jsonFile);

				char[] buffer = new char[8192];
				Reader in = new InputStreamReader(fileInputStream, "UTF-8");
				int len;

				while ((len = in.read(buffer)) != -1) {
					jsontext.append(buffer, 0, len);
				}

				// The whole file is read as UTF-8 before parsing. A body that is not a JSON object
				// throws here and ends in the outer catch, which shows the restart dialog.

				fileInputStream.close();
				in.close();
				JSONObject levelRequestJson = new JSONObject(jsontext.toString());

				Level level = new Level();

				// Starts each level with no score and zero right and wrong answers.
				level.setScoredCalculated(false);

				level.setNumLevel(QuizItalia.nlevel);

				level.numRightAnswer = 0;

				level.numBadAnswer = 0;

				try {

					// level_image, level_description and request are required keys; a missing one
					// throws JSONException into the inner catch.
					String levelImageJSON = levelRequestJson.getString("level_image");

					String levelDescritpionJSON = levelRequestJson.getString("level_description");

					level.setDescription(levelDescritpionJSON);

					AsyncImageRetrieve asyncLevelImageRetrieve = new AsyncImageRetrieve(TourPageActivity.this, null,
							QuizItalia.dirLavoro, false);

					// A device with Utils.screenSize above 500000 gets the medium image, and any
					// other device gets the small one.
					if (Utils.screenSize(TourPageActivity.this) > 500000) {
						// The local file name is the last path segment, so "a/b/map.jpg" is saved
						// as "map.jpg".
						asyncLevelImageRetrieve.executeOnExecutor(executor,
								(QuizItalia.TARGET_URL + "/images/level_image/med/" + levelImageJSON),
								(levelImageJSON.split("/"))[(levelImageJSON.split("/")).length - 1]);
					} else {
						asyncLevelImageRetrieve.executeOnExecutor(
								executor,
								(QuizItalia.TARGET_URL + "/images/level_image/small/" + levelImageJSON),
								(levelImageJSON.split("/"))[(levelImageJSON.split("/")).length - 1]);
					}

					level.setLevelImage(levelImageJSON);

					String URLImageReq = QuizItalia.TARGET_URL + "images/med/";

					// The same screen-size threshold chooses between medium and small for the
					// question and answer images.
					if (Utils.screenSize(TourPageActivity.this) < 500000) {
						URLImageReq = QuizItalia.TARGET_URL + "images/small/";
					}

					JSONArray ArchivioRequest = levelRequestJson.getJSONArray("request");

					// An empty request array yields a level with no questions, which still counts
					// as a success.
					if (ArchivioRequest.length() > 0) {

						for (int i = 0; i < ArchivioRequest.length(); i++) {

							Request request = new Request();

							int id = ArchivioRequest.getJSONObject(i).getInt("id");

							String preRequest = ArchivioRequest.getJSONObject(i).getString("prerequest");

							String requestTitle = ArchivioRequest.getJSONObject(i).getString("request");

							// A text counts as an image when it starts with "http" or ends in
							// "jpg" or "png" in any case. For example, "foto/ROMA.PNG" is
							// downloaded from URLImageReq + "foto/ROMA.PNG" and saved as
							// "ROMA.PNG", while the text itself is still stored as the request; a
							// full address starting with "http" is downloaded as it is.
							if (requestTitle.startsWith("http") || requestTitle.toLowerCase().endsWith("jpg")
									|| requestTitle.toLowerCase().endsWith("png")) {
								AsyncImageRetrieve asyncRequestImageRetrieve = new AsyncImageRetrieve(TourPageActivity.this, null,
										QuizItalia.dirLavoro, false);
								// This download is started with execute rather than on executor,
								// so it is neither limited to the pool of five nor affected when
								// executor is shut down.
								asyncRequestImageRetrieve.execute(AsyncImageRetrieve.imageUrl(URLImageReq, requestTitle),
										(requestTitle.split("/"))[(requestTitle.split("/")).length - 1]);
							}

							String answer1 = ArchivioRequest.getJSONObject(i).getString("answer1");

							if (answer1.startsWith("http") || answer1.toLowerCase().endsWith("jpg")
									|| answer1.toLowerCase().endsWith("png")) {
								AsyncImageRetrieve asyncAnswer1ImageRetrieve = new AsyncImageRetrieve(TourPageActivity.this, null,
										QuizItalia.dirLavoro, false);
								asyncAnswer1ImageRetrieve.executeOnExecutor(executor, AsyncImageRetrieve.imageUrl(URLImageReq, answer1),
										(answer1.split("/"))[(answer1.split("/")).length - 1]);
							}

							String answer2 = ArchivioRequest.getJSONObject(i).getString("answer2");

							if (answer2.startsWith("http") || answer2.toLowerCase().endsWith("jpg")
									|| answer2.toLowerCase().endsWith("png")) {
								AsyncImageRetrieve asyncAnswer2ImageRetrieve = new AsyncImageRetrieve(TourPageActivity.this, null,
										QuizItalia.dirLavoro, false);
								asyncAnswer2ImageRetrieve.executeOnExecutor(executor, AsyncImageRetrieve.imageUrl(URLImageReq, answer2),
										(answer2.split("/"))[(answer2.split("/")).length - 1]);
							}

							String answer3 = ArchivioRequest.getJSONObject(i).getString("answer3");

							if (answer3.startsWith("http") || answer3.toLowerCase().endsWith("jpg")
									|| answer3.toLowerCase().endsWith("png")) {
								AsyncImageRetrieve asyncAnswer3ImageRetrieve = new AsyncImageRetrieve(TourPageActivity.this, null,
										QuizItalia.dirLavoro, false);
								asyncAnswer3ImageRetrieve.executeOnExecutor(executor, AsyncImageRetrieve.imageUrl(URLImageReq, answer3),
										(answer3.split("/"))[(answer3.split("/")).length - 1]);
							}

							// correct selects answer 1, 2 or 3; any other value leaves all three
							// answers unmarked.
							int correct = ArchivioRequest.getJSONObject(i).getInt("correct");

							request.setId(id);

							request.setPreRequest(preRequest);

							request.setRequest(requestTitle);

							Answer answer1Risp = new Answer();

							answer1Risp.setNumRisposta(1);

							answer1Risp.setRisposta(answer1);

							if (correct == 1) {
								answer1Risp.setCorretta(true);
							}

							request.setAnswer1(answer1Risp);

							Answer answer2Risp = new Answer();

							answer2Risp.setNumRisposta(2);

							answer2Risp.setRisposta(answer2);

							if (correct == 2) {
								answer2Risp.setCorretta(true);
							}

							request.setAnswer2(answer2Risp);

							Answer answer3Risp = new Answer();

							answer3Risp.setNumRisposta(3);

							answer3Risp.setRisposta(answer3);

							if (correct == 3) {
								answer3Risp.setCorretta(true);
							}

							request.setAnswer3(answer3Risp);

							level.addRequest(request);

						}

					}

					try {
						// adv is optional. A missing key throws a JSONException that is caught
						// right below, so the level still loads.
						JSONObject ArchivioAdv = levelRequestJson.getJSONObject("adv");

						// An empty adv object leaves the level without advertising.
						if (ArchivioAdv != null && ArchivioAdv.length() > 0) {
							level.setHaveAdvertise(true);

							int idAdvertise = ArchivioAdv.getInt("id");

							level.setIdAdvertise(idAdvertise);

							String imageAdvertise = ArchivioAdv.getString("image");

							String URLImageAdvReq = QuizItalia.TARGET_URL + "images/advertise/med/";

							// There are three sizes, and the later check overrides the earlier
							// one: 600000 gives med, 450000 gives small and 350000 gives xsmall.
							if (Utils.screenSize(TourPageActivity.this) < 500000) {
								URLImageAdvReq = QuizItalia.TARGET_URL + "images/advertise/small/";
							}

							if (Utils.screenSize(TourPageActivity.this) < 400000) {
								URLImageAdvReq = QuizItalia.TARGET_URL + "images/advertise/xsmall/";
							}

							AsyncImageRetrieve asyncAdvImageRetrieve = new AsyncImageRetrieve(TourPageActivity.this, null,
									QuizItalia.dirLavoro, false);
							asyncAdvImageRetrieve.executeOnExecutor(executor, (URLImageAdvReq + imageAdvertise),
									(imageAdvertise.split("/"))[(imageAdvertise.split("/")).length - 1]);

							level.setImageAdvertise(imageAdvertise);

							String linkAdvertise = ArchivioAdv.getString("link");

							level.setLinkAdvertise(linkAdvertise);
						}

					} catch (JSONException e) {

					}

					try {
						int certificate = levelRequestJson.getInt("certificate");

						// Any value other than 1 leaves the level without a certificate, and a
						// missing key is caught just below.
						if (certificate == 1)
							level.setHaveCertificate(true);

					} catch (JSONException e) {

					}

					// Stored in the shared QuizItalia.level only after every required field has
					// been read.
					QuizItalia.level = level;

					if (jsonFile != null && jsonFile.exists()) {
						jsonFile.delete();
					}

					return true;

				} catch (JSONException je) {

					if (jsonFile != null && jsonFile.exists()) {
						jsonFile.delete();
					}

					je.printStackTrace();

					// The server's error text is shown in a toast, and the method then continues
					// to the restart dialog below. If "error" is missing too, that JSONException
					// reaches the outer catch instead.
					String error = levelRequestJson.getString("error");

					Toast.makeText(TourPageActivity.this, error, Toast.LENGTH_LONG).show();

				}

			} catch (Exception je) {

				// Any other failure, such as an unreadable file or a missing "error" key, deletes
				// the file and offers the restart.
				if (jsonFile != null && jsonFile.exists()) {
					jsonFile.delete();
				}

				LayoutInflater inflater = getLayoutInflater();
				View dialoglayout = inflater.inflate(R.layout.dialog_layout_restart_tour, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(TourPageActivity.this);
				builder.setView(dialoglayout);

				AlertDialog dialog = builder.create();

				// The show call is guarded so that the button listener is still set and false is
				// still returned.
				try {
					dialog.show();
				} catch (Exception e) {

				}

				Button buttonOkRestart = (Button) dialoglayout.findViewById(R.id.buttonOkRestart);

				buttonOkRestart.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The flags end up as CLEAR_TASK plus NEW_TASK, so the splash screen
						// starts in a fresh task and this activity then finishes.
						Intent intent = new Intent(TourPageActivity.this, SplashScreenActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();

					}
				});

				return false;

			}

			// The server answered with an error: offer to restart the tour
			LayoutInflater inflater = getLayoutInflater();
			View dialoglayout = inflater.inflate(R.layout.dialog_layout_restart_tour, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(TourPageActivity.this);
			builder.setView(dialoglayout);

			builder.create().show();

			Button buttonOkRestart = (Button) dialoglayout.findViewById(R.id.buttonOkRestart);

			buttonOkRestart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (jsonFile != null && jsonFile.exists()) {
						jsonFile.delete();
					}

					Intent intent = new Intent(TourPageActivity.this, SplashScreenActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
			});

		}

		// Reached after the inner catch or when the file was missing.
		if (jsonFile != null && jsonFile.exists()) {
			jsonFile.delete();
		}

		return false;

	}

	/*
	 * Asks the server whether the user account is active.
	 */
	public void sendHttpUserActiveRequest() {

		// Hidden again by the "UserActive" and "KO" handlers or by removeImageThread.
		progressBarTour.setVisibility(View.VISIBLE);
		Thread workerThread = new Thread(new Runnable() {

			public void run() {

				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet();

					String paramStringa = QuizItalia.TARGET_URL + "webservice-user.php";

					if (paramStringa.endsWith("?") == false) {
						paramStringa += "?";
					}

					List<NameValuePair> params = new ArrayList<NameValuePair>();

					params.add(new BasicNameValuePair("action", "user_is_active"));
					params.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser.getId())));

					String codeString = QuizItaliaUser.getDeviceId() + QuizItaliaUser.getVerifyString();

					String hex = new String(Hex.encodeHex(DigestUtils.md5(codeString)));

					params.add(new BasicNameValuePair("verify_code", hex));

					String paramString = URLEncodedUtils.format(params, "utf-8");

					paramStringa += paramString;

					URI targetUri = new URI(paramStringa);

					httpGet.setURI(targetUri);

					// myResponseHandlerUserActive saves the reply to userActive.json and posts
					// "UserActive"; any exception posts "KO".
					httpClient.execute(httpGet, myResponseHandlerUserActive);

				} catch (Exception e) {
					showMessageOnOutput("KO");
				}

			}
		});

		workerThread.start();
	}

	/**
	 * Reads userActive.json, stores its "status" in QuizItaliaUser and returns true only for a
	 * status above 0. A missing file, invalid JSON or a missing status returns false and leaves
	 * the stored status unchanged.
	 */
	private Boolean examineJsonFileUserActive() {
		try {

			File jsonFile = new File(QuizItalia.dirLavoro, "userActive.json");

			StringBuilder jsontext = new StringBuilder();
			FileInputStream fileInputStream = new FileInputStream(jsonFile);

			char[] buffer = new char[8192];
			Reader in = new InputStreamReader(fileInputStream, "UTF-8");
			int len;

			while ((len = in.read(buffer)) != -1) {
				jsontext.append(buffer, 0, len);
			}


			fileInputStream.close();
			in.close();
			JSONObject userActiveJson = new JSONObject(jsontext.toString());

			int status = userActiveJson.getInt("status");

			QuizItaliaUser.setStatus(status);

			if (status > 0) {

				return true;
			}

		} catch (Exception je) {
			je.printStackTrace();
			return false;
		}

		return false;
	}

	/*
	 * Posts the result of a worker thread to the UI handler.
	 */
	private void showMessageOnOutput(String string) {
		// myHandler was created in onCreate, so the message is handled on the UI thread even when
		// this method is called from a worker thread.
		Message message = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("risposta", string);
		message.setData(b);
		myHandler.sendMessage(message);
	}

	/*
	 * Called when an image download ends: once none is left, opens the level
	 * page if the questions are ready.
	 */
	@Override
	public void removeImageThread() {

		// For example, three downloads started and all three finished gives 0. The check below
		// runs on every finish that leaves the count at zero or below.
		numThread--;

		if (numThread <= 0) {
			if (domandeOK) {
				progressBarTour.setVisibility(View.GONE);
				openScreenLevelPage();
			} else {
				// When no questions are ready, the pool is shut down and the spinner is hidden.
				executor.shutdown();
				progressBarTour.setVisibility(View.GONE);
			}
		}

	}

	/*
	 * Opens the question pages once the data has been downloaded and the
	 * animation has finished.
	 */
	private void openScreenLevelPage() {
		// Both flags are needed, so whichever of removeImageThread and the timer comes last opens
		// the page.
		if (domandeOK && animationFinished) {
			if (!started) {
				started = true;
				// domandeOK is cleared so that any later call does nothing, even apart from the
				// started check.
				domandeOK = false;
				executor.shutdown();
				Intent i = new Intent(TourPageActivity.this, ScreenLevelActivity.class);
				startActivity(i);
				finish();
			}
		}
	}

	@Override
	public void addImageThread() {

		// Paired with removeImageThread; the page can open only after the count returns to zero.
		numThread++;

	}
}
