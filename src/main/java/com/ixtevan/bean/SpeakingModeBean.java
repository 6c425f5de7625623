/*
 * Holds one profile's speaking-mode settings as boolean flags plus a list of selected audio route
 * codes. manageRouteItem toggles a route in that list. setDefaultValues turns on the caller, SMS
 * and route flags and selects the headset route through that toggle. onUpdate returns the bean
 * unchanged.
 */
package com.ixtevan.bean;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

public class SpeakingModeBean {

	public int profileId;
	public boolean isEnabled;
	public boolean isCustomized;
	public boolean readSmsFlag;
	public boolean readCallerFlag;
	public boolean routeFlag;
	public boolean stopOnShake;
	public boolean chargerDockConnected;
	public boolean readSmsContentFlag;
	/**
	 * Holds AudioManager route codes. manageRouteItem never adds a route that is already present,
	 * but setSelectedRouteList stores whatever list it is given.
	 */
	public List<Integer> selectedRouteList = new ArrayList<Integer>();

	public boolean isStopOnShake() {
		return stopOnShake;
	}

	public void setStopOnShake(boolean stopOnShake) {
		this.stopOnShake = stopOnShake;
	}

	public boolean isChargerDockConnected() {
		return chargerDockConnected;
	}

	public void setChargerDockConnected(boolean chargerDockConnected) {
		this.chargerDockConnected = chargerDockConnected;
	}

	public boolean isReadSmsContentFlag() {
		return readSmsContentFlag;
	}

	public void setReadSmsContentFlag(boolean readSmsContentFlag) {
		this.readSmsContentFlag = readSmsContentFlag;
	}

	public int getProfileId() {
		return profileId;
	}

	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public boolean isCustomized() {
		return isCustomized;
	}

	public void setCustomized(boolean isCustomized) {
		this.isCustomized = isCustomized;
	}

	public boolean isReadSmsFlag() {
		return readSmsFlag;
	}

	public void setReadSmsFlag(boolean readSmsFlag) {
		this.readSmsFlag = readSmsFlag;
	}

	public boolean isReadCallerFlag() {
		return readCallerFlag;
	}

	public void setReadCallerFlag(boolean readCallerFlag) {
		this.readCallerFlag = readCallerFlag;
	}

	public boolean isRouteFlag() {
		return routeFlag;
	}

	public void setRouteFlag(boolean routeFlag) {
		this.routeFlag = routeFlag;
	}

	public List<Integer> getSelectedRouteList() {
		return selectedRouteList;
	}

	public void setSelectedRouteList(List<Integer> selectedRouteList) {
		this.selectedRouteList = selectedRouteList;
	}

	// Toggles the route: removes it if already selected, adds it otherwise
	public void manageRouteItem(Integer route) {
		// Creates a list when setSelectedRouteList stored null, so the toggle always has a list to
		// work on.
		if (this.selectedRouteList == null) {
			this.selectedRouteList = new ArrayList<Integer>();
		}
		int index = this.selectedRouteList.indexOf(route);
		if (index != -1) {
			// Removing by the int index calls List.remove(int). Passing the Integer would call
			// remove(Object) instead, which would search the list a second time.
			this.selectedRouteList.remove(index);
		} else {
			this.selectedRouteList.add(route);
		}
	}

	public SpeakingModeBean setDefaultValues(int profileId) {
		this.profileId = profileId;
		this.readCallerFlag = true;
		this.readSmsFlag = true;
		this.routeFlag = true;
		// On a fresh bean the list is empty, so the toggle adds ROUTE_HEADSET. Calling this again
		// on the same bean would toggle the route back out.
		manageRouteItem(AudioManager.ROUTE_HEADSET);
		return this;
	}
	
	public SpeakingModeBean onUpdate() {
		return this;
	}
}
