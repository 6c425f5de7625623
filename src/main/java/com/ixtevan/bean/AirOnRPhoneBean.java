/*
 * Holds one profile's settings for gestures used while a call is ringing. These are a
 * gesture-to-action map, the offered actions, selected audio routes, a reply text, flags and an
 * angle range. setDefaultValues sets the reply text, maps both swipes to answer and reject with
 * both holds as no action, lists six possible actions, turns the route flag on and toggles the
 * speaker route in, then returns this. Collections start as empty instances, and smsContent stays
 * null until a default or setter assigns it.
 */
package com.ixtevan.bean;

import android.annotation.SuppressLint;
import android.media.AudioManager;

import com.ixtevan.util.ActionMapperUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The lint suppression on the class covers every member, including the Integer-keyed TreeMap
 * fields.
 */
@SuppressLint("UseSparseArrays")
public class AirOnRPhoneBean {


    public List<Integer> possibleActions = new ArrayList<>();
    public Map<Integer, Integer> mpActionGestureMapping = new TreeMap<>();
    public List<Integer> selectedRouteList = new ArrayList<>();

    public boolean isChargerDockConnected() {
        return chargerDockConnected;
    }

    public void setChargerDockConnected(boolean chargerDockConnected) {
        this.chargerDockConnected = chargerDockConnected;
    }

    public boolean chargerDockConnected;
    public int profileId;
    public boolean isEnabled, isCustomized;
    public boolean inclinedFlag;

    public boolean routeFlag;
    public int fromAngle = 60, toAngle = 70;
    /**
     * Null on a new bean; setDefaultValues or setSmsContent gives it text.
     */
    public String smsContent;

    public String getSmsContent() {
        return smsContent;
    }

    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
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

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isCustomized() {
        return isCustomized;
    }

    public void setCustomized(boolean customized) {
        isCustomized = customized;
    }

    public boolean isInclinedFlag() {
        return inclinedFlag;
    }

    public void setInclinedFlag(boolean inclinedFlag) {
        this.inclinedFlag = inclinedFlag;
    }

    public boolean isRouteFlag() {
        return routeFlag;
    }

    public void setRouteFlag(boolean routeFlag) {
        this.routeFlag = routeFlag;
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

    public int getFromAngle() {
        return fromAngle;
    }

    public void setFromAngle(int fromAngle) {
        this.fromAngle = fromAngle;
    }

    public int getToAngle() {
        return toAngle;
    }

    public void setToAngle(int toAngle) {
        this.toAngle = toAngle;
    }

    public List<Integer> getSelectedRouteList() {
        return selectedRouteList;
    }

    public void setSelectedRouteList(List<Integer> selectedRouteList) {
        this.selectedRouteList = selectedRouteList;
    }

    /**
     * Adds the route if absent and removes it if present, after replacing a null list with an
     * empty one. Removal uses the int index found by indexOf.
     */
    public void manageRouteItem(Integer item) {
        if (selectedRouteList == null) {
            selectedRouteList = new ArrayList<>();
        }
        int pos = selectedRouteList.indexOf(item);
        if (pos != -1) {
            this.selectedRouteList.remove(pos);
        } else {
            selectedRouteList.add(item);
        }
    }

    /**
     * Overwrites the reply text, gesture map and action list on every call. The route list
     * persists, and the speaker route is toggled, so two calls leave it unselected.
     */
    @SuppressLint("UseSparseArrays")
    public AirOnRPhoneBean setDefaultValues(int profileId) {
        this.profileId = profileId;
        // Assigning the default text here means any custom text set earlier is lost when defaults
        // are reapplied.
        smsContent = "Hi am currently Busy, will call you back later :-)";

        // Declaring default action mapping
        mpActionGestureMapping = new TreeMap<>();
        // Swipe on gesture 1 answers and swipe on gesture 2 rejects; both hold variants map to
        // NO_ACTION below.
        mpActionGestureMapping.put(ActionMapperUtil.GESTURE_1_SWIPE, ActionMapperUtil.ANSWER_CALL);
        mpActionGestureMapping.put(ActionMapperUtil.GESTURE_2_SWIPE, ActionMapperUtil.REJECT_CALL);
        mpActionGestureMapping.put(ActionMapperUtil.GESTURE_1_SWIPE_HOLD, ActionMapperUtil.NO_ACTION);
        mpActionGestureMapping.put(ActionMapperUtil.GESTURE_2_SWIPE_HOLD, ActionMapperUtil.NO_ACTION);


        // Declaring possible actions list
        possibleActions = new ArrayList<>();
        // The six entries run answer, answer on speaker, reject, reject with SMS, silence ringer,
        // and NO_ACTION last.
        possibleActions.add(ActionMapperUtil.ANSWER_CALL);
        possibleActions.add(ActionMapperUtil.ANSWER_CALL_ON_SPEAKER);
        possibleActions.add(ActionMapperUtil.REJECT_CALL);
        possibleActions.add(ActionMapperUtil.REJECT_CALL_WITH_SMS);
        possibleActions.add(ActionMapperUtil.SILENT_RINGER);
        possibleActions.add(ActionMapperUtil.NO_ACTION);

        routeFlag = true;
        // Toggles, not adds, so the outcome depends on the prior contents of selectedRouteList.
        manageRouteItem(AudioManager.ROUTE_SPEAKER);
        return this;

    }

    /**
     * Returns the same instance unmodified.
     */
    public AirOnRPhoneBean onUpdate() {
        return this;
    }


}
