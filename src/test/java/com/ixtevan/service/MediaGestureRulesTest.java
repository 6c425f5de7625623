/*
 * Checks when ControllerService's music-check timer starts listening for media gestures, by
 * running one timer pass per check and reading whether the proximity listener ended up registered.
 * Each test starts from an enabled media bean with one selected player that is playing and an
 * unplugged battery, then changes one condition: audio route, selected package, charger or
 * incline. Incline checks also inject tilt readings while the service's tilt listener is
 * registered.
 */
package com.ixtevan.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;

import com.ixtevan.bean.AirOnMediaBean;
import com.ixtevan.bean.SelectedProfileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;

/** When the music-check timer starts listening for media gestures: route, charger and incline conditions. */
@RunWith(RobolectricTestRunner.class)
public class MediaGestureRulesTest {
	GestureRig rig;
	AirOnMediaBean media;

	@Before
	public void setUp() throws Throwable {
		rig = new GestureRig();
		// The bean is changed on the live singleton, which the service reads on each timer run.
		media = SelectedProfileUtil.getInstance(rig.app).getAirOnMediaBean();
		media.setEnabled(true);
		media.managePkgItem("com.example.player");
		rig.playerPlays("com.example.player");
		charger(0);
	}

	void charger(int plugged) {
		// A sticky broadcast stays available, so the service reads the current charger state
		// whenever it checks.
		rig.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	/**
	 * A null start intent is used; the controller is destroyed after each check, so the next check
	 * starts a fresh service.
	 */
	boolean listens(Runnable device) throws InterruptedException {
		ServiceController<ControllerService> controller = rig.startController(null, device);
		boolean listening = rig.listening();
		controller.destroy();
		return listening;
	}

	boolean listens() throws InterruptedException {
		return listens(() -> { });
	}

	@Test
	public void listensOnlyWhileAudioTakesASelectedRoute() throws Throwable {
		// With only route 16 selected, listening follows whether Bluetooth A2DP is on.
		media.setSelectedRouteList(new ArrayList<Integer>(Arrays.asList(16)));
		assertFalse(listens());
		rig.audio.setBluetoothA2dpOn(true);
		assertTrue(listens());
		// The playing player is no longer selected, so listening stops even though the route
		// matches.
		media.setSelectedPkgList(new ArrayList<String>(Arrays.asList("com.example.other")));
		assertFalse(listens());
	}

	@Test
	public void listensOnChargerOnlyWhenAsked() throws Throwable {
		// Requiring the charger blocks listening until the sticky broadcast reports AC power.
		media.setChargerDockConnected(true);
		assertFalse(listens());
		charger(BatteryManager.BATTERY_PLUGGED_AC);
		assertTrue(listens());
	}

	@Test
	public void listensOnlyWithinTheInclineRange() throws Throwable {
		media.setInclinedFlag(true); // 60..70 degrees
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(rig.sensors).addSensor(accel);
		shadowOf(rig.sensors).addSensor(magnet);
		// 30 degrees is outside 60..70 and 65 is inside.
		assertFalse(listens(tilt(30, accel, magnet)));
		assertTrue(listens(tilt(65, accel, magnet)));
	}

	/** The device held at the given pitch, reported while the service's tilt listener is registered. */
	Runnable tilt(double degrees, Sensor accel, Sensor magnet) {
		// At 65 degrees the accelerometer reading is y = 9.81 * sin 65, about 8.89, and z = 9.81 *
		// cos 65, about 4.15.
		double pitch = Math.toRadians(degrees);
		return () -> {
			// Readings go only while the listener is registered for the accelerometer, that is,
			// during the service's incline check.
			if (shadowOf(rig.sensors).hasListener(rig.service.accelerometerListener, accel)) {
				rig.service.accelerometerListener.onSensorChanged(SensorEventBuilder.newBuilder(accel,
						new float[] { 0, (float) (9.81 * Math.sin(pitch)), (float) (9.81 * Math.cos(pitch)) }).build());
				// The magnetic reading is handed to the same listener, which receives both sensor
				// types.
				rig.service.accelerometerListener.onSensorChanged(SensorEventBuilder.newBuilder(magnet, new float[] { 0, 20, -40 }).build());
			}
		};
	}
}
