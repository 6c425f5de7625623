/*
 * Maps numeric gesture and action ids to display labels and carries out actions on phone audio,
 * calls and SMS through the Android audio, telecom and SMS services. A single instance built by
 * getInstance holds the state that spans actions: the ringer mode and volume recorded before a
 * call, the running vibrator, the SMS text and number, and the media volume steps. Callers set
 * that state through the setters, then call performAction with an action id; it branches to
 * private helpers such as changeTrack, answerPhoneHeadsethook, endCall and sendSMS and returns the
 * action's label. resetRingerMode undoes ringer changes and re-records the current ringer state
 * for the next call.
 */
package com.ixtevan.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ActionMapperUtil {
	/**
	 * Gesture ids form a namespace separate from the action ids below, and numbers overlap across
	 * the two sets: 17 is both ON_CALL_SHAKE and INCREASE_RINGER. A stored id therefore means
	 * nothing without knowing which set it came from.
	 */
	public static final int GESTURE_1_SWIPE = 1;
	public static final int GESTURE_2_SWIPE = 2;
	public static final int GESTURE_1_SWIPE_HOLD = 3;
	public static final int GESTURE_2_SWIPE_HOLD = 4;
	public static final int IN_POCKET = 5;
	public static final int OUT_POCKET = 6;
	public static final int ON_FLIP = 7;
	public static final int ON_INCOMING_CALL = 8;
	public static final int ON_INCOMING_SMS = 9;
	public static final int ON_CALL_SHAKE = 17;
	public static final int ON_MEDIA_SHAKE = 16;

	/**
	 * Action ids passed to performAction and used as keys of getActionIdNamePair.
	 */
	public static final int NO_ACTION = 23;
	public static final int MEDIA_PAUSE = 1;
	public static final int MEDIA_NEXT = 2;
	public static final int MEDIA_PREVIOUS = 3;
	public static final int MEDIA_INCREASE_VOL = 4;
	public static final int MEDIA_DECREASE_VOL = 5;
	public static final int ANSWER_CALL = 6;
	public static final int ANSWER_CALL_ON_SPEAKER = 7;
	public static final int REJECT_CALL = 8;
	public static final int REPLY_SMS = 24;
	public static final int REJECT_CALL_WITH_SMS = 9;
	public static final int INCREASE_RINGER = 17;
	public static final int DECREASE_RINGER = 18;
	public static final int SILENT_RINGER = 16;
	public static final int VIBRATE_RINGER = 19;
	public static final int MUTE_UNMUTE_CALL = 20;
	public static final int TOGGLE_SPEAKER_PHONE = 21;
	public static final int TOGGLE_BLUETOOTH_PHONE = 22;

	/**
	 * Lazily created by getInstance and shared by all callers.
	 */
	private static ActionMapperUtil _INSTANCE;
	/**
	 * -999 marks a ringer mode or volume that has not been recorded yet; SILENT_RINGER and
	 * resetRingerMode skip restoring while a field still holds it.
	 */
	private int currentRingerMode = -999;
	private int currentRingerVol = -999;// dummy default
	private boolean isRingerAdjusted;

	private HashMap<Integer, String> gestureIdNamePair;
	private HashMap<Integer, String> actionIdNamePair;
	Context mContext;
	ITelephony mTelephonyService;
	AudioManager mAudioService;
	private String smsContent;
	private String phoneNumber;
	/**
	 * Set by VIBRATE_RINGER and kept so SILENT_RINGER and resetRingerMode can cancel the repeating
	 * vibration.
	 */
	private Vibrator vibrator;
	/**
	 * Media volume steps in stream index units, added to or subtracted from the current
	 * STREAM_MUSIC volume. Both stay 0 until set, so the volume actions then write the volume back
	 * unchanged.
	 */
	private int increaseVolStep;
	private int decreaseVolStep;

	private ActionMapperUtil() {
		super();
	}

	/**
	 * Looks up the telephony binder eagerly, so a reflection failure makes construction, and thus
	 * getInstance, throw AppException.
	 */
	private ActionMapperUtil(Context context) throws AppException {
		this.mContext = context;
		this.mAudioService = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		this.mTelephonyService = getTelephonyService();
	}

	/**
	 * Only the first call's context is kept; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static ActionMapperUtil getInstance(Context context)
			throws AppException {

		if (_INSTANCE == null) {
			_INSTANCE = new ActionMapperUtil(context);
		}
		return _INSTANCE;
	}

	/**
	 * Built once on first call. ON_INCOMING_CALL and ON_CALL_SHAKE share the label "On Incoming
	 * Call", so labels cannot be mapped back to ids one to one.
	 */
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, String> getGestureIdNamePair() {
		if (null == gestureIdNamePair) {
			gestureIdNamePair = new HashMap<Integer, String>();
			gestureIdNamePair.put(GESTURE_1_SWIPE, "1x Swipe");
			gestureIdNamePair.put(GESTURE_2_SWIPE, "2x Swipe");
			gestureIdNamePair.put(GESTURE_1_SWIPE_HOLD, "1x Swipe and Hold");
			gestureIdNamePair.put(GESTURE_2_SWIPE_HOLD, "2x Swipe and Hold");
			gestureIdNamePair.put(IN_POCKET, "In Pocket");
			gestureIdNamePair.put(OUT_POCKET, "Out of Pocket");
			gestureIdNamePair.put(ON_FLIP, "On Flipping");
			gestureIdNamePair.put(ON_INCOMING_CALL, "On Incoming Call");
			gestureIdNamePair.put(ON_INCOMING_SMS, "On Incoming SMS");
			gestureIdNamePair.put(ON_CALL_SHAKE, "On Incoming Call");
			gestureIdNamePair.put(ON_MEDIA_SHAKE, "On Media");
		}
		return gestureIdNamePair;
	}

	/**
	 * Built once on first call; performAction depends on this, since its final lookup reads the
	 * field directly.
	 */
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, String> getActionIdNamePair() {
		if (actionIdNamePair == null) {
			actionIdNamePair = new HashMap<Integer, String>();
			actionIdNamePair.put(NO_ACTION, "No Action");
			actionIdNamePair.put(MEDIA_PAUSE, "Play/Pause Media");
			actionIdNamePair.put(MEDIA_NEXT, "Next Media");
			actionIdNamePair.put(MEDIA_PREVIOUS, "Previous Media");
			actionIdNamePair.put(MEDIA_INCREASE_VOL, "Increase Volume");
			actionIdNamePair.put(MEDIA_DECREASE_VOL, "Decrease Volume");
			actionIdNamePair.put(ANSWER_CALL, "Answer Call");
			actionIdNamePair.put(ANSWER_CALL_ON_SPEAKER,
					"Answer Call on Speaker");
			actionIdNamePair.put(REJECT_CALL, "Reject Call");
			actionIdNamePair.put(REJECT_CALL_WITH_SMS, "Reject Call with SMS");
			actionIdNamePair.put(SILENT_RINGER, "Silent Ringer");
			actionIdNamePair.put(INCREASE_RINGER, "Maximize Ringer");
			actionIdNamePair.put(DECREASE_RINGER, "Minimize Ringer");
			actionIdNamePair.put(VIBRATE_RINGER, "Vibrate Ringer");
			actionIdNamePair.put(MUTE_UNMUTE_CALL, "Mute/Unmute Call");
			actionIdNamePair.put(TOGGLE_SPEAKER_PHONE,
					"Toggle Speaker Phone");
			actionIdNamePair.put(TOGGLE_BLUETOOTH_PHONE,
					"Toggle Bluetooth Phone");
			actionIdNamePair.put(REPLY_SMS, "Reply SMS");

		}
		return actionIdNamePair;
	}

	public boolean isRingerAdjusted() {
		return isRingerAdjusted;
	}

	public void setRingerAdjusted(boolean isRingerAdjusted) {
		this.isRingerAdjusted = isRingerAdjusted;
	}

	public int getCurrentRingerVol() {
		return currentRingerVol;
	}

	public void setCurrentRingerVol(int currentRingerVol) {
		this.currentRingerVol = currentRingerVol;
	}

	public int getCurrentRingerMode() {
		return currentRingerMode;
	}

	public void setCurrentRingerMode(int currentRingerMode) {
		this.currentRingerMode = currentRingerMode;
	}

	public String getSmsContent() {
		return smsContent;
	}

	public void setSmsContent(String smsContent) {
		this.smsContent = smsContent;
	}

	public int getIncreaseVolStep() {
		return increaseVolStep;
	}

	public void setIncreaseVolStep(int increaseVolStep) {
		this.increaseVolStep = increaseVolStep;
	}

	public int getDecreaseVolStep() {
		return decreaseVolStep;
	}

	public void setDecreaseVolStep(int decreaseVolStep) {
		this.decreaseVolStep = decreaseVolStep;
	}

	/**
	 * Runs the action for the given id and returns its label from the action map. The media next,
	 * previous and volume actions only act while music is playing; otherwise the id is replaced by
	 * -50, which has no label, so the method returns null. Ids without a branch, including
	 * NO_ACTION, do nothing and still return their label, or null if unknown. A RemoteException
	 * from the call helpers is wrapped in AppException.
	 */
	public String performAction(int action) throws AppException {
		try {
			// Besides logging, this call builds the action map if needed, which the return at the
			// end reads through the field without a null check.
			Log.d("ACTION",
					"Action Performed: "
							+ getActionIdNamePair().get(action));
			if (action == MEDIA_PAUSE) {
				changeTrack(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			} else if (action == MEDIA_NEXT) {
				if (mAudioService.isMusicActive()) {
					changeTrack(KeyEvent.KEYCODE_MEDIA_NEXT);
				} else {
					// -50 is not a key in the action map, so the returned label becomes null and
					// tells the caller nothing was done.
					action = -50;
				}
			} else if (action == MEDIA_PREVIOUS) {
				if (mAudioService.isMusicActive()) {
					changeTrack(KeyEvent.KEYCODE_MEDIA_PREVIOUS);

				} else {
					action = -50;
				}
			} else if (action == MEDIA_INCREASE_VOL) {
				if (mAudioService.isMusicActive()) {
					adjustMediaVolume(getIncreaseVolStep());
				} else {
					action = -50;
				}
			} else if (action == MEDIA_DECREASE_VOL) {
				if (mAudioService.isMusicActive()) {
					// Negated so adjustMediaVolume subtracts: with volume 5 and a step of 2 it
					// sets 3.
					adjustMediaVolume(getDecreaseVolStep() * -1);
				} else {
					action = -50;
				}
			} else if (action == ANSWER_CALL) {
				answerPhoneHeadsethook();
			} else if (action == ANSWER_CALL_ON_SPEAKER) {
				// Answers first, then switches to in-call mode and routes audio to the speaker.
				answerPhoneHeadsethook();
				mAudioService.setMode(AudioManager.MODE_IN_CALL);
				mAudioService.setSpeakerphoneOn(true);
			} else if (action == REJECT_CALL) {
				endCall();
			} else if (action == REJECT_CALL_WITH_SMS) {
				// Uses the SMS text and number set earlier through setSmsContent and
				// setPhoneNumber; nothing is sent while the number is unset.
				endCall();
				sendSMS(getSmsContent(), getPhoneNumber());
			} else if (action == REPLY_SMS) {
				sendSMS(getSmsContent(), getPhoneNumber());
			} else if (action == SILENT_RINGER) {
				if (null != vibrator) {
					vibrator.cancel();
				}
				// Restores the mode recorded before ringing, if any, before muting the ring
				// stream; resetRingerMode later unmutes it.
				if (this.currentRingerMode != -999) {
					mAudioService.setRingerMode(this.currentRingerMode);
				}
				mAudioService.setStreamMute(AudioManager.STREAM_RING, true);
			} else if (action == INCREASE_RINGER) {
				// Percentages of the ring stream maximum: 100 sets the maximum, 50 sets half
				// rounded down.
				this.adjustRingerVolume(100);
			} else if (action == DECREASE_RINGER) {
				this.adjustRingerVolume(50);
			} else if (action == VIBRATE_RINGER) {
				vibrator = (Vibrator) mContext
						.getSystemService(Context.VIBRATOR_SERVICE);
				// The pattern is off 0 ms, on 1000 ms, off 1000 ms; repeat index 0 loops it until
				// cancel() is called.
				long[] pattern = { 0, 1000, 1000 };
				vibrator.vibrate(pattern, 0);
			} else if (action == MUTE_UNMUTE_CALL) {
				// Each toggle reads the current state and writes its inverse, so repeated gestures
				// alternate on and off.
				mAudioService.setMode(AudioManager.MODE_IN_CALL);
				mAudioService
						.setMicrophoneMute(!mAudioService.isMicrophoneMute());
			} else if (action == TOGGLE_SPEAKER_PHONE) {
				mAudioService.setMode(AudioManager.MODE_IN_CALL);
				mAudioService
						.setSpeakerphoneOn(!mAudioService.isSpeakerphoneOn());
			} else if (action == TOGGLE_BLUETOOTH_PHONE) {
				mAudioService.setMode(AudioManager.MODE_IN_CALL);
				mAudioService.setBluetoothScoOn(!mAudioService.isBluetoothScoOn());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return actionIdNamePair.get(action);
	}

	/**
	 * Sets the ring volume to a percent of its maximum using integer arithmetic: with a maximum of
	 * 7, 50 gives 350 / 100 = 3. Passes no flags, so no volume UI is shown.
	 */
	private int adjustRingerVolume(int percent) {
		int max = mAudioService.getStreamMaxVolume(AudioManager.STREAM_RING);
		int cal = max * percent / 100;
		mAudioService.setStreamVolume(AudioManager.STREAM_RING, cal, 0);
		return cal;
	}

	private void sendSMS(String message, String phoneNumber) {
		// The check reads the field while the send uses the argument; performAction passes the
		// field's value for both. No sent or delivery intents are supplied.
		if (!CommonUtil.isNullOrEmpty(this.phoneNumber)) {
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(phoneNumber, null, message, null, null);
		}

	}

	/** ITelephony.endCall is gone from the platform; the telecom service ends the call. */
	private void endCall() throws RemoteException {
		((TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE)).endCall();
	}

	/**
	 * Calls the getITelephony method of the runtime TelephonyManager class through reflection,
	 * forcing access. Any failure, including a missing method, is wrapped in AppException.
	 */
	private ITelephony getTelephonyService() throws AppException {
		ITelephony telephonyService = null;
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony) m.invoke(tm);
		} catch (Exception e) {
			throw new AppException(e);
		}

		return telephonyService;
	}

	/**
	 * Adds step to the current music volume and writes the sum with FLAG_SHOW_UI so the volume
	 * panel appears; returns the computed value.
	 */
	private int adjustMediaVolume(int step) {
		int vol = mAudioService.getStreamVolume(AudioManager.STREAM_MUSIC);
		vol = vol + step;
		mAudioService.setStreamVolume(AudioManager.STREAM_MUSIC, vol,
				AudioManager.FLAG_SHOW_UI);
		return vol;
	}

	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @param phoneNumber
	 *            the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Sends a key press through the audio service: down, a 100 ms pause, then up. If anything
	 * throws, including an interrupted sleep, it falls back to two ordered ACTION_MEDIA_BUTTON
	 * broadcasts carrying the same down and up events.
	 */
	private void changeTrack(int changeType) {

		try {
			handleMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					changeType));
			Thread.sleep(100);
			handleMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, changeType));
		} catch (Exception e) {
			Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
			// Locking on the instance keeps the down/up broadcast pairs from two threads in this
			// fallback from interleaving. The same Intent is reused, with its key extra replaced
			// between sends.
			synchronized (this) {
				i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
						KeyEvent.ACTION_DOWN, changeType));
				mContext.sendOrderedBroadcast(i, null);

				i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
						changeType));
				mContext.sendOrderedBroadcast(i, null);
			}
		}
	}

	/**
	 * Undoes ringer changes: stops vibration, restores the recorded volume and mode when set,
	 * returns audio to normal mode and unmutes the ring stream. It then records the now-current
	 * ring volume and mode, replacing the -999 sentinel, so the next SILENT_RINGER and reset have
	 * values to restore.
	 */
	public void resetRingerMode() {
		if (null != vibrator) {
			vibrator.cancel();
		}
		if (this.currentRingerVol != -999) {
			mAudioService.setStreamVolume(AudioManager.STREAM_RING,
					this.currentRingerVol, 0);
		}
		if (this.currentRingerMode != -999) {
			mAudioService.setRingerMode(this.currentRingerMode);
		}
		mAudioService.setMode(AudioManager.MODE_NORMAL);
		mAudioService.setStreamMute(AudioManager.STREAM_RING, false);
		setCurrentRingerVol(mAudioService
				.getStreamVolume(AudioManager.STREAM_RING));
		setCurrentRingerMode(mAudioService.getRingerMode());
	}

	/**
	 * 
	 * Method to simulate the headset hook button being released (answer call)
	 * followed by the headset being unplugged
	 */
	private void answerPhoneHeadsethook() {

		// Simulate a release of the headset button to pick up the call
		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_HEADSETHOOK));
        // The permission argument limits delivery to receivers holding CALL_PRIVILEGED.
        mContext.sendOrderedBroadcast(buttonUp,
				"android.permission.CALL_PRIVILEGED");

		// Simulate headset to be unplugged
		Intent headSetUnPluggedintent = new Intent(
				Intent.ACTION_HEADSET_PLUG);
		// Registered-only delivery reaches just runtime-registered receivers; state 0 means
		// unplugged.
		headSetUnPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		headSetUnPluggedintent.putExtra("state", 0);
		headSetUnPluggedintent.putExtra("name", "Headset");
		// A failure of this broadcast is logged and ignored so the telecom answer below still
		// runs.
		try {
			mContext.sendOrderedBroadcast(headSetUnPluggedintent, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Nothing answers the headset broadcast on newer platforms; the telecom service does
		((TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
	}

	/**
	 * Dispatch the key event through the audio service (IAudioService.dispatchMediaKeyEvent is
	 * gone from the platform; the broadcast fallback is aborted by HeadsetReceiver)
	 * 
	 * @param keyEvent
	 * @throws Exception
	 */
	private void handleMediaKeyEvent(KeyEvent keyEvent) throws Exception {
		// Exceptions propagate to changeTrack, which then switches to its broadcast fallback.
		mAudioService.dispatchMediaKeyEvent(keyEvent);
	}
}
