package com.ixtevan.sstatusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.ixtevan.service.PhoneHost;
import com.ixtevan.smartcontrols.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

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
		await(2000, () -> apps.getChildCount() == 3);
		assertEquals(Arrays.asList("com.example.mail", "com.example.chat"),
				profile.getSpeakingNotifyBean().getSelectedPkgList());

		apps.getChildAt(2).performClick();
		assertEquals("Only Two Apps can be selected in Free Version.",
				shadowOf(a).getNextStartedActivity().getStringExtra("summaryText"));
		a.findViewById(R.id.clearNotifySection).performClick();
		assertEquals("This option is disabled in Free Version.",
				shadowOf(a).getNextStartedActivity().getStringExtra("summaryText"));
		assertFalse(profile.getSpeakingNotifyBean().isCancelAfterRead());
	}

	@Test
	public void readNotificationsToggleStartsFromTheProfile() throws Exception {
		SpeakingNotifyActivity a = Robolectric.setupActivity(SpeakingNotifyActivity.class);
		joinThreadsOf(SpeakingNotifyActivity.class, 2000);
		((View) a.findViewById(R.id.readNotifyCheckbox).getParent()).performClick();
		assertFalse(profile.getSpeakingNotifyBean().isReadNotification());
		assertEquals(View.GONE, a.findViewById(R.id.hiddenReadContentLayout).getVisibility());
	}
}
