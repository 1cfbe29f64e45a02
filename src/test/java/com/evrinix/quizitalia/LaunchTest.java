package com.evrinix.quizitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LaunchTest extends HostTest {

	@Test
	public void splashWithoutServerShowsNoConnection() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			QuizItalia.TARGET_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
		Host.launch();
		Host.awaitDialog("No Connection");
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
