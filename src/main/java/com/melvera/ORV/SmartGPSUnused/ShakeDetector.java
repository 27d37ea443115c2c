package com.melvera.ORV.SmartGPSUnused;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and reports a shake: several strong movements within a short time.
 * destroy() stops listening.
 */
public final class ShakeDetector implements SensorEventListener {

	public interface ShakeDetectorListener {
		void onShakeDetected();
	}

	/** Acceleration, in g beyond gravity, that counts as one jolt. */
	private static final float SHAKE_THRESHOLD_G = 2.5f;
	/** Jolts needed for one shake. */
	private static final int SHAKE_JOLT_COUNT = 3;
	/** All jolts of a shake fall within this many milliseconds. */
	private static final long SHAKE_WINDOW_MS = 1500;
	/** After a shake, further jolts are ignored for this many milliseconds. */
	private static final long SHAKE_PAUSE_MS = 2000;

	private final SensorManager mSensorManager;
	private final ShakeDetectorListener mListener;
	private long mFirstJoltTime = 0;
	private int mJoltCount = 0;
	private long mLastShakeTime = 0;

	public ShakeDetector(Context context, ShakeDetectorListener listener) {
		mListener = listener;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Without a sensor manager or an accelerometer no shake is ever reported.
		if (mSensorManager != null) {
			final Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accelerometer != null) {
				mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	public void destroy() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		final float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		final float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		final double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (gForce < SHAKE_THRESHOLD_G) {
			return;
		}
		final long now = event.timestamp / 1000000L;
		if (mLastShakeTime != 0 && now - mLastShakeTime < SHAKE_PAUSE_MS) {
			return;
		}
		// A jolt outside the window of the first one starts a new count.
		if (mJoltCount == 0 || now - mFirstJoltTime > SHAKE_WINDOW_MS) {
			mFirstJoltTime = now;
			mJoltCount = 0;
		}
		mJoltCount++;
		if (mJoltCount >= SHAKE_JOLT_COUNT) {
			mJoltCount = 0;
			mLastShakeTime = now;
			mListener.onShakeDetected();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
