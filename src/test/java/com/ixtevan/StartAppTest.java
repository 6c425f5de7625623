/*
 * Resets the app's singletons, resolves the launcher activity from the manifest and starts it. It
 * waits until the profile section has a row, then expects that first row to read Default Profile.
 */
package com.ixtevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevan.smartcontrols.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of starting the app (README): the launcher activity is resolved from the
 * manifest through the package manager and launched on a first install.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void launcherStartsHomeWithDefaultProfile() throws Exception {
		TestSupport.resetSingletons();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolving the activity, instead of naming its class, ties the test to whatever the
		// manifest marks as launcher.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		Class<? extends Activity> home = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(home, launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name))
				.setup().get();
		LinearLayout profiles = (LinearLayout) a.findViewById(R.id.profileListSection);
		// Runs up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds
		// in all, until a row appears. If none does, getChildAt(0) returns null and the test fails
		// on the next line.
		for (int i = 0; i < 500 && profiles.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		String shown = ((TextView) profiles.getChildAt(0).findViewById(R.id.defaultProfileText)).getText().toString();
		System.out.println("Home screen of " + info.activityInfo.name + " lists: " + shown);
		assertEquals("Default Profile", shown);
	}
}
