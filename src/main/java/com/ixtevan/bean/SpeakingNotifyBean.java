/*
 * Holds one profile's settings for reading notifications aloud: on/off flags, the package names it
 * applies to and the audio routes it may use. Fields are public and also have getters and setters.
 * The two list setters keep the caller's list reference, so later toggles through manageRouteItem
 * or managePkgItem change that same list. setDefaultValues seeds a new profile and returns the
 * bean for chaining.
 */
package com.ixtevan.bean;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

public class SpeakingNotifyBean {

	public boolean stopOnShake;
	public boolean chargerDockConnected;

	public boolean readNotification = true;
	public boolean readNotificationContent;
	public boolean cancelAfterRead;
	/**
	 * Package names toggled in and out by managePkgItem; the setter can replace it, even with
	 * null, which the toggle methods then turn into an empty list.
	 */
	public List<String> selectedPkgList = new ArrayList<String>();

	public int profileId;
	public boolean isEnabled;
	public boolean isCustomized;

	public boolean routeFlag;
	public List<Integer> selectedRouteList = new ArrayList<Integer>();

	public boolean isStopOnShake() {
		return stopOnShake;
	}
	public void setStopOnShake(boolean stopOnShake) {
		this.stopOnShake = stopOnShake;
	}
	
	public boolean isChargerDockConnected() { return chargerDockConnected; }
	public void setChargerDockConnected(boolean chargerDockConnected) { this.chargerDockConnected = chargerDockConnected; }
	
	public boolean isReadNotification() { return readNotification; }
	public void setReadNotification(boolean readNotification) { this.readNotification = readNotification; }
	
	public boolean isReadNotificationContent() { return readNotificationContent; }
	public void setReadNotificationContent(boolean readNotificationContent) { this.readNotificationContent = readNotificationContent; }
	
	public boolean isCancelAfterRead() { return cancelAfterRead; }
	public void setCancelAfterRead(boolean cancelAfterRead) { this.cancelAfterRead = cancelAfterRead; }
	
	public List<String> getSelectedPkgList() { return selectedPkgList; }
	public void setSelectedPkgList(List<String> selectedPkgList) { this.selectedPkgList = selectedPkgList; }
	
	public int getProfileId() { return profileId; }
	public void setProfileId(int profileId) { this.profileId = profileId; }
	
	public boolean isEnabled() { return isEnabled;	}
	public void setEnabled(boolean isEnabled) { this.isEnabled = isEnabled; }
	
	public boolean isCustomized() { return isCustomized; }
	public void setCustomized(boolean isCustomized) { this.isCustomized = isCustomized;	}

	public boolean isRouteFlag() { return routeFlag; }
	public void setRouteFlag(boolean routeFlag) { this.routeFlag = routeFlag; }

	public List<Integer> getSelectedRouteList() { return selectedRouteList; }
	public void setSelectedRouteList(List<Integer> selectedRouteList) { this.selectedRouteList = selectedRouteList; }
	/**
	 * Toggles route: if it is present its first occurrence is removed, otherwise it is appended,
	 * so two calls with the same value leave the list as before. A null list is first replaced by
	 * an empty one. The Integer parameter matters: indexOf compares by equals, and remove(int)
	 * then removes by position rather than by value.
	 */
	public void manageRouteItem(Integer route) {
		if (selectedRouteList == null) selectedRouteList = new ArrayList<Integer>();
		int index = selectedRouteList.indexOf(route);
		if (index != -1)
			selectedRouteList.remove(index);
		else
			selectedRouteList.add(route);
	}
	/**
	 * Same toggle as manageRouteItem, for package names: an existing name is dropped, a new one is
	 * appended.
	 */
	public void managePkgItem(String packageName) {
		if (selectedPkgList == null) selectedPkgList = new ArrayList<String>();
		int index = selectedPkgList.indexOf(packageName);
		if (index != -1)
			selectedPkgList.remove(index);
		else
			selectedPkgList.add(packageName);
	}

	/**
	 * Sets the profile id, turns on route filtering and turns off cancel-after-read. The headset
	 * route goes through the toggle, so it is added to an empty list but removed if the list
	 * already holds it; calling this twice leaves the headset route out.
	 */
	public SpeakingNotifyBean setDefaultValues(int profileId) {
		this.profileId = profileId;
		routeFlag = true;
		manageRouteItem(AudioManager.ROUTE_HEADSET);
		cancelAfterRead = false;
		return this;
	}
	/**
	 * Returns the bean unchanged, so callers can chain on it.
	 */
	public SpeakingNotifyBean onUpdate() {
		return this;
	}

	public SpeakingNotifyBean() {
	}
}
