/*
 * Groups all per-feature settings beans of one profile under an id and a name. Each of the eleven
 * sub-bean getters creates and stores a default bean on first access, passing the current
 * profileId, so the id should be set before any of them is read. setDefaultValues builds all
 * eleven at once. setBeanValues and the copy constructor take another profile's sub-beans by
 * reference. onUpdate migrates a stored profile from an older app version by resetting or
 * extending selected sub-beans.
 */
package com.ixtevan.bean;

import android.os.Build;
import android.util.Log;

import com.ixtevan.util.ActionMapperUtil;

public class ProfileBean {

	public int profileId;
	public String profileName;

	/**
	 * A sub-bean field may be null until its getter runs or setDefaultValues fills it.
	 */
	public AirOnMediaBean airOnMediaBean;
	public AirOnRPhoneBean airOnRPhoneBean;
	public AirOnAPhoneBean airOnAPhoneBean;

	public PocketModeBean pocketModeBean;
	public FlipModeBean flipModeBean;
	public SpeakingModeBean speakinModeBean;
	public SpeakingNotifyBean speakingNotifyBean;

	public AutoControlCallBean autoControlCallBean;
	public AutoControlSMSBean autoControlSMSBean;

	public BatteryAlertBean batteryAlertBean;
	public ShakeControlBean shakeControlBean;

	/**
	 * Reads through the getters, so any null sub-bean of the source is first filled with defaults
	 * on the source itself. The assigned sub-beans are the same objects, so a change made through
	 * either profile shows in both.
	 */
	public void setBeanValues(ProfileBean profile) {
		this.profileId = profile.getProfileId();
		this.profileName = profile.getProfileName();
		this.airOnMediaBean = profile.getAirOnMediaBean();
		this.airOnRPhoneBean = profile.getAirOnRPhoneBean();
		this.airOnAPhoneBean = profile.getAirOnAPhoneBean();
		this.pocketModeBean = profile.getPocketModeBean();
		this.flipModeBean = profile.getFlipModeBean();
		this.speakinModeBean = profile.getSpeakinModeBean();
		this.autoControlCallBean = profile.getAutoControlCallBean();
		this.autoControlSMSBean = profile.getAutoControlSMSBean();
		this.batteryAlertBean = profile.getBatteryAlertBean();
		this.shakeControlBean = profile.getShakeControlBean();
		this.speakingNotifyBean = profile.getSpeakingNotifyBean();
	}

	/**
	 * Gives a shallow copy that holds the same sub-bean objects as the source.
	 */
	public ProfileBean(ProfileBean profile) {
		setBeanValues(profile);
	}

	public ProfileBean() {

	}
	
	/**
	 * Lazy default: with profileId 4 and no shake bean yet, the first call stores a
	 * ShakeControlBean whose profileId is 4, and every later call returns that same object.
	 */
	public ShakeControlBean getShakeControlBean() {
		if(shakeControlBean == null) {
			shakeControlBean = new ShakeControlBean().setDefaultValues(getProfileId());
		} 
		return shakeControlBean;
	}

	public void setShakeControlBean(ShakeControlBean shakeControlBean) {
		this.shakeControlBean = shakeControlBean;
	}

	public SpeakingNotifyBean getSpeakingNotifyBean() {
		if(speakingNotifyBean == null) {
			speakingNotifyBean = new SpeakingNotifyBean().setDefaultValues(getProfileId());
		} 
		return speakingNotifyBean;
	}

	public void setSpeakingNotifyBean(SpeakingNotifyBean speakingNotifyBean) {
		this.speakingNotifyBean = speakingNotifyBean;
	}

	public SpeakingModeBean getSpeakinModeBean() {
		if(speakinModeBean == null) {
			speakinModeBean = new SpeakingModeBean().setDefaultValues(getProfileId());
		}
		return speakinModeBean;
	}

	public void setSpeakinModeBean(SpeakingModeBean speakinModeBean) {
		this.speakinModeBean = speakinModeBean;
	}

	public PocketModeBean getPocketModeBean() {
		if(pocketModeBean == null) {
			pocketModeBean = new PocketModeBean().setDefaultValues(getProfileId());
		} 
		return pocketModeBean;
	}

	public void setPocketModeBean(PocketModeBean pocketModeBean) {
		this.pocketModeBean = pocketModeBean;
	}

	public FlipModeBean getFlipModeBean() {
		if(flipModeBean == null) {
			flipModeBean = new FlipModeBean().setDefaultValues(getProfileId());
		} 
		return flipModeBean;
	}

	public void setFlipModeBean(FlipModeBean flipModeBean) {
		this.flipModeBean = flipModeBean;
	}
	
	public AutoControlCallBean getAutoControlCallBean() {
		if(autoControlCallBean == null) {
			autoControlCallBean = new AutoControlCallBean().setDefaultValues(getProfileId());
		} 
		return autoControlCallBean;
	}

	public void setAutoControlCallBean(AutoControlCallBean autoControlCallBean) {
		this.autoControlCallBean = autoControlCallBean;
	}

	public AutoControlSMSBean getAutoControlSMSBean() {
		if(autoControlSMSBean == null) {
			autoControlSMSBean = new AutoControlSMSBean().setDefaultValues(getProfileId());
		} 
		return autoControlSMSBean;
	}

