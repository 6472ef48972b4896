/*
 * Tests the game screen, OuyaActivity, and the static calls the engine makes into DEMainActivity.
 * startGame runs the launcher from LaunchTest and builds the game screen from the intent that the
 * launcher started. engine() reads the calls the engine received, which are logged under the
 * Emulator tag, and last picks the newest one. Work posted to the main looper, such as toasts,
 * dialogs and broadcast delivery, only runs on idle, so each posting call is followed by idle
 * before anything is checked.
 */
package com.evsavex.neogeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evsavex.game.base.activities.DEMainActivity;
import com.evsavex.game.ouya.OuyaActivity;
import com.evsavex.game.ouya.OuyaManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The game screen, OuyaActivity, and the engine's calls into Java. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest
{
	/** What the engine stand-in received, in order. */
	static List<String> engine()
	{
		// Builds a new list on each call, so a list taken earlier does not grow with later calls.
		return messages("Emulator");
	}

	static String last(List<String> calls)
	{
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the game screen as the app does: the launcher, then the screen it opens. */
	static ActivityController<OuyaActivity> startGame() throws Exception
	{
		LaunchTest.phone();
		InstallerActivity launcher = LaunchTest.launch(InstallerActivity.class);
		// The game screen is built from the intent the launcher started, as the app opens it, and
		// setup takes it through create, start and resume.
		return Robolectric.buildActivity(OuyaActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
	}

	@Test
	public void lifecycleAndStorageReachTheEngine() throws Exception
	{
		ActivityController<OuyaActivity> game = startGame();
		assertEquals("nativeMount()", last(engine()));

		game.pause();
		assertTrue(DEMainActivity.mExtStandalone.onPause());
		// Only the last two calls are compared, and containsAll leaves their order open: pausing
		// gives a pause and an unmount in either order.
		List<String> paused = engine().subList(engine().size() - 2, engine().size());
		assertTrue(paused.containsAll(Arrays.asList("nativePauseGame()", "nativeUnmount()")));

		// The file scheme Uri is needed. SDCardHandler's filter adds the data scheme "file", so an
		// intent without matching data would not reach it.
		game.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		// Broadcasts are delivered on the main looper, so idle runs onReceive before the check.
		idle();
		assertEquals("nativeMount()", last(engine()));
		game.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		idle();
		assertEquals("nativeUnmount()", last(engine()));
	}

	@Test
	public void storeAndSocialCallsAnswerAsTheStandaloneStore() throws Exception
	{
		startGame();

		DEMainActivity.showAchievementsImpl();
		idle();
		assertEquals("<Achievements> aren't available\nin Standalone version", ShadowToast.getTextOfLatestToast());
		DEMainActivity.showLeaderBoardsImpl();
		idle();
		assertEquals("<Leaderboards> aren't available\nin Standalone version", ShadowToast.getTextOfLatestToast());
		DEMainActivity.gotoMoreGames();
		idle();
		assertEquals("<More Games> isn't available\nin Standalone version", ShadowToast.getTextOfLatestToast());
		DEMainActivity.gotoRateThisApp();
		idle();
		assertEquals("<Rate this app> isn't available\nin Standalone version", ShadowToast.getTextOfLatestToast());

		// usable, so connected; no achievement ids are listed, so nothing is posted
		assertTrue(DEMainActivity.socialIsConnected());
		DEMainActivity.startPlayGameServices();
		DEMainActivity.postAchievementImpl("first_win", false);
		DEMainActivity.showDashBoardImpl();
		DEMainActivity.postLeaderboardImpl(1, 100, 0, 0);
		DEMainActivity.stopPlayGameServices();
		idle();
		// The count stays at the four toasts from the store calls, so none of the five social
		// calls shows a toast. Their results show only in the Standalone and Leaderboard logs.
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals("postAchievement() isn't available.", last(messages("Standalone")));
		assertEquals("NEED TO IMPLEMENT GAME SPECIFIC POST LEADERBOARD FUNC\n", last(messages("Leaderboard")));
	}

	/** What was logged under the tag, in order. */
	static List<String> messages(String tag)
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** Rates with a rating address: the first answer, then, after a like, the second one. */
	static boolean rate(OuyaActivity game, int like, int rateButton)
	{
		// rateThisApp shows the first question, and clickOnItem picks the answer at index like.
		DEMainActivity.rateThisApp();
		idle();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(first).clickOnItem(like);
		idle();
		// Every AlertDialog.BUTTON constant is nonzero, so 0 means stopping after the first
		// answer.
		if (rateButton != 0)
		{
			ShadowAlertDialog.getLatestAlertDialog().getButton(rateButton).performClick();
			idle();
		}
		// askedForRating is read with true as its default, so an answer that writes nothing also
		// reads as true. The tests take false to mean the question is not asked again.
		return game.getSharedPreferences("ratingPrefs", 0).getBoolean("askedForRating", true);
	}

	@Test
	public void rateThisAppAsksInTwoSteps() throws Exception
	{
		OuyaActivity game = startGame().get();
		// mExtStandalone is static, so the finally block resets the address to keep it out of
		// later tests.
		DEMainActivity.mExtStandalone.mRateThisAppURL = "market://details?id=com.evsavex.neogeo";
		try
		{
			// Traced: answer 0 followed by the positive button stores false and ends in the
			// standalone store's rate-this-app toast.
			assertFalse(rate(game, 0, AlertDialog.BUTTON_POSITIVE));
			assertEquals("<Rate this app> isn't available\nin Standalone version", ShadowToast.getTextOfLatestToast());

			// asked no more
			AlertDialog answered = ShadowAlertDialog.getLatestAlertDialog();
			DEMainActivity.rateThisApp();
			idle();
			// The latest dialog is still the one already answered, so no new question appeared.
			assertEquals(answered, ShadowAlertDialog.getLatestAlertDialog());
		}
		finally
		{
			DEMainActivity.mExtStandalone.mRateThisAppURL = "";
		}
	}

	@Test
	public void ratingAnswersKeepOrStopTheQuestion() throws Exception
	{
		OuyaActivity game = startGame().get();
		SharedPreferences prefs = game.getSharedPreferences("ratingPrefs", 0);

		// without a rating address nothing shows
		DEMainActivity.rateThisApp();
		idle();
		// Robolectric clears its record of dialogs between tests, so null here means this call
		// showed none.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		DEMainActivity.mExtStandalone.mRateThisAppURL = "market://details?id=com.evsavex.neogeo";
		try
		{
			// Answer 1 then neutral keeps the question (true), and answer 1 then negative stops it
			// (false). After the preferences are cleared, answer 3 alone stops it, with no second
			// dialog.
			assertTrue(rate(game, 1, AlertDialog.BUTTON_NEUTRAL));
			assertFalse(rate(game, 1, AlertDialog.BUTTON_NEGATIVE));
			prefs.edit().clear().commit();
			assertFalse(rate(game, 3, 0));
		}
		finally
		{
			DEMainActivity.mExtStandalone.mRateThisAppURL = "";
		}
	}

	@Test
	public void saveReplayAsksWithTheTexts() throws Exception
	{
		startGame();

		DEMainActivity.SaveReplay();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save the replay of this match?", shadowOf(dialog).getMessage().toString());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// No closes the dialog without sending a save call to the engine.
		assertFalse(engine().contains("nativeSaveReplay()"));

		DEMainActivity.SaveReplay();
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("nativeSaveReplay()", last(engine()));
	}

	@Test
	public void webOverlayShowsLoadsScrollsAndGoes() throws Exception
	{
		OuyaActivity game = startGame().get();
		ViewGroup content = game.findViewById(android.R.id.content);
		// The overlay is the content view's last child, the layout the web view is added to.
		LinearLayout overlay = (LinearLayout) content.getChildAt(content.getChildCount() - 1);

		game.displayWebView(10, 20, 300, 200);
		game.updateURL("https://example.com/news");
		idle();
		WebView web = (WebView) overlay.getChildAt(0);
		LinearLayout.LayoutParams place = (LinearLayout.LayoutParams) web.getLayoutParams();
		// The given x and y become the left and top margins, and the given width and height become
		// the size.
		assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(place.leftMargin, place.topMargin, place.width, place.height));
		assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());

		game.scrollWebViewDown();
		game.scrollWebViewDown();
		idle();
		// Two default steps down from the top reach 80, so each step is 40.
		assertEquals(80, web.getScrollY());
		game.scrollWebViewDown(60);
		game.scrollWebViewUp();
		idle();
		assertEquals(20, web.getScrollY());
		game.scrollWebViewUp(10);
		idle();
		// scrollWebViewUp(10) from 20 gives 10, so its argument is the distance moved.
		assertEquals(10, web.getScrollY());

		game.removeWebView();
		idle();
		assertEquals(0, overlay.getChildCount());
	}

	@Test
	public void deviceQueriesAnswer() throws Exception
	{
		OuyaActivity game = startGame().get();

		DEMainActivity.GetScreenSize();
		// Masking with 0xF keeps the screen-size bits of screenLayout, the value the engine is
		// expected to receive.
		assertEquals("nativeSetScreenCategory(" + (game.getResources().getConfiguration().screenLayout & 0xF) + ")", last(engine()));
		assertEquals("1.0", DEMainActivity.getAppVersion());
		assertFalse(DEMainActivity.isOnTv());
		// Off a television the guessed controller is touch; in television mode it is the Android
		// TV one.
		assertEquals(DEMainActivity.CONTROLLER_TOUCH, OuyaActivity.guessControllerId());

		shadowOf(game.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(DEMainActivity.isOnTv());
		assertEquals(DEMainActivity.CONTROLLER_ANDROID_TV, OuyaActivity.guessControllerId());

		DEMainActivity.ForceFeedback(150);
		assertEquals(150, shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());

		DEMainActivity.openURL("https://example.com/");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/", view.getDataString());
	}

	@Test
	public void ouyaPurchasesAnswerUnpaidUnlessStored() throws Exception
	{
		OuyaActivity game = startGame().get();
		OuyaManager.setPurchasableItems(new String[] { "full_game" });

		OuyaActivity.requestPurchase(0);
		// Index 1 lies outside the one-item list, yet it gets the same unpaid answer, 2.
		assertEquals("finishPayment(2)", last(engine()));
		OuyaActivity.requestPurchase(1);
		assertEquals("finishPayment(2)", last(engine()));

		// a purchase stored offline
		game.getSharedPreferences(OuyaManager.OUYA_PREF_FILE, 0).edit().putBoolean("OUYA_KEY_full_game", true).commit();
		// Once OUYA_KEY_ followed by the item name is set true in the Ouya preference file, index
		// 0 answers 1.
		OuyaActivity.requestPurchase(0);
		assertEquals("finishPayment(1)", last(engine()));
	}
}
