/*
 * Exercises the auto responders on the PhoneHost device: a settings screen enables Call Control or
 * SMS Control with Ann as the selected contact, then a ringing call or an incoming SMS starts a
 * countdown shown as notification 2. The tests check the countdown title, that tapping the
 * notification cancels the pending reply, that the SMS reply goes to Ann with the typed text once
 * the countdown ends, and that no countdown starts for an unlisted caller or while a charger is
 * required but unplugged.
 */
package com.ixtevan.service;

import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;

import com.ixtevan.bean.AutoControlCallBean;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.sstatusbar.CallControlActivity;
import com.ixtevan.sstatusbar.SmsControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 15 and 16: the auto responder's countdown, its action, and whom it answers. */
@RunWith(RobolectricTestRunner.class)
public class AutoControlTest extends PhoneHost {

	@Test
	public void callControlCountsDownForAnnAndTappingTheNotificationCancelsIt() throws Exception {
		ActivityController<CallControlActivity> screen = Robolectric.buildActivity(CallControlActivity.class).setup();
		Activity a = screen.get();
		// A click toggles the switch on, enabling the feature before the pause saves it.
		a.findViewById(R.id.callControlSwitch).performClick();
		a.findViewById(R.id.performActionSpinner).performClick();
		pick("Reject Call with SMS");
		pickAnn(a);
		screen.pause();

		phone(CALL_STATE_RINGING, ANN);
		// The countdown is posted from a worker thread, so the test polls rather than checking
		// once.
		await(2000, () -> title(2) != null);
		assertEquals("Click here to cancel: Auto Call Control in 10 secs", title(2));
		// The tap delivers the cancel start through forward, and the notification has to
		// disappear.
		tap(2);
		assertNull(title(2));
		// Waiting for the countdown threads lets a cancel that failed send its SMS, so a null SMS
		// means the cancel held.
		joinThreadsOf(ControllerService.class, 2000);
		assertNull(lastSms());
	}

	@Test
	public void smsControlRepliesToAnnAfterTheCountdown() throws Exception {
		ActivityController<SmsControlActivity> screen = Robolectric.buildActivity(SmsControlActivity.class).setup();
		Activity a = screen.get();
		a.findViewById(R.id.smsControlSwitch).performClick();
		((EditText) a.findViewById(R.id.smsContent)).setText("Driving, will reply soon");
		pickAnn(a);
		screen.pause();

		smsFromAnn();
		await(2000, () -> title(2) != null);
		assertEquals("Click here to cancel: Auto SMS Control in 10 secs", title(2));
		// 20 s comfortably covers the 10 s countdown named in the title.
		joinThreadsOf(ControllerService.class, 20000);
		assertEquals(ANN, lastSms().getDestinationAddress());
		assertEquals("Driving, will reply soon", lastSms().getText());
		assertNull(title(2));
	}

	@Test
	public void autoControlAnswersOnlySelectedContactsAndWaitsForTheCharger() throws Exception {
		// The bean is edited on the live singleton, so the service sees it with no screen or
		// restart.
		AutoControlCallBean calls = profile.getAutoControlCallBean();
		calls.setEnabled(true);
		calls.setContactFlag(true);
		// "7" is Ann's contact id in the test provider; 5559999 matches no contact, so no
		// countdown starts.
		calls.getSelectedContacts().add("7");
		phone(CALL_STATE_RINGING, "5559999");
		assertNull(title(2));
		// Going idle ends the first call before the second one rings.
		phone(android.telephony.TelephonyManager.CALL_STATE_IDLE, null);

		calls.setChargerDockConnected(true);
		phone(CALL_STATE_RINGING, ANN);
		// Ann is selected, but the charger condition fails because PhoneHost leaves the battery
		// unplugged.
		assertNull(title(2));
	}
}