	public void setAutoControlSMSBean(AutoControlSMSBean autoControlSMSBean) {
		this.autoControlSMSBean = autoControlSMSBean;
	}

	public BatteryAlertBean getBatteryAlertBean() {
		if(batteryAlertBean == null) {
			batteryAlertBean = new BatteryAlertBean().setDefaultValues(getProfileId());
		} 
		return batteryAlertBean;
	}

	public void setBatteryAlertBean(BatteryAlertBean batteryAlertBean) {
		this.batteryAlertBean = batteryAlertBean;
	}

	public int getProfileId() {
		return profileId;
	}

	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public AirOnMediaBean getAirOnMediaBean() {
		if(airOnMediaBean == null) {
			airOnMediaBean = new AirOnMediaBean().setDefaultValues(getProfileId());
		}
		return airOnMediaBean;
	}

	public void setAirOnMediaBean(AirOnMediaBean airOnMediaBean) {
		this.airOnMediaBean = airOnMediaBean;
	}

	public AirOnRPhoneBean getAirOnRPhoneBean() {
		if(airOnRPhoneBean == null) {
			airOnRPhoneBean = new AirOnRPhoneBean().setDefaultValues(getProfileId());
		} 
		return airOnRPhoneBean;
	}

	public void setAirOnRPhoneBean(AirOnRPhoneBean airOnRPhoneBean) {
		this.airOnRPhoneBean = airOnRPhoneBean;
	}

	public AirOnAPhoneBean getAirOnAPhoneBean() {
		if(airOnAPhoneBean == null) {
			airOnAPhoneBean = new AirOnAPhoneBean().setDefaultValues(getProfileId());
		} 
		return airOnAPhoneBean;
	}

	public void setAirOnAPhoneBean(AirOnAPhoneBean airOnAPhoneBean) {
		this.airOnAPhoneBean = airOnAPhoneBean;
	}

	/**
	 * Unlike the getters, this replaces all eleven sub-beans even when they are present, each
	 * built with the given id rather than the old field, and returns this for chaining.
	 */
	public ProfileBean setDefaultValues(int profileId, String profileName) {
		this.profileId = profileId;
		this.profileName = profileName;
		this.airOnMediaBean = new AirOnMediaBean().setDefaultValues(profileId);
		this.airOnAPhoneBean = new AirOnAPhoneBean().setDefaultValues(profileId);
		this.airOnRPhoneBean = new AirOnRPhoneBean().setDefaultValues(profileId);
		this.pocketModeBean = new PocketModeBean().setDefaultValues(profileId);
		this.flipModeBean = new FlipModeBean().setDefaultValues(profileId);
		this.speakinModeBean = new SpeakingModeBean().setDefaultValues(profileId);
		this.autoControlCallBean = new AutoControlCallBean().setDefaultValues(profileId);
		this.autoControlSMSBean = new AutoControlSMSBean().setDefaultValues(profileId);
		this.batteryAlertBean = new BatteryAlertBean().setDefaultValues(profileId);
		this.shakeControlBean = new ShakeControlBean().setDefaultValues(profileId);
		this.speakingNotifyBean = new SpeakingNotifyBean().setDefaultValues(profileId);
		return this;
	}
	
	/**
	 * Reads the sub-bean fields directly rather than through the lazy getters, so the beans it
	 * touches must already be loaded. Example: with oldVersion 5 on API 18, the shake bean is
	 * kept, the speaking-notify bean is reset, and the answer actions are appended to four lists.
	 * With oldVersion 9, nothing changes.
	 */
	public void onUpdate(int oldVersion) {
		Log.d("Update", "Old Version: " + oldVersion);
		// Below version 3 the shake bean is reset to defaults, which already hold call actions 6
		// and 7, so the version-8 step adds them only from version 3 on.
		if(oldVersion < 3) {
			// Resets using the profileId field, so the id must already be loaded.
			shakeControlBean = new ShakeControlBean().setDefaultValues(profileId);
		}
		if(oldVersion < 6) {
			// Below version 6, the speaking-notify bean is rebuilt from defaults and its stored
			// settings are discarded.
			speakingNotifyBean = new SpeakingNotifyBean().setDefaultValues(profileId);
		}
		// The call-answer actions are added only when the API level is above
		// ICE_CREAM_SANDWICH_MR1 (15), that is, 16 and up. On older devices the lists stay as they
		// were.
		if(oldVersion < 8 && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			airOnRPhoneBean.possibleActions.add(ActionMapperUtil.ANSWER_CALL);
			airOnRPhoneBean.possibleActions.add(ActionMapperUtil.ANSWER_CALL_ON_SPEAKER);
			
			autoControlCallBean.possibleActions.add(ActionMapperUtil.ANSWER_CALL);
			autoControlCallBean.possibleActions.add(ActionMapperUtil.ANSWER_CALL_ON_SPEAKER);
			
			// The flip bean gains only the speaker variant of answering.
			flipModeBean.possibleActions.add(ActionMapperUtil.ANSWER_CALL_ON_SPEAKER);
			
			if(oldVersion >= 3) {
				shakeControlBean.possibleCallActions.add(ActionMapperUtil.ANSWER_CALL);
				shakeControlBean.possibleCallActions.add(ActionMapperUtil.ANSWER_CALL_ON_SPEAKER);
			}
		}
	}

}
