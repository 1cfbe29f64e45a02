/*
 * Tests buying lives, double time and the full game. Each test first tries with no store
 * installed, which leaves the player unchanged, then installs a store and returns a paid result.
 * paidStore makes the package manager resolve the purchase intent, so the app sends it out and
 * Host collects it in outside. pay answers the last such intent as a store would. The tests then
 * check the app's static counters and the server's user JSON.
 */
package com.evrinix.quizitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.utils.IabHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Buying through the billing stand-in, which answers unpaid. As the one exception, these tests
 * stand in for a store that was paid: they register an activity for the purchase intent and
 * hand back RESULT_OK with the purchase data.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BillingTest extends HostTest {

	/** A store app on the device that answers the purchase intent. */
	private static void paidStore() {
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store.example";
		store.activityInfo.name = "store.example.Purchase";
		// From here on, the package manager resolves the purchase action to this store activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(IabHelper.ACTION_PURCHASE), store);
	}

	/** The store hands back the paid purchase to the screen that asked for it. */
	private static void pay() throws Exception {
		// The purchase intent is the last one the app sent out; its sku extra comes back as the
		// productId of the purchase.
		Intent asked = Host.outside.get(Host.outside.size() - 1);
		assertEquals(IabHelper.ACTION_PURCHASE, asked.getAction());
		Intent data = new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, new JSONObject()
				.put("productId", asked.getStringExtra("sku")).put("orderId", "order-1").toString());
		// The result goes to the top screen as its activity result, and running the looper lets
		// the app handle it and send its follow-up calls.
		shadowOf(Host.top()).receiveResult(asked, Activity.RESULT_OK, data);
		Host.run(100);
	}

	private static void buyItem(int position) {
		// Waits for the buy list to have rows, then lets the looper settle before tapping.
		Host.await(() -> Host.top() instanceof BuyInAppActivity
				&& ((ListView) Host.top().findViewById(R.id.listViewBuy)).getCount() > 0, 5000);
		Host.run(100);
		Host.clickItem(R.id.listViewBuy, position);
	}

	private static void toQuestion() throws Exception {
		Host.launch();
		Host.toQuestions();
		Host.question(1);
	}

	@Test
	public void buyLives() throws Exception {
		JSONObject user = Host.registeredUser(2);
		toQuestion();
		Host.click(R.id.textViewCuoricino);
		buyItem(0);
		assertTrue(Host.top() instanceof BuyInAppActivity);
		// With no store nothing is bought: the buy screen stays open and lives_buied remains 0.
		assertEquals(0, QuizItaliaUser.lifes_buied);

		paidStore();
		buyItem(0);
		pay();
		assertTrue(Host.top() instanceof ShowRequestActivity);
		// One pack adds 10 bought lives, and the question screen's first text then reads 15.
		assertEquals(10, QuizItaliaUser.lifes_buied);
		assertEquals("15", Host.shown().split("\\|")[0]);
		Host.await(() -> user.optInt("lifes_buied") == 10, 5000);
		// Both the bought amount and the running total are 10 after this first purchase.
		assertTrue(Host.server.calls.toString().contains("what=lifes&value_buyed=10&value_tot=10"));
		Field owned = IabHelper.class.getDeclaredField("owned"); // consumed: the store owns it no more
		owned.setAccessible(true);
		assertTrue(((Map<?, ?>) owned.get(null)).isEmpty());
	}

	@Test
	public void withNoLivesTheTourPageOffersLivesUntilTheyAreBought() throws Exception {
		Host.registeredUser(2).put("lifes", 0);
		Host.launch();
		// The offer is a showing tour-page dialog that holds the buy-life button; it must come
		// back after leaving the buy screen unpaid.
		BooleanSupplier offered = () -> Host.top() instanceof TourPageActivity && ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonBuyLife) != null;
		Host.await(offered, 10000);
		Host.click(R.id.buttonBuyLife);
		buyItem(0);
		Host.back();
		Host.await(offered, 5000);

		paidStore();
		Host.click(R.id.buttonBuyLife);
		buyItem(0);
		pay();
		Host.await(() -> Host.top() instanceof ScreenLevelActivity, 20000);
		Host.run(500);
		// Splitting with limit -1 keeps trailing pieces, so pieces minus one is the number of
		// level calls, and it must be exactly one.
		assertEquals(1, Host.server.calls.toString().split("webservice-level.php", -1).length - 1);
	}

	@Test
	public void buyDoubleTime() throws Exception {
		JSONObject user = Host.registeredUser(2);
		toQuestion();
		Host.click(R.id.imageViewClessidra);
		// The hourglass first sends a package request, and the double-time offer shows only once
		// it is answered.
		Host.await(() -> Host.server.calls.toString().contains("webservice-package.php"), 5000);
		Host.run(200);
		Host.click(R.id.buttonBuyDoubleTime);
		assertTrue(Host.top() instanceof BuyDoubleTimeActivity);
		assertEquals(0, QuizItaliaUser.getAnswerDoubletime());

		paidStore();
		Host.click(R.id.buttonBuyDoubleTime);
		pay();
		assertTrue(Host.top() instanceof ShowRequestActivity);
		// One purchase sets 100 double-time answers locally, and the server gets the same value.
		assertEquals(100, QuizItaliaUser.getAnswerDoubletime());
		Host.await(() -> user.optInt("answers_doubletime") == 100, 5000);
	}

	@Test
	public void unlockTheFullGame() throws Exception {
		JSONObject user = Host.registeredUser(2).put("last_level_complete", 1).put("total_score", 5);
		Host.launch();
		Host.toQuestions();
		// Four right and one wrong end the level and lead to the buy-app dialog; list item 2 is
		// the full game.
		Host.play(true, true, true, true, false);
		Host.click(R.id.buttonContinue);
		Host.click(R.id.buttonBuyApp);
		buyItem(2);
		Host.back();
		assertTrue(Host.top() instanceof ShowMyScoreActivity);
		// Unpaid, the server status stays 2 and the buy dialog shows again over the score screen.
		assertEquals(2, user.getInt("status"));
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonBuyApp) != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);

		paidStore();
		Host.click(R.id.buttonBuyApp);
		buyItem(2);
		pay();
		Host.toQuestions();
		// Paid, the status becomes 3 and the next level opened is 3.
		assertEquals(3, QuizItalia.level.getNumLevel());
		assertEquals(3, user.getInt("status"));
	}
}
