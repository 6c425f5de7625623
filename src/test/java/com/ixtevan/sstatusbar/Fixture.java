package com.ixtevan.sstatusbar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.ixtevan.TestSupport;
import com.ixtevan.bean.ProfileBean;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.service.ControllerService;
import com.ixtevan.service.ProxyService;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.SettingsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** State a first launch of MainActivity leaves behind, and the host's battery and service wiring. */
final class Fixture {
	private Fixture() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Profile 1 "Default Profile" stored and selected, at the current version (MainActivity.initObjects/onUpdate). */
	static SelectedProfileUtil defaultProfile() throws Throwable {
		TestSupport.resetSingletons();
		new SettingsManager(app()).setVersionCode(CommonUtil.getCurrentAppVersion(app()));
		SelectedProfileUtil sel = SelectedProfileUtil.getInstance(app());
		sel.addProfile(new ProfileBean().setDefaultValues(1, "Default Profile"));
		sel.setSelectedProfile(1);
		return sel;
	}

	/** The sticky ACTION_BATTERY_CHANGED the system keeps. */
	static void battery(int level, int plugged) {
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	/** Lets ProxyService's bindService reach a created ControllerService. */
	static void bindController() {
		ControllerService service = Robolectric.buildService(ControllerService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ControllerService.class),
				service.onBind(new Intent()));
	}

	/** Starts ProxyService as Android would for the next recorded start of it. */
	static ProxyService startProxy() {
		idle();
		Intent start = shadowOf(app()).getNextStartedService();
		while (!ProxyService.class.getName().equals(start.getComponent().getClassName())) {
			start = shadowOf(app()).getNextStartedService();
		}
		ProxyService proxy = Robolectric.buildService(ProxyService.class, start).create().startCommand(0, 1).get();
		idle();
		return proxy;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
