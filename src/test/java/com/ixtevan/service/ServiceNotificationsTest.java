/*
 * Starts ControllerService with media gestures and shake control enabled, a listed player among
 * the running services, and music active. It then checks that tapping notifications 3 and 5
 * removes them and leaves no sensor listener registered. The second half enables speaking mode
 * with a wired headset and rings the phone. It checks that tapping notification 1 removes it and
 * shuts the TextToSpeech instance down.
 */
package com.ixtevan.service;

import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.SensorManager;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;

/** Job 18: tapping the service's notifications stops what they announce. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationsTest extends PhoneHost {

	@Test
	public void tappingListeningAndSpeakNotificationsStopsGesturesShakesAndSpeech() throws Exception {
		profile.getAirOnMediaBean().setEnabled(true);
		profile.getAirOnMediaBean().getSelectedPkgList().add("com.example.player");
		profile.getShakeControlBean().setEnabled(true);
		ActivityManager.RunningServiceInfo player = new ActivityManager.RunningServiceInfo();
		player.service = new ComponentName("com.example.player", "com.example.player.Playback");
		// The running service's package is the same one added to the selected package list above.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(player));
		shadowOf(audio()).setIsMusicActive(true);
		app.startService(new Intent(app, ControllerService.class));
		forward();
		await(2000, () -> title(3) != null && title(5) != null);
		// Music is turned off once both titles exist; the wait then holds, up to 8000 ms, until
		// notification 5's title ends with the tap-to-stop text.
		shadowOf(audio()).setIsMusicActive(false);
		await(8000, () -> title(5).endsWith("Tap to stop listening"));
		assertEquals("Listening for Gestures: Tap to stop listening", title(3));
		tap(3);
		assertNull(title(3));
		assertEquals("Listening for Shakes: Tap to stop listening", title(5));
		tap(5);
		assertNull(title(5));
		assertTrue(shadowOf(app.getSystemService(SensorManager.class)).getListeners().isEmpty());

		profile.getSpeakinModeBean().setEnabled(true);
		audio().setWiredHeadsetOn(true);
		phone(CALL_STATE_RINGING, ANN);
		// The tap waits until the latest TextToSpeech exists and has an utterance progress
		// listener set.
		await(2000, () -> voice() != null && shadowOf(voice()).getUtteranceProgressListener() != null);
		tap(1);
		assertNull(title(1));
		assertTrue(shadowOf(voice()).isShutdown());
	}

	/**
	 * Returns the most recently created TextToSpeech as Robolectric records it, or null if none
	 * has been created yet.
	 */
	private static TextToSpeech voice() {
		return ShadowTextToSpeech.getLastTextToSpeechInstance();
	}
}
