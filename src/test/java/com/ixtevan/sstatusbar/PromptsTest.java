/*
 * Drives MainActivity under Robolectric through the prompts tied to the launch counter and through
 * the checks that gate the speaking screens. Each test starts from reset singletons and a
 * SettingsManager over the test application, so counters and flags set here are the ones the
 * activity reads. launch() builds a fresh activity and returns only once its profile list holds
 * one row. started() and the shared lastStarted helper read what the activity started, and
 * registerActivity makes chosen implicit intents resolvable, so each test decides which outside
 * apps exist.
 */
package com.ixtevan.sstatusbar;

import static com.ixtevan.sstatusbar.MainActivityTest.lastStarted;
import static com.ixtevan.sstatusbar.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;

import com.ixtevan.TestSupport;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 23 and 24: launch-count prompts, the tutorial, TTS and notification access checks, store links. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

	/**
	 * Built over the same application as the activities, so counts raised here are the ones the
	 * next launch reads.
	 */
	private SettingsManager settings;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		settings = new SettingsManager(RuntimeEnvironment.getApplication());
		// An installed, already updated app: launches take the counted path.
		settings.setVersionCode(CommonUtil.getCurrentAppVersion(RuntimeEnvironment.getApplication()));
	}

	private MainActivity launch() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Blocks until one profile row is shown, so callers act only after the activity's startup
		// work has drawn it.
		waitFor(() -> ((LinearLayout) a.findViewById(R.id.profileListSection)).getChildCount() == 1);
		return a;
	}

	private static boolean started(Activity a, String className) {
		// Consumes the started-activity queue as it goes: it stops at the first match and leaves
		// later intents queued, and it empties the queue when nothing matches.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			// Implicit intents have no component and are skipped.
			if (i.getComponent() != null && className.equals(i.getComponent().getClassName())) return true;
		}
		return false;
	}

	private static void registerActivity(String action, String scheme) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) filter.addDataScheme(scheme);
		// Any component name works here; it only has to exist in the shadow package manager so the
		// filter has an activity to belong to.
		ComponentName handler = new ComponentName("com.example.handler", "com.example.handler.Handler");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(handler);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(handler, filter);
	}

	@Test
	public void launchCountOpensTutorialThenBuyThenRatePromptWithWebFallback() throws Exception {
		// The first counted launch opens the tutorial and leaves the counter at 1.
		assertTrue(started(launch(), HelpActivity.class.getName()));
		assertEquals(1, settings.getAppLaunchCount());

		while (settings.getAppLaunchCount() < 24) settings.incrementAppLaunchCount();
		// With the counter raised to 24 before it, the next launch opens the buy screen.
		assertTrue(started(launch(), BuyActivity.class.getName()));

		while (settings.getAppLaunchCount() < 29) settings.incrementAppLaunchCount();
		// With the counter raised to 29 before the launch, the rate prompt is among the shown
		// dialogs.
		MainActivity a = launch();
		AlertDialog rate = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// If several dialogs match, the last one shown is kept; if none match, rate stays null
			// and the click below fails the test.
			if (d instanceof AlertDialog && "Rate & Comment".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) rate = (AlertDialog) d;
		}
		// No store app: the market link fails and the web page opens instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		registerActivity(Intent.ACTION_VIEW, "http");
		lastStarted(a);
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main thread before the assertions read it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isRated());
		assertEquals("http://play.google.com/store/apps/details?id=com.ixtevan.smartcontrols",
				lastStarted(a).getDataString());
	}

	@Test
	public void speakingScreensCheckTtsThenNotificationAccess() throws Exception {
		// Marks the device as having a phone before the launch.
		settings.setPhonePresent(true);
		MainActivity a = launch();
		lastStarted(a);

		// No TTS engine answers the check: the install offer, and no store to install from.
		a.launchSpeakingPhoneActivity(null);
		// The install offer is the latest alert dialog.
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("There's no play store found on your device!", ShadowToast.getTextOfLatestToast());

		// An engine's check activity answers CHECK_VOICE_DATA_PASS: the speaking screen opens.
		registerActivity(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, null);
		a.launchSpeakingPhoneActivity(null);
		// The check is started for a result, so the test must hand the answer back itself.
		Intent check = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		lastStarted(a);
		// Delivers the pass code as the result for that check intent; TTS is then recorded as
		// present and the speaking screen opens.
		shadowOf(a).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertTrue(settings.isTtsPresent());
		assertEquals(SpeakingModeActivity.class.getName(), lastStarted(a).getComponent().getClassName());

		// Speaking notifications need the notification listener turned on first.
		a.launchSpeakingNotifyActivity(null);
		AlertDialog access = ShadowAlertDialog.getLatestAlertDialog();
		// Without the listener enabled, the access dialog is shown instead of the screen.
		assertEquals("Notification Listener", shadowOf(access).getTitle().toString());
		access.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", lastStarted(a).getAction());
		// Lists the app's notification service as an enabled listener, which the second attempt
		// accepts.
		Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
				"com.ixtevan.smartcontrols/com.ixtevan.service.NotificationService");
		a.launchSpeakingNotifyActivity(null);
		assertEquals(SpeakingNotifyActivity.class.getName(), lastStarted(a).getComponent().getClassName());
	}
}
