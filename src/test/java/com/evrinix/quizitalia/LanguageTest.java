/*
 * Drives the app from its account-data screen to check three settings: switching language, which
 * restarts through the splash and reloads setup in the new language; the privacy page chosen by
 * the stored language; and the sound toggle. Every test depends on the navigation in toDataScreen
 * having already run.
 */
package com.evrinix.quizitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

/** Languages, privacy pages and sound, from the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LanguageTest extends HostTest {

	/**
	 * Runs before each test here, after HostTest's install, so every test starts on the screen
	 * that the login page's create-account button opens.
	 */
	@Before
	public void toDataScreen() throws Exception {
		Host.launch();
		Host.await(() -> Host.top() instanceof LoginPageActivity, 10000);
		Host.click(R.id.buttonCreateAccountKnowIt);
	}

	@Test
	public void changingTheLanguageRestartsTheAppInThatLanguage() throws Exception {
		Host.changeLanguage(2);
		// Two splash visits: the launch itself and the restart that the language change triggers.
		assertEquals(2, Host.reached.stream().filter(SplashScreenActivity.class::equals).count());
		assertEquals("Entrar con Facebook|Ya tengo una cuenta|Jugar sin entrar|Crear cuenta", Host.shown());
		assertTrue(Host.server.calls.toString().contains("webservice-setup.php?action=get_data&lang=ES"));
		Configuration turned = new Configuration(Host.top().getResources().getConfiguration());
		turned.locale = Locale.US; // the device turns and hands back its own locale
		// The app is expected to hand the configuration back with the stored Spanish locale, so
		// the check below reads es_ES and not the US locale passed in.
		RuntimeEnvironment.getApplication().onConfigurationChanged(turned);
		assertEquals(new Locale("es", "ES"), turned.locale);
	}

	@Test
	public void privacyScreenLoadsThePageOfTheStoredLanguage() throws Exception {
		QuizItalia.setLanguage(QuizItalia.languages.de, Host.top());
		Host.click(R.id.buttonPrivacy);
		WebView page = (WebView) Host.top().findViewById(R.id.privacyWebView);
		assertEquals("file:///android_asset/DE/privacyDEGooglePlay.htm", shadowOf(page).getLastLoadedUrl());
		// Reading with the \A delimiter makes next() return the whole asset as one token, so the
		// check covers the page's text as well as its URL.
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("DE/privacyDEGooglePlay.htm");
		assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("E-Mail-Adresse"));
	}

	@Test
	public void audioButtonTurnsTheSoundOffAndOn() {
		Host.click(R.id.iamgeViewSetupOpen);
		Host.click(R.id.imageViewAudio);
		// The first tap turns sound off and deselects the button, and the second tap below
		// restores both.
		assertFalse(QuizItalia.audio);
		assertFalse(Host.top().findViewById(R.id.imageViewAudio).isSelected());
		Host.click(R.id.imageViewAudio);
		assertTrue(QuizItalia.audio);
		assertTrue(Host.top().findViewById(R.id.imageViewAudio).isSelected());
	}
}
