/*
 * Stand-in for the Apperhand ad SDK, which no package registry serves. It shows no ads; it only
 * logs that the game initialised it.
 */
package com.apperhand.device.android;

import android.app.Activity;
import android.util.Log;

public class AndroidSDKProvider {
	public static void initSDK(Activity activity) {
		Log.d("AndroidSDKProvider", "initSDK " + activity.getPackageName());
	}
}
