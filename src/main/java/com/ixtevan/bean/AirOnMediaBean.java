/*
 * Holds one profile's settings for gesture-controlled media playback. These are a
 * gesture-to-action map, the offered actions, volume step sizes, and selected app package names
 * and audio routes, plus flags and an angle range. setDefaultValues installs a four-entry gesture
 * map and six possible actions, turns the route flag on and toggles the speaker route in,
 * returning this. managePkgItem and manageRouteItem each flip one entry in their list. The map and
 * the action list stay null until setDefaultValues or their setters run.
 */
package com.ixtevan.bean;

import android.annotation.SuppressLint;
import android.media.AudioManager;

import com.ixtevan.util.ActionMapperUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AirOnMediaBean {

    /**
     * Both volume steps default to 1, and the setters accept any int, including zero or a negative
     * value.
     */
    public int volIncreaseStep = 1;
    public int volDecreaseStep = 1;
    /**
     * The initializer applies only to selectedRouteList. possibleActions starts as null, and
     * getPossibleActions returns null until setDefaultValues or setPossibleActions assigns it.
     */
    public List<Integer> possibleActions, selectedRouteList = new ArrayList<>();
    /**
     * Unlike the phone beans, this map has no initializer, so it is null on a freshly built bean.
     */
    public Map<Integer, Integer> mpActionGestureMapping;
    public List<String> selectedPkgList = new ArrayList<>();
    public boolean chargerDockConnected;
    public int profileId;
    public boolean isEnabled, isCustomized, screenOffFlag, inclinedFlag;
    public boolean routeFlag;
    /**
     * Default tilt range is 60 to 70, the same as in the other gesture beans.
     */
    public int fromAngle = 60, toAngle = 70;

    public boolean isChargerDockConnected() {
        return chargerDockConnected;
    }

    public void setChargerDockConnected(boolean chargerDockConnected) {
        this.chargerDockConnected = chargerDockConnected;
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

    public boolean isScreenOffFlag() {
        return screenOffFlag;
    }

    public void setScreenOffFlag(boolean screenOffFlag) {
        this.screenOffFlag = screenOffFlag;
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


    public List<String> getSelectedPkgList() {
        return selectedPkgList;
    }

    public void setSelectedPkgList(List<String> selectedPkgList) {
        this.selectedPkgList = selectedPkgList;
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
     * Toggles a package name in the selection. indexOf compares with equals, so a name equal in
     * content to a stored one is removed, and a new one is appended at the end. A null list is
     * first replaced by an empty one. For example, ["x"] with "y" becomes ["x", "y"], and then
     * with "x" becomes ["y"].
     */
    public void managePkgItem(String item) {
        if (selectedPkgList == null) {
            selectedPkgList = new ArrayList<>();
        }
        int pos = selectedPkgList.indexOf(item);
        if (pos != -1) {
            selectedPkgList.remove(pos);
        } else {
            selectedPkgList.add(item);
        }
    }

    /**
     * Uses the same toggle rule for routes. remove(pos) takes the int index overload, so the
     * matched element is removed, not an element equal to the index value.
     */
    public void manageRouteItem(Integer item) {
        if (selectedRouteList == null) {
            selectedRouteList = new ArrayList<>();
        }
        int pos = selectedRouteList.indexOf(item);
        if (pos != -1) {
            selectedRouteList.remove(pos);
        } else {
            selectedRouteList.add(item);
        }
    }

    /**
     * Builds new map and list instances, so earlier mappings are discarded. The route list is not
     * cleared, so a repeated call toggles the speaker route back out.
     */
    @SuppressLint("UseSparseArrays")
    public AirOnMediaBean setDefaultValues(int profileId) {
        this.profileId = profileId;

        // Declaring default action mapping
        mpActionGestureMapping = new TreeMap<>();
        mpActionGestureMapping.put(ActionMapperUtil.GESTURE_1_SWIPE, ActionMapperUtil.MEDIA_NEXT);
        mpActionGestureMapping.put(ActionMapperUtil.GESTURE_2_SWIPE, ActionMapperUtil.MEDIA_PREVIOUS);
        // Here hold on gesture 1 is bound to MEDIA_PAUSE; only hold on gesture 2 defaults to
        // NO_ACTION.
        mpActionGestureMapping.put(ActionMapperUtil.GESTURE_1_SWIPE_HOLD, ActionMapperUtil.MEDIA_PAUSE);
        mpActionGestureMapping.put(ActionMapperUtil.GESTURE_2_SWIPE_HOLD, ActionMapperUtil.NO_ACTION);

        // Declaring possible actions list
        possibleActions = new ArrayList<>();
        // The order of adds sets list order: pause, next, previous, volume up, volume down, then
        // NO_ACTION last, six entries in all.
        possibleActions.add(ActionMapperUtil.MEDIA_PAUSE);
        possibleActions.add(ActionMapperUtil.MEDIA_NEXT);
        possibleActions.add(ActionMapperUtil.MEDIA_PREVIOUS);
        possibleActions.add(ActionMapperUtil.MEDIA_INCREASE_VOL);
        possibleActions.add(ActionMapperUtil.MEDIA_DECREASE_VOL);
        possibleActions.add(ActionMapperUtil.NO_ACTION);

        routeFlag = true;
        // Goes through the toggle, so the speaker route ends up selected only if it was absent
        // before this call.
        manageRouteItem(AudioManager.ROUTE_SPEAKER);
        return this;

    }

    /**
     * Returns this without changes.
     */
    public AirOnMediaBean onUpdate() {
        return this;
    }

}
