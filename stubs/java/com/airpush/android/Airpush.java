/*
 * Stand-in for the Airpush ad SDK, which no package registry serves. It shows no ads; it only
 * logs that the game started it, with the arguments the game passes.
 */
package com.airpush.android;

import android.content.Context;
import android.util.Log;

public class Airpush {
	public Airpush(Context context, String appId, String apiKey, boolean testMode, boolean dialogAd, boolean iconAd) {
		Log.d("Airpush", "started for " + context.getPackageName() + " app " + appId);
	}
}
