/*
 * Holds one profile's battery alert settings: upper and lower charge limits, each with its own on
 * flag, plus a tone URI and name and a continuous-alert switch. Every default except profileId
 * comes from field initializers, so setDefaultValues only records the profile id and returns this.
 */
package com.ixtevan.bean;

public class BatteryAlertBean {

    public boolean isEnabled, isCustomized;
    /**
     * Out of the box only the upper limit alert is active; the lower limit is stored but its flag
     * is false.
     */
    public boolean upperLimitFlag = true, lowerLimitFlag;
    /**
     * Defaults are 100 for the upper limit and 20 for the lower limit, and the setters accept any
     * int without range checks.
     */
    public int upperLimit = 100, lowerLimit = 20;
    /**
     * Both start as empty strings rather than null, so the getters never return null unless a
     * setter stores null.
     */
    public String toneUri = "", toneName = "";
    /**
     * Private, unlike the other fields, so it is reachable only through isContinuos and
     * setContinuos.
     */
    private boolean isContinuos;

    public boolean isContinuos() {
        return isContinuos;
    }

    public void setContinuos(boolean continuos) {
        isContinuos = continuos;
    }

    public String getToneUri() {
        return toneUri;
    }

    public void setToneUri(String toneUri) {
        this.toneUri = toneUri;
    }


    public String getToneName() {
        return toneName;
    }

    public void setToneName(String toneName) {
        this.toneName = toneName;
    }


    public int profileId;

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isCustomized() {
        return isCustomized;
    }

    public void setCustomized(boolean customized) {
        isCustomized = customized;
    }

    public boolean isUpperLimitFlag() {
        return upperLimitFlag;
    }

    public void setUpperLimitFlag(boolean upperLimitFlag) {
        this.upperLimitFlag = upperLimitFlag;
    }

    public boolean isLowerLimitFlag() {
        return lowerLimitFlag;
    }

    public void setLowerLimitFlag(boolean lowerLimitFlag) {
        this.lowerLimitFlag = lowerLimitFlag;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public void setLowerLimit(int lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    /**
     * Leaves limits, flags and tone untouched, so calling it on a customized bean keeps those
     * values.
     */
    public BatteryAlertBean setDefaultValues(int profileId) {
        this.profileId = profileId;
        return this;
    }

    public BatteryAlertBean onUpdate() {
        return this;
    }
}
