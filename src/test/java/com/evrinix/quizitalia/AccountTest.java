/*
 * Drives the registration, login, account-move and settings flows through the app's own screens,
 * with Host stepping the main looper and GameServer keeping users and logging calls. Each test
 * reaches its screen by launching the app or starting a screen directly, then types into forms and
 * taps buttons and dialog buttons. It checks both the app's static user state and the server's
 * user JSON. The server keeps each user as a mutable JSON object, so a test can hold one and wait
 * for the app's background calls to change it.
 */
package com.evrinix.quizitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import com.evrinix.Struct.QuizItaliaUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Account jobs from the app's own screens against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AccountTest extends HostTest {

	/**
	 * Gives the splash up to 10 seconds of looper time to hand over to the login page.
	 */
	private static void toLoginPage() {
		Host.launch();
		Host.await(() -> Host.top() instanceof LoginPageActivity, 10000);
	}

	/**
	 * Submits right after filling the form, so each call is one registration attempt; country is a
	 * spinner position, not a code.
	 */
	private static void fillForm(String username, String email, int country) {
		Host.type(R.id.editTextUserName, username);
		Host.type(R.id.editTextEmail, email);
		((Spinner) Host.top().findViewById(R.id.spinnerCountry)).setSelection(country);
		Host.click(R.id.buttonRegister);
	}

	/**
	 * Returns null when no server user has this e-mail, so a chained getString then throws
	 * NullPointerException.
	 */
	private static JSONObject serverUser(String email) throws Exception {
		for (JSONObject user : Host.server.users.values())
			if (user.getString("email").equals(email))
				return user;
		return null;
	}

	@Test
	public void playWithoutRegistering() throws Exception {
		toLoginPage();
		Host.click(R.id.buttonNoLogin);
		Host.toQuestions();
		assertEquals(1, QuizItalia.level.getNumLevel());
		// Skipping login still creates a server user: it is the first, so its id is 1, its status
		// is 1, and the app keeps that id.
		assertEquals(1, Host.server.users.get(1).getInt("status"));
		assertEquals(1, QuizItaliaUser.getId());
	}

	@Test
	@Config(shadows = Host.DeviceGeocoder.class)
	public void registerWithEmail() throws Exception {
		// With the geocoder reporting country code IT, the form must preselect spinner position 1.
		Host.locatedIn("IT");
		toLoginPage();
		Host.click(R.id.buttonCreateAccountKnowIt);
		assertEquals(1, ((Spinner) Host.top().findViewById(R.id.spinnerCountry)).getSelectedItemPosition());
		// An empty e-mail, and then country position 0, are both refused: the form stays open and
		// no ins_data call reaches the server.
		fillForm("luca", "", 1);
		fillForm("luca", "luca@mail.example", 0);
		Host.run(300);
		assertTrue(Host.top() instanceof InsEssentialDataActivity);
		assertFalse(Host.server.calls.toString().contains("ins_data"));
		// Only this complete submission creates the user and brings the sent-e-mail dialog.
		fillForm("luca", "luca@mail.example", 1);
		Host.awaitDialog(Host.top().getString(R.string.abbiamo_inviato_email));
		assertEquals("luca", serverUser("luca@mail.example").getString("username"));
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Host.await(() -> Host.top() instanceof StartPageActivity, 5000);
		// Confirming the dialog leads to StartPageActivity, which asks the server whether the user
		// is active.
		assertTrue(Host.server.calls.toString().contains("action=user_is_active"));
	}

	@Test
	public void theFirstCountryRegistersAndIsListedOnceAfterALanguageChange() throws Exception {
		toLoginPage();
		Host.click(R.id.buttonCreateAccountKnowIt);
		// Language position 2 restarts the app back to the login page, and the form must still
		// list 5 countries.
		Host.changeLanguage(2);
		Host.click(R.id.buttonCreateAccountKnowIt);
		assertEquals(5, ((Spinner) Host.top().findViewById(R.id.spinnerCountry)).getCount());
		fillForm("luca", "luca@mail.example", 1);
		Host.awaitDialog(Host.top().getString(R.string.abbiamo_inviato_email));
		// Spinner position 1 reaches the server as the country string "1".
		assertEquals("1", serverUser("luca@mail.example").getString("country"));
	}

	@Test
	public void resendTheEmail() throws Exception {
		toLoginPage();
		Host.click(R.id.buttonCreateAccountKnowIt);
		fillForm("luca", "luca@mail.example", 1);
		Host.awaitDialog(Host.top().getString(R.string.abbiamo_inviato_email));
		// The negative button asks for the e-mail again, which the server records as resend_email
		// on the held user object.
		Host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		JSONObject user = serverUser("luca@mail.example");
		Host.await(() -> user.optInt("resend_email") == 1, 5000);

		Host.install(); // from the splash, the e-mail dialog comes back after the resend
		// Status 0 marks a stored user who has not confirmed, so launching shows the e-mail dialog
		// again.
		JSONObject anna = Host.registeredUser(0);
		Host.launch();
		Host.awaitDialog(Host.top().getString(R.string.abbiamo_inviato_email));
		Host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		Host.await(() -> anna.optInt("resend_email") == 1, 5000);
		// After a resend the dialog comes back, so the player can still confirm or resend once
		// more.
		Host.awaitDialog(Host.top().getString(R.string.abbiamo_inviato_email));
	}

	@Test
	public void moveAnAccountToThisDevice() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", "anna@mail.example");
		params.put("username", "anna");
		params.put("device_id", "old-device");
		params.put("verify_string", "old-verify");
		// This account already exists on the server from another device, with level 1 complete and
		// 3 lives.
		JSONObject anna = Host.server.addUser(params).put("last_level_complete", 1).put("lifes", 3);
		toLoginPage();
		Host.click(R.id.buttonCreateAccountKnowIt);
		fillForm("anna", "anna@mail.example", 1);
		// An e-mail the server already knows leads the app to ask whether to move the account to
		// this device.
		Host.awaitDialog(Host.top().getString(R.string.want_change_device));
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Host.awaitDialog(Host.top().getString(R.string.abbiamo_inviato_email));
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Host.await(() -> Host.reached.contains(StartPageActivity.class), 10000);
		// After the move the server holds this device's id, and lives and the next level, 1 + 1 =
		// 2, come from the account.
		assertEquals(QuizItaliaUser.getDeviceId(), anna.getString("device_id"));
		assertEquals(3, QuizItaliaUser.lifes);
		assertEquals(2, QuizItalia.nlevel);

		// Second case, after a fresh install: the same account is reached through the
		// existing-account form with only the e-mail.
		Host.install();
		Host.server.addUser(params);
		toLoginPage();
		Host.click(R.id.buttonAccountExist);
		Host.type(R.id.editTextEmail, "anna@mail.example");
		Host.click(R.id.buttonRegister);
		Host.awaitDialog(Host.top().getString(R.string.abbiamo_inviato_email));
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Host.await(() -> Host.reached.contains(StartPageActivity.class), 10000);
		assertEquals(QuizItaliaUser.getDeviceId(), Host.server.users.get(1).getString("device_id"));
	}

	@Test
	public void settingsLoginOpensTheLoginPageOnlyForAFreeUser() throws Exception {
		// A status-1 user gets the login page from settings; after setStatus(2) the same button
		// only shows the already-logged-in toast.
		Host.registeredUser(1);
		Host.start(new Intent(RuntimeEnvironment.getApplication(), ImpostazioniActivity.class), -1);
		Host.click(R.id.buttonLogin);
		assertTrue(Host.top() instanceof LoginPageActivity);

		QuizItaliaUser.setStatus(2);
		Host.start(new Intent(RuntimeEnvironment.getApplication(), ImpostazioniActivity.class), -1);
		Host.click(R.id.buttonLogin);
		assertEquals(Host.top().getString(R.string.login_gia_effettuato), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsNameSendsNameAndSurname() throws Exception {
		JSONObject user = Host.registeredUser(2);
		Host.start(new Intent(RuntimeEnvironment.getApplication(), ImpostazioniActivity.class), -1);
		Host.click(R.id.buttonName);
		Host.type(R.id.editTextName, "Anna");
		Host.click(R.id.buttonConfirm);
		// Confirming with the surname empty is refused with a toast asking for name and surname.
		assertEquals(Host.top().getString(R.string.set_name_surname), ShadowToast.getTextOfLatestToast());
		Host.type(R.id.editTextSurname, "Neri");
		Host.click(R.id.buttonConfirm);
		assertTrue(Host.top() instanceof ImpostazioniActivity);
		// The update is sent in the background, so the test waits on the server's copy of the
		// user.
		Host.await(() -> "Neri".equals(user.optString("surname")), 5000);
		assertEquals("Anna", user.getString("name"));
	}

	@Test
	public void settingsSupportOpensTheMailChooser() {
		Host.start(new Intent(RuntimeEnvironment.getApplication(), ImpostazioniActivity.class), -1);
		Host.click(R.id.buttonSupport);
		// The mail intent names no app screen, so Host collects it in outside instead of starting
		// it; it arrives wrapped in a chooser.
		Intent chooser = Host.outside.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@help.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void confirmTheFacebookProfileDataBeforeTheFullGame() throws Exception {
		// A status-2 user linked to a Facebook id, with level 1 complete and a score of 5.
		JSONObject user = Host.registeredUser(2).put("facebook_id", "100001").put("last_level_complete", 1).put("total_score", 5);
		QuizItaliaUser.setFacebookId("100001");
		QuizItaliaUser.putIntoSharedPreferences(RuntimeEnvironment.getApplication());
		Host.launch();
		Host.toQuestions();
		// Four right and one wrong, then Continue: for a Facebook user the profile check comes
		// before the buy-app dialog.
		Host.play(true, true, true, true, false);
		Host.click(R.id.buttonContinue);
		assertTrue(Host.top() instanceof ModEssentialDataActivity);
		Host.type(R.id.editTextUserName, "mario");
		((Spinner) Host.top().findViewById(R.id.spinnerCountry)).setSelection(1);
		Host.click(R.id.buttonRegister);
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonBuyApp) != null, 5000);
		// The confirmed name and country position 1 are on the server's user by the time the buy
		// dialog shows.
		assertEquals("mario", user.getString("username"));
		assertEquals("1", user.getString("country"));
	}
}
