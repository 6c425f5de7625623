/*
 * Receives broadcasts for call state, incoming SMS, power connect and disconnect, boot and package
 * replacement, plus the app's own trigger and cancel actions, and turns each into an Intent for
 * ProxyService or, on boot, also ControllerService. Call state is watched by a PhoneStateListener
 * held in a static field, which compares each new state with the one saved in SettingsManager.
 * Power connect, the trigger action and boot start a repeating battery-check alarm. Power
 * disconnect and the cancel action stop that alarm, ask ProxyService to cancel the battery alert
 * and reset the alerted flag.
 */
package com.ixtevan.sstatusbar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixtevan.service.ControllerService;
import com.ixtevan.service.ProxyService;
import com.ixtevan.util.Constants;
import com.ixtevan.util.SettingsManager;

public class ControlReceiver extends BroadcastReceiver{

	ControllerService mService;
	boolean mBound = false;
	private AlarmManager alarm;
	/**
	 * Static, so a later broadcast can unregister the listener an earlier one registered; the
	 * listener keeps the Context and SettingsManager of the broadcast that created it.
	 */
	private static PhoneStateListener callStateListener;

	@Override
	public void onReceive(final Context ctx, Intent intent) {
		final SettingsManager settings = new SettingsManager(ctx);

		alarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent bPendingIntent;
		Intent batteryIntent = new Intent(ctx.getApplicationContext(), ProxyService.class);
		batteryIntent.putExtra("actionType", Constants.ACTION_START_BATTERY_CHECK);
		// Fetched on every broadcast; FLAG_UPDATE_CURRENT keeps the one behind a running alarm valid.
		// AlarmManager.cancel matches by an equal intent, so this one cancels that alarm too.
		bPendingIntent = PendingIntent.getService(ctx.getApplicationContext(), 99, batteryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if(intent.getAction().equals("android.intent.action.PHONE_STATE")){
			TelephonyManager telephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// The stored call state makes each transition report once. Idle reports the end only
			// after ringing or off-hook; off-hook reports active after ringing or idle; ringing
			// reports only from idle. The new state is saved after every case. Only the newest
			// listener stays registered.
			if (callStateListener != null) telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
			callStateListener = new PhoneStateListener() {
				public void onCallStateChanged(int state, String incomingNumber) {

					// Example for an incoming call that is answered and hung up, starting from
					// idle: ringing sends "ringing", off-hook sends "active", idle sends
					// "disconnected", and each is sent once.
					switch(state){
					case TelephonyManager.CALL_STATE_IDLE:
						if(settings.getLocalCallState() == TelephonyManager.CALL_STATE_RINGING || settings.getLocalCallState() == TelephonyManager.CALL_STATE_OFFHOOK){
							Log.d("Call State", "Call Disconnected");
							Intent proxyIntent = new Intent(ctx, ProxyService.class);
							proxyIntent.putExtra("isActive", false);
							proxyIntent.putExtra("actionType", Constants.ACTION_TYPE_CALL);
							ctx.startService(proxyIntent);
						}
						settings.setLocalCallState(TelephonyManager.CALL_STATE_IDLE);
						break;

					case TelephonyManager.CALL_STATE_OFFHOOK:
						if(settings.getLocalCallState() == TelephonyManager.CALL_STATE_RINGING || settings.getLocalCallState() == TelephonyManager.CALL_STATE_IDLE){
							Log.d("Call State", "Call Active");
							Intent proxyIntent = new Intent(ctx, ProxyService.class);
							// Only the active and ringing messages carry callState and
							// phoneNumber; the disconnect message sends isActive false alone.
							proxyIntent.putExtra("callState", state);
							proxyIntent.putExtra("isActive", true);
							proxyIntent.putExtra("phoneNumber",incomingNumber);
							proxyIntent.putExtra("actionType", Constants.ACTION_TYPE_CALL);
							ctx.startService(proxyIntent);
						}
						settings.setLocalCallState(TelephonyManager.CALL_STATE_OFFHOOK);
						break;


					case TelephonyManager.CALL_STATE_RINGING:
						if(settings.getLocalCallState() == TelephonyManager.CALL_STATE_IDLE){
							Log.d("Call State", "Call Ringing");
							Intent proxyIntent = new Intent(ctx, ProxyService.class);
							proxyIntent.putExtra("callState", state);
							proxyIntent.putExtra("isActive", true);
							proxyIntent.putExtra("phoneNumber",incomingNumber);
							proxyIntent.putExtra("actionType", Constants.ACTION_TYPE_CALL);
							ctx.startService(proxyIntent);
						}
						settings.setLocalCallState(TelephonyManager.CALL_STATE_RINGING);
						break;
					}
				}
			};
			telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} else if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
			// Without extras or a pdus entry, nothing is sent.
			final Bundle bundle = intent.getExtras();
			String msg_from="",msg_body="";
			if (bundle != null) {
				final Object[] pdusObj = (Object[]) bundle.get("pdus");
				if(pdusObj!=null){
					SmsMessage[] msgs = new SmsMessage[pdusObj.length];
					// A long message arrives as several PDUs: their bodies are joined in order
					// into one text, the sender of the last PDU is kept, and one SMS intent is
					// sent after the loop.
					for (int i = 0; i < msgs.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]); 
						msg_from = msgs[i].getOriginatingAddress();
						msg_body +=msgs[i].getMessageBody().toString();
					}

					Intent proxyIntent = new Intent(ctx, ProxyService.class);
					proxyIntent.putExtra("actionType", Constants.ACTION_TYPE_SMS);
					proxyIntent.putExtra("phoneNumber", msg_from);
					proxyIntent.putExtra("msgContent", msg_body);
					ctx.startService(proxyIntent);
				}
			}
		}else if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) || intent.getAction().equals(Constants.TRIGGER_ACTION)){
			Log.d("POWER","Connected");
			// Starts now and repeats about every 1000*60*2 = 120000 ms, two minutes; because the
			// alarm is inexact, the system may shift firings, and RTC_WAKEUP wakes the device for
			// them.
			alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System
					.currentTimeMillis(), 1000*60*2, bPendingIntent);
		}else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) || intent.getAction().equals(Constants.CANCEL_ACTION)){
			// Cancelling first stops further battery checks, and then ProxyService is told to drop
			// the alert and the stored alerted flag is cleared.
			alarm.cancel(bPendingIntent);
			Intent proxyIntent = new Intent(ctx, ProxyService.class);
			Log.d("POWER","Disconnected");
			proxyIntent.putExtra("actionType", Constants.ACTION_CANCEL_BATTERY_ALERT);
			ctx.startService(proxyIntent);
			new SettingsManager(ctx).setBatteryAlerted(false);
		}else if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			// Alarms do not survive a reboot, so the battery check is scheduled again here and
			// ControllerService is started.
			alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000*60*2, bPendingIntent);
			ctx.startService(new Intent(ctx, ControllerService.class));
		}else if(intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")){
			Intent proxyIntent = new Intent(ctx, ProxyService.class);
			Log.d("PACKAGE","Package Updated");
			proxyIntent.putExtra("actionType", Constants.ACTION_PACKAGE_UPDATED);
			// Forwards the app-update notice to ProxyService as an action type, with no other
			// extras.
			ctx.startService(proxyIntent);
		}
	}
}
