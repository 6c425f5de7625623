/*
 * Keeps one process-wide instance that holds the currently selected profile, loaded through
 * ProfileUtil and SettingsManager, plus an id-to-name map of all profiles and cached sensor
 * settings. getInstance rebuilds the instance when none exists or the running app version differs
 * from the stored version code. It then loads the selected profile, the name map and the sensor
 * values, in that order. The sensor setters write through to SettingsManager, and switching
 * profiles saves the current one before loading the next.
 */
package com.ixtevan.bean;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ixtevan.util.AppException;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.ProfileUtil;
import com.ixtevan.util.SettingsManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SelectedProfileUtil extends ProfileBean {

	private static SelectedProfileUtil _INSTANCE;
	/**
	 * Static and set by getInstance whenever it rebuilds. Every instance method uses it for
	 * storage, so getInstance must run before any other call.
	 */
	private static Context context;
	private Map<Integer, String> idNamePair;
	private float sensorMaxRange;
	private int sensorDelay;

	private SelectedProfileUtil() {

	}

	public static SelectedProfileUtil getInstance(Context context)
			throws AppException {
		synchronized (context) {
			if (CommonUtil.getCurrentAppVersion(context) != new SettingsManager(
					context).getVersionCode()
					|| _INSTANCE == null
					|| _INSTANCE.getAirOnMediaBean() == null) {
				SelectedProfileUtil.context = context;
				_INSTANCE = new SelectedProfileUtil();
				_INSTANCE.retrieveFromDB();
				_INSTANCE.setAllProfileDetails();
				_INSTANCE.sensorDelay = new SettingsManager(context)
						.getSensorDelay();
				_INSTANCE.sensorMaxRange = new SettingsManager(context)
						.getSensorMaxRange();
			}
			return _INSTANCE;
		}
	}
	
	public void resetInstance(Context context) throws AppException {
		_INSTANCE = null;
	}

	public float getSensorMaxRange() {
		return sensorMaxRange;
	}

	public void setSensorMaxRange(float sensorMaxRange) {
		this.sensorMaxRange = sensorMaxRange;
		new SettingsManager(context).setSensorMaxRange(sensorMaxRange);
	}

	public void updateChanges() throws AppException {
		if (!CommonUtil.isNullOrEmpty(getProfileName())) {
			ProfileUtil pUtil = new ProfileUtil(context);
			ProfileBean changedProfile = new ProfileBean();
			// Copies the singleton's fields into a plain ProfileBean that shares its sub-bean
			// objects, so the object saved is not this subclass.
			changedProfile.setBeanValues(this);
			pUtil.saveProfile(changedProfile);
		}
	}

	private void retrieveFromDB() throws AppException {
		ProfileUtil pUtil = new ProfileUtil(context);
		SettingsManager settings = new SettingsManager(context);
		// A stored selection of -1 means none is selected, and the instance then keeps its current
		// fields.
		if (settings.getSelectedProfile() != -1) {
			setBeanValues(pUtil.retrieveProfile(settings.getSelectedProfile()));
		}
	}

	public void setSelectedProfile(int profileId) throws AppException {
		SettingsManager settings = new SettingsManager(context);
		if (settings.getSelectedProfile() != profileId) {
			// Saves the outgoing profile only when it has a positive id. updateChanges also skips
			// a profile whose name CommonUtil.isNullOrEmpty flags.
			if (this.getProfileId() > 0) {
				updateChanges();
			}
			settings.setSelectedProfile(profileId);
			retrieveFromDB();
		}
	}

	public void deleteProfile(int id) throws AppException {
		ProfileUtil pUtil = new ProfileUtil(context);
		if (pUtil.deleteProfile(id)) {
			// setAllProfileDetails loads only while the map is null, so normally the map changes
			// through the remove alone. If it does load, the profile is already deleted and the
			// remove has nothing to drop.
			setAllProfileDetails();
			idNamePair.remove(id);
		}
	}

	public void addProfile(ProfileBean bean) throws AppException {
		ProfileUtil pUtil = new ProfileUtil(context);
		if (pUtil.saveProfile(bean)) {
			setAllProfileDetails();
			idNamePair.put(bean.getProfileId(), bean.getProfileName());
		}
	}

	@SuppressLint("UseSparseArrays")
	private void setAllProfileDetails() throws AppException {
		if (this.idNamePair == null) {
			ProfileUtil pUtil = new ProfileUtil(context);
			this.idNamePair = new TreeMap<Integer, String>();
			List<ProfileBean> beans = pUtil.retrieveAllProfiles();
			for (ProfileBean bean : beans) {
				this.idNamePair.put(bean.getProfileId(), bean.getProfileName());
			}
		}
	}

	public int getSensorDelay() {
		return sensorDelay;
	}

	public void setSensorDelay(int sensorDelay) {
		this.sensorDelay = sensorDelay;
		new SettingsManager(context).setSensorDelay(sensorDelay);
	}

	public Map<Integer, String> getIdNamePair() {
		return idNamePair;
	}

	public void setIdNamePair(Map<Integer, String> idNamePair) {
		this.idNamePair = idNamePair;
	}

}
