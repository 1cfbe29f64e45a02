/*
 * Follows the routes the splash screen can take on launch. With no server it shows a connection
 * dialog, a fresh install lands on the login page, and a registered user passes the welcome page
 * to the tour. Stored answers whose resend fails stay saved. Assertions read Host's record of
 * reached screens and the calls the server received.
 */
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
		// With the target address set to Host.closedAddress() every request fails, so the splash
		// is expected to stop on its No Connection dialog.
		QuizItalia.TARGET_URL = Host.closedAddress();
		Host.launch();
		Host.awaitDialog("No Connection");
	}

	/** A registered user with one answer stored to resend to this address: the splash ends on the relogin dialog, the answer kept. */
	private static void answerStaysAfterItsResendTo(String url) throws Exception {
		// The stored answer must be in place before launch, because resending happens during the
		// splash, and the assertion below expects the array still to hold its one entry.
		Host.registeredUser(2);
		JSONSharedPreferences.saveJSONArray(RuntimeEnvironment.getApplication(), "PREF_USER", "UserAnswers",
				new JSONArray().put(new JSONObject().put("url", url)));
		Host.launch();
		Host.awaitDialog(RuntimeEnvironment.getApplication().getString(R.string.ok_relogin));
		assertEquals(1, JSONSharedPreferences.loadJSONArray(RuntimeEnvironment.getApplication(), "PREF_USER", "UserAnswers").length());
	}

	@Test
	public void storedAnswersStayUntilTheirResendSucceeds() throws Exception {
		answerStaysAfterItsResendTo(Host.closedAddress() + "webservice-answer.php");
		// Reinstalling clears the first run's stored answer and screens, so the second case starts
		// from the same empty state.
		Host.install();
		// A resend to a closed address and a resend answered by an image must both count as
		// failed.
		answerStaysAfterItsResendTo(Host.server.url() + "knowit_webservice/images/med/roma.png"); // a reply that is no JSON
	}

	@Test
	public void leavingTheWelcomePageOpensNothingMore() throws Exception {
		Host.registeredUser(2);
		Host.launch();
		Host.await(() -> Host.top() instanceof StartPageActivity, 10000);
		Activity welcome = Host.top();
		Host.back();
		// Gives any delayed start from the welcome page time to fire. The loop then drains every
		// intent it started, and none of them may be the tour page.
		Host.run(3500);
		for (Intent started; (started = shadowOf(welcome).getNextStartedActivity()) != null;)
			assertNotEquals(TourPageActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void freshInstallGoesFromSplashToLoginPage() throws Exception {
		Host.launch();
		Host.await(() -> Host.top() instanceof LoginPageActivity, 10000);
		// Only one screen is open, so the splash did not stay underneath the login page.
		assertEquals(1, Host.screens.size());
		assertTrue(Host.server.calls.toString().contains("webservice-setup.php?action=get_data&lang=EN"));
	}

	@Test
	public void registeredUserGoesThroughWelcomePageToTourPage() throws Exception {
		Host.registeredUser(2);
		Host.launch();
		Host.await(() -> Host.reached.contains(TourPageActivity.class), 10000);
		// The first three reached screens must come in exactly this order.
		assertEquals(Arrays.asList(SplashScreenActivity.class, StartPageActivity.class, TourPageActivity.class),
				Host.reached.subList(0, 3));
		assertTrue(Host.server.calls.toString().contains("webservice-user.php?action=get_data"));
	}
}
