/*
 * Turns accelerometer and magnetic-field readings into the device's orientation and sends azimuth,
 * pitch and roll to the engine through callIgo, rounded to whole degrees. startSensors registers
 * this listener for both sensors and stopSensors unregisters it. The latest reading of each sensor
 * is kept, and nothing is sent until both have reported and a rotation matrix can be formed. The
 * monitor on this object guards the readings and the started flag.
 */
package com.cyvotor.igo.javaclient.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * The device's orientation from its accelerometer and magnetic sensor ([gps] sensors_on): azimuth,
 * pitch and roll in whole degrees go to the engine.
 */
public class SensorUtility implements SensorEventListener {
	private static final String logname = "SensorUtility";

	private final float[] mGravity = new float[3];
	private final float[] mGeomagnetic = new float[3];
	private boolean mHasGravity = false;
	private boolean mHasGeomagnetic = false;
	private boolean mStarted = false;

	private static SensorManager getSensorManager() {
		return (SensorManager) Application.anApplication.getSystemService(Context.SENSOR_SERVICE);
	}

	public synchronized void startSensors() {
		if (mStarted)
			return;
		SensorManager sm = getSensorManager();
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (accelerometer == null || magnetic == null) {
			DebugLogger.D2(logname, "startSensors: no accelerometer or magnetic sensor");
			return;
		}
		// Readings from an earlier run are ignored until each sensor reports again.
		mHasGravity = mHasGeomagnetic = false;
		sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sm.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
		mStarted = true;
	}

	public synchronized void stopSensors() {
		if (mStarted) {
			getSensorManager().unregisterListener(this);
			mStarted = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] rotation = new float[9];
		float[] orientation = new float[3];
		synchronized (this) {
			// Only the two registered sensor types arrive here, so any event that is not from the
			// accelerometer is taken as magnetic.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				System.arraycopy(event.values, 0, mGravity, 0, 3);
				mHasGravity = true;
			} else {
				System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
				mHasGeomagnetic = true;
			}
			// getRotationMatrix returns false when the readings give no usable matrix, for example
			// in free fall, and then nothing is sent.
			if (!mHasGravity || !mHasGeomagnetic || !SensorManager.getRotationMatrix(rotation, null, mGravity, mGeomagnetic))
				return;
		}
		// rotation is local to this call, so the engine call runs outside the lock and does not
		// hold up the next sensor callback or stopSensors.
		SensorManager.getOrientation(rotation, orientation);
		AndroidGo.getInstance().callIgo("android.sensors.orientation", null,
				(int) Math.round(Math.toDegrees(orientation[0])),
				(int) Math.round(Math.toDegrees(orientation[1])),
				(int) Math.round(Math.toDegrees(orientation[2])));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
