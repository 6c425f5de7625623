/*
 * Holds one profile's flip-gesture settings: an enabled flag, a customized flag, a map from
 * gesture code to action code, the actions a user may pick from, and the text for an SMS reply.
 * setDefaultValues fills the bean and returns it, so ProfileBean can create and store a default in
 * one expression. onUpdate returns the bean unchanged.
 */
package com.ixtevan.bean;

import android.annotation.SuppressLint;

import com.ixtevan.util.ActionMapperUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlipModeBean {

	public int profileId;
	public boolean isEnabled;
	public boolean isCustomized;
	public List<Integer> possibleActions = new ArrayList<Integer>();
	/**
	 * Keyed by gesture code. TreeMap keeps the keys in ascending order.
	 */
	public Map<Integer, Integer> mpActionGestureMapping = new TreeMap<Integer, Integer>();

	String smsContent;

	public String getSmsContent() {
		return smsContent;
	}

	public void setSmsContent(String smsContent) {
		this.smsContent = smsContent;
	}

	public Map<Integer, Integer> getMpActionGestureMapping() {
		return mpActionGestureMapping;
	}

	public void setMpActionGestureMapping(Map<Integer, Integer> mpActionGestureMapping) {
		this.mpActionGestureMapping = mpActionGestureMapping;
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

	public List<Integer> getPossibleActions() {
		return possibleActions;
	}

	public void setPossibleActions(List<Integer> possibleActions) {
		this.possibleActions = possibleActions;
	}

	/**
	 * The lint suppression silences the suggestion to use SparseArray for an Integer-keyed map.
	 */
	@SuppressLint("UseSparseArrays")
	public FlipModeBean setDefaultValues(int profileId) {
		this.profileId = profileId;
		smsContent = "Hi am currently Busy, will call you back later :-)";
		// Fresh list and map instances are assigned rather than the old ones cleared, so a
		// collection obtained earlier through a getter keeps its old contents.
		mpActionGestureMapping = new TreeMap<Integer, Integer>();
		mpActionGestureMapping.put(ActionMapperUtil.ON_FLIP, ActionMapperUtil.SILENT_RINGER);
		possibleActions = new ArrayList<Integer>();
		possibleActions.add(ActionMapperUtil.SILENT_RINGER);
		possibleActions.add(ActionMapperUtil.ANSWER_CALL_ON_SPEAKER);
		possibleActions.add(ActionMapperUtil.REJECT_CALL);
		possibleActions.add(ActionMapperUtil.REJECT_CALL_WITH_SMS);
		return this;
	}

	public FlipModeBean onUpdate() {
		return this;
	}

}
