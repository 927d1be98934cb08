package com.drarerix.bowman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Starts the game as the launcher does and waits, bounded, for what its threads do. */
final class GameRun {
	/** The colour of the engine stand-in's mark where a touch reached it. */
	static final int WHITE = 0xFFFFFFFF;

	private GameRun() {}

	/** Starts the game and waits until the player has taken the resume and runs its frame loop. */
	static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("the frame loop", GameRun::running);
		return game;
	}

	/** Stops the previous game of a test, then starts the game anew. */
	static ActivityController<MainActivity> restart(ActivityController<MainActivity> previous) {
		stop(previous);
		return start();
	}

	/** True when the engine's last control command was resume (7), with frame ticks (1) after it. */
	static boolean running() {
		List<String> log = engineLog();
		int resumed = log.lastIndexOf("control 7");
		return resumed > log.lastIndexOf("control 6")
				&& log.subList(resumed, log.size()).stream().filter("control 1"::equals).count() >= 2;
	}

	/**
	 * Pauses a game that a test left running and waits until its player took the pause, so that
	 * no frame tick of it reaches the next test's log. The player drops a pause that comes while
	 * it takes a resume, with the other pending controls, so the resume is awaited first.
	 */
	static void stop(ActivityController<MainActivity> game) {
		if (game != null && !game.get().paused) {
			waitFor("the frame loop", GameRun::running);
			long pauses = engineLog().stream().filter("control 6"::equals).count();
			game.pause();
			waitFor("the pause", () -> engineLog().stream().filter("control 6"::equals).count() > pauses);
		}
	}

	static SharedPreferences prefs() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for 5 s at the most. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Lets the game's threads run for a while, for checks that something did not happen. */
	static void settle() {
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			idle();
		}
	}

	/** What the engine stand-in logged: control commands and played audio buffers. */
	static List<String> engineLog() {
		return ShadowLog.getLogsForTag("dangerstud1o").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	static boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	static Intent nextStarted(MainActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
