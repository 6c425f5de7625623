/*
 * Launches MainActivity under Robolectric and checks first-run state, adding, selecting and
 * deleting profiles, the free version's limit of two profiles, feature switches and the menu. The
 * activity does its profile work on threads that post back to the main looper, so launch(),
 * profile adds and deletes wait through waitFor, which idles the looper and polls for the expected
 * row count or toast. Clicks go through clickText, which finds a view by its label and climbs to
 * the nearest ancestor with a click listener. lastStarted drains the recorded activity starts, so
 * each check sees only what the last action launched.
 */
package com.ixtevan.sstatusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevan.TestSupport;
import com.ixtevan.bean.ProfileBean;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.ProfileUtil;
import com.ixtevan.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Created after the singleton reset and before any launch; tests set device presence or
	 * purchase through it first and read the version and selected profile back afterwards.
	 */
	private SettingsManager settings;

	@Before
	public void setUp() throws Throwable {
		TestSupport.resetSingletons();
		settings = new SettingsManager(RuntimeEnvironment.getApplication());
	}

	/** MainActivity runs its profile work on threads that post back to the main looper. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of idle plus a 10 ms sleep, about 5 seconds; the condition is checked
		// after each idle, so whatever the worker threads posted since the last round has run.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		// fail throws, so a wait that times out ends the test with this message.
		fail("worker thread did not finish");
	}

	private static LinearLayout list(MainActivity a) {
		return (LinearLayout) a.findViewById(R.id.profileListSection);
	}

	private ActivityController<MainActivity> launch() throws Throwable {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The single default profile row appearing marks the end of the first-launch work.
		waitFor(() -> list(c.get()).getChildCount() == 1);
		return c;
	}

	/** Every started activity since the last call; returns the latest. */
	static Intent lastStarted(android.app.Activity a) {
		Intent last = null;
		// Later calls return null when nothing new was started, which the tests use to assert that
		// no activity was launched.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			last = i;
		}
		return last;
	}

	/** Clicks the view (or its clickable row) showing the given label, as a user tap does. */
	static void clickText(View root, String text) {
		View v = find(root, text);
		// Climbs parents until it reaches a view with a click listener; if the label is not found,
		// find returns null and this line throws NullPointerException.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private static View find(View v, String text) {
		// contentEquals compares against any CharSequence, so styled text matches by its
		// characters; the search is depth-first and the first match in child order wins.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private void addProfile(MainActivity a, String name) throws Throwable {
		clickText(a.getWindow().getDecorView(), "+ Add profile");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		// The toast count is reset before confirming, so the wait below ends on the toast this add
		// shows and not on an earlier one.
		ShadowToast.reset();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
	}

	private void devicePresent() {
		// Marks proximity, accelerometer and phone as present, so the device-dependent switches
		// are enabled; unsupportedFeaturesAreDisabledAndRefused skips this and sees them disabled.
		settings.setProximityPresent(true);
		settings.setAccelPresent(true);
		settings.setPhonePresent(true);
	}

	@Test
	public void firstLaunchCreatesDefaultProfileAndOpensGetStarted() throws Throwable {
		MainActivity a = launch().get();

		boolean whatsNew = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Several dialogs may have been shown; the one wanted is matched by its exact title.
			whatsNew |= d instanceof AlertDialog
					&& "Whats New in v1.11!".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		}
		assertTrue(whatsNew);
		// The first launch stores version code 12 and selects profile 1.
		assertEquals(12, settings.getVersionCode());
		assertEquals(1, settings.getSelectedProfile());
		assertEquals("Default Profile", new ProfileUtil(a).retrieveProfile(1).getProfileName());
		assertEquals("DEFAULT PROFILE", ((TextView) a.findViewById(R.id.selectedProfileText)).getText().toString());
		View row = list(a).getChildAt(0);
		assertEquals("Default Profile", ((TextView) row.findViewById(R.id.defaultProfileText)).getText().toString());
		// The only profile has no delete button.
		assertEquals(View.GONE, row.findViewById(R.id.deleteBtn).getVisibility());
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(a));
		// A widget created after launch shows the selected profile's name.
		View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget_layout));
		assertEquals("Default Profile", ((TextView) widget.findViewById(R.id.selectedProfileText)).getText().toString());

		SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The sensors are added before GetStartedActivity is set up; afterwards all three presence
		// flags must be set.
		Intent getStarted = lastStarted(a);
		assertEquals(GetStartedActivity.class.getName(), getStarted.getComponent().getClassName());
		Robolectric.buildActivity(GetStartedActivity.class, getStarted).setup();
		assertTrue(settings.isProximityPresent() && settings.isAccelPresent() && settings.isPhonePresent());
	}

	@Test
	public void addProfileRefusesEmptyNameAndStopsAtTwoInFreeVersion() throws Throwable {
		MainActivity a = launch().get();

		clickText(a.getWindow().getDecorView(), "+ Add profile");
		// Confirming with the name field empty shows a toast and adds no row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Profile Name cannot be Empty!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(a).getChildCount());

		addProfile(a, "Work");
		// The new profile gets id 2 and becomes selected; the selected-profile text shows its name
		// in capitals.
		assertEquals(2, settings.getSelectedProfile());
		assertEquals("WORK", ((TextView) a.findViewById(R.id.selectedProfileText)).getText().toString());
		assertEquals("Work", new ProfileUtil(a).retrieveProfile(2).getProfileName());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Activated: Work."));

		// Clears earlier starts so the next check sees only what the third add started:
		// BuyActivity, not a dialog.
		lastStarted(a);
		clickText(a.getWindow().getDecorView(), "+ Add profile");
		Intent buy = lastStarted(a);
		assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
		BuyActivity b = Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
		assertEquals(View.VISIBLE, b.findViewById(R.id.summarylayout).getVisibility());
		assertEquals("Only Two Profiles can be created in Free Version.",
				((TextView) b.findViewById(R.id.summaryText)).getText().toString().trim());
	}

	@Test
	public void selectAndDeleteProfile() throws Throwable {
		devicePresent();
		MainActivity a = launch().get();
		addProfile(a, "Work");
		CompoundButton pocket = (CompoundButton) a.findViewById(R.id.pocketModeSwitch);
		// Pocket mode is turned on while Work is selected, so the switch follows each selection:
		// off for the default profile and on again for Work.
		pocket.performClick();
		assertTrue(pocket.isChecked());

		list(a).getChildAt(0).performClick();
		assertEquals(1, settings.getSelectedProfile());
		assertEquals("Activated: Default Profile", ShadowToast.getTextOfLatestToast());
		assertFalse(pocket.isChecked());
		list(a).getChildAt(1).performClick();
		assertTrue(pocket.isChecked());

		// Deleting the selected profile falls back to profile 1 and its switch state.
		list(a).getChildAt(1).findViewById(R.id.deleteBtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure, you want to delete the profile: Work?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list(a).getChildCount() == 1);
		assertEquals(1, settings.getSelectedProfile());
		assertFalse(pocket.isChecked());
		assertEquals("Deleted: Work", ShadowToast.getTextOfLatestToast());
		assertEquals(1, new ProfileUtil(a).retrieveAllProfiles().size());
	}

	@Test
	public void profileAddedAfterADeleteGetsAFreeId() throws Throwable {
		// Purchase lifts the two-profile limit, so the third and fourth adds go through.
		settings.setPurchased(true);
		MainActivity a = launch().get();
		addProfile(a, "Work");
		addProfile(a, "Home");
		// Row 1 is Work; after it is deleted, the check on id 3 shows that adding Gym did not
		// overwrite Home.
		list(a).getChildAt(1).findViewById(R.id.deleteBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list(a).getChildCount() == 2);

		addProfile(a, "Gym");
		assertEquals(3, list(a).getChildCount());
		assertEquals("GYM", ((TextView) a.findViewById(R.id.selectedProfileText)).getText().toString());
		assertEquals("Home", new ProfileUtil(a).retrieveProfile(3).getProfileName());
	}

	@Test
	public void heldProfileSavesItsOwnEditsAfterTheSingletonIsRebuilt() throws Throwable {
		// held is the instance from before resetInstance; a new instance is then built, and edits
		// made through the old one must still reach the stored profile 1.
		SelectedProfileUtil held = Fixture.defaultProfile();
		held.resetInstance(Fixture.app());
		SelectedProfileUtil.getInstance(Fixture.app());
		held.getFlipModeBean().setEnabled(true);
		held.updateChanges();
		assertTrue(new ProfileUtil(Fixture.app()).retrieveProfile(1).getFlipModeBean().isEnabled());
	}

	@Test
	public void featureSwitchSavedOnPauseAndOpensSetupOnFirstEnable() throws Throwable {
		devicePresent();
		ActivityController<MainActivity> c = launch();
		MainActivity a = c.get();
		lastStarted(a);
		CompoundButton flip = (CompoundButton) a.findViewById(R.id.flipModeSwitch);

		// The first enable opens FlipModeActivity; turning the switch off and on again opens
		// nothing, and the pause saves it as enabled and customized.
		flip.performClick();
		assertEquals(FlipModeActivity.class.getName(), lastStarted(a).getComponent().getClassName());
		flip.performClick();
		flip.performClick();
		assertNull(lastStarted(a));

		c.pause();
		ProfileBean saved = new ProfileUtil(a).retrieveProfile(1);
		assertTrue(saved.getFlipModeBean().isEnabled() && saved.getFlipModeBean().isCustomized());
		// Pocket mode was never touched, so it stays off in the saved profile.
		assertFalse(saved.getPocketModeBean().isEnabled());
	}

	@Test
	public void unsupportedFeaturesAreDisabledAndRefused() throws Throwable {
		MainActivity a = launch().get();
		lastStarted(a);
		// Without devicePresent each of these switches is disabled, while the battery alert switch
		// stays enabled.
		int[] needDevice = { R.id.onMediaSwitch, R.id.phoneRingsSwitch, R.id.activeCallSwitch,
				R.id.shakeSwitch, R.id.speakingModeSwitch, R.id.pocketModeSwitch, R.id.flipModeSwitch,
				R.id.callControlSwitch, R.id.smsControlSwitch };
		for (int id : needDevice) {
			assertFalse(a.findViewById(id).isEnabled());
		}
		assertTrue(a.findViewById(R.id.batteryAlertSwitch).isEnabled());

		// Tapping the row of an unsupported feature shows a toast and starts no activity.
		clickText(a.getWindow().getDecorView(), "Air gestures for media");
		assertEquals("This feature is not supported by your Device!", ShadowToast.getTextOfLatestToast());
		assertNull(lastStarted(a));
	}

	@Test
	public void menuOpensHelp() throws Throwable {
		MainActivity a = launch().get();
		lastStarted(a);
		View menu = a.findViewById(R.id.hiddenMenuSection);
		// The menu icon shows the hidden section; choosing Help hides it again and opens
		// HelpActivity, whose Got it button finishes it.
		a.findViewById(R.id.menuIcon).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());

		clickText(menu, "Help");
		assertEquals(View.GONE, menu.getVisibility());
		Intent help = lastStarted(a);
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		clickText(h.getWindow().getDecorView(), "Got it");
		assertTrue(h.isFinishing());
	}
}
