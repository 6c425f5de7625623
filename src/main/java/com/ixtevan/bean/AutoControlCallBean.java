/*
 * Holds one profile's settings for acting automatically on an incoming call. It keeps a
 * trigger-to-action map, the offered actions, selected contacts and routes, a reply text and
 * flags. setDefaultValues stores the profile id and reply text, maps the incoming-call trigger to
 * REJECT_CALL and lists four possible actions, returning this. Unlike the gesture beans, it has no
 * angle fields and its defaults do not touch the route flag or the route list.
 */
package com.ixtevan.bean;

import android.annotation.SuppressLint;

import com.ixtevan.util.ActionMapperUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AutoControlCallBean {

    public boolean chargerDockConnected;
    public List<Integer> possibleActions = new ArrayList<>();
    public List<Integer> selectedRouteList = new ArrayList<>();
    /**
     * Contact entries are stored as strings; nothing here checks their format or rejects
     * duplicates.
     */
    public List<String> selectedContacts = new ArrayList<>();
    /**
     * Keyed by a trigger constant rather than a gesture; the defaults put a single entry here.
     */
    public Map<Integer, Integer> mpActionGestureMapping = new TreeMap<>();
    public boolean isEnabled, isCustomized;
    public boolean contactFlag, routeFlag;

    /**
     * Package-private, so code outside this package reaches it only through getSmsContent and
     * setSmsContent. It is null until one of them or setDefaultValues assigns it.
     */
    String smsContent;

    public boolean isChargerDockConnected() {
        return chargerDockConnected;
    }

    public void setChargerDockConnected(boolean chargerDockConnected) {
        this.chargerDockConnected = chargerDockConnected;
    }

    public List<Integer> getSelectedRouteList() {
        return selectedRouteList;
    }

    public void setSelectedRouteList(List<Integer> selectedRouteList) {
        this.selectedRouteList = selectedRouteList;
    }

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

    public boolean isContactFlag() {
        return contactFlag;
    }

    public void setContactFlag(boolean contactFlag) {
        this.contactFlag = contactFlag;
    }

    public List<Integer> getPossibleActions() {
        return possibleActions;
    }

    public void setPossibleActions(List<Integer> possibleActions) {
        this.possibleActions = possibleActions;
    }

    public boolean isRouteFlag() {
        return routeFlag;
    }

    public void setRouteFlag(boolean routeFlag) {
        this.routeFlag = routeFlag;
    }

    public List<String> getSelectedContacts() {
        return selectedContacts;
    }

    public void setSelectedContacts(List<String> selectedContacts) {
        this.selectedContacts = selectedContacts;
    }


    /**
     * Flips one route in or out of the list, creating the list if it is null. Nothing in this
     * class calls it, so the route list stays empty unless a caller uses this method or the
     * setter.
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
     * Replaces the map and action list with fresh instances and overwrites smsContent, discarding
     * any earlier customization of those three.
     */
    @SuppressLint("UseSparseArrays")
    public AutoControlCallBean setDefaultValues(int profileId) {
        this.profileId = profileId;
        smsContent = "Hi am currently Busy, will call you back later :-)";

        // Declaring default action mapping
        mpActionGestureMapping = new TreeMap<>();
        // The incoming-call trigger defaults to rejecting the call.
        mpActionGestureMapping.put(ActionMapperUtil.ON_INCOMING_CALL, ActionMapperUtil.REJECT_CALL);
        // Declaring possible actions list
        possibleActions = new ArrayList<>();
        // Four options are offered, and unlike the gesture beans there is no NO_ACTION entry.
        possibleActions.add(ActionMapperUtil.ANSWER_CALL);
        possibleActions.add(ActionMapperUtil.ANSWER_CALL_ON_SPEAKER);
        possibleActions.add(ActionMapperUtil.REJECT_CALL);
        possibleActions.add(ActionMapperUtil.REJECT_CALL_WITH_SMS);
        return this;
    }

    /**
     * Returns this unchanged.
     */
    public AutoControlCallBean onUpdate() {
        return this;
    }

}
