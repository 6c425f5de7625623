/*
 * Tests the full-battery alert from charger connect to dismissal. Power broadcasts and the
 * settings screen's trigger schedule an AlarmManager alarm. Firing that alarm starts ProxyService,
 * which starts SystemAlertActivity and plays the chosen tone. Each test starts from a default
 * profile with ControllerService bound, a 1000 ms tone registered with the media player shadow,
 * and a listener that records each MediaPlayer created. Each test reads its results through
 * fireAlarm and playingTone. The battery level and the alerted flag decide whether a fired alarm
 * shows the alert.
 */
package com.ixtevan.sstatusbar;

import static com.ixtevan.sstatusbar.Fixture.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;

import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.SettingsManager;
import com.ixtevan.util.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryAlertTest {
	private static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");
	/**
	 * Every MediaPlayer created during a test, in creation order; filled by the create listener
	 * and read by playingTone().
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Throwable {
		Fixture.defaultProfile();
		Fixture.bindController();
		alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Registers the tone's data source with a 1000 ms duration and no preparation delay, so
		// the shadow can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), TONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** The user turns the alert on and picks a tone; the charger's alarm then finds the battery full. */
	@Test
	public void fullBatteryShowsAlertAndPlaysToneUntilDismissed() throws Exception {
		ActivityController<BatteryAlertActivity> screen = Robolectric.buildActivity(BatteryAlertActivity.class).setup();
		BatteryAlertActivity activity = screen.get();
		((Switch) activity.findViewById(R.id.batteryAlertSwitch)).setChecked(true);
		// selectTone(null) opens the ringtone picker for a result; the test answers that launch
		// with RESULT_OK and the tone's URI as the picked ringtone.
		activity.selectTone(null);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, TONE));
		screen.pause();
		// A level of 100 on AC power is stored as the sticky battery state that the alarm will
		// read.
		Fixture.battery(100, BatteryManager.BATTERY_PLUGGED_AC);
		Fixture.idle(); // the switch's trigger broadcast reaches ControlReceiver, which sets the alarm

		Intent alert = fireAlarm();
		assertEquals(SystemAlertActivity.class.getName(), alert.getComponent().getClassName());
		assertTrue(alert.getStringExtra("DISPLAY_MESSAGE").startsWith("PHONE BATTERY IS FULL!"));
		MediaPlayer tone = playingTone();

		// Building the alert activity from the recorded intent shows its dialog; the positive
		// button leads to another ProxyService start, which must leave the player released in END.
		Robolectric.buildActivity(SystemAlertActivity.class, alert).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixture.startProxy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());
	}

	/** Below 99 % the once-per-charge flag clears, so the next full battery alerts again. */
	@Test
	public void belowThresholdRearmsTheAlert() throws Throwable {
		enableAlert();
		// The flag starts set, as after an earlier alert, so the first alarm at 98 must clear it
		// instead of alerting.
		new SettingsManager(app()).setBatteryAlerted(true);
		new ControlReceiver().onReceive(app(), new Intent(Intent.ACTION_POWER_CONNECTED));
		Fixture.battery(98, BatteryManager.BATTERY_PLUGGED_USB);
		assertNull(fireAlarm());
		assertFalse(new SettingsManager(app()).isBatteryAlerted());

		// At 99 the same alarm alerts: 98 gives null and 99 gives the alert, so 99 is the first
		// level that counts as full.
		Fixture.battery(99, BatteryManager.BATTERY_PLUGGED_USB);
		assertEquals(SystemAlertActivity.class.getName(), fireAlarm().getComponent().getClassName());
		playingTone();
	}

	/** Unplugging stops the tone and the alarm; an alarm that finds no charger cancels itself. */
	@Test
	public void unpluggingStopsToneAndAlarm() throws Throwable {
		enableAlert();
		new ControlReceiver().onReceive(app(), new Intent(Intent.ACTION_POWER_CONNECTED));
		Fixture.battery(100, BatteryManager.BATTERY_PLUGGED_AC);
		fireAlarm();
		MediaPlayer tone = playingTone();

		// A plugged value of 0 means no charger in the sticky state; the disconnect must end the
		// tone, leave no scheduled alarm and clear the flag.
		Fixture.battery(100, 0);
		new ControlReceiver().onReceive(app(), new Intent(Intent.ACTION_POWER_DISCONNECTED));
		Fixture.startProxy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(new SettingsManager(app()).isBatteryAlerted());

		// A connect while the sticky state still shows no charger schedules an alarm that shows
		// nothing when it fires.
		new ControlReceiver().onReceive(app(), new Intent(Intent.ACTION_POWER_CONNECTED));
		assertNull(fireAlarm());
		Fixture.idle(); // the service's cancel broadcast reaches ControlReceiver
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	/**
	 * Turns the alert on with the test tone directly on the selected profile's bean, without going
	 * through the settings screen.
	 */
	private void enableAlert() throws Throwable {
		com.ixtevan.bean.BatteryAlertBean bean = com.ixtevan.bean.SelectedProfileUtil.getInstance(app()).getBatteryAlertBean();
		bean.setEnabled(true);
		bean.setToneUri(TONE.toString());
	}

	/** Fires the next battery alarm into ProxyService and answers the activity it started, if any. */
	private Intent fireAlarm() {
		// Only the first scheduled alarm is fired; with no alarm scheduled, get(0) throws
		// IndexOutOfBoundsException.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		Fixture.startProxy();
		// Returns null when ProxyService started no activity, which is how the tests see an alarm
		// that did not alert.
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The tone is prepared on its own thread: wait (bounded) for a player to start. */
	private MediaPlayer playingTone() throws InterruptedException {
		// Up to 500 rounds 10 ms apart, about 5 seconds, before failing; the list is copied each
		// round because the create listener can add to it while it is being read.
		for (int i = 0; i < 500; i++) {
			for (MediaPlayer player : new ArrayList<MediaPlayer>(players)) {
				if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) return player;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no tone playing");
	}
}
