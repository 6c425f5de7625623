/*
 * Runs SpeakingNotifyActivity on the PhoneHost base, whose profile the screen reads and writes.
 * The free-version test installs three launcher apps and expects the first two to be preselected.
 * A third pick, or a click on clear-after-read, starts a screen whose summaryText names the limit,
 * and neither changes the profile. Another test toggles reading starting from the stored profile
 * value. The last test uses the SlowApps shadow to hold the background app loader while the screen
 * is recreated, then releases it and joins the loader's threads.
 */
package com.ixtevan.sstatusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixtevan.service.PhoneHost;
import com.ixtevan.smartcontrols.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The speaking-notifications screen's rules: the free version's limits and the read toggle. */
@RunWith(RobolectricTestRunner.class)
public class SpeakingNotifyScreenTest extends PhoneHost {

	@Test
	public void freeVersionReadsTwoAppsAndLeavesClearAfterReadToPro() throws Exception {
		installLauncherApp("com.example.mail", "Mail");
		installLauncherApp("com.example.chat", "Chat");
		installLauncherApp("com.example.news", "News");
		SpeakingNotifyActivity a = Robolectric.setupActivity(SpeakingNotifyActivity.class);
		ViewGroup apps = a.findViewById(R.id.appListSection);
		// The rows appear asynchronously, so the test waits up to 2000 ms for all three.
		await(2000, () -> apps.getChildCount() == 3);
		assertEquals(Arrays.asList("com.example.mail", "com.example.chat"),
				profile.getSpeakingNotifyBean().getSelectedPkgList());

		// The third row is News, beyond the two-app limit.
		apps.getChildAt(2).performClick();
		assertEquals("Only Two Apps can be selected in Free Version.",
				shadowOf(a).getNextStartedActivity().getStringExtra("summaryText"));
		a.findViewById(R.id.clearNotifySection).performClick();
		assertEquals("This option is disabled in Free Version.",
				shadowOf(a).getNextStartedActivity().getStringExtra("summaryText"));
		// The blocked option leaves clear-after-read off.
		assertFalse(profile.getSpeakingNotifyBean().isCancelAfterRead());
	}

	@Test
	public void readNotificationsToggleStartsFromTheProfile() throws Exception {
		SpeakingNotifyActivity a = Robolectric.setupActivity(SpeakingNotifyActivity.class);
		// Waits up to 2000 ms for the screen's threads, so rows and state are settled before the
		// click.
		joinThreadsOf(SpeakingNotifyActivity.class, 2000);
		((View) a.findViewById(R.id.readNotifyCheckbox).getParent()).performClick();
		// One click turns reading off, so it started on as loaded from the profile, and the hidden
		// content section goes away with it.
		assertFalse(profile.getSpeakingNotifyBean().isReadNotification());
		assertEquals(View.GONE, a.findViewById(R.id.hiddenReadContentLayout).getVisibility());
	}

	/** The installed apps are listed only once the test lets the loader go on. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class SlowApps extends ShadowApplicationPackageManager {
		/**
		 * A count of one: every off-main-thread query waits until the test counts down once.
		 */
		static final CountDownLatch gate = new CountDownLatch(1);

		@Implementation
		@Override
		protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
			try {
				// Main-thread calls pass straight through, so the test thread itself never blocks
				// here.
				if (!Looper.getMainLooper().isCurrentThread()) gate.await();
			} catch (InterruptedException e) {
				// The override cannot throw a checked exception, so the interrupt is wrapped in an
				// unchecked one.
				throw new IllegalStateException(e);
			}
			return super.queryIntentActivities(intent, flags);
		}
	}

	@Test
	@Config(shadows = SlowApps.class)
	public void turningTheScreenWhileAppsLoadLeavesNoLoadingDialog() throws Exception {
		ActivityController<SpeakingNotifyActivity> screen = Robolectric.buildActivity(SpeakingNotifyActivity.class).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loader is held at the gate, so the loading dialog is still up.
		assertTrue(loading.isShowing());
		screen.recreate();
		// Recreating dismisses the old instance's dialog even though loading has not finished.
		assertFalse(loading.isShowing());
		SlowApps.gate.countDown();
		// Releases the loader and waits for it, so its thread does not outlive the test.
		joinThreadsOf(SpeakingNotifyActivity.class, 2000);
	}
}
