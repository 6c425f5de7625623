/*
 * Turns accelerometer readings into shake callbacks. Each reading is divided by standard gravity
 * and the length of the vector is compared with the threshold. lastShake spaces out the callbacks.
 * resume and pause register and unregister the listener, and listening keeps either one from
 * acting twice.
 */
package com.ixtevan.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer from construction on and calls onShake when the acceleration
 * reaches SHAKE_THRESHOLD times gravity, at most once every SHAKE_GAP_MS.
 */
public class ShakeListener implements SensorEventListener {

	private static final float SHAKE_THRESHOLD = 2.5f;
	private static final long SHAKE_GAP_MS = 1000;
	private final SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	private boolean listening;
	/**
	 * Starts one gap in the past, so the first shake fires at any clock value: at 500 ms, 500 -
	 * (-1000) = 1500, which is at least 1000.
	 */
	private long lastShake = -SHAKE_GAP_MS;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		resume();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void resume() {
		if (!listening && sensorManager != null) {
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// listening ends true only when an accelerometer exists and registration succeeded.
			listening = accelerometer != null
					&& sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void pause() {
		if (listening) {
			sensorManager.unregisterListener(this);
			listening = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		float gForce = (float) Math.sqrt(x * x + y * y + z * z);
		long now = SystemClock.elapsedRealtime();
		// At rest the length is about 1. A reading of (25, 0, 0) m/s² gives about 2.55 and fires;
		// a second one 600 ms later is ignored, and one 1000 ms later fires.
		if (gForce >= SHAKE_THRESHOLD && now - lastShake >= SHAKE_GAP_MS) {
			lastShake = now;
			if (onShakeListener != null) onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
