/*
 * First-run screen that probes the device and records what it has. On each resume it tries to
 * register a listener on the proximity sensor and on the accelerometer, checks the phone type, and
 * saves each result in SettingsManager. Meanwhile it binds to the Play in-app billing service and,
 * once connected, marks the app purchased if a purchase is found. Where the done button leads
 * depends on the proximity result.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.BillingUtil;
import com.ixtevan.util.SettingsManager;

public class GetStartedActivity extends Activity {
	private Context context;
	private SettingsManager settings;
	private IInAppBillingService mService;
	private SensorManager mSensor;
	private BillingUtil billUtil;

	/**
	 * Its callbacks do nothing; registering it only shows whether a sensor exists, and onPause
	 * unregisters it.
	 */
	SensorEventListener proximityListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
		}
	};

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// This runs asynchronously once the bind from onCreate connects; mService is reset to
			// null if the service disconnects.
			mService = IInAppBillingService.Stub.asInterface(service);

			if (mService != null) {
				// Only a positive result is stored, so a false result leaves any earlier purchased
				// flag unchanged.
				boolean purchased = billUtil.isPurchased(mService);
				if (purchased) {
					Toast.makeText(context,
							"Hooray!! You have already purchased our App.... :)",
							Toast.LENGTH_LONG).show();
					settings.setPurchased(true);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getstarted_layout);
		context = this;
		settings = new SettingsManager(context);
		billUtil = new BillingUtil(context);
		// setPackage restricts the bind intent to the Play Store package that hosts the billing
		// service.
		bindService(new Intent(
				"com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		Button nxtButton = (Button) findViewById(R.id.doneBtn);
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Probing runs on every resume, so the stored flags reflect the sensors available now.
		settings.setProximityPresent(startProxSensor());
		settings.setAccelPresent(startAccelSensor());
		settings.setPhonePresent(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		// Without a proximity sensor, done simply closes the screen; with one, it goes on to
		// calibration.
		if (!settings.isProximityPresent())
			nxtButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		else {
			nxtButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					startActivity(new Intent(context, CalibrateActivity.class));
				}
			});
		}
		// The feature notice appears when either the proximity sensor or phone capability is
		// missing.
		if (!settings.isProximityPresent() || !settings.isPhonePresent())
			findViewById(R.id.featureText)
					.setVisibility(View.VISIBLE);
	}

	private boolean startProxSensor() {
		Log.d("Sensors", "Started");
		mSensor = (SensorManager) getSystemService(SENSOR_SERVICE);
		// registerListener returns false when no default proximity sensor exists, so its result
		// doubles as the presence flag.
		return mSensor.registerListener(proximityListener,
				mSensor.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	private boolean startAccelSensor() {
		Log.d("Sensors", "Started");
		mSensor = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Reuses the same listener for the accelerometer, so both sensors end up registered to one
		// listener.
		return mSensor.registerListener(proximityListener,
				mSensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void stopProxSensor() {
		if (mSensor != null) {
			Log.d("Sensors", "Stopped");
			// Unregistering without naming a sensor removes the listener from both sensors at
			// once.
			mSensor.unregisterListener(proximityListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopProxSensor();
	}
}
