/*
 * Covers speaking mode and spoken notifications. Screens are set up by clicks, events arrive as an
 * SMS, a call or a posted notification, and each test compares the last spoken text with an exact
 * string. The route and charger test shows that nothing is spoken without a wired headset. It also
 * shows that, with the charger condition set, a notification is ignored until a plugged-in battery
 * state arrives. postMail posts one notification from a fixed package and returns the listener, so
 * a caller can check what stays active.
 */
package com.ixtevan.service;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.os.BatteryManager;
import android.speech.tts.TextToSpeech;

import com.ixtevan.bean.SpeakingNotifyBean;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.sstatusbar.SpeakingModeActivity;
import com.ixtevan.sstatusbar.SpeakingNotifyActivity;
import com.ixtevan.util.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 13 and 14: what the phone says, and the route and charger conditions that keep it quiet. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest extends PhoneHost {

	@Test
	public void speakingModeReadsTheSmsThenRepeatsTheCallerName() throws Exception {
		ActivityController<SpeakingModeActivity> screen = Robolectric.buildActivity(SpeakingModeActivity.class).setup();
		Activity a = screen.get();
		a.findViewById(R.id.speakingModeSwitch).performClick();
		a.findViewById(R.id.hiddenReadContentLayout).performClick();
		// The two options are found by their tags across the whole window; only the spoken text
		// that follows is asserted.
		a.getWindow().getDecorView().findViewWithTag("8").performClick();
		a.getWindow().getDecorView().findViewWithTag("2").performClick();
		screen.pause();

		smsFromAnn();
		TextToSpeech smsVoice = ttsReady();
		// The intro and the message body are joined with no space after the period, and the
		// comparison is exact.
		assertEquals("A new message from Ann.The message is Hello", spoken());
		phone(CALL_STATE_RINGING, ANN);
		// The call gets a new TextToSpeech; waiting until the latest instance differs from the SMS
		// voice makes sure the next ttsReady() call runs after that instance exists.
		await(2000, () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != smsVoice);
		ttsReady();
		await(8000, () -> "Ann calling".equals(spoken()));
		// After the call goes idle, the last spoken text is still the caller line, so going idle
		// adds no new speech.
		phone(CALL_STATE_IDLE, null);
		assertEquals("Ann calling", spoken());
	}

	@Test
	public void selectedAppsNotificationsAreReadAndClearedAfterReading() throws Exception {
		// Purchase is set before the screen opens; the app list fills in later, so the test waits
		// up to 2000 ms for at least one row before clicking.
		new SettingsManager(app).setPurchased(true);
		installLauncherApp("com.example.mail", "Mail");
		ActivityController<SpeakingNotifyActivity> screen = Robolectric.buildActivity(SpeakingNotifyActivity.class).setup();
		Activity a = screen.get();
		await(2000, () -> ((android.view.ViewGroup) a.findViewById(R.id.appListSection)).getChildCount() > 0);
		a.findViewById(R.id.speakingNotifySwitch).performClick();
		a.findViewById(R.id.hiddenReadContentLayout).performClick();
		a.findViewById(R.id.clearNotifySection).performClick();
		screen.pause();
		audio().setWiredHeadsetOn(true);

		NotificationService listener = postMail(3);
		ttsReady();
		assertEquals("3 notification from Mail.Lunch at noon?", spoken());
		// With clearing turned on, no active notification may be left once the text has been
		// spoken.
		assertEquals(0, listener.getActiveNotifications().length);
	}

	@Test
	public void speechWaitsForItsAudioRouteAndCharger() throws Exception {
		profile.getSpeakinModeBean().setEnabled(true);
		smsFromAnn();
		// Without a wired headset the SMS is not spoken at all; read content is never turned on in
		// this test, so once the headset is reported only the intro is spoken.
		assertNull(spoken());
		audio().setWiredHeadsetOn(true);
		smsFromAnn();
		TextToSpeech smsVoice = ttsReady();
		assertEquals("A new message from Ann.", spoken());

		SpeakingNotifyBean notify = profile.getSpeakingNotifyBean();
		notify.setEnabled(true);
		notify.setChargerDockConnected(true);
		notify.getSelectedPkgList().add("com.example.mail");
		installLauncherApp("com.example.mail", "Mail");
		postMail(2);
		// With the charger condition on and no plugged-in battery state, the posted mail creates
		// no new TextToSpeech: the latest instance is still the SMS voice.
		assertEquals(smsVoice, ShadowTextToSpeech.getLastTextToSpeechInstance());
		battery(BatteryManager.BATTERY_PLUGGED_AC);
		postMail(2);
		ttsReady();
		assertEquals("2 notification from Mail.", spoken());
	}

	/**
	 * number becomes the notification's count and is spoken first, so 2 gives "2 notification from
	 * Mail."; the listener's callback is called directly with its first active notification.
	 */
	private NotificationService postMail(int number) {
		NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
		shadowOf(listener).addActiveNotification("com.example.mail", 1, new Notification.Builder(app)
				.setSmallIcon(R.drawable.status_icon).setNumber(number).setTicker("Lunch at noon?").build());
		listener.onNotificationPosted(listener.getActiveNotifications()[0]);
		forward();
		return listener;
	}
}
