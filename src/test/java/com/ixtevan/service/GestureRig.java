package com.ixtevan.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.ixtevan.TestSupport;
import com.ixtevan.bean.ProfileBean;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.sstatusbar.ControlReceiver;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.SettingsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Collections;

/** The device and app state the gesture tests share: profile 1 saved and selected, a proximity sensor. */
public class GestureRig {
	public final Application app = RuntimeEnvironment.getApplication();
	public final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	public final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	public final Sensor prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	public ControllerService service;

	public GestureRig() throws Throwable {
		TestSupport.resetSingletons();
		shadowOf(sensors).addSensor(prox);
		// What MainActivity leaves after the first launch.
		new SettingsManager(app).setVersionCode(CommonUtil.getCurrentAppVersion(app));
		SelectedProfileUtil sel = SelectedProfileUtil.getInstance(app);
		sel.addProfile(new ProfileBean().setDefaultValues(1, "Default Profile"));
		sel.setSelectedProfile(1);
	}

	/** Picks the action at position choice of the dialog that the gesture's mapper row opens. */
	public static void map(Activity screen, int gesture, int choice) {
		ViewGroup rows = screen.findViewById(R.id.mapperListSection);
		rows.getChildAt(gesture - 1).findViewById(R.id.performActionSpinner).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	/** The app's process restarts: its singletons reload the saved profile. */
	public SelectedProfileUtil restart() throws Throwable {
		TestSupport.resetSingletons();
		return SelectedProfileUtil.getInstance(app);
	}

	/** ControllerService created by the system and ready for ProxyService's binding. */
	public ControllerService bindable() {
		service = Robolectric.buildService(ControllerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ControllerService.class),
				service.onBind(new Intent(app, ControllerService.class)));
		return service;
	}

	/** PHONE_STATE broadcast to the manifest receiver; ProxyService runs the start it makes. */
	public void phoneState(int state, String number) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		new ControlReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildService(ProxyService.class, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices(); // the host lists ProxyService's binding as a start too
	}

	/** Proximity readings in one window (far = 9, the stored max range, near = 0), then the window closes. */
	public void window(float... readings) {
		for (float value : readings) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[] { value }).build());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** A selected player plays music: its playback service runs. */
	public void playerPlays(String pkg) {
		shadowOf(audio).setIsMusicActive(true);
		ActivityManager.RunningServiceInfo playback = new ActivityManager.RunningServiceInfo();
		playback.service = new ComponentName(pkg, pkg + ".PlaybackService");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(playback));
	}

	/**
	 * Starts ControllerService and waits (bounded) for one run of its music-check timer, which
	 * ends by stopping ProxyService; device runs meanwhile. Then the timer is stopped.
	 */
	public ServiceController<ControllerService> startController(Intent start, Runnable device) throws InterruptedException {
		ServiceController<ControllerService> controller = Robolectric.buildService(ControllerService.class, start).create().startCommand(0, 1);
		service = controller.get();
		for (int i = 0; i < 1000 && shadowOf(app).getNextStoppedService() == null; i++) {
			device.run();
			Thread.sleep(5);
		}
		service.stopMusicCheckTimer();
		return controller;
	}

	public boolean listening() {
		return shadowOf(sensors).hasListener(service.proximityListener);
	}
}
