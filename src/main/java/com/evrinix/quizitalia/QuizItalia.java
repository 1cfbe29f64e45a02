/*
 * Application class that holds the game's shared static state and keeps small per-user records in
 * the PREF_USER preferences. On start it loads the user's lives, restores the moment from which a
 * new life is counted, and starts a background thread that checks every ten seconds whether lives
 * can be regenerated. It then picks a display language and applies its locale; the choice is
 * stored as JSON so that screens and configuration changes reapply the same locale. The
 * invited-friend, used-invite, request-id and daily invite-count helpers each load a JSON array
 * from preferences, append to it and write the whole array back. Facebook friend lists live only
 * in static fields for the running process.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;
import android.view.Window;

import com.facebook.model.GraphUser;
import com.evrinix.Struct.Country;
import com.evrinix.Struct.Level;
import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.Struct.Setup;
import com.evrinix.utils.JSONSharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizItalia extends Application{
	static boolean setupClosed = true;

	public static Boolean addedFreeLife = false;

	public static Boolean userDataRequestServerOK = false; // primo avvio:
															// valore a false. Se
															// e' andato tutto bene, settera true
	public static String TARGET_URL = "https://quiz-host.example/knowit_webservice/";
	// Host of the certificate service (knowit/admin/crea_certificate.php)
	public static String CERTIFICATE_HOST = "https://quizitalia.example/";

	public static ArrayList<Country> countries = new ArrayList<Country>();

	public enum DeviceType {
		Smartphone, Tablet
	};

	public enum languages {
		en, it, es, de, fr, nl, pt, nolang
	}

	public static DeviceType devType = DeviceType.Smartphone;


	
	/**
	 * Cached language that getLanguage returns when nothing readable is stored; it starts as
	 * nolang, which onCreate treats as no choice made yet.
	 */
	private static languages language = languages.nolang;
	private static File sdcard = Environment.getExternalStorageDirectory();

	/**
	 * Folder named knowit at the external storage root; this line only builds the path and does
	 * not create the folder.
	 */
	public static File dirLavoro = new File(sdcard.getAbsolutePath() + "/knowit");

	public static Level level = new Level();
	public static int nlevel = 0;

	/* Gioco */
	// Momento da cui si conta il tempo per una nuova vita
	protected static long timestampforNewLife = Long.MAX_VALUE;
	public static boolean audio = true;

	/**
	 * Kept only in memory for the process; the setters below replace the list reference rather
	 * than copying the list.
	 */
	private static List<JSONObject> invitableFacebookFriends = new ArrayList<JSONObject>();
	private static List<GraphUser> facebookFriends = new ArrayList<GraphUser>();
	// Flag: if true => we have to send request to server to assign prize
	protected static boolean certificateRequest = false;
	// Num of maxFriends can be make invite in a day
	protected static int numMaxFriendInvitableDay = 10;
	protected static boolean canInviteFriend = true;
	/**
	 * The locale of the stored language is reapplied after configuration changes, which would
	 * otherwise bring back the system locale.
	 */
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// The stored language is read on every change, so a choice made through setLanguage
		// survives rotation and other configuration changes.
		Locale locale = localeOf(getLanguage(getBaseContext()));
		config.locale = locale;
		Locale.setDefault(locale);
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
	}

	public void onCreate() {
		super.onCreate();
		try {
			// User data is loaded first because the life checks below read QuizItaliaUser.lifes.
			QuizItaliaUser.getLocalData(this);
			Log.d("Lavoro", "lifes" + QuizItaliaUser.lifes);
			// Restores when the current life countdown began; Long.MAX_VALUE, the default when
			// nothing is stored, means no countdown is running.
			timestampforNewLife = getSharedPreferences("PREF_USER", MODE_PRIVATE).getLong("timestampforNewLife",
					Long.MAX_VALUE);
			if(QuizItaliaUser.lifes >= Setup.maxLifes)
			{
				// With full lives no countdown may run: in the timer, now minus MAX_VALUE is
				// negative, so no life is added until lostFreeLife stores a real timestamp.
				timestampforNewLife = Long.MAX_VALUE;
			}
			Log.d("Lavoro", "timestampforNewLife" + timestampforNewLife);
			// The timer starts inside the try, so a failure while loading skips it, but the
			// language setup below still runs.
			startLifeTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only when no language is stored does the system locale choose one, matched with contains
		// on its language code; any code not listed falls back to English, and the result is
		// stored so later launches skip this block.
		if(getLanguage(getBaseContext()) == languages.nolang){
			if (Locale.getDefault().getLanguage().contains("it")){
				setLanguage(QuizItalia.languages.it,getBaseContext());
			}else if (Locale.getDefault().getLanguage().contains("es")){
				setLanguage(QuizItalia.languages.es,getBaseContext());
			}else if (Locale.getDefault().getLanguage().contains("de")){
				setLanguage(QuizItalia.languages.de,getBaseContext());
			}else if (Locale.getDefault().getLanguage().contains("fr")){
				setLanguage(QuizItalia.languages.fr,getBaseContext());
			}else if (Locale.getDefault().getLanguage().contains("nl")){
				setLanguage(QuizItalia.languages.nl,getBaseContext());
			}else if (Locale.getDefault().getLanguage().contains("pt")){
				setLanguage(QuizItalia.languages.pt,getBaseContext());
			}else{
				setLanguage(QuizItalia.languages.en,getBaseContext());
			}
		}
			// Runs on every start, so the stored language overrides the system locale for the
			// app's resources.
			Configuration config = new Configuration();
			config.locale = localeOf(QuizItalia.getLanguage(getBaseContext()));

			getResources().updateConfiguration(config, null);

		
	}

	/** Opens a plain screen as the others are: no title, the stored language, the layout, portrait. */
	static void openScreen(Activity activity, int layout) {
		// Android requires requestWindowFeature before setContentView, and the locale is updated
		// before the layout is inflated so its views take the stored language's strings.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Configuration config = activity.getResources().getConfiguration();
		config.locale = localeOf(getLanguage(activity));
		activity.getResources().updateConfiguration(config, null);
		activity.setContentView(layout);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/** The locale of each of the app's languages; English for any other. */
	public static Locale localeOf(languages language) {
		// Both en and nolang reach the default branch and get English.
		switch (language) {
		case it:
			return Locale.ITALIAN;
		case es:
			return new Locale("es", "ES");
		case de:
			return Locale.GERMANY;
		case fr:
			return Locale.FRENCH;
		case nl:
			return new Locale("nl", "NL");
		case pt:
			return new Locale("pt", "PT");
		default:
			return Locale.ENGLISH;
		}
	}

	public void lostFreeLife(Context c) {
		// Restarts the countdown from now whenever lives are at or below the maximum, and persists
		// it so onCreate can restore it; any time already counted toward the next life is
		// discarded.
		if (QuizItaliaUser.lifes <= Setup.maxLifes) {
			// Consegno un timestamp partendo da adesso
			timestampforNewLife = System.currentTimeMillis();
			SharedPreferences settings = c.getSharedPreferences("PREF_USER",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("timestampforNewLife", timestampforNewLife);
			editor.commit();
		}
	}

	/**
	 * Loop flag for the life thread; clearing it stops the thread after its current sleep of up to
	 * ten seconds.
	 */
	protected boolean canRunLifeTime = true;
	private Thread lifeTimer;

	private void startLifeTimer() {
		lifeTimer = new Thread() {
			public void run() {

				while (canRunLifeTime) {
					// At the maximum no life is added and the timestamp stays as it is.
					if (QuizItaliaUser.lifes < Setup.maxLifes) {
						long timestampNow = System.currentTimeMillis();
						if (timestampNow - timestampforNewLife > Setup.timeForNewLife * 1000) {
							// Whole periods elapsed, capped at the lives missing. If
							// Setup.timeForNewLife were 300, the period would be 300000 ms; after
							// 700000 ms this gives 2, and with 4 of 5 lives the cap lowers it to
							// 1.
							int numLifesAdd = (int) ((timestampNow - timestampforNewLife) / (Setup.timeForNewLife * 1000));
							int numMaxLifeAdd = Setup.maxLifes - QuizItaliaUser.lifes;
							if (numLifesAdd > numMaxLifeAdd) {
								numLifesAdd = numMaxLifeAdd;
							}
							QuizItaliaUser.addFreeLifes(numLifesAdd,
									QuizItalia.this);

							// The countdown restarts at now, so time beyond whole periods is
							// dropped: in the example above, the extra 100 seconds do not count
							// toward the next life.
							timestampforNewLife = timestampNow;

							SharedPreferences settings = getBaseContext()
									.getSharedPreferences("PREF_USER",
											MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putLong("timestampforNewLife",
									timestampforNewLife);
							editor.commit();
						}
					}
					try {
						// Checks every ten seconds; an interrupt only ends the sleep early, and
						// the loop goes on while canRunLifeTime holds.
						Thread.sleep(10 * 1000);
					} catch (InterruptedException e) {
					}

				}

			}
		};

		lifeTimer.start();
	}

	/**
	 * Returns the live list held in the field, not a copy.
	 */
	public static List<JSONObject> getInvitableFacebookFriends() {
		return invitableFacebookFriends;
	}

	public static void setInvitableFacebookFriends(
			List<JSONObject> invitableFacebookFriends) {
		QuizItalia.invitableFacebookFriends = invitableFacebookFriends;
	}

	public static ArrayList<JSONObject> getInvitedFacebookFriends(Context c) {
		return getInvitedFromSharedPreferences(c);
	}

	public static void addInvitedFacebookFriends(
			JSONObject invitedFacebookFriend, Context c) {

		// The objects read back from preferences are new instances, so they are compared by
		// content; a friend already stored is not appended again.
		Boolean trovato = false;
		// The loop does not stop at the first match; it only sets the flag, so the whole stored
		// list is read each time.
		for (JSONObject jObjFriend : getInvitedFromSharedPreferences(c)) {
			if (jObjFriend.toString().equals(invitedFacebookFriend.toString())) {
				trovato = true;
			}
		}
		if (!trovato)
			addInvitedFriendToSharedPreferences(invitedFacebookFriend, c);

	}

	/**
	 * Returns a new list on each call; on JSONException it returns the objects read before the
	 * failure, possibly none.
	 */
	public static ArrayList<JSONObject> getInvitedFromSharedPreferences(
			Context c) {

		ArrayList<JSONObject> idsInvitedFriend = new ArrayList<JSONObject>();
		JSONArray idsInvitedFriendFacebook = new JSONArray();

		try {
			idsInvitedFriendFacebook = JSONSharedPreferences.loadJSONArray(c,
					"PREF_USER", "idsInvitedFriendFacebook");
			for (int i = 0; i < idsInvitedFriendFacebook.length(); i++) {
				idsInvitedFriend.add(idsInvitedFriendFacebook.getJSONObject(i));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return idsInvitedFriend;
	}

	private static void addInvitedFriendToSharedPreferences(
			JSONObject invitedFriend, Context c) {
		// If loading throws, this empty array is kept, so the array saved below holds only the new
		// friend.
		JSONArray idsInvitedFriendFacebook = new JSONArray();
		try {
			idsInvitedFriendFacebook = JSONSharedPreferences.loadJSONArray(c,
					"PREF_USER", "idsInvitedFriendFacebook");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// No duplicate check here; addInvitedFacebookFriends does that before calling.
		idsInvitedFriendFacebook.put(invitedFriend);

		JSONSharedPreferences.remove(c, "PREF_USER",
				"idsInvitedFriendFacebook");
		JSONSharedPreferences.saveJSONArray(c, "PREF_USER",
				"idsInvitedFriendFacebook", idsInvitedFriendFacebook);
	}

	/**
	 * Same storage pattern as the invited list, under its own key.
	 */
	public static ArrayList<JSONObject> getUsedInvitedFromSharedPreferences(
			Context c) {

		ArrayList<JSONObject> idsUsedInvitedFriend = new ArrayList<JSONObject>();
		JSONArray idsUsedInvitedFriendFacebook = new JSONArray();

		try {
			idsUsedInvitedFriendFacebook = JSONSharedPreferences.loadJSONArray(
					c, "PREF_USER", "idsUsedInvitedFriendFacebook");
			for (int i = 0; i < idsUsedInvitedFriendFacebook.length(); i++) {
				idsUsedInvitedFriend.add(idsUsedInvitedFriendFacebook
						.getJSONObject(i));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return idsUsedInvitedFriend;
	}

	/**
	 * Appends without any duplicate check, so the same friend can be stored more than once.
	 */
	public static void addUsedInvitedFriendToSharedPreferences(
			JSONObject usedInvitedFriend, Context c) {
		JSONArray idsUsedInvitedFriendFacebook = new JSONArray();
		try {
			idsUsedInvitedFriendFacebook = JSONSharedPreferences.loadJSONArray(
					c, "PREF_USER", "idsUsedInvitedFriendFacebook");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		idsUsedInvitedFriendFacebook.put(usedInvitedFriend);

		JSONSharedPreferences.remove(c, "PREF_USER",
				"idsUsedInvitedFriendFacebook");
		JSONSharedPreferences.saveJSONArray(c, "PREF_USER",
				"idsUsedInvitedFriendFacebook", idsUsedInvitedFriendFacebook);
	}
	public static List<GraphUser> getFacebookFriends() {
		return facebookFriends;
	}

	public static void setFacebookFriends(List<GraphUser> facebookFriends) {
		QuizItalia.facebookFriends = facebookFriends;
	}

	/**
	 * Every enum value whose name contains the stored string is taken, so the last match in
	 * declaration order wins; a stored "it" matches only it. If reading throws, the cached field
	 * is returned unchanged.
	 */
	public static languages getLanguage(Context c) {
		try {
			String lang = JSONSharedPreferences.loadJSONObject(c, "PREF_USER",
					"languages").getString("language");
			int i = 0;
			while (i < languages.values().length) {
				if (languages.values()[i].toString().contains(lang)) {
					language = languages.values()[i];
				}
				i++;
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return language;
	}

	/**
	 * Updates the cache and stores {"language": name} under the languages key, the shape that
	 * getLanguage reads back.
	 */
	public static void setLanguage(languages language, Context c) {
		QuizItalia.language = language;
		JSONObject languageJson = new JSONObject();
		try {
			languageJson.put("language", language.toString());
			JSONSharedPreferences.saveJSONObject(c, "PREF_USER", "languages",
					languageJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Appends the id to the stored requestIds array; duplicates are kept and nothing is ever
	 * removed here.
	 */
	public static void saveRequestIdIntoSharedPreferences(String requestId,
			Context c) {

		JSONArray requestIds = new JSONArray();
		try {
			requestIds = JSONSharedPreferences.loadJSONArray(c, "PREF_USER",
					"requestIds");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		requestIds.put(requestId);

		JSONSharedPreferences.remove(c, "PREF_USER", "requestIds");
		JSONSharedPreferences.saveJSONArray(c, "PREF_USER", "requestIds",
				requestIds);

	}

	public static ArrayList<String> getRequestIdsFromSharedPreferences(Context c) {

		ArrayList<String> requestIds = new ArrayList<String>();
		JSONArray requestIdsJSON = new JSONArray();

		try {
			requestIdsJSON = JSONSharedPreferences.loadJSONArray(c,
					"PREF_USER", "requestIds");
			for (int i = 0; i < requestIdsJSON.length(); i++) {
				requestIds.add(requestIdsJSON.getString(i));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return requestIds;

	}

	/**
	 * Appends {data: current millis, size} on every call and never removes old entries, so the
	 * array grows by one entry per call.
	 */
	public static void setNumInvited(Context c, int size) {

		JSONArray numInvitedJson = new JSONArray();
		try {
			numInvitedJson = JSONSharedPreferences.loadJSONArray(c,
					"PREF_USER", "numInvitedJson");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JSONObject jObject = new JSONObject();

		try {
			jObject.put("data", Calendar.getInstance().getTimeInMillis());
			jObject.put("size", size);
			numInvitedJson.put(jObject);
			JSONSharedPreferences.remove(c, "PREF_USER", "numInvitedJson");
			JSONSharedPreferences.saveJSONArray(c, "PREF_USER",
					"numInvitedJson", numInvitedJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the size of the last entry stamped with today's date in the default time zone, or 0
	 * when no entry is from today. For example, entries from yesterday with size 3, then today
	 * with 5 and today with 7, give 7.
	 */
	public static int getNumInvited(Context c) {
		int numInvited = 0;
		JSONArray numInvitedJson = new JSONArray();
		// loop, se trova una data == alla data di adesso prende il valore size
		try {
			numInvitedJson = JSONSharedPreferences.loadJSONArray(c,
					"PREF_USER", "numInvitedJson");
			for (int i = 0; i < numInvitedJson.length(); i++) {
				JSONObject jObject = numInvitedJson.getJSONObject(i);
				Calendar c1 = Calendar.getInstance();
				c1.setTimeInMillis((Long) jObject.get("data"));
				int year1 = c1.get(Calendar.YEAR);
				int month1 = c1.get(Calendar.MONTH); // Note: zero based!
				int day1 = c1.get(Calendar.DAY_OF_MONTH);

				Calendar c2 = Calendar.getInstance();
				int year2 = c2.get(Calendar.YEAR);
				int month2 = c2.get(Calendar.MONTH); // Note: zero based!
				int day2 = c2.get(Calendar.DAY_OF_MONTH);

				if (year1 == year2 && month1 == month2 && day1 == day2)
					numInvited = (Integer) jObject.get("size");

			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return numInvited;
	}



}
