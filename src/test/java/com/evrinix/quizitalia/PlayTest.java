/*
 * Plays levels through the question screens against Host's game server and checks scoring, lives,
 * unlocking and the paid gates. The boolean given to Host.answer and Host.play picks a right or a
 * wrong answer, as the green and red backgrounds in playALevel show. Results are read from the
 * static QuizItalia and QuizItaliaUser state and from the user record Host keeps for the server.
 * The app updates that record in the background, so the tests wait on it.
 */
package com.evrinix.quizitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.Struct.Setup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playing the tour against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PlayTest extends HostTest {

	/**
	 * Returns the resource id of the drawable a view's background was made from, which tells the
	 * green right-answer background apart from the red wrong one.
	 */
	private static int background(int id) {
		return shadowOf(Host.top().findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void playALevel() throws Exception {
		// A short answer time lets question 3 run out without a tap, and lets question 4's timer
		// end before the join below.
		Host.server.setup().put("answer_time", 2);
		String image = Host.server.url() + "knowit_webservice/images/med/venezia.png"; // a full address
		((JSONObject) Host.field(Host.server, "data")).getJSONArray("levels").getJSONObject(0).getJSONArray("request")
				.getJSONObject(4).put("request", image);
		JSONObject user = Host.registeredUser(2);
		Host.launch();
		Host.await(() -> Host.top() instanceof ScreenLevelActivity, 20000);
		assertTrue(Host.server.calls.toString().contains("webservice-level.php?action=get_data&id=1&lang=en&nlevel=1"));
		assertEquals("1|Roma, the eternal city.", Host.shown());
		assertNotNull(((BitmapDrawable) ((ImageView) Host.top().findViewById(R.id.imageViewLevel)).getDrawable()).getBitmap());
		Host.click(R.id.imageViewLevel);
		// Host.question(n) waits for question n. Question 3 gets no tap below and times out.
		Host.question(1);
		assertTrue(Host.shown(), Host.shown().startsWith("5|1/5|Roma|Which river flows through Rome?|"));
		// Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of answer names matched. Three matches are expected among the options shown.
		assertEquals(3, Host.shown().split("Tevere|Arno|Po", -1).length - 1);
		int right = Host.answer(true);
		assertEquals(R.drawable.sfondo_risposta_verde, background(right));
		assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf((MediaPlayer) Host.field(Host.top(), "audioOkAnswer")).getState());
		Host.answer(false); // a second tap in the pause before the next question counts for nothing
		Host.question(2);
		int wrong = Host.answer(false);
		assertEquals(R.drawable.sfondo_risposta_rosso, background(wrong));
		// One wrong answer removes a life locally at once, and the server's copy catches up
		// afterwards.
		assertEquals(4, QuizItaliaUser.lifes);
		Host.await(() -> user.optInt("lifes") == 4, 5000);
		Host.question(3);
		Host.question(4);
		// Two bad answers so far: the wrong tap on question 2 and the timeout on question 3.
		assertEquals(2, QuizItalia.level.numBadAnswer);
		((Thread) Host.field(Host.top(), "timerDomanda")).join(10000); // time runs out as the answer is tapped
		Host.answer(true);
		Host.question(5);
		// Still two, because the tap made as question 4's time ran out counted as right and not as
		// a third bad answer.
		assertEquals(2, QuizItalia.level.numBadAnswer);
		Host.answer(true);
		Host.await(() -> Host.top() instanceof ShowMyScoreActivity, 5000);
		// Questions 1, 4 and 5 were right, out of 5, which gives 3/5 = 60%.
		assertTrue(Host.shown(), Host.shown().contains("Level score|60.0%|Total score|60.0%"));
		Host.await(() -> user.optInt("last_level_complete") == 1, 5000);
		// The five question ids of level 1 are reported as the last answers.
		assertEquals("101,102,103,104,105", user.getJSONObject("last_answers").getString("id_requests"));
		// Question 5's image was given a full address above. It must be fetched at that path and
		// never appended to the base address as /http.
		assertTrue(Host.server.calls.toString().contains("/knowit_webservice/images/med/venezia.png"));
		assertFalse(Host.server.calls.toString().contains("/http"));
	}

	@Test
	public void fiveWrongAnswersEndTheLevelAndNoLivesLeftOffersLives() throws Exception {
		Host.registeredUser(2).put("lifes_buied", 3);
		Host.launch();
		Host.toQuestions();
		// Five wrong answers end the level on the lost-life screen, and the count of bought lives
		// stays 3.
		Host.play(false, false, false, false, false);
		assertTrue(Host.top() instanceof ShowRequestActivity);
		assertEquals(3, QuizItaliaUser.lifes_buied);
		Host.click(R.id.buttonLostLife);
		Host.await(() -> Host.top() instanceof ShowMyScoreActivity, 5000);

		Host.install();
		// With one life left, a single wrong answer leads straight to the score screen, which is
		// expected to show the buy-life dialog.
		Host.registeredUser(2).put("lifes", 1);
		Host.launch();
		Host.toQuestions();
		Host.play(false);
		assertTrue(Host.top() instanceof ShowMyScoreActivity);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonBuyLife));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void repeatReplaysTheLevelAndContinueGoesOn() throws Exception {
		JSONObject user = Host.registeredUser(2);
		Host.launch();
		Host.toQuestions();
		Host.play(true, true, true, true, true);
		assertEquals(5, QuizItaliaUser.getTotalScore());
		Host.click(R.id.buttonRepeat);
		// Repeating resets the total to 0 before level 1 is replayed, and four right answers then
		// give 4.
		assertEquals(0, QuizItaliaUser.getTotalScore());
		Host.toQuestions();
		assertEquals(1, QuizItalia.level.getNumLevel());
		Host.play(true, true, true, true, false);
		assertEquals(4, QuizItaliaUser.getTotalScore());
		Host.click(R.id.buttonContinue);
		Host.toQuestions();
		assertEquals(2, QuizItalia.level.getNumLevel());
		// Continuing is expected to record level 1 as completed in the server's user record.
		Host.await(() -> user.optInt("last_level_complete") == 1, 5000);
	}

	@Test
	public void pastTheFreeLevelsContinueLeadsToTheGates() throws Exception {
		// Continuing past the last free level without an account asks for login, and accepting
		// opens the login page.
		Host.freePlayerToTheLastFreeLevel();
		Host.click(R.id.buttonContinue);
		assertEquals(Host.top().getString(R.string.must_go_to_login),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.top() instanceof LoginPageActivity);

		Host.install();
		// A registered user past level 1 with 5 points plays level 2, and continuing from it meets
		// the buy-app dialog instead.
		Host.registeredUser(2).put("last_level_complete", 1).put("total_score", 5);
		Host.launch();
		Host.toQuestions();
		assertEquals(2, QuizItalia.level.getNumLevel());
		Host.play(true, true, true, true, false);
		Host.click(R.id.buttonContinue);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonBuyApp));
	}

	@Test
	public void livesComeBackWithTimeUpToTheMaximum() throws Exception {
		JSONObject user = Host.registeredUser(2);
		Host.launch();
		Host.toQuestions();
		Host.play(false, true, true, true, true);
		assertTrue(Host.top() instanceof ShowMyScoreActivity);
		// The countdown showing 29: means the timer for the next life is running.
		Host.await(() -> ((TextView) Host.top().findViewById(R.id.textViewCountDown)).getText().toString().startsWith("29:"), 3000);
		QuizItaliaUser.lifes = 2;
		// Backdating the last new life by four intervals plus a second would give 2 + 4 = 6 lives,
		// and the expected 5 is the cap. timeForNewLife is multiplied by 1000 to compare with
		// currentTimeMillis.
		QuizItalia.timestampforNewLife = System.currentTimeMillis() - 4L * Setup.timeForNewLife * 1000 - 1000;
		Host.await(() -> QuizItaliaUser.lifes == 5, 15000);
		Host.await(() -> user.optInt("lifes") == 5, 5000);
		// The thread is kept before leaving so the test can check that it ends once the screen is
		// gone.
		Thread refresh = (Thread) Host.field(Host.top(), "timerRefreshVite");
		Host.back(); // leaving the screen stops its refresh
		refresh.join(3000);
		assertFalse(refresh.isAlive());
	}

	@Test
	public void allRightUpToTheLastFreeLevelUnlocksTheFullGame() throws Exception {
		JSONObject user = Host.registeredUser(2).put("last_level_complete", 1).put("total_score", 5);
		Host.launch();
		Host.toQuestions();
		Host.play(true, true, true, true, true);
		// All right on level 2 shows the unlock button. Tapping it moves on to level 3, sets the
		// stored status to 3 and reports the purchase to the server.
		assertEquals(View.VISIBLE, Host.top().findViewById(R.id.buttonAppGratuita).getVisibility());
		Host.click(R.id.buttonAppGratuita);
		Host.toQuestions();
		assertEquals(3, QuizItalia.level.getNumLevel());
		assertEquals(3, user.getInt("status"));
		assertTrue(Host.server.calls.toString().contains("action=ins_buyed&id=1&verify_code=4dc81e5e9246ca63ad489bb5bc2cbe6e&what=extapp"));
	}

	@Test
	public void afterTheTourTheWelcomePageOpensTheClosingScoreScreen() throws Exception {
		// A total of 12 points out of 15 gives the 80.0% total shown.
		Host.registeredUser(3).put("last_level_complete", 3).put("score_last_level", 7).put("total_score", 12);
		Host.launch();
		Host.await(() -> Host.top() instanceof ShowMyScoreActivityAppClose, 10000);
		assertTrue(Host.shown(), Host.shown().contains("Level score|100.0%|Total score|80.0%"));
	}
}
