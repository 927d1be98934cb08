/*
 * Covers the game's basic run under Robolectric: the engine opening, touches, pause and resume
 * with their side effects, surface and frame bitmap handling, audio output and the stored high
 * score. Most tests start through GameRun and then poll the engine log or the frame bitmap,
 * because the engine answers on the game's own threads. One test builds a GameView and a
 * GamePlayer by hand over a holder that draws on a bitmap, so it can count posted frames without a
 * running activity. The @After hook pauses any game left running.
 */
package com.drarerix.bowman;

import static com.drarerix.bowman.GameRun.engineLog;
import static com.drarerix.bowman.GameRun.WHITE;
import static com.drarerix.bowman.GameRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.drarerix.common.GamePlayer;
import com.drarerix.common.GameView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.List;

/** Jobs 1 to 6: start, touch, pause and resume, surface and frame, sound, high score. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private ActivityController<MainActivity> game;

	@After
	public void stopGame() {
		GameRun.stop(game);
	}

	@Test
	public void startsTheGameAndRunsItsFrameLoop() {
		game = GameRun.start();
		MainActivity activity = game.get();

		// The GameView must be the first child of the root layout, and the activity must not be
		// finishing, since that would mean the engine opened no game.
		FrameLayout root = activity.findViewById(R.id.rootLayout);
		assertTrue(root.getChildAt(0) instanceof GameView);
		assertFalse("the engine opened no game", activity.isFinishing());
		assertTrue(engineLog().stream().anyMatch(line -> line.startsWith("open game: handle ")));
		assertTrue("control 7 and then frame ticks", GameRun.running());
	}

	@Test
	public void touchesReachTheEngineClampedToTheScreen() {
		game = GameRun.start();
		MainActivity activity = game.get();
		Bitmap frame = GamePlayer.GetSurfaceBitmap();

		// A down touch the game takes returns true; the engine then draws a white mark at the
		// touched pixel of the frame bitmap, asynchronously.
		assertTrue(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0)));
		waitFor("the mark of the touch", () -> frame.getPixel(12, 34) == WHITE);

		int w = activity.screenWidth, h = activity.screenHeight;
		// A move past the bottom-right corner is clamped, so the mark lands on pixel (w - 1, h -
		// 1).
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, w + 40, h + 40, 0));
		waitFor("the mark on the last pixel", () -> frame.getPixel(w - 1, h - 1) == WHITE);
	}

	@Test
	public void touchesTheGameDoesNotTakeGoToTheDefaultHandling() {
		// This activity is created but never resumed, so no game is open and even a down touch is
		// refused.
		MainActivity unopened = Robolectric.buildActivity(MainActivity.class).create().get();
		assertFalse(unopened.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 7, 7, 0)));

		game = GameRun.start();
		// A cancel is not a touch the game takes, so it goes to the default handling even while
		// the game runs.
		assertFalse(game.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0)));
	}

	@Test
	public void pauseAndResumeControlTheEngineWakeLockAndVolumeKeys() {
		game = GameRun.start();
		MainActivity activity = game.get();
		// While running the game holds a wake lock, keeps the screen on, routes the volume keys to
		// the music stream and tells the analytics agent of the resume.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		assertTrue(GameRun.logged("MobclickAgent", "onResume MainActivity"));

		game.pause();
		waitFor("pause", () -> engineLog().contains("control 6"));
		// After settling, a pause must still be the last engine line, proving the frame loop sent
		// no tick after it.
		GameRun.settle();
		List<String> log = engineLog();
		assertEquals("no frame ticks after the pause", "control 6", log.get(log.size() - 1));
		// Pausing undoes each resume effect: the wake lock is released, keep-screen-on is cleared
		// and the volume keys go back to the ring stream.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(AudioManager.STREAM_RING, activity.getVolumeControlStream());
		assertTrue(GameRun.logged("MobclickAgent", "onPause MainActivity"));

		game.resume();
		waitFor("the frame loop again", GameRun::running);
	}

	@Test
	public void surfaceChangesGiveTheEngineFramesOfTheirSize() {
		game = GameRun.start();
		GameView view = (GameView) ((FrameLayout) game.get().findViewById(R.id.rootLayout)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The fake holder does not create a surface by itself, so the test fires surfaceCreated on
		// each registered callback.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		assertEquals(PixelFormat.RGB_565, holder.getRequestedFormat());

		Bitmap first = view.frame;
		// Sizes with a zero width and a negative height are sent first; the test then expects the
		// frame to end up at 300 x 200.
		holder.emitSurfaceChanged(PixelFormat.RGB_565, 0, 200);
		holder.emitSurfaceChanged(PixelFormat.RGB_565, 300, -1);
		holder.emitSurfaceChanged(PixelFormat.RGB_565, 300, 200);
		waitFor("the new frame", () -> view.frame != first);
		assertEquals(300, view.frame.getWidth());
		assertEquals(200, view.frame.getHeight());
		// The replaced frame must be recycled, and GetSurfaceBitmap must hand out the new one.
		assertTrue(first.isRecycled());
		assertSame(view.frame, GamePlayer.GetSurfaceBitmap());
	}

	/** A surface whose canvas draws on a bitmap, where the system would draw on the screen. */
	private static class ScreenHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * An 8 x 8 screen is larger than the 4 x 4 frame, so the shadow's draw history shows both
		 * sizes and the frame drawn without an offset.
		 */
		final Bitmap screen = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
		/**
		 * Counts the frames handed back to the surface, one per unlockCanvasAndPost.
		 */
		int posted;

		@Override
		public Canvas lockCanvas() {
			return new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted++;
		}
	}

	@Test
	public void updateDrawsTheFrameAtTheTopLeftWhileASurfaceExists() {
		ScreenHolder holder = new ScreenHolder();
		Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
		// Overriding getHolder makes the view draw on the bitmap-backed holder instead of
		// Robolectric's fake one.
		GameView view = new GameView(RuntimeEnvironment.getApplication(), 4, 4, frame, PixelFormat.RGB_565) {
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		};
		// The player is built only for its effect on the static Update calls below; the reference
		// is not kept.
		new GamePlayer(RuntimeEnvironment.getApplication(), view);

		// Without a surface, Update posts nothing; once surfaceCreated runs it posts one frame,
		// and after surfaceDestroyed it posts none again.
		GamePlayer.Update();
		assertEquals(0, holder.posted);
		view.surfaceCreated(holder);
		GamePlayer.Update();
		assertEquals(1, holder.posted);
		// the screen's own size, then the frame drawn on it with no offset
		assertEquals("Bitmap (8 x 8)\nBitmap (4 x 4)", shadowOf(holder.screen).getDescription());
		view.surfaceDestroyed(holder);
		GamePlayer.Update();
		assertEquals(1, holder.posted);
	}

	/**
	 * Reads a private field declared on the object's own class; fields of superclasses are not
	 * found.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void soundFromTheEngineIsPlayedThenReleased() throws Exception {
		game = GameRun.start();
		// Success is answered as 1; here 22050 Hz, two channels and 16-bit samples.
		assertEquals(1, GamePlayer.OpenAudio(22050, 2, 16, AudioManager.STREAM_MUSIC));
		AudioTrack track = (AudioTrack) field(field(MainActivity.mPlayer, "audioPlayer"), "audioTrack");
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

		// 256 silent samples are accepted with 1, and once played the engine is told, which shows
		// as "buffer played" in its log.
		assertEquals(1, GamePlayer.PlayPCM(new short[256], 256));
		waitFor("the engine told of the played buffer", () -> engineLog().contains("buffer played"));

		GamePlayer.DestroyAudio();
		// The track is released on the game's thread, so the test polls for its uninitialised
		// state, then checks it also stopped.
		waitFor("the track released", () -> track.getState() == AudioTrack.STATE_UNINITIALIZED);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
	}

	@Test
	public void audioOpensOnlyEightOrSixteenBitMonoOrStereo() {
		game = GameRun.start();
		// 8-bit mono opens with 1, while 24-bit samples or six channels are refused with 0.
		assertEquals(1, GamePlayer.OpenAudio(8000, 1, 8, AudioManager.STREAM_MUSIC));
		assertEquals(0, GamePlayer.OpenAudio(8000, 1, 24, AudioManager.STREAM_MUSIC));
		assertEquals(0, GamePlayer.OpenAudio(8000, 6, 16, AudioManager.STREAM_MUSIC));
	}

	@Test
	public void highScoreIsSavedAndReadBack() {
		game = GameRun.start();
		// Code 0 reads the high score, null before any is saved; code 1 saves its argument, and a
		// null argument must not wipe the saved value.
		assertNull(GamePlayer.NativeGetStr(0, null));
		GamePlayer.NativeGetStr(1, "1200");
		GamePlayer.NativeGetStr(1, null);
		assertEquals("1200", GamePlayer.NativeGetStr(0, null));
		assertEquals("1200", GameRun.prefs().getString("highScore", null));
	}
}
