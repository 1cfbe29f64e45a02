package com.evrinix.quizitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evrinix.utils.JSONSharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LaunchTest extends HostTest {

	@Test
	public void splashWithoutServerShowsNoConnection() throws Exception {
		QuizItalia.TARGET_URL = Host.closedAddress();
		Host.launch();
		Host.awaitDialog("No Connection");
	}

	private static int storedAnswers() throws Exception {
		return JSONSharedPreferences.loadJSONArray(RuntimeEnvironment.getApplication(), "PREF_USER", "UserAnswers").length();
	}

	@Test
	public void storedAnswersStayUntilTheirResendSucceeds() throws Exception {
		Host.registeredUser(2);
		JSONSharedPreferences.saveJSONArray(RuntimeEnvironment.getApplication(), "PREF_USER", "UserAnswers",
				new JSONArray().put(new JSONObject().put("url", Host.closedAddress() + "webservice-answer.php")));
		Host.launch();
		Host.awaitDialog(RuntimeEnvironment.getApplication().getString(R.string.ok_relogin));
		assertEquals(1, storedAnswers());

		Host.install(); // an answer whose reply is no JSON
		Host.registeredUser(2);
		JSONSharedPreferences.saveJSONArray(RuntimeEnvironment.getApplication(), "PREF_USER", "UserAnswers",
				new JSONArray().put(new JSONObject().put("url", Host.server.url() + "knowit_webservice/images/med/roma.png")));
		Host.launch();
		Host.awaitDialog(RuntimeEnvironment.getApplication().getString(R.string.ok_relogin));
		assertEquals(1, storedAnswers());
	}

	@Test
	public void leavingTheWelcomePageOpensNothingMore() throws Exception {
		Host.registeredUser(2);
		Host.launch();
		Host.await(() -> Host.top() instanceof StartPageActivity, 10000);
		Activity welcome = Host.top();
		Host.back();
		Host.run(3500);
		for (Intent started; (started = shadowOf(welcome).getNextStartedActivity()) != null;)
			assertNotEquals(TourPageActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void freshInstallGoesFromSplashToLoginPage() throws Exception {
		Host.launch();
		Host.await(() -> Host.top() instanceof LoginPageActivity, 10000);
		assertEquals(1, Host.screens.size());
		assertTrue(Host.server.calls.toString().contains("webservice-setup.php?action=get_data&lang=EN"));
	}

	@Test
	public void registeredUserGoesThroughWelcomePageToTourPage() throws Exception {
		Host.registeredUser(2);
		Host.launch();
		Host.await(() -> Host.reached.contains(TourPageActivity.class), 10000);
		assertEquals(Arrays.asList(SplashScreenActivity.class, StartPageActivity.class, TourPageActivity.class),
				Host.reached.subList(0, 3));
		assertTrue(Host.server.calls.toString().contains("webservice-user.php?action=get_data"));
	}
}
