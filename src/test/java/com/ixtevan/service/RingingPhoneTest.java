/*
 * Drives the pocket, flip and shake setup screens as a user would, or edits the shared profile
 * directly, and then sends call states and sensor readings through the inherited helpers. It
 * checks the results through Robolectric shadows: vibration, ring mute, the last sent SMS, music
 * volume and speakerphone. Configuration always comes first, then the screen is paused or the test
 * waits for notification 5 to get a title, and only then are events sent.
 */
package com.ixtevan.service;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixtevan.smartcontrols.R;
import com.ixtevan.sstatusbar.FlipModeActivity;
import com.ixtevan.sstatusbar.PocketModeActivity;
import com.ixtevan.sstatusbar.ShakeControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 10, 11 and 12: what the proximity sensor and a shake do to a ringing phone (and to music). */
@RunWith(RobolectricTestRunner.class)
public class RingingPhoneTest extends PhoneHost {

	@Test
	public void pocketModeVibratesInThePocketAndSilencesWhenTakenOut() {
		ActivityController<PocketModeActivity> screen = Robolectric.buildActivity(PocketModeActivity.class).setup();
		screen.get().findViewById(R.id.pocketModeSwitch).performClick();
		// The screen is paused before any call or sensor event, as when the user leaves it; every
		// screen-driven test here does the same.
		screen.pause();

		// The service stays started between the calls: the second acts as the first.
		for (int call = 0; call < 2; call++) {
			// The ring stream is unmuted at the start of each round, so the mute asserted later in
			// the round can only come from that round's 9 reading, not from the round before.
			audio().setStreamMute(AudioManager.STREAM_RING, false);
			phone(CALL_STATE_RINGING, ANN);
			// A 0 reading while ringing must start the vibrator; the 9 reading that follows must
			// stop it and mute the ring stream.
			sense(proximity, 0f);
			assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
			sense(proximity, 9f);
			assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
			assertTrue(audio().isStreamMute(AudioManager.STREAM_RING));
			// Going back to idle ends the call, so the second round starts from a new ringing
			// state.
			phone(CALL_STATE_IDLE, ANN);
		}
	}

	@Test
	public void flippingARingingPhoneRejectsTheCallWithTheSms() {
		ActivityController<FlipModeActivity> screen = Robolectric.buildActivity(FlipModeActivity.class).setup();
		Activity a = screen.get();
		a.findViewById(R.id.flipModeSwitch).performClick();
		a.findViewById(R.id.performActionSpinner).performClick();
		pick("Reject Call with SMS");
		((EditText) a.findViewById(R.id.smsContent)).setText("In a meeting");
		screen.pause();

		phone(CALL_STATE_RINGING, ANN);
		// A 9 reading alone sends nothing, so lastSms() stays null; only the 0 reading that
		// follows sends the typed text to the ringing number.
		sense(proximity, 9f);
		assertEquals(null, lastSms());
		sense(proximity, 0f);
		assertEquals(ANN, lastSms().getDestinationAddress());
		assertEquals("In a meeting", lastSms().getText());
	}

	@Test
	public void flipModeKeepsTypedSmsWhenTheActionIsPickedAgain() {
		ActivityController<FlipModeActivity> screen = Robolectric.buildActivity(FlipModeActivity.class).setup();
		Activity a = screen.get();
		a.findViewById(R.id.performActionSpinner).performClick();
		pick("Reject Call with SMS");
		((EditText) a.findViewById(R.id.smsContent)).setText("In a meeting");
		// Picking the same action a second time must not clear the text typed after the first
		// pick; after the pause, the profile's flip mode bean is expected to hold it.
		a.findViewById(R.id.performActionSpinner).performClick();
		pick("Reject Call with SMS");
		screen.pause();
		assertEquals("In a meeting", profile.getFlipModeBean().getSmsContent());
	}

	@Test
	public void shakeStepsTheMusicUpAndAnswersARingingCallOnSpeaker() throws Exception {
		ActivityController<ShakeControlActivity> screen = Robolectric.buildActivity(ShakeControlActivity.class).setup();
		ViewGroup rows = screen.get().findViewById(R.id.mapperListSection);
		// Row 0 gets Increase Volume with a step of 3, and row 1 gets Answer Call on Speaker; the
		// two shakes below expect one of each.
		rows.getChildAt(0).findViewById(R.id.performActionSpinner).performClick();
		pick("Increase Volume");
		screen.get().findViewById(R.id.volUpSpinner).performClick();
		pick("3");
		rows.getChildAt(1).findViewById(R.id.performActionSpinner).performClick();
		pick("Answer Call on Speaker");
		// Music is reported active before the switch is turned on, and the test waits up to 2000
		// ms for notification 5 to get a title before sending any shake.
		shadowOf(audio()).setIsMusicActive(true);
		screen.get().findViewById(R.id.shakeSwitch).performClick();
		screen.pause();
		forward();
		await(2000, () -> title(5) != null);

		int volume = audio().getStreamVolume(AudioManager.STREAM_MUSIC);
		// A reading of 30, 0, 9 counts as a shake here; with music active the volume must rise by
		// exactly the chosen step, so 5 becomes 8.
		sense(accel, 30f, 0f, 9f);
		assertEquals(volume + 3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("Listening for Shakes: Last Action: Increase Volume", title(5));
		phone(CALL_STATE_RINGING, ANN);
		// The same reading while the phone rings must turn the speakerphone on.
		sense(accel, 30f, 0f, 9f);
		assertTrue(audio().isSpeakerphoneOn());
	}

	@Test
	public void shakeAfterASpokenSmsStepsTheMusicAndARingWithNoShakeActionIsLeftAlone() throws Exception {
		// Speaking mode is used only to get speech running around an SMS: it is enabled with a
		// wired headset, the SMS is spoken, tapping notification 1 stops it, and then speaking
		// mode is turned off.
		profile.getSpeakinModeBean().setEnabled(true);
		audio().setWiredHeadsetOn(true);
		smsFromAnn();
		ttsReady();
		tap(1); // stop speaking
		profile.getSpeakinModeBean().setEnabled(false);
		profile.getShakeControlBean().setEnabled(true);
		// With key 16 mapped and key 17 removed, the assertions expect a shake during music to
		// change the volume and a shake during ringing to leave it alone.
		profile.getShakeControlBean().getMpActionGestureMapping().put(16, 4); // increase volume
		profile.getShakeControlBean().getMpActionGestureMapping().remove(17);
		shadowOf(audio()).setIsMusicActive(true);
		await(6000, () -> title(5) != null); // the service's next music check

		int volume = audio().getStreamVolume(AudioManager.STREAM_MUSIC);
		sense(accel, 30f, 0f, 9f);
		// No step is picked here, and the assertions expect a step of 1: a volume of 5 becomes 6,
		// and it must still be 6 after the shake while ringing.
		assertEquals(volume + 1, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		phone(CALL_STATE_RINGING, ANN);
		sense(accel, 30f, 0f, 9f);
		assertEquals(volume + 1, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
