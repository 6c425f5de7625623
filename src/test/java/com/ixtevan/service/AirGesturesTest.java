/*
 * Drives the gesture features end to end: each test sets a feature up through its settings screen,
 * restarts to reload the saved profile, then feeds proximity windows to ControllerService and
 * checks the media keys, volume, call, SMS and audio results. GestureRig supplies the app, sensor
 * and audio handles and turns a list of readings into one gesture window. LooperSensors remembers
 * the Handler each sensor listener registered with, so a background thread can post readings onto
 * that listener's looper. CallCounter keeps static counts of answered and ended calls, which setUp
 * zeroes before every test.
 */
package com.ixtevan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.ixtevan.bean.AirOnAPhoneBean;
import com.ixtevan.bean.AirOnMediaBean;
import com.ixtevan.bean.AirOnRPhoneBean;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.sstatusbar.OnAPhoneActivity;
import com.ixtevan.sstatusbar.OnMediaActivity;
import com.ixtevan.sstatusbar.OnRPhoneActivity;
import com.ixtevan.util.SettingsManager;
import com.ixtevan.util.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Both shadows apply to every test here, so TelecomManager and the system sensor manager are
 * replaced throughout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AirGesturesTest.CallCounter.class, AirGesturesTest.LooperSensors.class })
public class AirGesturesTest {
	// The same package names the fake player activity and, after saving, the only entry of the
	// selected package list.
	static final String PLAYER = "com.example.player";
	// A new rig per test resets the app singletons and reinstalls profile 1, so no test sees
	// another's saved settings.
	GestureRig rig;

	@Before
	public void setUp() throws Throwable {
		rig = new GestureRig();
		// The counters are static and outlive a test, so each test has to start them at zero.
		CallCounter.answered = CallCounter.ended = 0;
	}

