package com.ixtevan;

import static org.junit.Assert.assertNotNull;

import com.ixtevan.sstatusbar.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void helpOpens() throws Exception {
		TestSupport.resetSingletons();
		assertNotNull(Robolectric.buildActivity(HelpActivity.class).setup().get());
	}
}
