/*
 * Lets the user try out proximity-sensor gestures and tune the gesture time window. onResume
 * registers one shared listener, records in settings which sensors and telephony exist, and closes
 * the screen when there is no proximity sensor. Each proximity event updates the running maximum
 * and current reading, recolours the box and counts changes. The first event of a burst schedules
 * changeRunnable after the slider's delay. The runnable classifies the burst by its change count
 * and by whether it began and ended at the maximum, highlights one of four labels, and resets
 * state. onPause saves the delay and maximum to the selected profile and unregisters.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.AppException;
import com.ixtevan.util.SettingsManager;

public class CalibrateActivity extends Activity {

	private Context context;
	private SettingsManager settings;
	private RelativeLayout sensorBox;
	private float currVal = -1;
	private float maxVal;
	private SensorManager mSensor;
	private boolean isMax;
	private boolean isMaxLast;
	private boolean isTracking;
	private long changeCount;
	private TextView gView1;
	private TextView gView2;
	private TextView gView3;
	private TextView gView4;
	private SelectedProfileUtil selProfile;
	private SeekBar seekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibrate_layout);
		context = this;
		try {
			settings = new SettingsManager(context);
			selProfile = SelectedProfileUtil.getInstance(context);
		} catch (AppException e) {
			e.printStackTrace();
			finish();
			return;
		}
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		// Inverse of getDelayValue. With a max of 100 and a stored 800 ms, progress is 100 - (300
		// / 10) = 70. Integer division drops any remainder under 10 ms.
		seekBar.setProgress(seekBar.getMax() - ((selProfile.getSensorDelay() - 500) / 10));
		sensorBox = (RelativeLayout) findViewById(R.id.sensorBox);
		gView1 = (TextView) findViewById(R.id.gText1);
		gView2 = (TextView) findViewById(R.id.gText2);
		gView3 = (TextView) findViewById(R.id.gText3);
		gView4 = (TextView) findViewById(R.id.gText4);
	}

	// gesture delay in milliseconds, taken from the seekbar
	private int getDelayValue() {
		// For example, max 100 and progress 70 give (30 / 100.0) * 1000 = 300, plus 500 = 800 ms.
		// A full slider gives the 500 ms minimum.
		return ((Double.valueOf(((seekBar.getMax() - seekBar.getProgress()) / 100.0) * 1000)).intValue()) + 500;
	}

	public void onResume() {
		super.onResume();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Both sensors use proximityListener, and onSensorChanged ignores non-proximity events.
		// The accelerometer registration serves only to detect that the sensor exists.
		settings.setProximityPresent(startProxSensor());
		settings.setAccelPresent(startAccelSensor());
		settings.setPhonePresent(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		if (!settings.isProximityPresent()) {
			Toast.makeText(context, "Your device will not support some of the features!", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private boolean startProxSensor() {
		Log.d("Sensors", "Started");
		isMaxLast = false;
		isMax = false;
		isTracking = false;
		mSensor = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		return mSensor.registerListener(proximityListener, mSensor.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_GAME);
	}

	private boolean startAccelSensor() {
		Log.d("Sensors", "Started");
		isMaxLast = false;
		isMax = false;
		isTracking = false;
		mSensor = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		return mSensor.registerListener(proximityListener, mSensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	Handler handler = new Handler();
	SensorEventListener proximityListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				// maxVal starts at 0 and only grows, so it tracks the farthest (uncovered) reading
				// seen this session.
				if (event.values[0] > maxVal) {
					maxVal = event.values[0];
				}
				if (!isTracking) {
					// isMax marks a burst whose first reading is below the maximum, meaning the
					// sensor was just covered. The very first event ever (currVal -1) never sets
					// it.
					if (currVal != -1 && maxVal != event.values[0]) {
						isMax = true;
					}
					isTracking = true;
					handler.postDelayed(changeRunnable, getDelayValue());
				}
				currVal = event.values[0];

				if (currVal == maxVal) {
					sensorBox.setBackgroundResource(R.drawable.light_shadow);
				} else {
					sensorBox.setBackgroundResource(R.drawable.blue_shadow);
				}
				// Every proximity event counts, including the one that opened the window.
				changeCount++;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	Runnable changeRunnable = new Runnable() {

		@Override
		public void run() {
			// isMaxLast means the window ended with the sensor uncovered.
			if (maxVal == currVal) {
				isMaxLast = true;
			}
			handleGestureChanges();
			isTracking = false;
			isMaxLast = false;
			isMax = false;
			changeCount = 0;

		}
	};

	protected void handleGestureChanges() {
		//reset text color, to default
		gView1.setTextColor(Color.parseColor("#7A7A78"));
		gView2.setTextColor(Color.parseColor("#7A7A78"));
		gView3.setTextColor(Color.parseColor("#7A7A78"));
		gView4.setTextColor(Color.parseColor("#7A7A78") );
		gView1.setTextSize(12);
		gView2.setTextSize(12);
		gView3.setTextSize(12);
		gView4.setTextSize(12);
		//check gesture
		if (isMax && isMaxLast) {
			// Cover then uncover gives 2 changes, ending at max, which lights gView1. Four changes
			// ending uncovered light gView3. Three or five changes ending covered light gView2 or
			// gView4. Any other count highlights nothing.
			if (changeCount == 2) {
				//single tap
				gView1.setTextColor(Color.parseColor("#33b5e5"));
				gView1.setTextSize(15);
				vibrate();
			} else if (changeCount == 4) {
				//two tap
				gView3.setTextColor(Color.parseColor("#33b5e5"));
				gView3.setTextSize(15);
				vibrate();
			}
		} else if (isMax && !isMaxLast) {
			if (changeCount == 3) {
				gView2.setTextColor(Color.parseColor("#33b5e5"));
				gView2.setTextSize(15);
				vibrate();
			} else if (changeCount == 5) {
				gView4.setTextColor(Color.parseColor("#33b5e5"));
				gView4.setTextSize(15);
				vibrate();
			}
		}
	}

	private void vibrate() {
		Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// start immediately, vibrate for 30 ms
		long[] pattern = { 0, 30, 0 };

		// Only perform this pattern one time (-1 means "do not repeat")
		mVibrator.vibrate(pattern, -1);
	}

	private void stopProxSensor() {
		// mSensor is null if onResume never registered a listener.
		if (mSensor != null) {
			Log.d("Sensors", "Stopped");
			mSensor.unregisterListener(proximityListener);
		}
	}

	public void finishActivity(View v) {
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		//For updating when delay slider is changed..!
		selProfile.setSensorDelay(getDelayValue());
		//ensure we have nonzero value
		if(maxVal> 0){
			// A session with no positive reading keeps the profile's earlier range.
			selProfile.setSensorMaxRange(maxVal);
		}
		// Unregistering the shared listener stops both the proximity and the accelerometer
		// registrations.
		stopProxSensor();
	}

}
