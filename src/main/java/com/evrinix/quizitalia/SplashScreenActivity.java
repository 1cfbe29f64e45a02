/*
 * Runs the app's startup sequence. It schedules a repeating 15-day alarm, prepares the working
 * directory and starts a location lookup. It then starts HTTP GET requests on worker threads:
 * setup, the country list, resends of stored answers and scores, and user data or user status.
 * Each response handler streams the body into a JSON file in the working directory and posts a tag
 * through myHandler. The main thread parses that file into the shared static state of
 * QuizItaliaUser, Setup, QuizItalia and Country. addThread and removeThread count outstanding
 * requests behind one progress dialog, and when the count returns to zero, httpError and the
 * user's status choose between a relogin dialog, an email dialog, the login page and the start
 * page.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.evrinix.Struct.Country;
import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.Struct.Setup;
import com.evrinix.alarm.AlarmReceiver;
import com.evrinix.utils.JSONSharedPreferences;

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
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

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

public class SplashScreenActivity extends Activity {
	/**
	 * Number of requests still waiting for their outcome. addThread raises it on the main thread
	 * before each worker starts, and removeThread lowers it once per examined response or KO.
	 */
	@SuppressWarnings("unused")
	private int numThread = 0;
	/**
	 * One progress dialog shared by the whole batch. It is created when the count rises from zero
	 * and dismissed when the count falls back to zero.
	 */
	@SuppressWarnings("unused")
	private ProgressDialog pd;
	/**
	 * Set by the parsers on bad replies and by the answer resend path on worker threads. Nothing
	 * in this class sets it back to false, so one failure decides the outcome of the final
	 * removeThread.
	 */
	private Boolean httpError = false;

	/**
	 * Facebook session, assigned by getRequestOrOpenSession and statusCallback and used by the
	 * first request in getRequestData.
	 */
	private Session session;
	/**
	 * Created in onCreate on the main thread, so messages posted from worker threads are handled
	 * on the UI thread.
	 */
	@SuppressWarnings("unused")
	private Handler myHandler;

	private LocationManager locationManager;
	private MyLocationListener myLocationListener;
	/**
	 * Provider states are read once in onCreate and decide which providers the shared listener is
	 * registered with.
	 */
	private boolean isEnableGPS;
	private boolean isEnableNTW;
	/**
	 * Broadcast intent for AlarmReceiver. The same target and request code 0 make it equal to the
	 * one made on earlier launches, which is what lets cancel find the previous alarm.
	 */
	private PendingIntent pendingIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash_screen);

		// Alarm ricorrente ogni 15 giorni
		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		AlarmManager alarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		// Clears any alarm registered with an equal PendingIntent before setting it again, so each
		// launch moves the first trigger to 15 days after now.
		alarmManager.cancel(pendingIntent);

		// 15 days in milliseconds: 86,400,000 per day times 15 gives 1,296,000,000, which still
		// fits in an int.
		int intervall = 1000 * 60 * 60 * 24 * 15;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The first trigger is one full interval from now, not immediate.
		calendar.add(Calendar.DATE, 15);

		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), intervall, pendingIntent);

		if (!QuizItalia.dirLavoro.exists()
				|| QuizItalia.dirLavoro.isDirectory())
			QuizItalia.dirLavoro.mkdir();
		try {
			// A .nomedia file tells the Android media scanner to skip this directory.
			// createNewFile returns false without error when the file already exists.
			File nomedia = new File(QuizItalia.dirLavoro, ".nomedia");
			nomedia.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// retriving location
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		isEnableGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isEnableNTW = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		myLocationListener = new MyLocationListener();

		// When both providers are on, the shared listener is registered for both, and the first
		// fix from either one stops both.
		if (isEnableGPS) {
			// Zero minimum time and distance ask for updates as often as the provider delivers
			// them, since only the first one is used.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0, 0, myLocationListener);
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				QuizItaliaUser.lat = location.getLatitude();
				QuizItaliaUser.lon = location.getLongitude();
			}
		}
		// This block runs after the GPS block, so when both providers have a last known fix, the
		// network fix is the one kept.
		if (isEnableNTW) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
			Location location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
			QuizItaliaUser.lat = location.getLatitude();
			QuizItaliaUser.lon = location.getLongitude();
			}
		}
		
		// The portrait lock is requested after layout inflation and location setup.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// smista sul thread principale le risposte dei thread http
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each tag names the file a response handler has just written. Every parse method
				// ends with removeThread, so each tag lowers the count exactly once.
				String aResponse = msg.getData().getString("risposta");
				if ((aResponse.equals("OKSendAnswer")))
					examineJsonFileAnswer();
				if ((aResponse.equals("UserData")))
					examineJsonFileUserData();
				if ((aResponse.equals("OKSendScore")))
					examineJsonFileUserScore();
				if ((aResponse.equals("UserActive")))
					examineJsonFileUserActive();
				if ((aResponse.equals("CountryFill")))
					examineJsonFileCountryFill();
				if ((aResponse.equals("Setup")))
					examineJsonFileSetup();
				// KO comes from a worker whose request threw or whose body copy failed. No parse
				// method runs for it, so the count is lowered here.
				if ((aResponse.equals("KO"))) {
					removeThread();
					new AlertDialog.Builder(SplashScreenActivity.this)
							.setTitle("Warning").setMessage("No Connection")
							.setPositiveButton("Ok", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
				}
			}
		};

		// prelevo il setup
		sendHttpSetupRequest();
		// prelevo i dati dei countries
		if (!Country.getLocalData(this))
			sendHttpCountryFillRequest();

		// Each stored answer is resent as its own request. The stored list is cleared only by
		// removeThread, after the whole batch ends without error.
		ArrayList<String> urlNotSended = searchDataNotSended();
		for (String url : urlNotSended) {
			sendHttpResult(url);
		}
		// Sends the stored score, if one is pending, before the user data request, so it joins the
		// same batch count.
		sendScoreNotSended();
		// With no answers to resend, the full user data is fetched. Otherwise only the active
		// status is asked, so that launch keeps the local profile and lives. An id of 0 skips both
		// requests.
		if (urlNotSended.size() == 0) {
			if (QuizItaliaUser.getId() != 0) {
				// Verifico se ho mandato i dati in modo corretto al server
				sendHttpUserDataRequest();
			}
		} else {
			if (QuizItaliaUser.getId() != 0) {
				// Verifico se ho è ok che lo user è active anche on server
				sendHttpUserStatusRequest();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fix that has not come yet is no longer awaited once the splash is gone.
		if (locationManager != null)
			locationManager.removeUpdates(myLocationListener);
	}

	/*refresh sulle risposte di connessione a facebook e andare avanti nell'applicazione quando sono connesso a facebook
	 * verificando se ci sono inviti*/
	private void getRequestOrOpenSession(Bundle savedInstanceState) {
		// Reuses the active Facebook session, or restores one from the saved state, or else
		// creates one. A session that is created, token-loaded or failed at login is opened for
		// read with statusCallback, which fetches requests once it opens. A session that is
		// already open fetches them at once.
		session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null)
				session = Session.restoreSession(SplashScreenActivity.this,
						null, statusCallback, savedInstanceState);
			if (session == null)
				session = new Session(SplashScreenActivity.this);
			
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED) || session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {
				// A session in CLOSED_LOGIN_FAILED is replaced by a new Session, and openForRead
				// runs on the new one.
				if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED))
					session = new Session(SplashScreenActivity.this);
				session.openForRead(new Session.OpenRequest(SplashScreenActivity.this)
	            	.setCallback(statusCallback));
			} else if(session.getState().equals(SessionState.OPENED) || session.getState().equals(SessionState.OPENED_TOKEN_UPDATED)) {
				// Request id "1" is fetched first, then each request id stored in shared
				// preferences.
				getRequestData("1");
				ArrayList<String> requestIds = QuizItalia.getRequestIdsFromSharedPreferences(SplashScreenActivity.this);
				for (String reqId : requestIds) 
					getRequestData(reqId);
			}
		} else {
			// An existing session gets statusCallback added, so its later state changes also
			// trigger the request fetch.
			session.addCallback(statusCallback);
			
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED) || session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {
				if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED))
					session = new Session(SplashScreenActivity.this);
                session.openForRead(new Session.OpenRequest(SplashScreenActivity.this)
                    	.setCallback(statusCallback));
            } else if(session.getState().equals(SessionState.OPENED) || session.getState().equals(SessionState.OPENED_TOKEN_UPDATED)) {
            	getRequestData("1");
    			ArrayList<String> requestIds = QuizItalia.getRequestIdsFromSharedPreferences(SplashScreenActivity.this);
    			for (String reqId : requestIds) 
    				getRequestData(reqId);
            }
		}
	}
	
	/**
	 * cercare i dati che non ho ancora mandato a server
	 * 
	 * @return un arraylist url che non ho ancora mandato
	 */
	private ArrayList<String> searchDataNotSended() {
		// Each stored answer object holds the full request URL under the key url. A JSONException
		// stops the loop, but the URLs read before the failing element are still returned, and an
		// empty array gives an empty list.
		ArrayList<String> urls = new ArrayList<String>();
		try {
			JSONArray jsonArrayAnswers = JSONSharedPreferences.loadJSONArray(
					SplashScreenActivity.this, "PREF_USER",
					"UserAnswers");
			for (int i = 0; i < jsonArrayAnswers.length(); i++) {
				JSONObject jsonObject = jsonArrayAnswers.getJSONObject(i);
				urls.add(jsonObject.getString("url"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return urls;

	}
	/**
	 * invia al server il punteggio salvato che non ho ancora mandato
	 */
	private void sendScoreNotSended() {
		// Reads only the first element of the stored UserScores array. Any JSONException leaves
		// both values at 0. A score is sent only when both values are nonzero, so a total of 120
		// with a last-level score of 0 stays unsent.
		int scoreLastLevel = 0;
		int totalScore = 0;
		try {
			JSONObject userScore = JSONSharedPreferences.loadJSONArray(
					SplashScreenActivity.this, "PREF_USER",
					"UserScores").getJSONObject(0);
			scoreLastLevel = userScore.getInt("score_last_level");
			totalScore = userScore.getInt("total_score");
		} catch (JSONException e) {
		}
		if (scoreLastLevel != 0 && totalScore != 0)
			sendHttpUserScore(scoreLastLevel, totalScore);
	}

	private void addThread() {
		// The dialog is created only when the count is at or below zero, so requests started
		// together share one dialog. For example, setup, countries and user data raise the count
		// 0→1→2→3 with one dialog shown.
		if (numThread <= 0) {
			pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.waiting));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}
		numThread++;
		
	}

	private void removeThread() {
		numThread--;
		// Only the call that brings the count exactly to zero picks the next screen. onCreate
		// raises the count for every request before any posted message can run on the main thread,
		// so this choice happens once, after the whole batch.
		if (numThread == 0) {
			try {
				if (pd != null && pd.isShowing())
					pd.dismiss();
			} catch (IllegalArgumentException e) {
			} catch (Exception e) {
			}
			// httpError may have been set by any of the examine methods or a failed answer
			// resend. A single failing response sends the user to the relogin dialog instead of
			// onward.
			if (!httpError) {
				// Stored answers are deleted only at this point, when the batch ended without an
				// error.
				JSONSharedPreferences.remove(SplashScreenActivity.this,
						"PREF_USER", "UserAnswers");
				// Status 0 keeps the user here with the email dialog. Either button starts a new
				// user data request (the resend button after a fire-and-forget resend), so the
				// screen only advances through a later removeThread.
				if (QuizItaliaUser.getStatus() == 0) {
					new AlertDialog.Builder(SplashScreenActivity.this)
							.setTitle(getString(R.string.email_inviata))
							.setMessage(getString(R.string.abbiamo_inviato_email))
							.setPositiveButton(getString(R.string.ok),
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											sendHttpUserDataRequest();
										}
									})
							.setNegativeButton(
									getString(R.string.reinvia_email),
									new OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											sendHttpResendEmail();
											sendHttpUserDataRequest();
										}
									}).show();
				} else if (QuizItaliaUser.getStatus() < 2
						&& QuizItaliaUser.emailSended == false) {
					// Status 0 is handled above, so this branch covers a status below 2 other than
					// 0, while no confirmation email has been sent.
					Intent intent = new Intent(SplashScreenActivity.this,
							LoginPageActivity.class);
					startActivity(intent);
					finish();
				} else {
					// A status of 2 or more, or a status below 2 once the email was sent, leads to
					// the start page.
					Intent intent = new Intent(SplashScreenActivity.this,
							StartPageActivity.class);
					startActivity(intent);
					finish();
				}
			} else {
				// OK opens the login page. Exit only dismisses the dialog, which leaves the splash
				// screen open with no further request scheduled.
				new AlertDialog.Builder(SplashScreenActivity.this)
						.setTitle(getString(R.string.error))
						.setMessage(getString(R.string.ok_relogin))
						.setPositiveButton(getString(R.string.ok),
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												SplashScreenActivity.this,
												LoginPageActivity.class);
										startActivity(intent);
										finish();
									}
								})
						.setNegativeButton(getString(R.string.exit),
								new OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
			}
		}
	}

	public void sendHttpResendEmail() {
		// Sends the resend_email action without touching the request count. Its response is never
		// read, and any exception is dropped silently.
		Thread workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					String url = QuizItalia.TARGET_URL
							+ "webservice-user.php";
					if (!url.endsWith("?")) {
						url += '?';
					}
					//Aggiungo l'id
					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action",
							"resend_email"));
					paramsValuePair.add((new BasicNameValuePair("id",
							String.valueOf(QuizItaliaUser.getId()))));
					// MD5 of the device id's decimal text followed by the verify string, written
					// as 32 lowercase hex characters. The same proof goes with every user request
					// in this class.
					String verifyCode = new String(
							Hex.encodeHex(DigestUtils
									.md5(String.valueOf(QuizItaliaUser
											.getDeviceId())
											+ QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code",
							verifyCode));
					String paramString = URLEncodedUtils.format(
							paramsValuePair, "utf-8");
					url += paramString;
					URI targetUri = new URI(url);
					request.setURI(targetUri);
					@SuppressWarnings("unused")
					HttpResponse response = httpClient.execute(request);

				} catch (Exception e) {
				}
			}

		});
		workerThread.start();
	}

	public void sendHttpUserDataRequest() {
		// The count is raised on the calling thread before the worker starts, so removeThread
		// cannot reach zero while this request is still in flight.
		addThread();
		Thread workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					String url = QuizItalia.TARGET_URL
							+ "webservice-user.php";
					// The URL ends in .php, so the separator is always added. The result reads,
					// for example, webservice-user.php?action=get_data&id=42&verify_code=<hex>.
					if (!url.endsWith("?")) {
						url += '?';
					}
					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action",
							"get_data"));
					paramsValuePair.add((new BasicNameValuePair("id",
							String.valueOf(QuizItaliaUser.getId()))));
					String verifyCode = new String(
							Hex.encodeHex(DigestUtils
									.md5(String.valueOf(QuizItaliaUser
											.getDeviceId())
											+ QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code",
							verifyCode));
					String paramString = URLEncodedUtils.format(
							paramsValuePair, "utf-8");
					url += paramString;
					URI targetUri = new URI(url);
					request.setURI(targetUri);
					// The handler's return value is discarded. Results reach the main thread only
					// through the file and the posted tag.
					httpClient.execute(request, myResponseHandlerUserData);

				} catch (Exception e) {
					// Any failure while building or executing the request posts KO, which lowers
					// the count in myHandler.
					showMessageOnOutput("KO");
				}
			}

		});
		workerThread.start();
	}

	/**
	 * Runs on the worker thread. It copies the body into userData.json in 4 KB chunks and posts
	 * UserData once everything is written, or KO if reading or writing throws.
	 */
	private final ResponseHandler<String> myResponseHandlerUserData = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String risposta = "";
			byte[] buf = new byte[4096];
			try {
				InputStream streamResponse = response.getEntity().getContent();
				File newXML = new File(QuizItalia.dirLavoro, "userData.json");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(newXML);
					try {
						int cont;
						while ((cont = streamResponse.read(buf)) != -1)
							fos.write(buf, 0, cont);
						// FileOutputStream is unbuffered, so the bytes are already in the file
						// when the tag is posted, even before the stream is closed.
						risposta = "UserData";
						showMessageOnOutput(risposta);
					} catch (IOException e) {
						risposta = "KO";
						showMessageOnOutput(risposta);
					} finally {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				} catch (FileNotFoundException e) {
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				try {
					streamResponse.close();
				} catch (IOException e) {
				}
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			return risposta;
		}
	};

	private Boolean examineJsonFileUserData() {
		// Runs on the main thread after UserData. It parses the user object into QuizItaliaUser,
		// deletes the file and lowers the count. A missing key sets httpError. An unreadable file
		// or a non-numeric value is only logged, and any fields assigned before it keep their new
		// values.
		try {
			File jsonFile = new File(QuizItalia.dirLavoro, "userData.json");
			StringBuilder jsontext = new StringBuilder();
			char[] buf = new char[8192];
			int len = 0;
			FileInputStream is = new FileInputStream(jsonFile);
			Reader in = new InputStreamReader(is, "UTF-8");
			while ((len = in.read(buf)) != -1) {
				jsontext.append(buf, 0, len);
			}
			is.close();
			in.close();
			JSONObject fillUser = new JSONObject(jsontext.toString());
			try {
				JSONObject ArchivioFillUser = fillUser.getJSONObject("user");

				QuizItaliaUser.setName(ArchivioFillUser.get("name").toString());
				QuizItaliaUser.setSurname(ArchivioFillUser.get("surname")
						.toString());
				QuizItaliaUser
						.setLastLevelComplete(Integer
								.parseInt(ArchivioFillUser
										.get("last_level_complete").toString()));
				// The next level follows the last completed one, so a last_level_complete of 4
				// gives nlevel 5.
				QuizItalia.nlevel = QuizItaliaUser.getLastLevelComplete() + 1;
				Log.d("Lavoro", "examineJsonFileUserData");
				//aggiorno le vite dal server solo se non ho appena aggiunto una vita gratuita
				if(!QuizItalia.addedFreeLife)
				{
					Log.d("Lavoro", "!QuizItalia.addedFreeLife && QuizItaliaUser.lifes<Integer.parseInt(ArchivioFillUser.get(lifes).toString()");
					QuizItaliaUser.lifes = Integer.parseInt(ArchivioFillUser
							.get("lifes").toString());		
					QuizItaliaUser.putIntoSharedPreferences(this);
					
				}
				// The flag is cleared whether or not it skipped the update. Only the first user
				// data reply after a free life keeps the local life count.
				QuizItalia.addedFreeLife=false;
				
				QuizItaliaUser.lifes_buied = Integer.parseInt(ArchivioFillUser
						.get("lifes_buied").toString());
				//faccio partire il conteggio per la vita mancante
				if (QuizItaliaUser.lifes < Setup.maxLifes
						&& QuizItalia.timestampforNewLife == Long.MAX_VALUE) {
					// The new-life countdown starts only while lives are below Setup.maxLifes and
					// timestampforNewLife still holds Long.MAX_VALUE. Setup.maxLifes comes from
					// the setup reply, which runs concurrently, so the value read here depends on
					// which reply was handled first.
					QuizItalia icQuizItalia = (QuizItalia) getApplication();
					icQuizItalia.lostFreeLife(this);
				}
				QuizItaliaUser.setAnswerDoubletime(Integer
						.parseInt(ArchivioFillUser.get("answers_doubletime")
								.toString()));
				QuizItaliaUser.setScoreLastLevel(Integer.parseInt(ArchivioFillUser.get("score_last_level").toString()));

				QuizItaliaUser.setTotalScore(Integer.parseInt(ArchivioFillUser
						.get("total_score").toString()));
				// removeThread reads this status to choose between the email dialog, the login
				// page and the start page.
				QuizItaliaUser.setStatus(Integer.parseInt(ArchivioFillUser
						.get("status").toString()));
				
				QuizItalia.userDataRequestServerOK=true;
				
			} catch (JSONException e) {
				httpError = true;
			}
			jsonFile.delete();
		} catch (Exception je) {
			je.printStackTrace();
		}
		removeThread();
		return false;
	}

	public void sendHttpCountryFillRequest() {
		// Only runs when Country.getLocalData found no stored countries. It adds one more request
		// to the batch.
		addThread();
		Thread workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					String url = QuizItalia.TARGET_URL
							+ "webservice-country.php";
					if (!url.endsWith("?")) {
						url += '?';
					}
					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action",
							"get_all_data"));
					String paramString = URLEncodedUtils.format(
							paramsValuePair, "utf-8");
					url += paramString;
					URI targetUri = new URI(url);
					request.setURI(targetUri);
					// Requests action get_all_data with no user id or verify code.
					httpClient.execute(request, myResponseHandlerCountryFill);

				} catch (Exception e) {
					showMessageOnOutput("KO");
				}
			}

		});
		workerThread.start();
	}

	/**
	 * Same copy as the user data handler, but into countryFill.json with the tag CountryFill.
	 */
	private final ResponseHandler<String> myResponseHandlerCountryFill = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String risposta = "";
			byte[] buf = new byte[4096];
			try {
				InputStream streamResponse = response.getEntity().getContent();
				File newXML = new File(QuizItalia.dirLavoro, "countryFill.json");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(newXML);
					try {
						int cont;
						while ((cont = streamResponse.read(buf)) != -1)
							fos.write(buf, 0, cont);
						risposta = "CountryFill";
						showMessageOnOutput(risposta);
					} catch (IOException e) {
						risposta = "KO";
						showMessageOnOutput(risposta);
					} finally {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				} catch (FileNotFoundException e) {
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				try {
					streamResponse.close();
				} catch (IOException e) {
				}
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			return risposta;
		}
	};

	private Boolean examineJsonFileCountryFill() {
		// Parses each entry's id, iso_code and description into a Country. Unlike the user and
		// setup parsers, it never sets httpError, so a bad country list alone does not stop the
		// user from moving on.
		try {
			File jsonFile = new File(QuizItalia.dirLavoro, "countryFill.json");
			StringBuilder jsontext = new StringBuilder();
			char[] buf = new char[8192];
			int len = 0;
			FileInputStream is = new FileInputStream(jsonFile);
			Reader in = new InputStreamReader(is, "UTF-8");
			while ((len = in.read(buf)) != -1)
				jsontext.append(buf, 0, len);
			is.close();
			in.close();
			JSONObject fillCountryJson = new JSONObject(jsontext.toString());
			JSONArray ArchivioFillCountry = fillCountryJson
					.getJSONArray("country");
			// Countries are appended to the shared list, persisted, and loaded back with the
			// placeholder first. An empty array stores nothing.
			if (ArchivioFillCountry.length() > 0) {
				for (int i = 0; i < ArchivioFillCountry.length(); i++) {
					Country country = new Country();
					country.setId(Integer.parseInt(ArchivioFillCountry
							.getJSONObject(i).get("id").toString()));
					country.setIsoCode(ArchivioFillCountry.getJSONObject(i)
							.get("iso_code").toString());
					country.setCountryName(ArchivioFillCountry.getJSONObject(i)
							.get("description").toString());
					QuizItalia.countries.add(country);
				}
				Country.putIntoSharedPreferences(this, QuizItalia.countries);
				Country.getLocalData(this);
			}
			// The file is deleted only when parsing succeeds. After an exception it stays until
			// the next reply overwrites it.
			jsonFile.delete();
		} catch (Exception je) {
			je.printStackTrace();
		}
		removeThread();
		return false;
	}

	public void sendHttpUserStatusRequest() {
		// Used when answers were pending, to confirm only the user's status instead of the full
		// profile.
		addThread();
		Thread workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					String url = QuizItalia.TARGET_URL
							+ "webservice-user.php";
					if (!url.endsWith("?")) {
						url += '?';
					}
					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action",
							"user_is_active"));
					paramsValuePair.add((new BasicNameValuePair("id",
							String.valueOf(QuizItaliaUser.getId()))));
					String verifyCode = new String(
							Hex.encodeHex(DigestUtils
									.md5(String.valueOf(QuizItaliaUser
											.getDeviceId())
											+ QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code",
							verifyCode));
					String paramString = URLEncodedUtils.format(
							paramsValuePair, "utf-8");
					url += paramString;
					URI targetUri = new URI(url);
					request.setURI(targetUri);
					// A reply lands in userStatus.json and is reported as UserActive.
					httpClient.execute(request, myResponseHandlerUserStatus);
				} catch (Exception e) {
					showMessageOnOutput("KO");
				} finally {
					try {
						if (pd != null && pd.isShowing())
							pd.dismiss();
					} catch (IllegalArgumentException e) {
					} catch (Exception e) {
					}
				}
			}

		});
		workerThread.start();
	}

	/**
	 * Same copy as the other handlers, into userStatus.json with the tag UserActive.
	 */
	private final ResponseHandler<String> myResponseHandlerUserStatus = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String risposta = "";
			byte[] buf = new byte[4096];
			try {
				InputStream streamResponse = response.getEntity().getContent();
				File newXML = new File(QuizItalia.dirLavoro, "userStatus.json");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(newXML);
					try {
						int cont;
						while ((cont = streamResponse.read(buf)) != -1)
							fos.write(buf, 0, cont);
						risposta = "UserActive";
						showMessageOnOutput(risposta);
					} catch (IOException e) {
						risposta = "KO";
						showMessageOnOutput(risposta);
					} finally {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				} catch (FileNotFoundException e) {
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				try {
					streamResponse.close();
				} catch (IOException e) {
				}
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			return risposta;
		}
	};

	private int examineJsonFileUserActive() {
		// -1 is returned when the file or key is missing. The dispatch in myHandler ignores this
		// return value, and this parser neither deletes the file nor sets httpError.
		int status = -1;
		try {
			File jsonFile = new File(QuizItalia.dirLavoro, "userStatus.json");
			StringBuilder jsontext = new StringBuilder();
			char[] buf = new char[8192];
			int len = 0;
			FileInputStream is = new FileInputStream(jsonFile);
			Reader in = new InputStreamReader(is, "UTF-8");
			while ((len = in.read(buf)) != -1) {
				jsontext.append(buf, 0, len);
			}
			is.close();
			in.close();
			JSONObject userActiveJson = new JSONObject(jsontext.toString());
			try {
				status = userActiveJson.getInt("status");
				// This status is the one removeThread checks when the batch ends.
				QuizItaliaUser.setStatus(status);
			} catch (JSONException e) {
			}
		} catch (Exception je) {
			je.printStackTrace();
		}
		removeThread();
		return status;
	}

	public void sendHttpSetupRequest() {
		// Always the first request of the batch, started before countries and user data.
		addThread();
		Thread workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					String url = QuizItalia.TARGET_URL
							+ "webservice-setup.php";

					if (!url.endsWith("?")) {
						url += '?';
					}
					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action",
							"get_data"));
					// lang carries the language enum's name in upper case.
					paramsValuePair.add((new BasicNameValuePair("lang",
							QuizItalia.getLanguage(SplashScreenActivity.this)
									.name().toUpperCase())));
					String paramString = URLEncodedUtils.format(
							paramsValuePair, "utf-8");
					url += paramString;
					URI targetUri = new URI(url);
					request.setURI(targetUri);
					httpClient.execute(request, myResponseHandlerSetup);

				} catch (Exception e) {
					showMessageOnOutput("KO");
				}
			}

		});
		workerThread.start();
	}

	/**
	 * Same copy as the other handlers, into setup.json with the tag Setup.
	 */
	private final ResponseHandler<String> myResponseHandlerSetup = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String risposta = "";
			byte[] buf = new byte[4096];
			try {
				InputStream streamResponse = response.getEntity().getContent();
				File newXML = new File(QuizItalia.dirLavoro, "setup.json");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(newXML);
					try {
						int cont;
						while ((cont = streamResponse.read(buf)) != -1)
							fos.write(buf, 0, cont);
						risposta = "Setup";
						showMessageOnOutput(risposta);
					} catch (IOException e) {
						risposta = "KO";
						showMessageOnOutput(risposta);
					} finally {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				} catch (FileNotFoundException e) {
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				try {
					streamResponse.close();
				} catch (IOException e) {
				}
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			return risposta;
		}
	};

	private Boolean examineJsonFileSetup() {
		// Copies the setup object into the static Setup fields that the rest of the app reads.
		try {
			File jsonFile = new File(QuizItalia.dirLavoro, "setup.json");
			StringBuilder jsontext = new StringBuilder();
			char[] buf = new char[8192];
			int len = 0;
			FileInputStream is = new FileInputStream(jsonFile);
			Reader in = new InputStreamReader(is, "UTF-8");
			while ((len = in.read(buf)) != -1)
				jsontext.append(buf, 0, len);
			is.close();
			in.close();
			JSONObject setupJson = new JSONObject(jsontext.toString());
			try {
				JSONObject ArchivioSetup = setupJson.getJSONObject("setup");

				// An empty setup object leaves every Setup value unchanged.
				if (ArchivioSetup.length() > 0) {
					Setup.numRequestForLevel = ArchivioSetup.getInt("requests");
					Setup.answerTime = ArchivioSetup.getInt("answer_time");
					Setup.answerTimeBuy = ArchivioSetup
							.getInt("answer_time_buy");
					Setup.maxLifes = ArchivioSetup.getInt("lifes");
					// minutes_newlife is stored in seconds, so 30 minutes becomes 1800.
					Setup.timeForNewLife = ArchivioSetup
							.getInt("minutes_newlife") * 60;
					Setup.freeLevel = ArchivioSetup.getInt("free_level");
					// regulations arrives as HTML. fromHtml(...).toString() keeps only the text
					// and drops the tags.
					Setup.regulations = Html.fromHtml(
							ArchivioSetup.getString("regulations")).toString();
					Setup.maxAnswerDoubleTime = ArchivioSetup
							.getInt("max_answer_doubletime");
					Setup.maxLevels = ArchivioSetup.getInt("max_levels");
				}
			} catch (Exception e) {
				// Any missing or mistyped key marks the batch as failed, and the fields assigned
				// before it keep their new values.
				httpError = true;
			}
			jsonFile.delete();
		} catch (Exception je) {
			je.printStackTrace();
		}
		removeThread();
		return false;
	}

	public void sendHttpUserScore(int scoreLastLevel, int totalScore) {
		// Called from sendScoreNotSended with the stored values, as part of the startup batch.
		addThread();
		Thread workerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					String url = QuizItalia.TARGET_URL
							+ "webservice-user.php";
					if (!url.endsWith("?")) {
						url += '?';
					}
					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action",
							"mod_data"));
					paramsValuePair.add((new BasicNameValuePair("id",
							String.valueOf(QuizItaliaUser.getId()))));
					String verifyCode = new String(
							Hex.encodeHex(DigestUtils
									.md5(String.valueOf(QuizItaliaUser
											.getDeviceId())
											+ QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code",
							verifyCode));
                    // The position is whatever QuizItaliaUser holds when the request is built,
                    // which may be before the listener's first fix.
                    paramsValuePair.add((new BasicNameValuePair("lat_actual", String.valueOf(QuizItaliaUser.lat))));
				    paramsValuePair.add((new BasicNameValuePair("lon_actual", String.valueOf(QuizItaliaUser.lon))));

					// The static score fields are set from the worker thread and then read back
					// into the query parameters.
					QuizItaliaUser.setScoreLastLevel(scoreLastLevel);
					QuizItaliaUser.setTotalScore(totalScore);

					paramsValuePair
							.add(new BasicNameValuePair("score_last_level",
									String.valueOf(QuizItaliaUser
											.getScoreLastLevel())));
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
	 * Same copy as the other handlers, into userScore.json with the tag OKSendScore.
	 */
	private final ResponseHandler<String> myResponseHandlerUserScore = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String risposta = "";
			byte[] buf = new byte[4096];
			try {
				InputStream streamResponse = response.getEntity().getContent();
				File newXML = new File(QuizItalia.dirLavoro, "userScore.json");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(newXML);
					try {
						int cont;
						while ((cont = streamResponse.read(buf)) != -1)
							fos.write(buf, 0, cont);
						risposta = "OKSendScore";
						showMessageOnOutput(risposta);
					} catch (IOException e) {
						risposta = "KO";
						showMessageOnOutput(risposta);
					} finally {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				} catch (FileNotFoundException e) {
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				try {
					streamResponse.close();
				} catch (IOException e) {
				}
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			return risposta;
		}
	};

	private Boolean examineJsonFileUserScore() {
		// A reply with a user key counts as success and clears the stored UserScores, so the score
		// is not resent next launch. Otherwise the error text is shown and httpError is set.
		try {
			File jsonFile = new File(QuizItalia.dirLavoro, "userScore.json");
			StringBuilder jsontext = new StringBuilder();
			char[] buf = new char[8192];
			int len = 0;
			FileInputStream is = new FileInputStream(jsonFile);
			Reader in = new InputStreamReader(is, "UTF-8");
			while ((len = in.read(buf)) != -1) {
				jsontext.append(buf, 0, len);
			}
			is.close();
			in.close();
			JSONObject userScoreJson = new JSONObject(jsontext.toString());
			try {
				userScoreJson.getString("user");
				JSONSharedPreferences.remove(SplashScreenActivity.this,
						"PREF_USER", "UserScores");
			} catch (JSONException e) {
				// When the error key is missing as well, this getString throws inside the catch,
				// and the outer catch sets httpError without a toast.
				String messaggio = userScoreJson.getString("error");
				Toast.makeText(SplashScreenActivity.this, messaggio,
						Toast.LENGTH_LONG).show();
				httpError = true;
			}

		} catch (Exception je) {
			je.printStackTrace();
			httpError = true;
		}
		removeThread();
		return false;
	}

	public void sendHttpResult(final String urlResult) {
		// Requests a stored answer URL exactly as saved. No parameters or verify code are added
		// here.
		addThread();
		Thread workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					URI targetUri = new URI(urlResult);
					request.setURI(targetUri);
					httpClient.execute(request, myResponseHandlerResult);

				} catch (Exception e) {
					// Set before the message is posted, so the answer stays stored.
					httpError = true;
					showMessageOnOutput("KO");
				}
			}
		});
		workerThread.start();
	}

	private final ResponseHandler<String> myResponseHandlerResult = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String risposta = "";
			byte[] buf = new byte[4096];
			try {
				InputStream streamResponse = response.getEntity().getContent();
				File newXML = new File(QuizItalia.dirLavoro,
						"answerResult.json");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(newXML);
					try {
						int cont;
						while ((cont = streamResponse.read(buf)) != -1)
							fos.write(buf, 0, cont);
						risposta = "OKSendAnswer";
						showMessageOnOutput(risposta);
					} catch (IOException e) {
						// A failed copy sets httpError here too, so the stored answers are kept
						// for the next launch.
						httpError = true;
						risposta = "KO";
						showMessageOnOutput(risposta);
					} finally {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				} catch (FileNotFoundException e) {
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				try {
					streamResponse.close();
				} catch (IOException e) {
				}
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			return risposta;
		}
	};

	private Boolean examineJsonFileAnswer() {
		// A user key means the answer was accepted. Answers are cleared all together in
		// removeThread, not one by one, so a single rejected answer keeps every stored answer.
		try {
			File jsonFile = new File(QuizItalia.dirLavoro, "answerResult.json");
			StringBuilder jsontext = new StringBuilder();
			char[] buf = new char[8192];
			int len = 0;
			FileInputStream is = new FileInputStream(jsonFile);
			Reader in = new InputStreamReader(is, "UTF-8");
			while ((len = in.read(buf)) != -1) {
				jsontext.append(buf, 0, len);
			}
			is.close();
			in.close();
			JSONObject levelRequestJson = new JSONObject(jsontext.toString());
			try {
				levelRequestJson.getString("user");
			} catch (JSONException e) {
				String messaggio = levelRequestJson.getString("error");
				Toast.makeText(SplashScreenActivity.this, messaggio,
						Toast.LENGTH_LONG).show();
				httpError = true;
			}
		} catch (Exception je) {
			je.printStackTrace();
			httpError = true;
		}
		removeThread();
		return false;
	}
	
	 /**
	  * Reacts to Facebook session changes. OPENING makes the session active, and OPENED and
	  * OPENED_TOKEN_UPDATED store it and fetch request "1" plus each stored request id. Any other
	  * state is ignored.
	  */
	 private StatusCallback statusCallback = new StatusCallback() {
		 	@Override
		 	public void call(Session session, SessionState state, Exception exception) {
		 		switch (state) {
		 			case OPENING:	
		 				Session.setActiveSession(session);
		 				SplashScreenActivity.this.session = session;
		 				break;
		 			case OPENED:
		 				SplashScreenActivity.this.session = session;
		 				getRequestData("1");
		 				ArrayList<String> requestIds = QuizItalia.getRequestIdsFromSharedPreferences(SplashScreenActivity.this);
		 				for (String reqId : requestIds) 
		 					getRequestData(reqId);
		 				break;
				 	case OPENED_TOKEN_UPDATED:
				 		SplashScreenActivity.this.session = session;
				 		getRequestData("1");
		 				ArrayList<String> requestIds1 = QuizItalia.getRequestIdsFromSharedPreferences(SplashScreenActivity.this);
		 				for (String reqId : requestIds1) 
		 					getRequestData(reqId);
				 		break;	
				 	default:
				 		break;
		 		}
		 	}
     };
     
     private void showMessageOnOutput(String aResponse) {
 		// Called from worker threads. The tag travels in a Bundle under risposta, and myHandler
 		// runs the matching parse on the main thread, so no file is parsed on a worker thread.
 		Message messageToSend = myHandler.obtainMessage();
 		Bundle b = new Bundle();
 		b.putString("risposta", aResponse);
 		messageToSend.setData(b);
 		myHandler.sendMessage(messageToSend);
 	}
     /*inviti tramite facebook request*/
 	private void getRequestData(String inRequestId) {
 		// Makes two Graph API calls: the user's app requests, whose reply is only logged, and the
 		// object with the given id.
 		new Request(session, "/me/apprequests", null, HttpMethod.GET, new Request.Callback() {
		    @Override
		    public void onCompleted(Response response) {
		    	Log.d("Lavoro", "response"+response);
		        GraphObject go  = response.getGraphObject();
		    } 
 		}).executeAsync();
 		
		// This call uses the active session, while the first one uses the session field.
		Request request = new Request(Session.getActiveSession(), inRequestId, null, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
            	GraphObject go  = response.getGraphObject();
                response.getError();
                // A data property is parsed as a JSON string, and a title is built from the
                // sender's name. A malformed payload is skipped by the empty catch.
                if (go != null && go.getProperty("data") != null) {
                    JSONObject dataDictionary = null;
                    String sender = "";       
                    String title = "";
                    try {
                    	String dataString = (String)go.getProperty("data");
                    	dataDictionary = new JSONObject( dataString );
                    	sender = ((JSONObject)go.getProperty("from")).getString("name");
                    	title = sender + " sent you a gift";
                    } catch (JSONException e) {
                    }  
                }
            }
        });
		Request.executeBatchAsync(request);
 	}
	/**
	 * Handles location fixes for both providers at once.
	 */
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location argLocation) {
			QuizItaliaUser.lat = argLocation.getLatitude();
			QuizItaliaUser.lon = argLocation.getLongitude();
			// Stops updates on both providers after the first fix, since both were registered with
			// this one listener.
			locationManager.removeUpdates(this);
			
			Geocoder gcd = new Geocoder(SplashScreenActivity.this, Locale.getDefault());
			try {
				// Asks for at most one address, so only the first result is used.
				List<Address> addresses = gcd.getFromLocation(QuizItaliaUser.lat, QuizItaliaUser.lon, 1);
				if (addresses.size() > 0) {
					try {
						// The city is the second address line without its first six characters. A
						// missing or shorter line throws, the exception is ignored and the city
						// stays unchanged.
						QuizItaliaUser.setCityName(addresses.get(0).getAddressLine(1).substring(6));
					} catch (Exception e) {}
					// The country name and ISO code are still set when the city step fails.
					QuizItaliaUser.setCountryName(addresses.get(0).getCountryName());
					QuizItaliaUser.setCountryIsoCode(addresses.get(0).getCountryCode());
				}
			} catch (IOException e) {
				// A failed geocoder lookup is only logged, and the coordinates stored above are
				// kept.
				e.printStackTrace();
			}
		}

		/**
		 * Provider changes are ignored. The set of providers used is fixed in onCreate.
		 */
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}
}
