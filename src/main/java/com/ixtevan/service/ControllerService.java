/*
 * Runs as a background Android service that reacts to media playback, phone calls, SMS, spoken
 * notifications and the battery level, as configured in the selected profile. A Timer task polls
 * every 5 seconds whether music is playing. It starts or stops proximity and shake listening to
 * match, with a 120-second grace period before stopping. Proximity readings are grouped into timed
 * windows, and handleProximityChanges maps them to actions through actionMapper. Calls and SMS
 * arrive through performCallHandling and performSmsHandling, which may start speech, shake
 * listening, countdown threads or the proximity sensor. Fields are shared between the main thread,
 * the Timer thread, tiltThread and worker threads. onCreate and initObjects must run before the
 * rest, and stopThis ends the service once no profile feature needs it.
 */
package com.ixtevan.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixtevan.bean.ContactsBean;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.sstatusbar.MainActivity;
import com.ixtevan.sstatusbar.SystemAlertActivity;
import com.ixtevan.util.ActionMapperUtil;
import com.ixtevan.util.AppException;
import com.ixtevan.util.AppNotificationManager;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.Constants;
import com.ixtevan.util.ProfileUtil;
import com.ixtevan.util.SettingsManager;
import com.ixtevan.util.ShakeListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ControllerService extends Service {
	private final LocalBinder mBinder = new LocalBinder();
	private ActionMapperUtil actionMapper;
	private SelectedProfileUtil selProfile;
	private AppNotificationManager notificationManager;
	private SettingsManager settings;
	/**
	 * Set by the timer task once proximity listening has started for media playback. It is cleared
	 * when a delayed stop is scheduled or when stopProxSensor runs.
	 */
	private boolean isSensorStarted;
	private boolean isShakeStarted;
	/**
	 * True when the current proximity window's first reading differed from the sensor's max range.
	 * isMaxLast is the same test for the window's last reading.
	 */
	private boolean isMax;
	/**
	 * True while a proximity window is open, so that later events only count toward it instead of
	 * posting another window.
	 */
	private boolean isTracking;
	private boolean isMaxLast;
	/**
	 * Set after the in-pocket action has been evaluated for an incoming call. The pocket check
	 * then runs only once per sensor session.
	 */
	private boolean isRingerAdjusted;
	/**
	 * -1 means no proximity reading has arrived yet in this session.
	 */
	private float currVal = -1;
	private float maxVal;
	/**
	 * Number of proximity readings in the open window. Only proximityWindowRunnable clears it.
	 */
	private long changeCount;
	private AudioManager mAudioService;
	private PowerManager mPowerService;
	private SensorManager mSensor;
	private MediaPlayer mediaPlayer;
	/**
	 * Becomes true in the TextToSpeech onInit callback. It also records that routeChangeReceiver
	 * was registered.
	 */
	private boolean ttsInit;
	private Context mContext;
	private TextToSpeech tts;
	/**
	 * Keeps the caller-name loop in performCallHandling alive. stopSpeechEngine clears it.
	 */
	private boolean running;
	/**
	 * Mirrors the in-progress flag passed to performCallHandling. It is true from the start of a
	 * call until the call-end event.
	 */
	private boolean isCallHandling;
	/**
	 * True when the call state was off-hook, false while an incoming call is still ringing.
	 */
	private boolean isCallActive;
	/**
	 * Set when a shake silenced speech. It stops the caller-name loop from speaking again until
	 * stopShakeListener clears it.
	 */
	private boolean isAdHocShake;
	private ShakeListener mShakeListener;
	private Timer timer;
	private HandlerThread tiltThread;
	/**
	 * The auto-control countdown threads act only while this is true. cancelAutoControl clears it,
	 * and it is reset to true before each countdown starts.
	 */
	private boolean isAutoControlEnabled = true;
	private String currentNPkg = "";
	/**
	 * -999 means no music volume has been saved by speakOutNotify.
	 */
	private int currentMusicVol = -999;
	private NoisyAudioStreamReceiver routeChangeReceiver = new NoisyAudioStreamReceiver();
	/**
	 * Matches only the audio-becoming-noisy broadcast, which is sent when audio output is about to
	 * move back to the speaker.
	 */
	private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	/**
	 * Runs on the Timer thread every 5 s. Stops and delayed stops are posted through h, so they
	 * run on the main thread.
	 */
	private TimerTask asyncTask = new TimerTask() {
		@Override
		public void run() {
			if (selProfile.getAirOnMediaBean().isEnabled()) {
				// Starts the proximity sensor only on the first tick that finds music playing and
				// gesture conditions met. Any pending delayed stop is cancelled first.
				if (mAudioService.isMusicActive() && isMediaGestureEnabled()) {
					if (!isSensorStarted) {
						h.removeCallbacks(stopProxRunnable);
						isSensorStarted = true;
						startProxSensor();
						createGestureNotification("No Action");
					}
				} else {
					// Reached when music stopped or the gesture conditions no longer hold. If
					// gestures are still allowed (for example music paused), the sensor stays on
					// for 120000 ms (2 minutes) behind a tap-to-stop notification. Otherwise the
					// delay stays 0 and it stops at once.
					if (isSensorStarted) {
						int delay = 0;
						if (isMediaGestureEnabled()) {
							// Clearing the flag here means the next tick that sees music again
							// will cancel the pending stop and restart the sensor.
							isSensorStarted = false;
							delay = 120000;
							// Tap notification to stop listening
							Intent i = new Intent(mContext, ProxyService.class);
							i.putExtra("actionType", Constants.ACTION_TYPE_STOP_GESTURE_CONTROL);
							notificationManager.createNotification(i, Constants.INTENT_SERVICE, "Tap to stop listening", "Listening for Gestures", "Listening for Gestures", Constants.NOTIFICATION_ID_GESTURE_CONTROL, false,
									false);
						}
						h.postDelayed(stopProxRunnable, delay);
						stopTiltSensors();
					}
				}
			} else {
				// stopThis stops the service only if no other feature still needs it, so calling
				// it on every tick is harmless.
				stopThis();
			}
			// Shake-on-media counts as configured only when it is enabled and its mapping exists
			// and is not NO_ACTION.
			if (selProfile.getShakeControlBean().isEnabled() && selProfile.getShakeControlBean().getMpActionGestureMapping().get(ActionMapperUtil.ON_MEDIA_SHAKE) != null &&
					selProfile.getShakeControlBean().getMpActionGestureMapping().get(ActionMapperUtil.ON_MEDIA_SHAKE).intValue() != ActionMapperUtil.NO_ACTION) {
				if (mAudioService.isMusicActive()) {
					if (!isShakeStarted) {
						h.removeCallbacks(stopShakeRunnable);
						isShakeStarted = true;

						startShakeListener(false);
					}
				} else {
					// Runs once per playback stop, because isShakeStarted is cleared here. Later
					// silent ticks skip it, leaving the 120-second stop pending.
					int delay = 0;
					if (isShakeStarted) {
						isShakeStarted = false;
						// Tap notification to stop listening
						Intent i = new Intent(mContext, ProxyService.class);
						i.putExtra("actionType", Constants.ACTION_TYPE_STOP_SHAKE_CONTROL);
						notificationManager.createNotification(i, Constants.INTENT_SERVICE, "Tap to stop listening", "Listening for Shakes", "Listening for Shakes", Constants.NOTIFICATION_ID_SHAKE_CONTROL, false, false);
						delay = 120000;
						h.postDelayed(stopShakeRunnable, delay);
					}

				}
			} else {
				stopThis();
			}
		}
	};
	/**
	 * Posted to h so a pending stop can be withdrawn with removeCallbacks when music resumes.
	 */
	Runnable stopProxRunnable = new Runnable() {
		@Override
		public void run() {
			stopProxSensor();
		}
	};
	Runnable stopShakeRunnable = new Runnable() {
		@Override
		public void run() {
			stopShakeListener();
		}
	};
	/**
	 * Ignores focus changes. The same instance must be passed to both requestAudioFocus and
	 * abandonAudioFocus so the request can be released.
	 */
	private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		}
	};// Initiated for focus

	/**
	 * Lets a client in the same process that binds to the service call its public methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public ControllerService getService() {
			return ControllerService.this;
		}
	}

	/**
	 * Loads the profile and helpers but does not start the music-check timer. Only onStartCommand
	 * does.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		initObjects(false);
		return mBinder;
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. The intent may then
	 * be null, which is fine here because it is not read.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		initObjects(false);
		startMusicCheckTimer();
		return START_STICKY;
	}

	/** Function to initialize Assets */
	public void initObjects(boolean forceRestart) {
		try {
			if (forceRestart) {
				new ProfileUtil(mContext).updateAllProfiles(settings.getVersionCode());
			}
			if (forceRestart || selProfile == null) {
				selProfile = SelectedProfileUtil.getInstance(mContext);
			}
			actionMapper = ActionMapperUtil.getInstance(mContext);
			notificationManager = new AppNotificationManager(mContext, Constants.APP_NAME);
			settings = new SettingsManager(mContext);
		} catch (AppException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs asyncTask at once and then every 5000 ms. It returns false without scheduling when a
	 * timer already exists.
	 */
	public boolean startMusicCheckTimer() {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(asyncTask, 0, 5000);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * TimerTask.cancel returns true when it stops further runs. Only then is the Timer cancelled,
	 * purged and cleared.
	 */
	public void stopMusicCheckTimer() {
		if (timer != null) {
			if (asyncTask.cancel()) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}
	}

	/**
	 * Performs one check per call. At 99 or 100 percent on charger it raises the alert once, with
	 * the settings flag latching it. At 98 or below it clears the latch and stops any tone. If the
	 * feature is off or the charger is out, it broadcasts CANCEL_ACTION and tries to stop.
	 */
	@SuppressLint("Wakelock")
	public void startBatteryCheckTimer() {
		if (selProfile.getBatteryAlertBean().isEnabled() && selProfile.getBatteryAlertBean().isUpperLimitFlag() && CommonUtil.isChargerConnected(mContext)) {
			if (CommonUtil.getBatteryPercentage(mContext) >= 99) {// Start alarm if not started yet
				if (!settings.isBatteryAlerted()) {
					settings.setBatteryAlerted(true);
					Intent in = new Intent(mContext, SystemAlertActivity.class);
					in.putExtra("DISPLAY_MESSAGE", "PHONE BATTERY IS FULL!\n\nYou can disconnect your charger now.");
					in.putExtra("DISMISS_MESSAGE", "Dismiss");
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(in);
					// Playback runs on its own thread because MediaPlayer.prepare() is
					// synchronous. The tone plays on the ring stream and loops when the profile's
					// continuous flag is set.
					Thread t = new Thread() {
						@Override
						public void run() {
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
							try {
								mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(selProfile.getBatteryAlertBean().getToneUri()));
								mediaPlayer.prepare();
								mediaPlayer.setLooping(selProfile.getBatteryAlertBean().isContinuos());
								mediaPlayer.start();
							} catch (IllegalArgumentException e1) {
								e1.printStackTrace();
							} catch (SecurityException e1) {
								e1.printStackTrace();
							} catch (IllegalStateException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					};
					t.start();
				}
			} else {
				settings.setBatteryAlerted(false);
				cancelBatteryAlert();
			}
		} else {
			mContext.sendBroadcast(new Intent(Constants.CANCEL_ACTION));
			stopThis();
		}

	}

	/**
	 * Called only from the TTS onInit callback, just before ttsInit becomes true.
	 */
	private void startRouteChangeReceiver() {
		registerReceiver(routeChangeReceiver, intentFilter);
	}

	/**
	 * Relies on ttsInit to know the receiver was registered. stopSpeechEngine calls this before it
	 * clears ttsInit.
	 */
	private void stopRouteChangeReceiver() {
		if (ttsInit) unregisterReceiver(routeChangeReceiver);
	}

	@Override
	public void onDestroy() {
		// -999 is the sentinel the call-end path also stores for ringer mode and volume.
		if (actionMapper != null) {
			actionMapper.setCurrentRingerMode(-999);
			actionMapper.setCurrentRingerVol(-999);
		}
		stopMusicCheckTimer();
		stopProxSensor();
		stopTiltSensors();
		// The tilt listener is unregistered first, so no tilt events are still routed to the
		// looper being quit.
		tiltThread.quit();
		stopShakeListener();
		if (ttsInit) stopSpeechEngine();
	}

	/**
	 * The listener object is kept until stopShakeListener drops it; calls meanwhile just resume it.
	 * So the isAdHoc value of the call that created it applies until the listener is stopped.
	 */
	private void startShakeListener(final boolean isAdHoc) {
		if (!isAdHoc) createShakeNotification("No Action");
		if (mShakeListener == null) {
			mShakeListener = new ShakeListener(mContext);
			mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
				public void onShake() {
					try {
						// An ad-hoc listener only silences speech, when speaking mode or speaking
						// notifications has stop-on-shake enabled.
						if (isAdHoc) {
							if ((selProfile.getSpeakinModeBean().isEnabled() && selProfile.getSpeakinModeBean().isStopOnShake()) ||
									(selProfile.getSpeakingNotifyBean().isEnabled() && selProfile.getSpeakingNotifyBean().isStopOnShake())) {
								isAdHocShake = true;
								stopSpeechEngine();
								stopThis();
							}
						} else {
							// While ringing (call handled but not off-hook), key 17 is used;
							// otherwise key 16. An unset key does nothing.
							if (isCallHandling && !isCallActive) {
								Integer action = selProfile.getShakeControlBean().getMpActionGestureMapping().get(ActionMapperUtil.ON_CALL_SHAKE);
								if (action == null) return;
								actionMapper.performAction(action);
								createShakeNotification(actionMapper.getActionIdNamePair().get(action));
							} else {
								// Volume steps come from the shake profile before the action runs,
								// overriding the steps the gesture path sets from the media
								// profile.
								actionMapper.setIncreaseVolStep(selProfile.getShakeControlBean().getVolIncreaseStep());
								actionMapper.setDecreaseVolStep(selProfile.getShakeControlBean().getVolDecreaseStep());
								Integer action = selProfile.getShakeControlBean().getMpActionGestureMapping().get(ActionMapperUtil.ON_MEDIA_SHAKE);
								if (action == null) return;
								actionMapper.performAction(action);
								createShakeNotification(actionMapper.getActionIdNamePair().get(action));
							}
						}
					} catch (AppException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			mShakeListener.resume();
		}
	}

	/**
	 * Returns early only when there is no nId extra and the package fails the speaking-notify
	 * checks. With an nId present it speaks regardless of those checks.
	 */
	@SuppressLint("NewApi")
	public void talkNotify(Intent intent) {
		String nPackage = intent.getStringExtra("nPackage");
		if (intent.getIntExtra("nId", -1) == -1 && !isSpeakingNotifyEnabled(nPackage)) return;
		int nCount = intent.getIntExtra("nCount", 0);
		String tickerText = intent.getStringExtra("tickerText");
		if (nPackage != currentNPkg) {
			currentNPkg = nPackage;
			// Example: nCount 3 from an app named Mail gives "3 notification from Mail.". With
			// content reading on, the ticker text is appended with no space. An nCount of 0 leaves
			// the count empty.
			String count = "";
			if (nCount > 0) {
				count = String.valueOf(nCount);
			}
			String message = count.concat(" notification from ").concat(CommonUtil.getAppName(getPackageManager(), nPackage).concat("."));
			if (tickerText != null && selProfile.getSpeakingNotifyBean().isReadNotificationContent()) {
				message = message.concat(tickerText);
			}
			speakOutInit(message, 0.8f);
		}
	}

	/**
	 * Follows the same gate as the other feature checks. It needs the feature enabled and the
	 * package selected, then a charger or dock if that option is set, then the current route in
	 * the selected list if route filtering is on. Example: route filtering with list [8] and a
	 * wired headset gives true.
	 */
	private boolean isSpeakingNotifyEnabled(String packageName) {
		boolean status = false;
		if (selProfile.getSpeakingNotifyBean().isEnabled() && selProfile.getSpeakingNotifyBean().getSelectedPkgList().contains(packageName)) {
			status = true;
			if (selProfile.getSpeakingNotifyBean().isChargerDockConnected()) {
				if (!CommonUtil.isChargerConnected(mContext) && !CommonUtil.isDockConnected(mContext)) {
					status = false;
				} else {
					status = true;
				}
			}
			if (status && selProfile.getSpeakingNotifyBean().isRouteFlag()) {
				status = selProfile.getSpeakingNotifyBean().getSelectedRouteList().contains(getMediaRouting());
			}
		}
		return status;
	}

	/**
	 * Dropping the listener makes the next startShakeListener build a new one with its own isAdHoc
	 * value. Clearing isAdHocShake lets the caller-name loop speak again. Every exception is
	 * swallowed, including one from notificationManager not yet being set.
	 */
	public void stopShakeListener() {
		try {
			isAdHocShake = false;
			if (mShakeListener != null) mShakeListener.pause();
			mShakeListener = null;
			isShakeStarted = false;
			notificationManager.cancelNotification(Constants.NOTIFICATION_ID_SHAKE_CONTROL);
		} catch (Exception e) {
			// Ignore Exception
		}
	}

	/**
	 * Always stops ProxyService. The service stops itself only when three things hold:
	 * shake-on-media is unset or NO_ACTION, air-on-media is disabled, and the battery alert cannot
	 * fire (charger out, or alert or upper limit off).
	 */
	private void stopThis() {
		stopService(new Intent(mContext, ProxyService.class));
		if ((!selProfile.getShakeControlBean().isEnabled() || selProfile.getShakeControlBean().getMpActionGestureMapping().get(ActionMapperUtil.ON_MEDIA_SHAKE) == null ||
				selProfile.getShakeControlBean().getMpActionGestureMapping().get(ActionMapperUtil.ON_MEDIA_SHAKE).intValue() == ActionMapperUtil.NO_ACTION) && !selProfile.getAirOnMediaBean().isEnabled() &&
				(!CommonUtil.isChargerConnected(mContext) ||
						(!selProfile.getBatteryAlertBean().isEnabled() || !selProfile.getBatteryAlertBean().isUpperLimitFlag()))) {
			stopSelf();
		}

	}

	/** Function to get media gesture status */
	private boolean isMediaGestureEnabled() {
		boolean status = false;
		// With the screen off, gestures are considered only when the profile's screen-off flag is
		// set. A running service from a selected package is also required.
		if (mPowerService.isScreenOn() || selProfile.getAirOnMediaBean().isScreenOffFlag()) {
			if (!isServiceActive()) return status;
			status = true;
			try {
				if (selProfile.getAirOnMediaBean().isChargerDockConnected()) {
					if (!CommonUtil.isChargerConnected(mContext) && !CommonUtil.isDockConnected(mContext)) {
						status = false;
					} else {
						status = true;
					}
				}
				if (status && selProfile.getAirOnMediaBean().isRouteFlag()) {
					status = selProfile.getAirOnMediaBean().getSelectedRouteList().contains(getMediaRouting());
				}
				// Waits 100 ms for tilt readings, which arrive on tiltThread. The angle matches
				// within 10 degrees either side of the from/to range. Example: from 30, to 60,
				// currAccVal -25 gives 60 >= 15 and 30 <= 35, so true. A reading of 75 fails 60 >=
				// 65.
				if (status && selProfile.getAirOnMediaBean().isInclinedFlag()) {
					startTiltSensors();
					Thread.sleep(100);
					// Tilt sensors keep running while the angle is within range
					if (Math.abs(selProfile.getAirOnMediaBean().getToAngle()) >= (Math.abs(currAccVal) - 10) &&
							Math.abs(selProfile.getAirOnMediaBean().getFromAngle()) <= (Math.abs(currAccVal) + 10)) {
						status = true;
					} else {
						status = false;
						stopTiltSensors();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * Same checks as the media version, using the incoming-call profile. Here the tilt sensors are
	 * stopped after every check, in range or not.
	 */
	private boolean isRPhoneGestureEnabled() {
		boolean status = false;
		if (selProfile.getAirOnRPhoneBean().isEnabled()) {
			status = true;
			if (selProfile.getAirOnRPhoneBean().isChargerDockConnected()) {
				if (!CommonUtil.isChargerConnected(mContext) && !CommonUtil.isDockConnected(mContext)) {
					status = false;
				} else {
					status = true;
				}
			}
			if (status && selProfile.getAirOnRPhoneBean().isRouteFlag()) {
				status = selProfile.getAirOnRPhoneBean().getSelectedRouteList().contains(getMediaRouting());
			}
			if (status && selProfile.getAirOnRPhoneBean().isInclinedFlag()) {
				try {
					startTiltSensors();
					Thread.sleep(100);
					if (Math.abs(selProfile.getAirOnRPhoneBean().getToAngle()) >= (Math.abs(currAccVal) - 10) &&
							Math.abs(selProfile.getAirOnRPhoneBean().getFromAngle()) <= (Math.abs(currAccVal) + 10)) {
						status = true;
					} else {
						status = false;
					}
					stopTiltSensors();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return status;
	}

	/**
	 * Same checks for the active-call profile, also stopping the tilt sensors after the angle
	 * check.
	 */
	private boolean isAPhoneGestureEnabled() {
		boolean status = false;
		if (selProfile.getAirOnAPhoneBean().isEnabled()) {
			status = true;
			if (selProfile.getAirOnAPhoneBean().isChargerDockConnected()) {
				if (!CommonUtil.isChargerConnected(mContext) && !CommonUtil.isDockConnected(mContext)) {
					status = false;
				} else {
					status = true;
				}
			}
			if (status && selProfile.getAirOnAPhoneBean().isRouteFlag()) {
				status = selProfile.getAirOnAPhoneBean().getSelectedRouteList().contains(getMediaRouting());
			}
			if (status && selProfile.getAirOnAPhoneBean().isInclinedFlag()) {
				try {
					startTiltSensors();
					Thread.sleep(100);
					if (Math.abs(selProfile.getAirOnAPhoneBean().getToAngle()) >= (Math.abs(currAccVal) - 10) &&
							Math.abs(selProfile.getAirOnAPhoneBean().getFromAngle()) <= (Math.abs(currAccVal) + 10)) {
						status = true;
					} else {
						status = false;
					}
					stopTiltSensors();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return status;
	}

	/** Route code: 16 Bluetooth, 8 wired headset, 2 speaker */
	private int getMediaRouting() {
		// Bluetooth A2DP is tested first, so with both outputs connected the route reported is
		// Bluetooth.
		return (mAudioService.isBluetoothA2dpOn()) ? AudioManager.ROUTE_BLUETOOTH_A2DP : (mAudioService.isWiredHeadsetOn()) ? AudioManager.ROUTE_HEADSET : AudioManager.ROUTE_SPEAKER;
	}

	/**
	 * Scans at most 50 running services and returns true as soon as one belongs to a package in
	 * the media profile's selected list.
	 */
	private boolean isServiceActive() {
		boolean status = false;
		ActivityManager am = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(50);
		for (ActivityManager.RunningServiceInfo rsi : rs) {
			if (selProfile.getAirOnMediaBean().getSelectedPkgList().contains(rsi.service.getPackageName())) {
				status = true;
				break;
			}
		}
		return status;
	}

	/**
	 * Resets the window state so a new session's first reading cannot set isMax from a stale
	 * currVal.
	 */
	private void startProxSensor() {
		Log.d("Sensors", "Started");
		isRingerAdjusted = false;
		isMaxLast = false;
		isMax = false;
		isTracking = false;
		currVal = -1;

		mSensor = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// With no Handler argument, events arrive on the main thread. h also runs proximityWindowRunnable there, so the
		// window fields are never touched concurrently.
		mSensor.registerListener(proximityListener, mSensor.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Always cancels the gesture notification and clears isSensorStarted. The listener stays
	 * registered while isCallHandling is true, and at call end performCallHandling clears that
	 * flag before calling this.
	 */
	public void stopProxSensor() {
		new AppNotificationManager(mContext, "").cancelNotification(Constants.NOTIFICATION_ID_GESTURE_CONTROL);
		isSensorStarted = false;
		Log.d("Sensors", "Stopped");
		if (mSensor != null && !isCallHandling) mSensor.unregisterListener(proximityListener);
	}

	private void startTiltSensors() {
		Log.d("Sensors", "Started");
		mSensor = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Both sensors share one listener, which combines the latest values of each. A single
		// unregister call removes both. Readings arrive on tiltThread, so they still come while the
		// caller sleeps, even on the main thread.
		mSensor.registerListener(accelerometerListener, mSensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME, new Handler(tiltThread.getLooper()));
		mSensor.registerListener(accelerometerListener, mSensor.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME, new Handler(tiltThread.getLooper()));
	}

	private void stopTiltSensors() {
		if (mSensor != null) {
			Log.d("Sensors", "Tilt Stopped");
			mSensor.unregisterListener(accelerometerListener);
		}
	}

	/**
	 * The first call only creates the engine. onInit registers the noisy-audio receiver, starts an
	 * ad-hoc shake listener and speaks the first message, unless a call is being handled. Calls
	 * made after creation but before onInit speak nothing. During a call the caller-name loop's
	 * next pass reaches speakOut.
	 */
	private void speakOutInit(final String message, final float speechRate) {
		if (tts == null) {
			tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) { // Called upon initialization
					startRouteChangeReceiver();
					ttsInit = true;
					startShakeListener(true);
					if (!isCallHandling) speakOutNotify(message, speechRate);
				}
			});
			// Outside calls, each finished utterance restores the saved music volume, releases
			// audio focus, shuts the engine down and tries to stop the service. During calls the
			// engine is kept for the 4-second repeats.
			tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
				@Override
				public void onUtteranceCompleted(String utteranceId) {
					if (!isCallHandling) {
						if (currentMusicVol != -999) {
							mAudioService.setStreamVolume(AudioManager.STREAM_MUSIC, currentMusicVol, 0);
						}
						mAudioService.abandonAudioFocus(afChangeListener);
						stopSpeechEngine();
						stopThis();
					}
				}
			});
		}
		if (ttsInit) {
			if (isCallHandling) {
				speakOut(message, speechRate);
			} else {
				speakOutNotify(message, speechRate);
			}
		}
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	private void speakOut(String message, float speechRate) {
		if (tts != null) {
			tts.setSpeechRate(speechRate);
			tts.setLanguage(Locale.US);
			HashMap<String, String> mapParams = new HashMap<String, String>();
			// The deprecated speak API reports utterance completion only when an utterance id is
			// given.
			mapParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(1));
			mapParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));
			if (!tts.isSpeaking()) {
				tts.speak(message, TextToSpeech.QUEUE_FLUSH, mapParams);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private void speakOutNotify(String message, float speechRate) {
		if (tts != null && mAudioService.getRingerMode() != AudioManager.RINGER_MODE_SILENT && mAudioService.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
			int result = mAudioService.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				createSpeakingNotification();
				currentMusicVol = mAudioService.getStreamVolume(AudioManager.STREAM_MUSIC);
				mAudioService.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioService.getStreamVolume(AudioManager.STREAM_RING), 0);
				tts.setSpeechRate(speechRate);
				tts.setLanguage(Locale.US);
				HashMap<String, String> mapParams = new HashMap<String, String>();
				mapParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(1));
				mapParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
				tts.speak(message, TextToSpeech.QUEUE_ADD, mapParams);
			}
		}
	}

	/**
	 * The shake listener and noisy-audio receiver are stopped only when an engine existed.
	 * ttsInit, running and the speaking notification are reset in every case, which also ends the
	 * caller-name loop.
	 */
	public void stopSpeechEngine() {
		if (tts != null) {
			tts.shutdown();
			tts = null;
			stopShakeListener();
			stopRouteChangeReceiver();
		}
		ttsInit = false;
		running = false;
		new AppNotificationManager(mContext, "").cancelNotification(Constants.NOTIFICATION_ID_SPEAKING_MODE);
		Log.d("TTS", "Speech Engine Stopped");
	}

	@Override
	public void onCreate() {
		// mContext must be set here before any other method runs, since almost all of them use it.
		mContext = getApplicationContext();
		mAudioService = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mPowerService = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Hosts the tilt sensor callbacks so readings keep arriving while a gesture check sleeps.
		tiltThread = new HandlerThread("Tilt");
		tiltThread.start();
	}

	/** Handle changes in proximity sensor */
	protected void handleProximityChanges(long changeCount, boolean isMax, boolean isMaxLast) throws AppException {
		String performedAction = null;

		// Check for call handling
		if (isCallHandling) {
			if (isCallActive) {// Active call
				// "No Action" is set first so the notification still shows listening when the
				// reading count matches no gesture.
				if (isAPhoneGestureEnabled()) {// A Phone gesture enabled
					performedAction = "No Action";
					if (isMax && isMaxLast) { // Check for left(1), right(2) enabling
						if (changeCount == 2) {
							performedAction = actionMapper.performAction(selProfile.getAirOnAPhoneBean().getMpActionGestureMapping().get(ActionMapperUtil.GESTURE_1_SWIPE));
						} else if (changeCount == 4) {
							performedAction = actionMapper.performAction(selProfile.getAirOnAPhoneBean().getMpActionGestureMapping().get(ActionMapperUtil.GESTURE_2_SWIPE));
						}
					} else if (isMax && !isMaxLast) { // Check for left(3), right(4) enabling
						if (changeCount == 3) {
							performedAction = actionMapper.performAction(selProfile.getAirOnAPhoneBean().getMpActionGestureMapping().get(ActionMapperUtil.GESTURE_1_SWIPE_HOLD));
						} else if (changeCount == 5) {
							performedAction = actionMapper.performAction(selProfile.getAirOnAPhoneBean().getMpActionGestureMapping().get(ActionMapperUtil.GESTURE_2_SWIPE_HOLD));
						}
					}
				}
			} else {
				// Incoming call
				if (!isMax && !isMaxLast && !isRingerAdjusted) {
					if (selProfile.getPocketModeBean().isEnabled()) {
						actionMapper.performAction(selProfile.getPocketModeBean().getMpActionGestureMapping().get(ActionMapperUtil.IN_POCKET));
					}
					isRingerAdjusted = true;
				} else if (!isMax && isMaxLast && changeCount == 1 && isRingerAdjusted) {
					if (selProfile.getPocketModeBean().isEnabled()) {
						actionMapper.performAction(selProfile.getPocketModeBean().getMpActionGestureMapping().get(ActionMapperUtil.OUT_POCKET));
					}
				} else if (isMax && !isMaxLast && changeCount == 1) {
					if (selProfile.getFlipModeBean().isEnabled()) {
						actionMapper.setSmsContent(selProfile.getFlipModeBean().getSmsContent());
						actionMapper.performAction(selProfile.getFlipModeBean().getMpActionGestureMapping().get(ActionMapperUtil.ON_FLIP));
					}
					stopProxSensor();
				} else if (isRPhoneGestureEnabled()) {
					performedAction = "No Action";
					actionMapper.setSmsContent(selProfile.getAirOnRPhoneBean().getSmsContent());
					if (isMax && isMaxLast) { // Check for left(1), right(2) enabling
						if (changeCount == 2) {
							performedAction = actionMapper.performAction(selProfile.getAirOnRPhoneBean().getMpActionGestureMapping().get(ActionMapperUtil.GESTURE_1_SWIPE));
						} else if (changeCount == 4) {
							performedAction = actionMapper.performAction(selProfile.getAirOnRPhoneBean().getMpActionGestureMapping().get(ActionMapperUtil.GESTURE_2_SWIPE));
						}
					} else if (isMax && !isMaxLast) { // Check for left(3), right(4) enabling
						if (changeCount == 3) {
							performedAction = actionMapper.performAction(selProfile.getAirOnRPhoneBean().getMpActionGestureMapping().get(ActionMapperUtil.GESTURE_1_SWIPE_HOLD));
						} else if (changeCount == 5) {
							performedAction = actionMapper.performAction(selProfile.getAirOnRPhoneBean().getMpActionGestureMapping().get(ActionMapperUtil.GESTURE_2_SWIPE_HOLD));
						}
					}
				}
			}
		} else {
			// Media gestures use the media profile's volume steps, because the shake path may have
			// changed them.
			actionMapper.setIncreaseVolStep(selProfile.getAirOnMediaBean().getVolIncreaseStep());
			actionMapper.setDecreaseVolStep(selProfile.getAirOnMediaBean().getVolDecreaseStep());
			if (isMax && isMaxLast) { // Check for left(1), right(2) enabling
				if (changeCount == 2) {
					performedAction = actionMapper.performAction(selProfile.getAirOnMediaBean().getMpActionGestureMapping().get(ActionMapperUtil.GESTURE_1_SWIPE));
				} else if (changeCount == 4) {
					performedAction = actionMapper.performAction(selProfile.getAirOnMediaBean().getMpActionGestureMapping().get(ActionMapperUtil.GESTURE_2_SWIPE));
				}
			} else if (isMax && !isMaxLast) { // Check for left(3), right(4) enabling
				if (changeCount == 3) {
					performedAction = actionMapper.performAction(selProfile.getAirOnMediaBean().getMpActionGestureMapping().get(ActionMapperUtil.GESTURE_1_SWIPE_HOLD));
				} else if (changeCount == 5) {
					performedAction = actionMapper.performAction(selProfile.getAirOnMediaBean().getMpActionGestureMapping().get(ActionMapperUtil.GESTURE_2_SWIPE_HOLD));
				}
			}
		}

		createGestureNotification(performedAction);
	}

	/**
	 * If several contacts match, the last row read wins. With no name, the number is spelled out
	 * with spaces, for example "123" becomes "1 2 3 ", so speech reads it digit by digit.
	 */
	public String getDisplayName(String contactNumber) {
		String name = null;
		Cursor contactLookupCursor = mContext.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber)),
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID }, null, null, null);
		while (contactLookupCursor.moveToNext()) {
			name = contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}
		contactLookupCursor.close();
		if (CommonUtil.isNullOrEmpty(name)) {
			name = "";
			for (char st : contactNumber.toCharArray()) {
				name = name.concat(String.valueOf(st)).concat(" ");
			}
			return name;
		}
		return name;
	}

	/**
	 * Tapping sends ACTION_TYPE_STOP_SPEECH to ProxyService.
	 */
	private void createSpeakingNotification() {
		Intent i = new Intent(mContext, ProxyService.class);
		i.putExtra("actionType", Constants.ACTION_TYPE_STOP_SPEECH);
		notificationManager.createNotification(i, Constants.INTENT_SERVICE, "Click here to stop speaking", "Speak Mode Enabled", "Speak Mode Enabled", Constants.NOTIFICATION_ID_SPEAKING_MODE, false, false);
	}

	/**
	 * Null or empty actions post nothing. "No Action" updates the notification without vibration
	 * or beep.
	 */
	private void createGestureNotification(String action) {
		if (!CommonUtil.isNullOrEmpty(action)) {
			Intent i = new Intent(mContext, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationManager.createNotification(i, Constants.INTENT_ACTIVITY, "Last Action: ".concat(action), "Listening for Gestures", "Listening for Gestures", Constants.NOTIFICATION_ID_GESTURE_CONTROL, false, false);
			if (!action.equalsIgnoreCase("No Action")) {
				vibrateAndBeep();
			}
		}
	}

	/**
	 * Same rules as createGestureNotification, on the shake notification id.
	 */
	private void createShakeNotification(String action) {
		if (!CommonUtil.isNullOrEmpty(action)) {
			Intent i = new Intent(mContext, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationManager.createNotification(i, Constants.INTENT_ACTIVITY, "Last Action: ".concat(action), "Listening for Shakes", "Listening for Shakes", Constants.NOTIFICATION_ID_SHAKE_CONTROL, false, false);
			if (!action.equalsIgnoreCase("No Action")) {
				vibrateAndBeep();
			}
		}
	}

	/**
	 * The feedback for a performed gesture or shake: a short buzz and a beep, each when its setting is on.
	 */
	private void vibrateAndBeep() {
		if (settings.isVibrate()) {
			Vibrator vibrator = (Vibrator) mContext.getSystemService(VIBRATOR_SERVICE);
			// No initial delay, a 30 ms buzz and a zero pause. Repeat index -1 plays it once.
			long[] pattern = { 0, 30, 0 };
			vibrator.vibrate(pattern, -1);
		}
		if (settings.isBeep()) {
			int toneDur = 50;
			final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
			tone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, toneDur);
			// Releases the ToneGenerator 10 ms after the 50 ms tone ends.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					tone.release();
				}
			}, toneDur + 10);
		}
	}

	/**
	 * Tapping the notification sends ACTION_TYPE_STOP_AUTO_CONTROL to ProxyService, which can end
	 * the countdown.
	 */
	private void createAutoControlNotification(String title, String subtitle) {
		Intent i = new Intent(mContext, ProxyService.class);
		i.putExtra("actionType", Constants.ACTION_TYPE_STOP_AUTO_CONTROL);
		notificationManager.createNotification(i, Constants.INTENT_SERVICE, title, subtitle, "Auto Responder Enabled", Constants.NOTIFICATION_ID_AUTO_MODE, true, false);
	}

	/**
	 * Example spoken text: "A new message from Ann.The message is hi". The auto-SMS countdown runs
	 * 11 steps from 10 to 0 at 1500 ms, about 16.5 s. After cancellation the remaining steps skip
	 * the sleep and the action, and cancelAutoControl(true) always runs at the end.
	 */
	public void performSmsHandling(final String msgContent, final String number) {
		if (isSpeakingModeEnabledForSms() && number != null) {
			String name = getDisplayName(number);
			String message = "A new message from ".concat(name).concat(".");
			if (selProfile.getSpeakinModeBean().isReadSmsContentFlag()) {
				message = message.concat("The message is ").concat(msgContent);
			}
			speakOutInit(message, 0.8f);
		}
		if (isAutoSmsControlEnabled(number)) {
			Thread callControlThread = new Thread() {
				@Override
				public void run() {
					try {
						for (int i = 10; i >= 0; i--) {
							if (isAutoControlEnabled) {
								createAutoControlNotification("Auto SMS Control in " + i + " secs", "Click here to cancel");
								Thread.sleep(1500);
							}
						}
						if (isAutoControlEnabled) {
							actionMapper.setPhoneNumber(number);
							actionMapper.setSmsContent(selProfile.getAutoControlSMSBean().getSmsContent());
							actionMapper.performAction(selProfile.getAutoControlSMSBean().getMpActionGestureMapping().get(ActionMapperUtil.ON_INCOMING_SMS));
						}
						cancelAutoControl(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (AppException e) {
						e.printStackTrace();
					}
				}
			};
			// Set before the thread starts so an earlier cancellation does not suppress this
			// countdown.
			isAutoControlEnabled = true;
			callControlThread.start();
		}
	}

	/**
	 * The isCallActive parameter means a call is in progress and goes to isCallHandling. The field
	 * of the same name is then set from callState, true only when off-hook. Speech is stopped and
	 * the ringer reset before any new handling.
	 */
	public void performCallHandling(boolean isCallActive, final String number, int callState) {
		isCallHandling = isCallActive;
		stopSpeechEngine();
		actionMapper.resetRingerMode();
		if (isCallHandling) {
			/* Present State */
			actionMapper.setPhoneNumber(number);
			if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
				this.isCallActive = true;
			} else {
				this.isCallActive = false;
			}
			if (isSpeakingModeEnabledForCalls() && !this.isCallActive && number != null) {
				createSpeakingNotification();
				running = true;
				final String name = getDisplayName(number);
				Thread callerNameThread = new Thread() {
					@Override
					public void run() {
						// Repeats the caller's name every 4 s while running. Letters-only names
						// are spoken at 0.8, anything else at 1.5, such as a spelled-out number or
						// a name with a space. When the ring volume is 0 or a shake silenced
						// speech, stopSpeechEngine clears running and the loop ends.
						while (running) {
							if (!isAdHocShake && mAudioService.getStreamVolume(AudioManager.STREAM_RING) > 0) {// Check for current volume to speak
								try {
									if (name.matches("^[a-zA-Z]+$")) {
										speakOutInit(name.concat(" calling"), 0.8f);
									} else {
										speakOutInit(name.concat(" calling"), 1.5f);
									}
									Thread.sleep(4000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								stopSpeechEngine();
							}
						}
					}
				};
				callerNameThread.start();
			}
			// Shake-on-call is only armed while ringing, not off-hook, and only when its mapping
			// is set and not NO_ACTION.
			if (!this.isCallActive && selProfile.getShakeControlBean().isEnabled() && selProfile.getShakeControlBean().getMpActionGestureMapping().get(ActionMapperUtil.ON_CALL_SHAKE) != null &&
					selProfile.getShakeControlBean().getMpActionGestureMapping().get(ActionMapperUtil.ON_CALL_SHAKE).intValue() != ActionMapperUtil.NO_ACTION) {
				startShakeListener(false);
			}
			if (isAutoCallControlEnabled(number)) {
				Thread callControlThread = new Thread() {
					@Override
					public void run() {
						try {
							// Call countdown: 11 steps at 1000 ms, about 11 s, before the mapped
							// incoming-call action.
							for (int i = 10; i >= 0; i--) {
								if (isAutoControlEnabled) {
									createAutoControlNotification("Auto Call Control in " + i + " secs", "Click here to cancel");
									Thread.sleep(1000);
								}
							}
							if (isAutoControlEnabled) {
								actionMapper.setSmsContent(selProfile.getAutoControlCallBean().getSmsContent());
								actionMapper.performAction(selProfile.getAutoControlCallBean().getMpActionGestureMapping().get(ActionMapperUtil.ON_INCOMING_CALL));
							}
							cancelAutoControl(true);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (AppException e) {
							e.printStackTrace();
						}
					}
				};
				isAutoControlEnabled = true;
				callControlThread.start();
			}
			// Pocket or flip modes, or either call gesture profile, need the proximity sensor. The
			// gesture notification is shown only for the gesture profiles.
			boolean proxFlag = false;
			if (selProfile.getFlipModeBean().isEnabled() || selProfile.getPocketModeBean().isEnabled()) {
				proxFlag = true;
			}
			if (isAPhoneGestureEnabled() || isRPhoneGestureEnabled()) {
				proxFlag = true;
				createGestureNotification("No Action");
			}
			if (proxFlag) {
				startProxSensor();
			}
		} else {
			/* State at call end */
			actionMapper.setCurrentRingerMode(-999);
			actionMapper.setCurrentRingerVol(-999);
			stopProxSensor();
			stopTiltSensors();
			stopShakeListener();
			stopThis();
		}
	}

	/**
	 * Adds a contact filter to the usual enable, charger/dock and route gate.
	 */
	private boolean isAutoCallControlEnabled(String number) {
		boolean status = false;
		if (selProfile.getAutoControlCallBean().isEnabled()) {
			status = true;
			if (selProfile.getAutoControlCallBean().isChargerDockConnected()) {
				if (!CommonUtil.isChargerConnected(mContext) && !CommonUtil.isDockConnected(mContext)) {
					status = false;
				} else {
					status = true;
				}
			}
			if (status && selProfile.getAutoControlCallBean().isRouteFlag()) {
				status = selProfile.getAutoControlCallBean().getSelectedRouteList().contains(getMediaRouting());
			}
			if (status && selProfile.getAutoControlCallBean().isContactFlag()) {
				status = isContactSelected(number, selProfile.getAutoControlCallBean().getSelectedContacts());
			}
		}
		return status;
	}

	/**
	 * Compares the trailing-digit min-match forms of the caller's number and each selected
	 * contact's number. An empty or null contact list gives false.
	 */
	private boolean isContactSelected(String number, List<String> contacts) {
		boolean status = false;
		String s1 = PhoneNumberUtils.toCallerIDMinMatch(number);
		if (!CommonUtil.isNullOrEmpty(contacts)) {
			List<ContactsBean> numberList = new ProfileUtil(mContext).getContactDetails(contacts);
			for (ContactsBean contactsBean : numberList) {
				String s2 = PhoneNumberUtils.toCallerIDMinMatch(contactsBean.getNumber());
				if (s1.equals(s2)) {
					status = true;
					break;
				}
			}
		}
		return status;
	}

	/**
	 * Same gate as the call version, using the SMS profile.
	 */
	private boolean isAutoSmsControlEnabled(String number) {
		boolean status = false;
		if (selProfile.getAutoControlSMSBean().isEnabled()) {
			status = true;
			if (selProfile.getAutoControlSMSBean().isChargerDockConnected()) {
				if (!CommonUtil.isChargerConnected(mContext) && !CommonUtil.isDockConnected(mContext)) {
					status = false;
				} else {
					status = true;
				}
			}
			if (status && selProfile.getAutoControlSMSBean().isRouteFlag()) {
				status = selProfile.getAutoControlSMSBean().getSelectedRouteList().contains(getMediaRouting());
			}
			if (status && selProfile.getAutoControlSMSBean().isContactFlag()) {
				status = isContactSelected(number, selProfile.getAutoControlSMSBean().getSelectedContacts());
			}
		}
		return status;
	}

	/**
	 * Requires both speaking mode and its read-caller option before the charger/dock and route
	 * filters apply.
	 */
	private boolean isSpeakingModeEnabledForCalls() {
		boolean status = false;
		if (selProfile.getSpeakinModeBean().isEnabled() && selProfile.getSpeakinModeBean().isReadCallerFlag()) {
			status = true;
			if (selProfile.getSpeakinModeBean().isChargerDockConnected()) {
				if (!CommonUtil.isChargerConnected(mContext) && !CommonUtil.isDockConnected(mContext)) {
					status = false;
				} else {
					status = true;
				}
			}
			if (status && selProfile.getSpeakinModeBean().isRouteFlag()) {
				status = selProfile.getSpeakinModeBean().getSelectedRouteList().contains(getMediaRouting());
			}
		}
		return status;
	}

	/**
	 * Checks only the enable, read-SMS and route settings.
	 */
	private boolean isSpeakingModeEnabledForSms() {
		boolean status = false;
		if (selProfile.getSpeakinModeBean().isEnabled() && selProfile.getSpeakinModeBean().isReadSmsFlag()) {
			status = true;
			if (selProfile.getSpeakinModeBean().isRouteFlag()) {
				status = false;
				if (selProfile.getSpeakinModeBean().getSelectedRouteList().contains(getMediaRouting())) {
					status = true;
				}
			}
		}
		return status;
	}

	/**
	 * Clearing the flag makes a running countdown skip its remaining sleeps and its action. isKill
	 * also asks the service to stop.
	 */
	public void cancelAutoControl(boolean isKill) {
		Log.d("AUTO CONTROL", "Control Cancelled");
		new AppNotificationManager(mContext, "").cancelNotification(Constants.NOTIFICATION_ID_AUTO_MODE);
		isAutoControlEnabled = false;
		if (isKill) stopThis();
	}

	/**
	 * An IllegalStateException from a player in an unusable state is logged and ignored. stopThis
	 * runs either way.
	 */
	public void cancelBatteryAlert() {
		Log.d("Alert Tone", "Ringtone stopped");
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
			} catch (IllegalStateException e) {
				Log.d("ERROR", "Error in Closing Media Player");
			}
		}
		stopThis();
	}

	/**
	 * Each proximity event either opens a tracking window or counts toward the one already open.
	 * The window lasts getSensorDelay() ms. After that, proximityWindowRunnable decodes how many readings arrived and
	 * where they started and ended.
	 */
	SensorEventListener proximityListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// Re-read on every event so a profile change applies to the next reading.
			maxVal = selProfile.getSensorMaxRange();
			if (!isTracking) {
				// isMax is set when the window's first reading differs from the profile's max
				// range. currVal starts at -1 (startProxSensor resets it), so the first event of a
				// session never sets it.
				if (currVal != -1 && maxVal != event.values[0]) {// Check for status
					isMax = true;
				}
				isTracking = true;
				// One runnable is posted per window. Readings during the window only update
				// currVal and changeCount.
				h.postDelayed(proximityWindowRunnable, selProfile.getSensorDelay());
			}
			currVal = event.values[0];
			// This counts every reading in the window, including the one that opened it. Only proximityWindowRunnable
			// resets it to zero.
			changeCount++;
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Created while the service is constructed, so it posts to the main thread. It runs window
	 * ends, delayed stops and the tone release.
	 */
	Handler h = new Handler();
	Runnable proximityWindowRunnable = new Runnable() {
		public void run() {
			// Example with max range 5: readings 0 then 5 in one window, after an earlier reading.
			// isMax is true at the first reading, the count is 2 and the last value equals 5. The
			// window decodes as gesture 1.
			if (maxVal == currVal) isMaxLast = true;
			try {
				handleProximityChanges(changeCount, isMax, isMaxLast);
			} catch (AppException e) {
				e.printStackTrace();
			}
			// The window state is reset after decoding even when an AppException was caught.
			isTracking = false;
			isMax = isMaxLast = false;
			changeCount = 0;
		}
	};
	/**
	 * Latest raw accelerometer and magnetometer values, the 3x3 rotation matrix built from them,
	 * and azimuth/pitch/roll in radians.
	 */
	final float[] mValuesMagnet = new float[3];
	final float[] mValuesAccel = new float[3];
	final float[] mValuesOrientation = new float[3];
	final float[] mRotationMatrix = new float[9];
	/**
	 * Written on tiltThread and read by the thread running a gesture check, so volatile makes each
	 * new angle visible.
	 */
	private volatile long currAccVal;
	SensorEventListener accelerometerListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				System.arraycopy(event.values, 0, mValuesAccel, 0, 3);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				System.arraycopy(event.values, 0, mValuesMagnet, 0, 3);
				break;
			}
			// Each event updates one sensor's copy, then orientation is recomputed from the latest
			// pair.
			SensorManager.getRotationMatrix(mRotationMatrix, null, mValuesAccel, mValuesMagnet);
			SensorManager.getOrientation(mRotationMatrix, mValuesOrientation);
			// Uses pitch in portrait and roll in landscape. Example: a pitch of -0.7854 rad rounds
			// to -45 degrees, and the angle checks compare its absolute value.
			currAccVal = Math.round(Math.toDegrees(mValuesOrientation[1]));
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				currAccVal = Math.round(Math.toDegrees(mValuesOrientation[2]));
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Stops speech when headphones or a Bluetooth output disconnect, so it does not continue
	 * through the speaker.
	 */
	private class NoisyAudioStreamReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				stopSpeechEngine();
			}
		}
	}
}