	@Test
	public void mediaGesturesPerformMappedActionsWhilePlayerRuns() throws Throwable {
		ComponentName player = new ComponentName(PLAYER, PLAYER + ".Play");
		IntentFilter audioFilter = new IntentFilter(Intent.ACTION_VIEW);
		audioFilter.addDataType("audio/*");
		shadowOf(rig.app.getPackageManager()).addActivityIfNotPresent(player);
		shadowOf(rig.app.getPackageManager()).addIntentFilterForActivity(player, audioFilter);

		ActivityController<OnMediaActivity> screen = Robolectric.buildActivity(OnMediaActivity.class).setup();
		OnMediaActivity activity = screen.get();
		((Switch) activity.findViewById(R.id.onMediaSwitch)).setChecked(true);
		// Dialog position 3 is stored as action 4, as the saved mapping checked below shows.
		GestureRig.map(activity, 4, 3); // 2x swipe and hold: increase volume
		activity.findViewById(R.id.volUpSpinner).performClick();
		// Position 2 is saved as an increase step of 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // step 3
		// Tearing the screen down runs its pause handler, which writes the settings that restart
		// then reads back.
		screen.pause().stop().destroy();

		// Reading through a fresh singleton proves the settings were persisted and not only held
		// in memory.
		AirOnMediaBean saved = rig.restart().getAirOnMediaBean();
		assertTrue(saved.isEnabled());
		assertEquals(Collections.singletonList(PLAYER), saved.getSelectedPkgList());
		assertEquals(4, saved.getMpActionGestureMapping().get(4).intValue());
		assertEquals(3, saved.getVolIncreaseStep());

		// The switch started ControllerService; the player plays music.
		Intent start = shadowOf(rig.app).getNextStartedService();
		assertEquals(ControllerService.class.getName(), start.getComponent().getClassName());
		rig.playerPlays(PLAYER);
		// With a volume of 5 and a step of 3, the volume-up gesture must leave 8.
		rig.audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// No device readings are needed while the timer runs; only the playing player matters.
		rig.startController(start, () -> { });
		assertTrue(rig.listening());

		// A window holding only a far reading yields no key; the key list below has exactly three
		// entries, from the next three windows.
		rig.window(9);
		rig.window(0, 9); // 1x swipe: next
		rig.window(0, 9, 0, 9); // 2x swipe: previous
		rig.window(0, 9, 0); // 1x swipe and hold: play/pause
		rig.window(9);
		rig.window(0, 9, 0, 9, 0); // 2x swipe and hold: volume up 3
		// Only key-up events are counted, so each dispatched press appears once whether or not its
		// key-down was also recorded.
		List<Integer> keys = new ArrayList<Integer>();
		for (KeyEvent key : shadowOf(rig.audio).getDispatchedMediaKeyEvents()) {
			if (key.getAction() == KeyEvent.ACTION_UP) keys.add(key.getKeyCode());
		}
		assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), keys);
		// 5 + 3 = 8, so the volume gesture ran once with the saved step.
		assertEquals(8, rig.audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void mediaScreenSavesItsConditionsOnPause() throws Throwable {
		new SettingsManager(rig.app).setAccelPresent(true);
		ActivityController<OnMediaActivity> screen = Robolectric.buildActivity(OnMediaActivity.class).setup();
		// Each checkbox's parent row is clicked, so the row toggles its box, turning the three
		// conditions on and the default speaker route off.
		for (int id : new int[] { R.id.screenOffCheckbox, R.id.chargerConnectedCheckbox, R.id.speakerCheckbox, R.id.inclinedTitleCheckbox }) {
			((View) screen.get().findViewById(id).getParent()).performClick();
		}
		// A pause alone, without stop or destroy, must already save.
		screen.pause();

		AirOnMediaBean saved = rig.restart().getAirOnMediaBean();
		assertTrue(saved.isScreenOffFlag());
		assertTrue(saved.isChargerDockConnected());
		assertTrue(saved.isInclinedFlag());
		// The default speaker route was unticked: with no route left, routing is stored as off.
		assertTrue(saved.getSelectedRouteList().isEmpty());
		assertFalse(saved.isRouteFlag());
	}

	@Test
	public void ringingCallGesturesPerformMappedCallActions() throws Throwable {
		ActivityController<OnRPhoneActivity> screen = Robolectric.buildActivity(OnRPhoneActivity.class).setup();
		OnRPhoneActivity activity = screen.get();
		((Switch) activity.findViewById(R.id.onRPhoneSwitch)).setChecked(true);
		GestureRig.map(activity, 1, 1); // answer on speaker
		GestureRig.map(activity, 2, 3); // reject with SMS
		GestureRig.map(activity, 3, 4); // silent ringer
		GestureRig.map(activity, 4, 2); // reject
		((EditText) activity.findViewById(R.id.smsContent)).setText("In a meeting");
		screen.pause().stop().destroy();

		rig.restart();
		// ProxyService binds ControllerService during the phone-state start, so the service has to
		// be bindable before the call arrives.
		rig.bindable();
		rig.phoneState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		// Ringing with the feature on must register the proximity listener.
		assertTrue(rig.listening());
		rig.window(9);
		// One swipe answers on speaker: a headset-hook media button broadcast, speakerphone on and
		// one accepted call are all expected.
		rig.window(0, 9);
		assertTrue(shadowOf(rig.app).getBroadcastIntents().stream().anyMatch(sent -> Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction())
				&& ((KeyEvent) sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK));
		assertTrue(rig.audio.isSpeakerphoneOn());
		assertEquals(1, CallCounter.answered);
		// Two swipes end the call and send the typed text to the ringing number.
		rig.window(0, 9, 0, 9);
		assertEquals(1, CallCounter.ended);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234", sms.getDestinationAddress());
		assertEquals("In a meeting", sms.getText());
		// Swipe and hold mutes the ring stream.
		rig.window(0, 9, 0);
		assertTrue(rig.audio.isStreamMute(AudioManager.STREAM_RING));
		rig.window(9);
		// Two swipes and hold rejects the call, raising the end count to 2.
		rig.window(0, 9, 0, 9, 0);
		assertEquals(2, CallCounter.ended);
	}

	@Test
	public void ringingCallScreenKeepsTypedSmsWhenAnotherGestureIsMapped() throws Throwable {
		ActivityController<OnRPhoneActivity> screen = Robolectric.buildActivity(OnRPhoneActivity.class).setup();
		GestureRig.map(screen.get(), 2, 3); // reject with SMS
		((EditText) screen.get().findViewById(R.id.smsContent)).setText("In a meeting");
		// Mapping a second gesture after typing must not reset the SMS text field before the pause
		// saves it.
		GestureRig.map(screen.get(), 3, 4); // silent ringer
		screen.pause();
		assertEquals("In a meeting", rig.restart().getAirOnRPhoneBean().getSmsContent());
	}

	@Test
	public void activeCallGesturesToggleMuteSpeakerAndBluetooth() throws Throwable {
		ActivityController<OnAPhoneActivity> screen = Robolectric.buildActivity(OnAPhoneActivity.class).setup();
		OnAPhoneActivity activity = screen.get();
		((Switch) activity.findViewById(R.id.onAPhoneSwitch)).setChecked(true);
		GestureRig.map(activity, 1, 1); // mute/unmute
		GestureRig.map(activity, 2, 2); // speaker
		GestureRig.map(activity, 3, 3); // bluetooth
		screen.pause().stop().destroy();

		rig.restart();
		rig.bindable();
		// Off-hook is the active-call state, so the active-call mappings apply here.
		rig.phoneState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
		rig.window(9);
		rig.window(0, 9);
		assertTrue(rig.audio.isMicrophoneMute());
		rig.window(0, 9, 0, 9);
		assertTrue(rig.audio.isSpeakerphoneOn());
		rig.window(0, 9, 0);
		assertTrue(rig.audio.isBluetoothScoOn());
		// The Bluetooth action also leaves the audio mode set to in-call.
		assertEquals(AudioManager.MODE_IN_CALL, rig.audio.getMode());
	}

	@Test
	public void angleScreensSaveTheMeasuredAngleAndListenOnlyWhileShown() throws Throwable {
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(rig.sensors).addSensor(accel);
		shadowOf(rig.sensors).addSensor(magnet);
		// The same measuring flow runs on all three screens, and each saves into its own bean.
		for (Class<? extends Activity> type : List.of(OnMediaActivity.class, OnRPhoneActivity.class, OnAPhoneActivity.class)) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
			screen.get().findViewById(R.id.fromAngleSpinner).performClick(); // measure the from-angle
			// Pausing while measuring must unregister the tilt listeners; resuming registers them
			// again.
			screen.pause();
			assertTrue(shadowOf(rig.sensors).getListeners().isEmpty());
			screen.resume();
			// Tilted 30 degrees: gravity along y is 9.81 * sin 30.
			shadowOf(rig.sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { 0, 4.905f, 8.496f }).build());
			shadowOf(rig.sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] { 0, 20, -40 }).build());
			// Clicking the next spinner ends the measurement, after which no listener may remain.
			screen.get().findViewById(R.id.toAngleSpinner).performClick(); // the next tap locks it
			assertTrue(shadowOf(rig.sensors).getListeners().isEmpty());
			screen.pause().stop().destroy();
		}
		SelectedProfileUtil saved = rig.restart();
		// Only the from-angle is measured; all three beans hold 70 as the to-angle.
		assertEquals(List.of(30, 70), List.of(saved.getAirOnMediaBean().getFromAngle(), saved.getAirOnMediaBean().getToAngle()));
		assertEquals(List.of(30, 70), List.of(saved.getAirOnRPhoneBean().getFromAngle(), saved.getAirOnRPhoneBean().getToAngle()));
		assertEquals(List.of(30, 70), List.of(saved.getAirOnAPhoneBean().getFromAngle(), saved.getAirOnAPhoneBean().getToAngle()));
	}

	@Test
	public void inclinedCallGesturesReadTheTiltOfThePhoneAtThatTime() throws Throwable {
		// The beans are changed on the live singleton with no restart, so the service reads these
		// values in memory.
		SelectedProfileUtil sel = SelectedProfileUtil.getInstance(rig.app);
		AirOnRPhoneBean ringing = sel.getAirOnRPhoneBean();
		AirOnAPhoneBean active = sel.getAirOnAPhoneBean();
		ringing.setEnabled(true);
		ringing.setInclinedFlag(true);
		ringing.setFromAngle(30);
		ringing.setToAngle(60);
		active.setEnabled(true);
		active.setInclinedFlag(true);
		active.setFromAngle(30);
		active.setToAngle(60);
		rig.bindable();
		// The phone is held at 45 degrees: the tilt sensors report every 5 ms.
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(rig.sensors).addSensor(accel);
		shadowOf(rig.sensors).addSensor(magnet);
		// 6.94 is about 9.81 * sin 45 and 9.81 * cos 45, so y and z together give a 45 degree
		// pitch, inside 30..60.
		SensorEvent gravity = SensorEventBuilder.newBuilder(accel, new float[] { 0, 6.94f, 6.94f }).build();
		SensorEvent north = SensorEventBuilder.newBuilder(magnet, new float[] { 0, 0, -40 }).build();
		Thread device = new Thread(() -> {
			try {
				// The listener is read once when the thread starts, so bindable must have created
				// the service before then; the loop ends only when sleep is interrupted.
				for (SensorEventListener tilt = rig.service.accelerometerListener;; Thread.sleep(5)) {
					// Readings are sent only while the service has its tilt listener registered,
					// at the point it checks the incline for a call.
					if (shadowOf(rig.sensors).hasListener(tilt)) LooperSensors.deliver(tilt, gravity, north);
				}
			} catch (InterruptedException e) {
			}
		});
		device.start();

		rig.phoneState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		rig.window(9);
		rig.window(0, 9); // 1x swipe: answer
		assertEquals(1, CallCounter.answered);
		rig.phoneState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
		rig.window(9);
		rig.window(0, 9); // 1x swipe: speaker
		// The thread is stopped before the assertion, so no reading arrives after the speaker
		// check.
		device.interrupt();
		assertTrue(rig.audio.isSpeakerphoneOn());
	}

	/** Robolectric's sensor manager; deliver hands readings over on the listener's looper, as Android does. */
	@Implements(className = "android.hardware.SystemSensorManager", isInAndroidSdk = false)
	public static class LooperSensors extends ShadowSensorManager {
		/**
		 * Concurrent map, because the device thread reads it while the main thread registers
		 * listeners.
		 */
		static final Map<SensorEventListener, Handler> loopers = new ConcurrentHashMap<SensorEventListener, Handler>();

		@Implementation
		@Override
		protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate, Handler handler) {
			// Listeners registered without a Handler are not recorded, and deliver falls back to
			// the main looper for them.
			if (handler != null) loopers.put(listener, handler);
			return super.registerListener(listener, sensor, rate, handler);
		}

		static void deliver(SensorEventListener listener, SensorEvent... events) {
			// When no Handler is recorded, a new main-looper Handler is made for each call.
			loopers.getOrDefault(listener, new Handler(Looper.getMainLooper())).post(() -> {
				SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
				// The listener is checked again when the post runs, so readings that arrive after
				// it unregistered are dropped rather than delivered late.
				for (SensorEvent event : events) if (shadowOf(sensors).hasListener(listener)) listener.onSensorChanged(event);
			});
		}
	}

	/** Robolectric's ShadowTelecomManager, counting the calls it answers and ends. */
	@Implements(TelecomManager.class)
	public static class CallCounter extends ShadowTelecomManager {
		/**
		 * Static, because Robolectric may create a fresh shadow for each TelecomManager, so counts
		 * from every instance add up here.
		 */
		static int answered, ended;

		@Implementation
		@Override
		protected void acceptRingingCall() {
			answered++;
		}

		@Implementation
		@Override
		public boolean endCall() {
			ended++;
			// Reports the call as ended to the caller.
			return true;
		}
	}
}
