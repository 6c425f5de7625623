/*
 * Tests the first-run screens against Robolectric's sensor manager. GetStartedActivity detects a
 * proximity sensor during setup and only then sends the user on to calibration. CalibrateActivity
 * lights a gesture's label when a sequence of readings matches it, and it saves delay and range on
 * pause. Each test adds the proximity sensor itself, because setUp only creates it.
 */
package com.ixtevan.sstatusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixtevan.TestSupport;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

	/**
	 * Text color of a gesture label once its gesture is recognised; any other state is checked
	 * only as not being this color.
	 */
	private static final int LIT = Color.parseColor("#33b5e5");

	private SettingsManager settings;
	private ShadowSensorManager sensors;
	private Sensor proximity;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		Context context = RuntimeEnvironment.getApplication();
		settings = new SettingsManager(context);
		sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	}

	@Test
	public void getStartedDoneCalibratesOnlyWithProximity() {
		// The host's sensor manager accepts any listener; a device without sensors refuses them.
		sensors.setForceListenersToFail(true);
		GetStartedActivity noProx = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
		// Detection happens during setup, so the stored flag is already false here.
		assertFalse(settings.isProximityPresent());
		// The feature text shows only on the no-sensor path, as the second half confirms.
		assertTrue(noProx.findViewById(R.id.featureText).isShown());
		noProx.findViewById(R.id.doneBtn).performClick();
		assertTrue(noProx.isFinishing());
		// Done finishes the screen without starting anything.
		assertNull(shadowOf(noProx).getNextStartedActivity());

		sensors.setForceListenersToFail(false);
		sensors.addSensor(proximity);
		GetStartedActivity prox = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
		assertTrue(settings.isProximityPresent());
		assertFalse(prox.findViewById(R.id.featureText).isShown());
		prox.findViewById(R.id.doneBtn).performClick();
		assertTrue(prox.isFinishing());
		// With the sensor present, Done both finishes and starts calibration.
		assertEquals(CalibrateActivity.class.getName(),
				shadowOf(prox).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Sends each value as one proximity reading, in order, then lets the window close.
	 */
	private void wave(float... values) {
		for (float v : values) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { v }).build());
		}
		// The gesture is decoded once the delay window (1000 ms at seek bar 50) has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void calibrateLightsGesturesAndStoresDelayAndRange() {
		sensors.addSensor(proximity);
		ActivityController<CalibrateActivity> c = Robolectric.buildActivity(CalibrateActivity.class).setup();
		CalibrateActivity a = c.get();
		((SeekBar) a.findViewById(R.id.seekBar)).setProgress(50);
		TextView swipe = a.findViewById(R.id.gText1);
		TextView swipeHold = a.findViewById(R.id.gText2);

		// A first far reading, before any gesture.
		wave(5f);
		// Near then far is a swipe.
		wave(0f, 5f);
		assertEquals(LIT, swipe.getCurrentTextColor());
		// Near, far, near is the swipe-and-hold, and it moves the highlight off the swipe label.
		wave(0f, 5f, 0f);
		assertEquals(LIT, swipeHold.getCurrentTextColor());
		assertFalse(LIT == swipe.getCurrentTextColor());

		// Pausing is what stores the calibration: 1000 ms for progress 50, and a range equal to
		// the far value 5 used in every wave.
		c.pause();
		assertEquals(1000, settings.getSensorDelay());
		assertEquals(5f, settings.getSensorMaxRange(), 0f);
	}
}
