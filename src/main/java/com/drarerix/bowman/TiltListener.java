/*
 * Turns accelerometer tilt into a horizontal steering touch for MainActivity.
 */
package com.drarerix.bowman;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class TiltListener implements SensorEventListener {

	/**
	 * Must be set before the listener is registered, as every callback dereferences it.
	 */
	MainActivity activity;

	public void onSensorChanged(
			SensorEvent event) 
	{
		double value = event.values[0];
		// Uses axis 0 when orientation is 2, and axis 1 otherwise.
		if (activity.orientation != 2)
		{
			value = event.values[1];
		}

		if (value < 1 && value > -1)
		{
			// near level: steer to the centre
			activity.steerTo(activity.screenWidth/2, activity.screenHeight/2);
		}
		else if (value <= 0)
		{		
			value = ((value < activity.minTilt) ? activity.minTilt : value);
			value = ((value / activity.maxTilt) * activity.screenWidth) / 2;
			value += activity.screenWidth / 2;				
			activity.steerTo((int)value, activity.screenHeight/2);
		}
		else
		{
			// Clamped, then scaled around centre: on a 480-wide screen, 5.1 gives
			// 5.1/10.2*480/2+240 = 360, and -5.1 gives 120.
			value = (value > activity.maxTilt) ? activity.maxTilt : value;
			value = ((value / activity.maxTilt) * activity.screenWidth) / 2;
			value += activity.screenWidth / 2;				
			activity.steerTo((int)value, activity.screenHeight/2);
		}
	}

	public void onAccuracyChanged(
			Sensor 	sensor,
			int 	accuracy)
	{

	}
}
