/*
 * Calls GamePlayer's static entry points the way the native engine does and checks what they do to
 * the running MainActivity: the request codes of NativeGetStr, accelerometer steering and the
 * device identity getters. Before each test a fake accelerometer is added to the shadow sensor
 * manager and the game is started, so the sensor exists whenever a request registers the
 * activity's listener. The engine's answers to steering show up as white marks on the frame
 * bitmap, which the tests poll for, since the marks come from the game's threads.
 */
package com.drarerix.bowman;

import static com.drarerix.bowman.GameRun.WHITE;
import static com.drarerix.bowman.GameRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drarerix.common.GamePlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Jobs 7 to 9: the engine's requests, tilt steering, and the device identity the engine asks for. */
@RunWith(RobolectricTestRunner.class)
public class EngineRequestsTest {
	private ActivityController<MainActivity> game;
	private MainActivity activity;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void startGame() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(manager);
		// The sensor is added before the game starts, so it is already known to the sensor manager
		// when request 4 registers the listener.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		game = GameRun.start();
		activity = game.get();
	}

	@After
	public void stopGame() {
		GameRun.stop(game);
	}

	@Test
	public void engineRequestsReachTheActivity() {
		// Codes 2 and 3 turn adShowing off and on; the argument is ignored here and passed as
		// null.
		GamePlayer.NativeGetStr(2, null);
		assertFalse(activity.adShowing);
		GamePlayer.NativeGetStr(3, null);
		assertTrue(activity.adShowing);

		// Code 4 enters the menu and registers the activity's listener for the accelerometer; code
		// 5 leaves it and removes every registration of that listener.
		GamePlayer.NativeGetStr(4, null);
		assertTrue(MainActivity.mPlayer.inMenu);
		assertTrue(sensors.hasListener(activity.sensorListener, accelerometer));
		GamePlayer.NativeGetStr(5, null);
		assertFalse(MainActivity.mPlayer.inMenu);
		assertFalse(sensors.hasListener(activity.sensorListener));

		// Codes 6 and 7 set and clear the player's paused flag.
		GamePlayer.NativeGetStr(6, null);
		assertTrue(MainActivity.mPlayer.paused);
		GamePlayer.NativeGetStr(7, null);
		assertFalse(MainActivity.mPlayer.paused);

		// Code 8 starts AppsList only once the main looper has run, so the intent appears after
		// the idle.
		GamePlayer.NativeGetStr(8, null);
		GameRun.idle();
		assertEquals(AppsList.class.getName(), GameRun.nextStarted(activity).getComponent().getClassName());

		assertEquals("2083555408", GamePlayer.NativeGetStr(9, null));
		// Code 10 answers the package name; code 11, below, answers the decimal hashCode of the
		// package's first signing signature.
		assertEquals("com.drarerix.bowman", GamePlayer.NativeGetStr(10, null));
		// The shadow's package info is mutable, so a single known signature is set here to make
		// the expected hash computable.
		Signature signature = new Signature(new byte[] {1, 2, 3});
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.drarerix.bowman").signatures =
				new Signature[] {signature};
		assertEquals(String.valueOf(signature.hashCode()), GamePlayer.NativeGetStr(11, null));
	}

	@Test
	public void unknownOrFailingRequestsAnswerNull() {
		// An unknown code answers null even with a non-null argument, and code 11 answers null
		// rather than failing when the package has no signatures.
		assertNull(GamePlayer.NativeGetStr(12, "x"));
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.drarerix.bowman").signatures = null;
		assertNull(GamePlayer.NativeGetStr(11, null));
	}

	/**
	 * Sends one accelerometer reading with the tilt on the y axis, x at 0 and z near gravity.
	 */
	private void tilt(float value) {
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, value, 9.8f}).build());
	}

	@Test
	public void tiltSteersTheEngineWhileItReportsPaused() {
		Bitmap frame = GamePlayer.GetSurfaceBitmap();
		// Marks are checked on the row at half the screen height.
		int w = activity.screenWidth, y = activity.screenHeight / 2;
		GamePlayer.NativeGetStr(4, null);

		// Before code 6 the reading is dropped; the check on this x below proves no mark was drawn
		// for it.
		tilt(3f); // engine not paused: nothing is sent
		GamePlayer.NativeGetStr(6, null);
		tilt(-0.5f); // near level: the centre
		waitFor("the centre", () -> frame.getPixel(w / 2, y) == WHITE);
		// Expected x for a tilt of v is (v / 10.2 * w) / 2 + w / 2; for w = 320 and v = 3 that is
		// 47 + 160 = 207, which must still be black.
		int notSent = (int) ((3f / 10.2 * w) / 2) + w / 2;
		assertEquals(0, frame.getPixel(notSent, y) & 0xFFFFFF);

		tilt(3f);
		waitFor("the tilted x", () -> frame.getPixel(notSent, y) == WHITE);
		// With w = 320 a tilt of -25 gives about -392 + 160, below zero, so the mark must land on
		// column 0.
		tilt(-25f); // past the limit: clamped to the left edge
		waitFor("the left edge", () -> frame.getPixel(0, y) == WHITE);
	}

	@Test
	public void deviceIdentityComesFromTheSystemServices() {
		Context context = RuntimeEnvironment.getApplication();
		// Before the permissions are granted the IMEI getter answers null rather than throwing.
		assertNull("refused without the phone permission", GamePlayer.GetIMEI());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("1");
		shadowOf(phone).setSubscriberId("310260000000000");
		shadowOf(phone).setSimSerialNumber("8901260");
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setMacAddress("02:11:22:33:44:55");
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5");

		assertEquals("1", GamePlayer.GetIMEI());
		assertEquals("310260000000000", GamePlayer.GetIMSI());
		assertEquals("8901260", GamePlayer.getSimSerialNumber());
		assertEquals("02:11:22:33:44:55", GamePlayer.getMACAddr());
		assertEquals("5", GamePlayer.getAndroidId());
		// "5".hashCode() is 0x35 and "1".hashCode() 0x31, each filling both halves of its long
		assertEquals("00000035-0000-0035-0000-003100000031", GamePlayer.getUniqueId());
		// Logs the identity values under the GamePlayer tag; two of those lines are checked.
		GamePlayer.testGetUserID();
		assertTrue(GameRun.logged("GamePlayer", "IMEI:1"));
		assertTrue(GameRun.logged("GamePlayer", "getMACAddr:02:11:22:33:44:55"));
	}
}
