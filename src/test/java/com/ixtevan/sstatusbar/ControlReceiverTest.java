/*
 * Sends system broadcasts through the application, idling the main looper after each, and then
 * reads back the recorded service starts and scheduled alarms. The first test checks that each
 * forwarded event becomes a ProxyService start with an actionType, plus a phoneNumber for the call
 * and the SMS. It also checks that boot schedules a repeating alarm and starts ControllerService.
 * The second test counts call-state listeners through a telephony shadow installed by the class's
 * Config annotation.
 */
package com.ixtevan.sstatusbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixtevan.TestSupport;
import com.ixtevan.service.ControllerService;
import com.ixtevan.service.ProxyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ControlReceiverTest.CallStateListeners.class)
public class ControlReceiverTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read after broadcasts to see which alarms were scheduled or removed.
	 */
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling lets the broadcast be delivered, and lets any work it posts run, before the test
		// inspects services or alarms.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void forwardsBroadcastsToProxyServiceAndRearmsOnBoot() throws Throwable {
		TestSupport.resetSingletons();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// GSM SMS-DELIVER from +31641600986: "How are you?"
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
				new Object[] { hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07") }));
		// Connecting power schedules an alarm, which is fired at once; the disconnect must then
		// remove it.
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		broadcast(new Intent("android.intent.action.MY_PACKAGE_REPLACED"));

		List<Integer> types = new ArrayList<Integer>();
		List<String> numbers = new ArrayList<String>();
		// Drains every recorded service start; each one must target ProxyService.
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) {
			assertEquals(ProxyService.class.getName(), start.getComponent().getClassName());
			types.add(start.getIntExtra("actionType", -1));
			numbers.add(start.getStringExtra("phoneNumber"));
		}
		// The order follows the events: call 0, SMS 1, fired alarm 4, disconnect 5, package
		// replaced 16; the power connect itself adds no start, as the second test also shows.
		assertEquals(List.of(0, 1, 4, 5, 16), types);
		assertEquals("5551234", numbers.get(0));
		assertEquals("+31641600986", numbers.get(1));
		assertEquals(0, alarms.getScheduledAlarms().size());

		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Boot schedules an alarm that repeats every 120000 ms, two minutes, and whose
		// PendingIntent carries actionType 4, the same type the fired charging alarm produced.
		assertEquals(120000, alarm.getIntervalMs());
		assertEquals(4, shadowOf(alarm.operation).getSavedIntent().getIntExtra("actionType", -1));
		assertEquals(ControllerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void callStatesWhileChargingKeepOneListenerAndTheBatteryAlarm() {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE }) {
			shadowOf(phone).setCallState(state, "5551234");
			broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		}
		// Three call-state broadcasts while charging must leave exactly one call-state listener
		// registered.
		assertEquals(1, ((CallStateListeners) Shadow.extract(phone)).count());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		List<Integer> types = new ArrayList<Integer>();
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) types.add(start.getIntExtra("actionType", -1));
		// Each call state gives one start of type 0, and the alarm still fires afterwards with
		// type 4, so the call broadcasts did not cancel it.
		assertEquals(List.of(0, 0, 0, 4), types);
	}

	/** Robolectric's telephony manager, counting the call state listeners registered with it. */
	@Implements(TelephonyManager.class)
	public static class CallStateListeners extends ShadowTelephonyManager {
		/**
		 * Number of listeners the shadow returns for the LISTEN_CALL_STATE flag, counted by
		 * walking them.
		 */
		int count() {
			int n = 0;
			for (PhoneStateListener l : getListenersForFlags(PhoneStateListener.LISTEN_CALL_STATE)) n++;
			return n;
		}
	}

	/**
	 * Turns a string of hex digit pairs into bytes, two characters per byte; an odd trailing
	 * character is dropped because the length is halved, and a pair that is not hex throws
	 * NumberFormatException.
	 */
	static byte[] hex(String s) {
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// The cast keeps the low eight bits, so "0C" becomes 12 and "F0" (240) is stored as
			// -16.
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
