/*
 * Checks what the score screens send to the server: certificate requests, the global ranking, and
 * advert views and clicks. The app posts these in the background, so each flow waits on the list
 * that Host's server fills and compares the recorded request as JSON text.
 */
package com.evrinix.quizitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Certificate, ranking and the sponsor advert, from the score screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ScoreTest extends HostTest {

	/**
	 * Waits for exactly one certificate request and compares its full JSON text, so field order
	 * and numbers written as strings matter.
	 */
	private static void awaitCertificate(String expected) throws Exception {
		Host.await(() -> Host.server.certificates.size() == 1, 5000);
		assertEquals(expected, Host.server.certificates.get(0).toString());
	}

	@Test
	public void certificateFromTheScoreScreen() throws Exception {
		Host.registeredUser(2).put("last_level_complete", 1).put("total_score", 5);
		Host.launch();
		Host.toQuestions();
		// Level 2 with four right adds 4 to the 5 already held, giving 9 points out of 10, which
		// is the 90.0 in the request.
		Host.play(true, true, true, true, false);
		Host.click(R.id.buttonCertificate);
		assertTrue(Host.top() instanceof YourNameActivity);
		Host.type(R.id.editTextName, "Anna");
		Host.type(R.id.editTextSurname, "Neri");
		Host.click(R.id.buttonConfirm);
		assertEquals(Host.top().getString(R.string.certificate_sended), ShadowToast.getTextOfLatestToast());
		awaitCertificate("{\"id\":\"1\",\"level\":\"2\",\"perc\":\"90.0\",\"lang\":\"en\"}");
	}

	@Test
	public void certificateOfAFreeUserFollowsTheRegistration() throws Exception {
		Host.freePlayerToTheLastFreeLevel();
		Host.click(R.id.buttonCertificate);
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Host.click(R.id.buttonCreateAccountKnowIt);
		Host.type(R.id.editTextUserName, "luca");
		Host.type(R.id.editTextEmail, "luca@mail.example");
		((Spinner) Host.top().findViewById(R.id.spinnerCountry)).setSelection(1);
		// No certificate goes out before registering, so the request must follow the new account.
		assertTrue(Host.server.certificates.isEmpty());
		Host.click(R.id.buttonRegister);
		awaitCertificate("{\"id\":\"1\",\"level\":\"2\",\"perc\":\"90.0\",\"lang\":\"en\"}");
		// The new account is stored second in the server's user list.
		assertEquals("luca@mail.example", Host.server.users.get(1).getString("email"));
	}

	@Test
	public void certificateFromTheClosingScoreScreen() throws Exception {
		Host.registeredUser(3).put("last_level_complete", 3).put("score_last_level", 10).put("total_score", 13);
		Host.launch();
		Host.await(() -> Host.top() instanceof ShowMyScoreActivityAppClose, 10000);
		// 13 points out of 15 gives 86.666…, shown rounded to one decimal and sent below as the
		// float text 86.666664.
		assertEquals("86.7%", ((TextView) Host.top().findViewById(R.id.textViewTotalAverageScore)).getText().toString());
		Host.click(R.id.buttonCertificate);
		assertEquals(Host.top().getString(R.string.certificate_sended), ShadowToast.getTextOfLatestToast());
		awaitCertificate("{\"id\":\"1\",\"level\":\"3\",\"perc\":\"86.666664\",\"lang\":\"en\"}");
	}

	@Test
	public void globalRankingListsTheUsersBestFirst() throws Exception {
		Host.registeredUser(3).put("last_level_complete", 3).put("score_last_level", 7).put("total_score", 12);
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", "giulia");
		// Adds a second user at level 2 with 9 points, to be listed alongside the registered one.
		Host.server.addUser(params).put("last_level_complete", 2).put("score_last_level", 5).put("total_score", 9);
		Host.launch();
		Host.await(() -> Host.top() instanceof ShowMyScoreActivityAppClose, 10000);
		Host.click(R.id.layoutPunteggio);
		Host.await(() -> ((ListView) Host.top().findViewById(R.id.listViewClassifica)).getCount() == 2, 5000);
		Host.run(100);
		// The level-3 user comes first, even though the level-2 user's 9 of 10 (90%) is higher
		// than 12 of 15 (80%).
		assertEquals("anna|3|100.0%|80.0%|giulia|2|80.0%|90.0%", Host.shown());

		Host.back(); // with no connection the waiting dialog closes
		QuizItalia.TARGET_URL = Host.closedAddress();
		Host.click(R.id.layoutPunteggio);
		// With the server unreachable the ranking request fails, and the ranking screen must stay
		// open with its waiting dialog closed.
		Host.await(() -> Host.top() instanceof ClassificaActivity && !ShadowDialog.getLatestDialog().isShowing(), 5000);
	}

	@Test
	public void sponsorAdvertRecordsViewsAndClicks() throws Exception {
		Host.registeredUser(3).put("last_level_complete", 2).put("total_score", 10);
		Host.launch();
		Host.toQuestions();
		Host.play(true, true, true, true, true);
		// The advert image loads in the background, so the test waits for it before tapping.
		Host.await(() -> ((ImageView) Host.top().findViewById(R.id.imageViewAdvertise)).getDrawable() != null, 5000);
		assertNotNull(((BitmapDrawable) ((ImageView) Host.top().findViewById(R.id.imageViewAdvertise)).getDrawable()).getBitmap());
		Host.click(R.id.imageViewAdvertise);
		// Host.outside holds the intents aimed outside the app, and the tap must open the sponsor
		// link for viewing.
		Intent link = Host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://sponsor.example/offer", link.getDataString());
		Host.await(() -> Host.server.advertViews.size() == 1, 5000);
		// Expects one view record for user 1 and advert 7, with link_clicked set to 1.
		assertEquals("{\"user_id\":1,\"adv_id\":\"7\",\"link_clicked\":\"1\"}", Host.server.advertViews.get(0).toString());

		Host.install();
		Host.registeredUser(3).put("last_level_complete", 2).put("total_score", 10);
		Host.launch();
		Host.toQuestions();
		Host.play(true, true, true, true, true);
		// In the second run, closing the advert instead records the view with link_clicked set to
		// 0.
		Host.click(R.id.imageButtonClose);
		Host.await(() -> Host.server.advertViews.size() == 1, 5000);
		assertEquals("0", Host.server.advertViews.get(0).getString("link_clicked"));
	}
}
