/*
 * Holds one profile's pocket-sensor settings, shaped like the flip bean but without the SMS text.
 * setDefaultValues maps the IN_POCKET and OUT_POCKET gestures to ringer actions, offers four
 * ringer actions, and returns this for chaining. onUpdate returns the bean unchanged.
 */
package com.ixtevan.bean;

import android.annotation.SuppressLint;

import com.ixtevan.util.ActionMapperUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PocketModeBean {

	public int profileId;
	public boolean isEnabled;
	public boolean isCustomized;
	public List<Integer> possibleActions = new ArrayList<Integer>();
	/**
	 * Gesture code to action code. The defaults fill exactly two keys.
	 */
	public Map<Integer, Integer> mpActionGestureMapping = new TreeMap<Integer, Integer>();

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

	public List<Integer> getPossibleActions() {
		return possibleActions;
	}

	public void setPossibleActions(List<Integer> possibleActions) {
		this.possibleActions = possibleActions;
	}

	public Map<Integer, Integer> getMpActionGestureMapping() {
		return mpActionGestureMapping;
	}

	public void setMpActionGestureMapping(Map<Integer, Integer> mpActionGestureMapping) {
		this.mpActionGestureMapping = mpActionGestureMapping;
	}

	@SuppressLint("UseSparseArrays")
	public PocketModeBean setDefaultValues(int profileId) {
		this.profileId = profileId;
		// Replaces the map and the list rather than clearing them, so references handed out
		// earlier stay as they were. isEnabled and isCustomized are left untouched by a reset.
		mpActionGestureMapping = new TreeMap<Integer, Integer>();
		mpActionGestureMapping.put(ActionMapperUtil.IN_POCKET, ActionMapperUtil.VIBRATE_RINGER);
		mpActionGestureMapping.put(ActionMapperUtil.OUT_POCKET, ActionMapperUtil.SILENT_RINGER);
		possibleActions = new ArrayList<Integer>();
		possibleActions.add(ActionMapperUtil.SILENT_RINGER);
		possibleActions.add(ActionMapperUtil.VIBRATE_RINGER);
		possibleActions.add(ActionMapperUtil.INCREASE_RINGER);
		possibleActions.add(ActionMapperUtil.DECREASE_RINGER);
		return this;
	}
	
	public PocketModeBean onUpdate() {
		return this;
	}

}
