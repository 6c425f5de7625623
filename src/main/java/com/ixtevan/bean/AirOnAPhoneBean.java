/*
 * Holds one profile's settings for gesture control during a phone call. It maps gesture constants
 * to action constants, keeps the list of actions that can be offered, and keeps a list of selected
 * audio routes, along with enabled, customized, inclined, route and charger-dock flags and an
 * angle range. setDefaultValues fills the map and the action list, turns the route flag on and
 * toggles the speaker route into the route list, then returns this so calls can be chained. Fields
 * are public and also have getters and setters, so both paths read and write the same state.
 */
package com.ixtevan.bean;

import android.annotation.SuppressLint;
import android.media.AudioManager;

import com.ixtevan.util.ActionMapperUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AirOnAPhoneBean {

    public List<Integer> possibleActions = new ArrayList<>();
    /**
     * A TreeMap iterates in ascending key order, so entries come out sorted by the numeric gesture
     * constants rather than in the order they were put.
     */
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
    /**
     * Default tilt range is 60 to 70; the setters accept any int without checking either bound.
     */
    public int fromAngle = 60, toAngle = 70;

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
        // Stores the caller's list reference, so later changes the caller makes to that list show
        // up in this bean.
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
     * Toggles membership of the route: an item already in the list is removed, otherwise it is
     * appended. A null list is first replaced by an empty one. For example, [ROUTE_SPEAKER]
     * becomes [] when called with ROUTE_SPEAKER, and becomes [ROUTE_SPEAKER] again on the next
     * call.
     */
    public void manageRouteItem(Integer item) {
        if (selectedRouteList == null) {
            selectedRouteList = new ArrayList<>();
        }
        int pos = selectedRouteList.indexOf(item);
        if (pos != -1) {
            // pos is an int, so this calls remove(int index) rather than remove(Object), and it
            // drops exactly the match that indexOf found.
            this.selectedRouteList.remove(pos);
        } else {
            selectedRouteList.add(item);
        }
    }

    /**
     * Replaces the map and the action list with fresh instances but leaves selectedRouteList
     * alone. Because the speaker route is toggled, a second call on the same bean takes it back
     * out.
     */
    @SuppressLint("UseSparseArrays")
    public AirOnAPhoneBean setDefaultValues(int profileId) {
        this.profileId = profileId;

        // Declaring default action mapping
        mpActionGestureMapping = new TreeMap<>();
        mpActionGestureMapping.put(ActionMapperUtil.GESTURE_1_SWIPE, ActionMapperUtil.TOGGLE_SPEAKER_PHONE);
        mpActionGestureMapping.put(ActionMapperUtil.GESTURE_2_SWIPE, ActionMapperUtil.REJECT_CALL);
        // Both hold gestures still get explicit entries mapped to NO_ACTION, so every one of the
        // four gesture keys has a value.
        mpActionGestureMapping.put(ActionMapperUtil.GESTURE_1_SWIPE_HOLD, ActionMapperUtil.NO_ACTION);
        mpActionGestureMapping.put(ActionMapperUtil.GESTURE_2_SWIPE_HOLD, ActionMapperUtil.NO_ACTION);


        // Declaring possible actions list
        possibleActions = new ArrayList<>();
        possibleActions.add(ActionMapperUtil.REJECT_CALL);
        possibleActions.add(ActionMapperUtil.MUTE_UNMUTE_CALL);
        possibleActions.add(ActionMapperUtil.TOGGLE_SPEAKER_PHONE);
        possibleActions.add(ActionMapperUtil.TOGGLE_BLUETOOTH_PHONE);
        possibleActions.add(ActionMapperUtil.NO_ACTION);

        routeFlag = true;
        // Goes through the toggle rather than add, so the result depends on whether the speaker
        // route is already in the list.
        manageRouteItem(AudioManager.ROUTE_SPEAKER);
        return this;

    }

    /**
     * Returns the same instance unchanged.
     */
    public AirOnAPhoneBean onUpdate() {
        return this;
    }


}
