package com.evrinix.quizitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LaunchTest {

	@Before
	public void install() throws Exception {
		Host.install();
	}

	@After
	public void uninstall() {
		Host.uninstall();
	}

	@Test
	public void splashWithoutServerShowsNoConnection() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			QuizItalia.TARGET_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
		Host.launch();
		assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Connection", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void freshInstallGoesFromSplashToLoginPage() throws Exception {
		Host.launch();
		assertTrue(Host.runUntil(() -> Host.top() instanceof LoginPageActivity, 10000));
		assertEquals(1, Host.screens.size());
		assertTrue(Host.server.calls.toString().contains("webservice-setup.php?action=get_data&lang=EN"));
	}

	@Test
	public void registeredUserGoesThroughWelcomePageToTourPage() throws Exception {
		Host.registeredUser(2);
		Host.launch();
		assertTrue(Host.runUntil(() -> Host.reached.contains(TourPageActivity.class), 10000));
		assertEquals(Arrays.asList(SplashScreenActivity.class, StartPageActivity.class, TourPageActivity.class),
				Host.reached.subList(0, 3));
		assertTrue(Host.server.calls.toString().contains("webservice-user.php?action=get_data"));
	}
}
