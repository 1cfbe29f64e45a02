/*
 * Covers Facebook login, friend invites, the friends ranking and score posting, with Host driving
 * the screens and GameServer keeping users and logging calls. facebookUser adds server accounts
 * linked to Facebook ids, and the tests check the server's JSON, the app's static lives and the
 * invite count.
 */
package com.evrinix.quizitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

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

/** Facebook jobs through the Facebook stand-in and the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FacebookTest extends HostTest {

	/**
	 * Returns the server's user with last completed level 2 and the given score; callers may put
	 * more fields on it.
	 */
	private static JSONObject facebookUser(String facebookId, String username, int totalScore) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("facebook_id", facebookId);
		params.put("username", username);
		return Host.server.addUser(params).put("total_score", totalScore).put("last_level_complete", 2);
	}

	private static void openShare() {
		Host.start(new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class), -1);
	}

	@Test
	@Config(shadows = Host.DeviceGeocoder.class)
	public void logInWithFacebook() throws Exception {
		Host.locatedIn("FR"); // a country the list does not hold
		Host.launch();
		Host.await(() -> Host.top() instanceof LoginPageActivity, 10000);
		Host.click(R.id.buttonFacebook);
		// The first Facebook login creates a status-2 user that carries the Facebook id and
		// e-mail, even from a country the list lacks.
		Host.toQuestions();
		JSONObject user = Host.server.users.get(1);
		assertEquals("100001", user.getString("facebook_id"));
		assertEquals("mario.rossi@mail.example", user.getString("email"));
		assertEquals(2, user.getInt("status"));

		// Fresh install where an account with that Facebook id already exists, so the login asks
		// to move it to this device.
		Host.install();
		JSONObject mario = facebookUser("100001", "mario", 0).put("lifes", 2);
		Host.launch();
		Host.await(() -> Host.top() instanceof LoginPageActivity, 10000);
		Host.click(R.id.buttonFacebook);
		Host.awaitDialog(Host.top().getString(R.string.want_change_device));
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Host.await(() -> Host.reached.contains(StartPageActivity.class), 20000);
		assertEquals(QuizItaliaUser.getDeviceId(), mario.getString("device_id"));
		// After the move, lives come from the existing account.
		assertEquals(2, QuizItaliaUser.lifes);
	}

	@Test
	public void inviteFriends() throws Exception {
		JSONObject user = Host.registeredUser(2);
		openShare();
		Host.click(R.id.buttonInviteFacebook);
		// Accepting the offer of lives for sharing opens the invite grid.
		Host.awaitDialog(Host.top().getString(R.string.share_facebook_life));
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Host.await(() -> Host.top() instanceof InviteFacebookFriendActivity, 5000);
		Host.clickItem(R.id.gridViewInvite, 0);
		Host.clickItem(R.id.gridViewInvite, 1);
		Host.click(R.id.buttonSendInvite);
		Host.clickText("Send");
		// After two friends are invited in one batch, lives read 11 and the invite count is 2; a
		// second batch of one raises them to 14 and 3.
		assertEquals(11, QuizItaliaUser.lifes);
		assertEquals(2, QuizItalia.getNumInvited(Host.top()));
		Host.clickItem(R.id.gridViewInvite, 2); // a second batch on the same screen: the third friend alone
		Host.click(R.id.buttonSendInvite);
		Host.clickText("Send");
		assertEquals(14, QuizItaliaUser.lifes);
		assertEquals(3, QuizItalia.getNumInvited(Host.top()));
		// The server copy of lives is updated in the background.
		Host.await(() -> user.optInt("lifes") == 14, 5000);
		Host.back();
		Host.click(R.id.buttonInviteFacebook);
		Host.await(() -> Host.top() instanceof InviteFacebookFriendActivity, 5000);
		Host.run(100);
		// Reopened, the grid shows only the sort and send texts and no friend names.
		assertEquals("A-Z|Z-A|Send invite", Host.shown());

		Host.back();
		// With the stored invite count at 10, the invite button only shows the limit toast.
		QuizItalia.setNumInvited(Host.top(), 10);
		Host.click(R.id.buttonInviteFacebook);
		assertEquals(Host.top().getString(R.string.reach_limit_friend_invitable_now), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookFriendsRanking() throws Exception {
		Host.registeredUser(2);
		facebookUser("100002", "giulia", 9);
		facebookUser("100003", "luca", 6);
		facebookUser("100009", "stranger", 10);
		// Saves one invited friend locally; the server user with id 100009 is not a friend and
		// must not be listed.
		QuizItalia.addInvitedFacebookFriends(new JSONObject("{\"id\":\"inv-giulia\",\"name\":\"Giulia Bianchi\","
				+ "\"picture\":{\"data\":{\"url\":\"http://127.0.0.1/pictures/giulia.png\"}}}"), RuntimeEnvironment.getApplication());
		openShare();
		Host.click(R.id.buttonClassificaFacebook);
		Host.await(() -> Host.top() instanceof ClassificaActivity
				&& ((ListView) Host.top().findViewById(R.id.listViewClassifica)).getCount() > 0, 5000);
		Host.run(100);
		// The friend with score 9 heads the list and the one with score 6 closes it.
		assertTrue(Host.shown(), Host.shown().startsWith("giulia|2|"));
		assertTrue(Host.shown(), Host.shown().endsWith("|luca|2|60.0%|30.0%"));
		// Only the two friends' ids are sent, each after a comma, which is URL-encoded as %2C.
		assertTrue(Host.server.calls.toString().contains("action=get_data_facebook&facebook_ids=%2C100002%2C100003"));
		// Opening the ranking, even a second time, leaves the player's lives at 10.
		assertEquals(10, QuizItaliaUser.lifes);
		Host.back();
		Host.click(R.id.buttonClassificaFacebook);
		Host.await(() -> Host.top() instanceof ClassificaActivity, 5000);
		Host.run(300);
		assertEquals(10, QuizItaliaUser.lifes);
	}

	@Test
	public void postTheScore() throws Exception {
		Host.registeredUser(2);
		openShare();
		Host.click(R.id.buttonWriteFacebook);
		// Posting opens a web dialog, and cancelling it shows the cancelled toast.
		Host.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.facebook.widget.WebDialog, 5000);
		Host.clickText("Cancel");
		assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());
	}
}
