/*
 * Serves the game's remote config from a local HTTP server on port 80 and restarts the game in
 * each test so that onCreate fetches it. The first config line holds a number and a package name,
 * and the later "key:value" lines are entries; the tests check the update offer, stored entries,
 * the fetch timeout, the apps-list offer and a malformed first line. The handler runs on the
 * server's thread, which is why config is volatile and the request count is atomic.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job 13: the config that onCreate fetches from the publisher, whose host the build's stubs/hosts
 * points at this machine, where this test's server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
	private HttpServer publisher;
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Body the server answers with; each test sets it before starting the game.
	 */
	private volatile String config;
	private ActivityController<MainActivity> game;

	@Before
	public void startPublisher() throws IOException {
		publisher = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		publisher.createContext("/publisher-game-api-v2-dyn.php", exchange -> {
			// Only a query for this game's id gets the config; any other query gets an empty 200
			// response.
			byte[] body = exchange.getRequestURI().getQuery().contains("gameid=bowman")
					? config.getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			// Counted after the body is written, so waiting on the count means the response was
			// already sent.
			requests.incrementAndGet();
		});
		publisher.start();
	}

	@After
	public void stop() {
		// The game is stopped before the server, so no fetch of a still-running game meets a
		// closed port.
		GameRun.stop(game);
		publisher.stop(0);
	}

	@Test
	public void anotherPackageIsOfferedAsAnUpdate() {
		// A first line of 2 with another package offers that package as an update and leaves the
		// other entries unapplied.
		config = "2 com.drarerix.other\nadflag:4";
		game = GameRun.restart(game);
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update Available", shadowOf(update).getTitle());
		assertFalse("the rest is not applied", prefs().contains("adflag:"));

		click(update, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.drarerix.other", nextStarted(game.get()).getDataString());
	}

	@Test
	public void entriesAreStoredAndNoFetchIsMadeWithinTheTimeout() {
		// A first line of 0 with this package stores the entries under their keys, colon included;
		// the timeout of 600000 ms, ten minutes, keeps the next start from fetching again.
		config = "0 com.drarerix.bowman\nadflag:1\ntimeout:600000\nshowafteropens:4";
		game = GameRun.restart(game);
		waitFor("the stored entries", () -> prefs().getLong("timeout:", 0) == 600000);
		assertEquals(1, prefs().getInt("adflag:", 0));
		assertEquals(4, prefs().getInt("showafteropens:", 0));

		game = GameRun.restart(game);
		GameRun.settle();
		// Only the first start fetched, so the restart within the timeout made no request.
		assertEquals(1, requests.get());
	}

	@Test
	public void appsListDialogIsOfferedOnceAfterThreeOpens() {
		prefs().edit().putInt("localopentime", 3).commit();
		// A first line of 8 with this package, together with the stored count of 3, offers the
		// dialog built from the title, desc and url entries.
		config = "8 com.drarerix.bowman\ntitle:New game\ndesc:Try it\nurl:http://publisher.example/new";
		game = GameRun.restart(game);
		waitFor("the apps-list dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New game", shadowOf(offer).getTitle());
		assertEquals("Try it", shadowOf(offer).getMessage());
		click(offer, AlertDialog.BUTTON_POSITIVE);
		Intent list = nextStarted(game.get());
		assertEquals(AppsList.class.getName(), list.getComponent().getClassName());
		assertEquals("http://publisher.example/new", list.getStringExtra("url"));

		game = GameRun.restart(game);
		// With no timeout stored the next start fetches again, yet the offer must not show a
		// second time.
		waitFor("the second fetch", () -> requests.get() == 2);
		GameRun.settle();
		assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void malformedFirstLineChangesNothing() {
		prefs().edit().putInt("localopentime", 3).commit();
		// A first line with no package name is rejected whole, so neither the flag is stored nor a
		// dialog shown.
		config = "8\nadflag:2\ntitle:New game\ndesc:Try it\nurl:http://publisher.example/new";
		game = GameRun.restart(game);
		waitFor("the fetch", () -> requests.get() == 1);
		GameRun.settle();
		assertFalse(prefs().contains("adflag:"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
