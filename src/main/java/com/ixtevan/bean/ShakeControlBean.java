/*
 * Holds one profile's shake-gesture settings. It keeps separate action choices for a shake during
 * media and during a call, a gesture-to-action map keyed by those two contexts, and volume step
 * sizes. setDefaultValues rebuilds the map and both lists and returns this for chaining. onUpdate
 * returns the bean unchanged.
 */
package com.ixtevan.bean;

import android.annotation.SuppressLint;

import com.ixtevan.util.ActionMapperUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ShakeControlBean {

	public int profileId;
	public boolean isEnabled;
	public boolean isCustomized;
	/**
	 * Choices for the media-context shake. possibleCallActions holds the choices for the call
	 * context.
	 */
	public List<Integer> possibleMediaActions = new ArrayList<Integer>();
	public List<Integer> possibleCallActions = new ArrayList<Integer>();
	public Map<Integer, Integer> mpActionGestureMapping = new TreeMap<Integer, Integer>();
	/**
	 * Both step sizes start at 1, and setDefaultValues does not reset them, so a reset keeps
	 * whatever steps were set before.
	 */
	public int volIncreaseStep = 1;
	public int volDecreaseStep = 1;

	public List<Integer> getPossibleMediaActions() {
		return possibleMediaActions;
	}

	public void setPossibleMediaActions(List<Integer> possibleMediaActions) {
		this.possibleMediaActions = possibleMediaActions;
	}

	public List<Integer> getPossibleCallActions() {
		return possibleCallActions;
	}

	public void setPossibleCallActions(List<Integer> possibleCallActions) {
		this.possibleCallActions = possibleCallActions;
	}

	public int getVolIncreaseStep() {
		return volIncreaseStep;
	}

	public void setVolIncreaseStep(int volIncreaseStep) {
		this.volIncreaseStep = volIncreaseStep;
	}

	public int getVolDecreaseStep() {
		return volDecreaseStep;
	}

	public void setVolDecreaseStep(int volDecreaseStep) {
		this.volDecreaseStep = volDecreaseStep;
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

	public Map<Integer, Integer> getMpActionGestureMapping() {
		return mpActionGestureMapping;
	}

	public void setMpActionGestureMapping(
			Map<Integer, Integer> mpActionGestureMapping) {
		this.mpActionGestureMapping = mpActionGestureMapping;
	}

	@SuppressLint("UseSparseArrays")
	public ShakeControlBean setDefaultValues(int profileId) {
		this.profileId = profileId;
		mpActionGestureMapping = new TreeMap<Integer, Integer>();
		// Each of the two gesture keys gets an entry, so after a reset a lookup for either context
		// finds a value.
		mpActionGestureMapping.put(ActionMapperUtil.ON_MEDIA_SHAKE, ActionMapperUtil.MEDIA_NEXT);
		mpActionGestureMapping.put(ActionMapperUtil.ON_CALL_SHAKE, ActionMapperUtil.NO_ACTION);
		
		possibleMediaActions = new ArrayList<Integer>();
		possibleMediaActions.add(ActionMapperUtil.MEDIA_PAUSE);
		possibleMediaActions.add(ActionMapperUtil.MEDIA_NEXT);
		possibleMediaActions.add(ActionMapperUtil.MEDIA_PREVIOUS);
		possibleMediaActions.add(ActionMapperUtil.MEDIA_INCREASE_VOL);
		possibleMediaActions.add(ActionMapperUtil.MEDIA_DECREASE_VOL);
		// NO_ACTION is offered in both lists and is also the default for the call-context shake.
		possibleMediaActions.add(ActionMapperUtil.NO_ACTION);
		
		possibleCallActions = new ArrayList<Integer>();
		possibleCallActions.add(ActionMapperUtil.ANSWER_CALL);
		possibleCallActions.add(ActionMapperUtil.ANSWER_CALL_ON_SPEAKER);
		possibleCallActions.add(ActionMapperUtil.REJECT_CALL);
		possibleCallActions.add(ActionMapperUtil.NO_ACTION);
		return this;
	}
	
	public ShakeControlBean onUpdate() {
		return this;
	}
}
