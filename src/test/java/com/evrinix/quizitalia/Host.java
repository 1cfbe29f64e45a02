package com.evrinix.quizitalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrinix.Struct.Answer;
import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.Struct.Request;
import com.evrinix.Struct.Setup;
import com.evrinix.stubserver.GameServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a device does it: a fresh install with the game server stand-in, the
 * manifest's permissions granted, the raw sounds known to the media player, and the screens the
 * app starts created, resumed and finished in turn while the main looper runs.
 */
public class Host {
	private static final Class<?>[] STATE = { QuizItalia.class, QuizItaliaUser.class, Setup.class,
			InviteFacebookFriendActivity.class, com.facebook.Session.class, com.evrinix.utils.IabHelper.class };
	private static final Map<Field, Object> initial = new HashMap<Field, Object>();
	public static GameServer server;
	/** The app's screens, the top one last, with the request code each was started for. */
	public static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private static final Map<Activity, Integer> requestCodes = new HashMap<>();
	/** Every screen started, in order. */
	public static final List<Class<? extends Activity>> reached = new ArrayList<>();
	/** Intents for other apps (browser, mail, store, contacts): what a device would hand on. */
	public static final List<Intent> outside = new ArrayList<Intent>();
	public static boolean print = false;
	private static Dialog lastDialog;

	private static QuizItalia app;

