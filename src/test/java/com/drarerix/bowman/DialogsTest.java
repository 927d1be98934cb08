/*
 * Exercises the dialogs, the options menu and the AppsList page of MainActivity under Robolectric,
 * plus the rate dialog and the stored ad flags read at start-up. Each test starts the game through
 * GameRun, which returns only once the engine log shows a resume followed by frame ticks. The
 * @After hook pauses a game left running, so no tick of one test reaches the next test's log.
 * Dialogs are read back through ShadowAlertDialog's latest dialog. Started activities are taken
 * from the activity shadow one intent at a time, oldest first, so each check consumes the intent
 * it reads.
 */
package com.drarerix.bowman;

import static com.drarerix.bowman.GameRun.click;
import static com.drarerix.bowman.GameRun.nextStarted;
import static com.drarerix.bowman.GameRun.prefs;
import static com.drarerix.bowman.GameRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

/** Jobs 10 to 12, 14 and 15: back key, options menu, featured list, rate dialog, ad start. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * Base of the featured-list address: the back dialog appends query parameters to it, and the
	 * AppsList test loads it unchanged.
	 */
	private static final String FEATURED = "http://publisher.example/featured-app-list.php?gameid=bowman";
	/**
	 * Controller of the game the current test started; it stays null in the AppsList test, and
	 * GameRun.stop does nothing for null.
	 */
	private ActivityController<MainActivity> game;

	@After
	public void stopGame() {
		GameRun.stop(game);
	}

	private AlertDialog pressBack() {
		// The activity must report the back key as not consumed; the dialog it opens pauses the
		// game, and the wait ends once a pause follows the last resume in the engine log.
		assertFalse(game.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		waitFor("the pause", () -> !GameRun.running());
		// The dialog just opened by the back key is the latest one Robolectric recorded.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void backKeyPausesAndOffersMoreGames() {
		game = GameRun.start();
		AlertDialog dialog = pressBack();
		// The spaces around the title are part of the expected text and must match exactly.
		assertEquals("   quit game?  ", shadowOf(dialog).getTitle());
		assertEquals("More Games", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		assertEquals("cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent featured = nextStarted(game.get());
		assertEquals(AppsList.class.getName(), featured.getComponent().getClassName());
		// The url extra is FEATURED followed by "&i=" with the static user id, "&model=" with the
		// device model and the fixed "&l=USA", in that order.
		assertEquals(FEATURED + "&i=" + MainActivity.mUserID + "&model=" + Build.MODEL + "&l=USA",
				featured.getStringExtra("url"));
		// Choosing More Games records in the shared preferences that the featured list was shown.
		assertTrue(prefs().getBoolean("HadShowedFeatured", false));
		waitFor("the game resumed", GameRun::running);
	}

	@Test
	public void exitFromTheBackDialogEndsTheProcess() {
		game = GameRun.start();
		click(pressBack(), AlertDialog.BUTTON_NEUTRAL);
		// Robolectric only records the kill of the test's own pid, so the JVM running the tests
		// goes on.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void closingTheBackDialogResumesOnlyARunningActivity() {
		game = GameRun.start();
		click(pressBack(), AlertDialog.BUTTON_NEGATIVE);
		waitFor("the game resumed", GameRun::running);

		// Second back press: this time the lifecycle pauses the activity before the dialog is
		// cancelled, and the cancel must not restart the engine.
		AlertDialog dialog = pressBack();
		game.pause();
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		// A check that something did not happen cannot use waitFor, so the threads get 300 ms of
		// idling to show a wrong resume.
		GameRun.settle();
		assertFalse("the game stays paused", GameRun.running());
	}

	/**
	 * Joins the item titles in menu order, each ending in ';', for example "Feedback;Quit;"; an
	 * empty menu gives "".
	 */
	private static String titles(Menu menu) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			titles.append(menu.getItem(i).getTitle()).append(';');
		}
		return titles.toString();
	}

	@Test
	public void optionsMenuOffersFeedbackQuitAndMoreGames() {
		game = GameRun.start();
		MainActivity activity = game.get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Feedback;Quit;More Games;", titles(menu));
		// The flag is static, so it is set only for the second build and reset at once, leaving
		// later tests with the default false; Submit is expected right after Feedback.
		MainActivity.showSubmitMenu = true;
		RoboMenu withSubmit = new RoboMenu(activity);
		activity.onCreateOptionsMenu(withSubmit);
		MainActivity.showSubmitMenu = false;
		assertEquals("Feedback;Submit;Quit;More Games;", titles(withSubmit));

		activity.onOptionsItemSelected(menu.findItem(MainActivity.MENU_ID_FEEDBACK));
		Intent mail = nextStarted(activity);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + MainActivity.FEEDBACK_MAIL, mail.getDataString());
		// Subject is name, version, device model and SDK level joined by '+', the form the
		// activity builds.
		assertEquals("Bowman+1.0+" + Build.MODEL + "+" + Build.VERSION.SDK_INT, mail.getStringExtra(Intent.EXTRA_SUBJECT));

		activity.onOptionsItemSelected(menu.findItem(MainActivity.MENU_ID_FEATURED));
		assertEquals(AppsList.class.getName(), nextStarted(activity).getComponent().getClassName());
		activity.onOptionsItemSelected(menu.findItem(MainActivity.MENU_ID_QUIT));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void appsListShowsThePageAtItsUrl() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsList.class).putExtra("url", FEATURED);
		AppsList list = Robolectric.buildActivity(AppsList.class, intent).setup().get();
		// setContentView puts the WebView as the only child of the content frame, so child 0 is
		// the page.
		WebView page = (WebView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(FEATURED, shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * Registers a package under the store's name, so the rate dialog sees a store app installed.
	 */
	private static void installStore() {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
	}

	/**
	 * Advances the main looper's clock, running each task posted with a delay that falls due
	 * within the span.
	 */
	private static void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void rateDialogShowsOnceFromTheFifthOpen() {
		installStore();
		// A stored count of 3 makes the first start the fourth open, which must show nothing after
		// 600 ms.
		prefs().edit().putInt("localopentime", 3).commit();
		game = GameRun.start();
		idleFor(600);
		assertNull("not on the 4th open", ShadowAlertDialog.getLatestAlertDialog());

		// The restart is the fifth open, the first one expected to show the rate dialog.
		game = GameRun.restart(game);
		idleFor(600);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you like this game?", shadowOf(rate).getTitle());
		click(rate, AlertDialog.BUTTON_POSITIVE);
		// Rating opens the store's details page for this game's own package.
		assertEquals("market://details?id=com.drarerix.bowman", nextStarted(game.get()).getDataString());

		game = GameRun.restart(game);
		idleFor(600);
		// A sixth open shows no new dialog: the latest recorded one is still the dialog from the
		// fifth.
		assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rateDialogNeedsTheStoreApp() {
		// A count of 9 is well past the threshold, yet with no store package installed no dialog
		// appears.
		prefs().edit().putInt("localopentime", 9).commit();
		game = GameRun.start();
		idleFor(600);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void storedAdFlagsChooseTheAdsAndShowTheFeaturedList() {
		// Stores the two flag bits under the same "adflag:" key, colon included, that the remote
		// config entries use; the test then expects both ad SDKs started, banner ads off and the
		// featured list once.
		prefs().edit().putInt("adflag:", 0x8 | 0x2).commit();
		game = GameRun.start();
		MainActivity activity = game.get();
		assertTrue(GameRun.logged("AndroidSDKProvider", "initSDK com.drarerix.bowman"));
		assertTrue(GameRun.logged("Airpush", "started for com.drarerix.bowman app " + MainActivity.AIR_PUSH_ID));
		assertFalse(activity.adEnabled);

		// At 2900 ms nothing has started; the further 100 ms brings the featured list, so it is
		// due 3000 ms after start.
		idleFor(2900);
		assertNull(nextStarted(activity));
		idleFor(100);
		assertEquals(AppsList.class.getName(), nextStarted(activity).getComponent().getClassName());

		game = GameRun.restart(game);
		idleFor(3000);
		// A full 3000 ms after the restart no list starts, so the list shown on the first start is
		// not repeated.
		assertNull("the featured list shows once", nextStarted(game.get()));
	}
}
