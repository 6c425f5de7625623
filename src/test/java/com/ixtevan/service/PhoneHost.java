/*
 * Shared base for the service tests: before each test it resets the app singletons, installs and
 * selects the default profile, sets an unplugged battery and a ring volume, adds sensors,
 * registers a one-contact provider and makes ControllerService bindable; after each test it stops
 * the speech engine and destroys the service. Tests call phone, smsFromAnn or sense to raise
 * device events, and forward stands in for the system by running the main looper and delivering
 * each service start the app queued. The remaining helpers read back notifications, SMS, speech
 * and dialogs, or wait, within a bound, for the app's own threads.
 */
package com.ixtevan.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.ixtevan.TestSupport;
import com.ixtevan.bean.ProfileBean;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

/**
 * The phone the features run on: the app installed with its default profile selected, proximity
 * and accelerometer sensors, an unplugged battery, the ringer on, one contact (Ann, id 7), and the
 * system's part in starting ProxyService and binding ControllerService.
 */
@Config(shadows = PhoneHost.PostedCopies.class)
public abstract class PhoneHost {
	/**
	 * Ann's number is both the caller number the tests use and the phone value in her contact row.
	 */
	protected static final String ANN = "5551234";
	protected Application app;
	protected SelectedProfileUtil profile;
	protected ServiceController<ControllerService> controller;
	protected final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	protected final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	/**
	 * Answers every query with Ann's row when the key is her id or her number, and with an empty
	 * cursor otherwise.
	 */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "data1" });
			// Selection arguments win; without them the key is the last URI segment, as in a
			// contact URI ending in 7.
			String key = args != null ? args[0] : uri.getLastPathSegment();
			if (key.equals("7") || key.equals(ANN)) c.addRow(new Object[] { "7", "Ann", ANN });
			return c;
		}

		/**
		 * The provider must report successful creation to be usable; the write methods change
		 * nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Android's notification service keeps a copy of each posted notification, not the caller's object. */
	@Implements(NotificationManager.class)
	public static class PostedCopies extends ShadowNotificationManager {
		@Implementation
		@Override
		protected void notify(String tag, int id, Notification notification) {
			// Storing a clone means later changes the app makes to its Notification object do not
			// alter what the test reads back.
			super.notify(tag, id, notification.clone());
		}
	}

	@Before
	public void installApp() throws Throwable {
		// Singletons go first, so getInstance below builds a fresh profile store.
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		// Storing the current version code marks the app as already launched.
		new SettingsManager(app).setVersionCode(CommonUtil.getCurrentAppVersion(app));
		profile = SelectedProfileUtil.getInstance(app);
		profile.addProfile(new ProfileBean().setDefaultValues(1, "Default Profile"));
		profile.setSelectedProfile(1);
		battery(0);
		// The default SmsManager shadow can keep the last message across tests, so it is cleared
		// for lastSms to see only this test's messages.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		audio().setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(proximity);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(accel);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Binding ControllerService (ProxyService does) creates it and hands out its LocalBinder.
		controller = Robolectric.buildService(ControllerService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ControllerService.class),
				controller.get().onBind(null));
	}

	@After
	public void stopServices() {
		// The speech engine is stopped before the service is destroyed.
		controller.get().stopSpeechEngine();
		controller.destroy();
	}

	protected void battery(int plugged) {
		// Level 50 with the given plug type; 0 means unplugged.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	/** Runs the main looper, then delivers every service start the app asked for, as Android would. */
	protected void forward() {
		// Idling first delivers pending broadcasts, whose receivers queue the service starts
		// handled below.
		ShadowLooper.idleMainLooper();
		// Looping until the queue is empty also handles starts queued while earlier starts ran,
		// since the looper idles after each one.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			// Each ProxyService start gets a new instance, while ControllerService starts go to
			// the one instance already bound; other components are skipped.
			if (i.getComponent().getClassName().equals(ProxyService.class.getName()))
				Robolectric.buildService(ProxyService.class, i).create().startCommand(0, 1);
			else if (i.getComponent().getClassName().equals(ControllerService.class.getName()))
				controller.get().onStartCommand(i, 0, 1);
		}
	}

	protected void phone(int state, String number) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
		// The broadcast reaches the app's receiver when forward idles the looper.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		forward();
	}

	/** An SMS arrives from Ann: an SMS-DELIVER PDU with the 7-bit text "Hello". */
	protected void smsFromAnn() {
		String hex = "00040781551532F4000042101021436500" + "05C8329BFD06";
		// Each pair of hex characters is parsed in base 16 into one byte, so the array holds half
		// as many bytes as characters.
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++)
			pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		// The PDU is sent as a one-element array under the pdus extra, the form SMS_RECEIVED uses.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }));
		forward();
	}

	/** One sensor reading, then a second passes (longer than the 900 ms gesture window). */
	protected void sense(Sensor sensor, float... values) {
		// The current elapsed-realtime timestamp lets the app compare readings against the device
		// clock.
		shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
						.setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Installs a package and registers it as a launcher activity, so apps that query launcher
	 * intents find it with its label.
	 */
	protected void installLauncherApp(String pkg, String label) {
		ApplicationInfo info = new ApplicationInfo();
		info.packageName = pkg;
		info.nonLocalizedLabel = label;
		info.sourceDir = "/data/app/" + pkg + ".apk";
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = info;
		shadowOf(app.getPackageManager()).installPackage(pi);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Main";
		ri.activityInfo.applicationInfo = info;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
	}

	protected AudioManager audio() {
		return app.getSystemService(AudioManager.class);
	}

	protected ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	protected Notification notification(int id) {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
	}

	protected String title(int id) {
		Notification n = notification(id);
		// Joins title and text as "title: text", such as "Click here to cancel: Auto Call Control
		// in 10 secs"; null when no notification has that id.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** Taps a notification: its content intent starts the service it names. */
	protected void tap(int id) throws Exception {
		// The intent is sent and forward then delivers the start it queued.
		notification(id).contentIntent.send();
		forward();
	}

	/** The newest TTS engine reports it is ready (the host's engine never does so by itself). */
	protected TextToSpeech ttsReady() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Calling the init listener directly stands in for the engine finishing its setup.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	protected static String spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Null when no engine has been created yet.
		return tts == null ? null : shadowOf(tts).getLastSpokenText();
	}

	protected static void pick(String label) {
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Clicks every item whose text matches; when none does, nothing happens.
		for (int i = 0; i < list.getCount(); i++)
			if (label.equals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(null, i, i);
	}

	/** Waits (bounded) for the threads owner started (countdowns, the app list loader) to end. */
	protected static void joinThreadsOf(Class<?> owner, long ms) throws InterruptedException {
		// Matches the owner's nested and anonymous Thread classes; each join waits up to ms, so
		// the total wait can add up.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(owner.getName() + "$")) t.join(ms);
	}

	/** Adds Ann on a contact section: its add button opens the picker, which answers with her row. */
	protected void pickAnn(android.app.Activity screen) {
		screen.findViewById(R.id.contactSelectionSection).performClick();
		((android.view.ViewGroup) screen.findViewById(R.id.hiddenContactsSection)).getChildAt(2).performClick();
		// The picker's result is a phone URI ending in 7, which the test provider resolves to Ann
		// by its last segment.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), android.app.Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
	}

	/** Waits (bounded) until check holds; for work the app runs on its own threads. */
	protected static void await(long ms, java.util.function.BooleanSupplier check) throws InterruptedException {
		// The deadline is in nanoseconds, so ms is multiplied by 1000000; on timeout it returns
		// quietly and the caller's assertion fails.
		for (long end = System.nanoTime() + ms * 1000000; !check.getAsBoolean() && System.nanoTime() < end;) {
			Thread.sleep(20);
			// Each pass also idles the main looper, so work the threads post there runs.
			ShadowLooper.idleMainLooper();
		}
	}
}
