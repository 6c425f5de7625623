/*
 * Exercises the smaller screens and receivers: the home-screen widget and profile picker, settings
 * toggles and their effect on gesture feedback from ProxyService, profile backup and restore, the
 * buy screen, the ad banner and the media-button receiver. Fixture supplies the application and a
 * default profile before each test, and other state goes through SettingsManager and the
 * Robolectric shadows. mobileData sets which network the ad code sees. shownAdLayout opens a fresh
 * BatteryAlertActivity, so ad visibility is read from a new screen each time.
 */
package com.ixtevan.sstatusbar;

import static com.ixtevan.sstatusbar.Fixture.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ixtevan.bean.ProfileBean;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.service.ProxyService;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.ActionMapperUtil;
import com.ixtevan.util.ProfileUtil;
import com.ixtevan.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * The selected-profile helper from Fixture, which tests edit before they open screens.
	 */
	private SelectedProfileUtil profile;

	@Before
	public void setUp() throws Throwable {
		profile = Fixture.defaultProfile();
	}

	@Test
	public void widgetShowsSelectedProfileAndPickerSwitchesIt() throws Throwable {
		// A second profile, id 2, named Work, so the picker has two items.
		profile.addProfile(new ProfileBean().setDefaultValues(2, "Work"));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
		// The widget shows the selected profile's name as soon as it is created.
		assertEquals("Default Profile", widgetProfileName(widgets, id));

		Robolectric.setupActivity(ProfileSelectActivity.class);
		// Item 1 is the second entry, the Work profile.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(2, new SettingsManager(app()).getSelectedProfile());
		// Picking updates both the stored selection and the widget's existing view.
		assertEquals("Work", widgetProfileName(widgets, id));
	}

	@Test
	public void settingsShapeGestureFeedback() throws Throwable {
		// Gesture 1 gets an action, so a recognised swipe has something to run and give feedback
		// for.
		profile.getAirOnRPhoneBean().setEnabled(true);
		profile.getAirOnRPhoneBean().getMpActionGestureMapping().put(1, ActionMapperUtil.SILENT_RINGER);
		SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);
		// Each click on a checkbox's row flips it; afterwards vibrate is on while beep and icon
		// are off.
		for (int box : new int[] { R.id.gestureVibrateCheckbox, R.id.gestureBeepCheckbox, R.id.notificationIconCheckbox }) {
			((View) screen.findViewById(box).getParent()).performClick();
		}
		SettingsManager settings = new SettingsManager(app());
		assertTrue(settings.isVibrate());
		assertFalse(settings.isBeep());
		assertFalse(settings.isShowIcon());

		ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		sensors.addSensor(proximity);
		// Binds the controller, starts the service with an active ringing call in its extras, then
		// starts the proxy.
		Fixture.bindController();
		app().startService(new Intent(app(), ProxyService.class).putExtra("actionType", 0).putExtra("isActive", true)
				.putExtra("callState", TelephonyManager.CALL_STATE_RINGING).putExtra("phoneNumber", "5550100"));
		Fixture.startProxy();
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// With the icon setting off, notification 3 carries the place_holder drawable.
		assertEquals(R.drawable.place_holder, shadowOf(notifications).getNotification(3).icon);

		for (float[] window : new float[][] { { 9f }, { 0f, 9f } }) { // a first reading, then a swipe
			for (float value : window) {
				sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { value }).build());
			}
			// Each window is idled for exactly the stored sensor delay, so its readings are
			// decoded before the next window starts.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(settings.getSensorDelay()));
		}
		// Vibrate on gives a single 30 ms pulse for the swipe.
		assertArrayEquals(new long[] { 0, 30, 0 }, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		// With beep off, no tone was played.
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void restoreBringsBackADeletedProfile() throws Throwable {
		profile.addProfile(new ProfileBean().setDefaultValues(2, "Work"));
		SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);
		screen.backupProfiles(null);
		// Backup reports success by toast.
		assertEquals("Profiles backed up", ShadowToast.getTextOfLatestToast());
		// Deleting after the backup leaves the restore as the only way back.
		profile.deleteProfile(2);

		screen.restoreProfiles(null);
		// A successful restore sets RESULT_OK for the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("Work", new ProfileUtil(app()).retrieveProfile(2).getProfileName());
	}

	@Test
	public void restoreWithoutBackupLeavesResultCanceled() throws Throwable {
		SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);
		screen.restoreProfiles(null);
		assertEquals("No backup found to restore.", ShadowToast.getTextOfLatestToast());
		// With nothing to restore, the result stays canceled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void buyShowsSummaryAndCannotConnectWhileUnpaid() {
		// The summary text arrives as an intent extra and is shown in the summary section.
		BuyActivity buy = Robolectric.buildActivity(BuyActivity.class,
				new Intent().putExtra("summaryText", "The free version holds two profiles.")).setup().get();
		Fixture.idle();
		assertEquals(View.VISIBLE, buy.findViewById(R.id.summarylayout).getVisibility());
		assertTrue(((TextView) buy.findViewById(R.id.summaryText)).getText().toString().contains("two profiles"));
		// No billing service answers here, so the connection fails with a toast and the purchase
		// flag stays false.
		buy.performBilling(null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to connect with Google Play"));
		assertFalse(new SettingsManager(app()).isPurchased());
	}

	@Test
	public void adBannerShowsToUnpaidUserWithDataUntilClosed() {
		// Mobile data on and Wi-Fi absent, for a user who has not paid.
		mobileData(true);
		BatteryAlertActivity screen = Robolectric.setupActivity(BatteryAlertActivity.class);
		Fixture.idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.adLayout).getVisibility());
		// The banner view is added as the first child of the ad container.
		assertTrue(((ViewGroup) screen.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);

		// A single ACTION_DOWN on the close view is enough to dismiss the banner.
		screen.findViewById(R.id.adCloseView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// A new screen still hides the banner, so closing is remembered beyond the screen where it
		// happened.
		assertEquals(View.GONE, shownAdLayout());
	}

	@Test
	public void noAdWithoutData() {
		mobileData(false);
		// With neither mobile data nor Wi-Fi, the banner layout is gone.
		assertEquals(View.GONE, shownAdLayout());
	}

	@Test
	public void mediaButtonIsLoggedAndAborted() {
		final boolean[] reachedLower = new boolean[1];
		IntentFilter lowPriority = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		// Lowest priority, so the app's receiver sees the ordered broadcast first.
		lowPriority.setPriority(-1000);
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reachedLower[0] = true;
			}
		}, lowPriority);
		// Sent ordered, so an abort stops it before lower-priority receivers.
		app().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)), null);
		Fixture.idle();
		// The lower receiver never ran, so the broadcast was aborted before reaching it.
		assertFalse(reachedLower[0]);
		// The receiver logs the key code and then the action under the HEADSET tag.
		assertEquals("KeyEvent: " + KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, ShadowLog.getLogsForTag("HEADSET").get(0).msg);
		assertEquals("KeyAction: " + KeyEvent.ACTION_UP, ShadowLog.getLogsForTag("HEADSET").get(1).msg);
	}

	private static void mobileData(boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, state));
		// Wi-Fi info is removed, so only the mobile state decides.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	}

	private static int shownAdLayout() {
		// Built fresh, so the ad state is read from a new screen after any earlier change.
		BatteryAlertActivity screen = Robolectric.setupActivity(BatteryAlertActivity.class);
		Fixture.idle();
		return screen.findViewById(R.id.adLayout).getVisibility();
	}

	/** The profile name on the widget's view, as the home screen shows it. */
	private static String widgetProfileName(ShadowAppWidgetManager widgets, int id) {
		// Reads the view the widget manager holds for this id, which is the last one pushed to it.
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.selectedProfileText)).getText().toString();
	}
}