	/**
	 * A fresh install and a new process: the app's static state as at first start, then the
	 * application (lazy in the tests) created from the manifest, and a new stand-in server.
	 */
	public static GameServer install() throws Exception {
		uninstall();
		QuizItalia before = app;
		if (before != null)
			before.canRunLifeTime = false;
		for (Class<?> c : STATE)
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					if (!initial.containsKey(f))
						initial.put(f, f.get(null));
					Object value = initial.get(f);
					f.set(null, value instanceof List ? new ArrayList<Object>((List<?>) value)
							: value instanceof Map ? new HashMap<Object, Object>((Map<?, ?>) value) : value);
				}
		app = (QuizItalia) RuntimeEnvironment.getApplication();
		if (app == before) { // a second install within a test: the data go, the process starts anew
			app.getSharedPreferences("PREF_USER", Context.MODE_PRIVATE).edit().clear().commit();
			app.canRunLifeTime = true;
			app.onCreate();
		}
		ShadowDialog.reset();
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		QuizItalia.dirLavoro = new File(Environment.getExternalStorageDirectory(), "knowit");
		QuizItalia.dirLavoro.mkdirs(); // as the splash makes it, for tests that start past it
		if (server != null)
			server.stop();
		server = new GameServer();
		QuizItalia.TARGET_URL = server.url() + "knowit_webservice/";
		QuizItalia.CERTIFICATE_HOST = server.url();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		for (Field raw : R.raw.class.getFields())
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw.getInt(null)),
					new ShadowMediaPlayer.MediaInfo(500, 0));
		reached.clear();
		outside.clear();
		lastDialog = null;
		DeviceGeocoder.address = null;
		return server;
	}

	/** An address on this machine where nothing listens. */
	public static String closedAddress() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	/** The device's geocoder (with @Config(shadows = Host.DeviceGeocoder.class)): it finds the address a test gives. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		public static Address address;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> found = new ArrayList<Address>();
			if (address != null)
				found.add(address);
			return found;
		}
	}

	/** The device is at a place whose address has one line, in the country of this ISO code. */
	public static void locatedIn(String countryCode) {
		QuizItaliaUser.lat = 45.4;
		QuizItaliaUser.lon = 12.3;
		DeviceGeocoder.address = new Address(Locale.getDefault());
		DeviceGeocoder.address.setAddressLine(0, "Piazza San Marco");
		DeviceGeocoder.address.setCountryCode(countryCode);
	}

	/** The app goes away with its screens, and their timers with them; called after each test. */
	public static void uninstall() {
		// the welcome page's own thread moves on after 3 s whatever happens; it is let finish
		runUntil(() -> !(top() instanceof StartPageActivity), 5000);
		for (ActivityController<? extends Activity> controller : screens)
			controller.pause().stop().destroy();
		screens.clear();
	}

	/** A user registered on the server and stored in the preferences, as after a registration. */
	public static JSONObject registeredUser(int status) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", "anna@mail.example");
		params.put("username", "anna");
		params.put("device_id", "device-1");
		params.put("verify_string", "verify-1");
		JSONObject user = server.addUser(params).put("status", status);
		QuizItaliaUser.setId(user.getInt("id"));
		QuizItaliaUser.setEmail("anna@mail.example");
		QuizItaliaUser.setUserName("anna");
		QuizItaliaUser.setStatus(status);
		QuizItaliaUser.setDeviceId("device-1");
		QuizItaliaUser.setVerifyString("verify-1");
		QuizItaliaUser.lifes = user.getInt("lifes");
		QuizItaliaUser.putIntoSharedPreferences(RuntimeEnvironment.getApplication());
		return user;
	}

	/** Starts the launcher activity, as a tap on the app's icon does. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
	}

	public static Activity start(Intent intent, int requestCode) {
		Activity top = top();
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
			while (!screens.isEmpty())
				close(screens.get(screens.size() - 1));
		else if (top != null)
			screens.get(screens.size() - 1).pause().stop();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
		screens.add(controller);
		reached.add(controller.get().getClass());
		requestCodes.put(controller.get(), requestCode);
		if (print)
			System.out.println("== " + controller.get().getClass().getSimpleName() + ": " + texts(controller.get().getWindow().getDecorView()));
		return controller.get();
	}

	public static Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/** Runs the main looper, starting and finishing the screens, until the condition holds. */
	public static boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the main looper until the condition holds, or fails telling the screens reached and the calls made. */
	public static void await(BooleanSupplier condition, long millis) {
		if (!runUntil(condition, millis))
			throw new AssertionError("timed out; screens " + reached + ", calls " + server.calls);
	}

	/** Waits until an alert dialog with this message shows. */
	public static void awaitDialog(String message) {
		await(() -> message.equals(dialogMessage()), 10000);
	}

	/** The message of the alert dialog showing, or null. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
		return text == null ? null : text.getText().toString();
	}

	public static void run(long millis) {
		runUntil(() -> false, millis);
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		ShadowActivity.IntentForResult started;
		while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			if (isApp(started.intent))
				start(started.intent, started.requestCode);
			else
				outside.add(started.intent);
		}
		for (int i = screens.size() - 1; i >= 0; i--)
			if (i < screens.size() && screens.get(i).get().isFinishing())
				close(screens.get(i));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (print && dialog != null && dialog != lastDialog && dialog.isShowing())
			System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView()));
		lastDialog = dialog;
	}

	/** Finishes a screen; its result goes back to the screen below, which comes to the front. */
	private static void close(ActivityController<? extends Activity> controller) {
		Activity activity = controller.get();
		int index = screens.indexOf(controller);
		boolean wasTop = index == screens.size() - 1;
		screens.remove(index);
		controller.pause().stop().destroy();
		Activity below = top();
		Integer requestCode = requestCodes.remove(activity);
		if (below != null && requestCode != null && requestCode >= 0) {
			ShadowActivity shadow = shadowOf(activity);
			shadowOf(below).receiveResult(new Intent(below, activity.getClass()), shadow.getResultCode(), shadow.getResultIntent());
		}
		if (wasTop && below != null && !below.isFinishing())
			screens.get(screens.size() - 1).restart().resume();
	}

	private static boolean isApp(Intent intent) {
		ComponentName component = intent.getComponent();
		return component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A tap on a view of the top screen, or of the dialog shown over it. */
	public static void click(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog.findViewById(id)
				: top().findViewById(id);
		view.performClick();
		step();
	}

	/** The back key on the top screen. */
	public static void back() {
		top().onBackPressed();
		step();
	}

	/** Types a text into a field of the top screen. */
	public static void type(int id, String text) {
		((TextView) top().findViewById(id)).setText(text);
	}

	/** A tap on an item of a list or grid of the top screen. */
	public static void clickItem(int id, int position) {
		AdapterView<?> list = (AdapterView<?>) top().findViewById(id);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		step();
	}

	/** A tap on the view that shows this text, in the dialog shown or else on the top screen. */
	public static void clickText(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		step();
	}

	/** A tap on a button of the alert dialog shown, such as DialogInterface.BUTTON_POSITIVE. */
	public static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		step();
	}

	/** Answers the question shown, rightly or wrongly, with a tap on one of its answers; returns the answer's view id.
	 * The looper does not run yet, so the answer's colour can be seen. */
	public static int answer(boolean right) {
		Request request = (Request) QuizItalia.level.getRequests().get(QuizItalia.level.nActualRequest);
		Answer[] answers = { request.getAnswer1(), request.getAnswer2(), request.getAnswer3() };
		for (int id : new int[] { R.id.textViewAnswer1, R.id.textViewAnswer2, R.id.textViewAnswer3 }) {
			if (answers[(Integer) top().findViewById(id).getTag() - 1].getCorretta() == right) {
				top().findViewById(id).performClick();
				return id;
			}
		}
		throw new AssertionError("no answer");
	}

	/** From the tour page to the questions: the level page, then a tap on its image. */
	public static void toQuestions() {
		await(() -> top() instanceof ScreenLevelActivity, 20000);
		click(R.id.imageViewLevel);
	}

	/** Waits until question n (from 1) shows. */
	public static void question(int n) {
		String number = n + "/" + Setup.numRequestForLevel;
		await(() -> top() instanceof ShowRequestActivity
				&& number.equals(((TextView) top().findViewById(R.id.textViewNumDomanda)).getText().toString()), 20000);
	}

	/** Answers the questions of a level in turn, each as soon as it shows, then waits for the score screen. */
	public static void play(boolean... rights) {
		for (int i = 0; i < rights.length; i++) {
			question(i + 1);
			answer(rights[i]);
		}
		runUntil(() -> !(top() instanceof ShowRequestActivity) || ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
	}

	/** From a screen with the options button: picks the language at that position and restarts, up to the login page. */
	public static void changeLanguage(int position) {
		click(R.id.imageButtonOption);
		click(R.id.buttonLanguage);
		clickItem(R.id.listViewLanguage, position);
		click(R.id.buttonOkRestart);
		await(() -> top() instanceof LoginPageActivity, 10000);
	}

	/** A new player, without an account, plays level 1 all right and the last free level, 2, with one wrong answer. */
	public static void freePlayerToTheLastFreeLevel() {
		launch();
		await(() -> top() instanceof LoginPageActivity, 10000);
		click(R.id.buttonNoLogin);
		toQuestions();
		play(true, true, true, true, true);
		click(R.id.buttonContinue);
		toQuestions();
		play(true, true, true, true, false);
	}

	/** A private field of an object of the app, as a test reads it. */
	public static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The texts shown on the top screen. */
	public static String shown() {
		return String.join("|", texts(top().getWindow().getDecorView()));
	}

	/** The texts a person sees in a view tree. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
