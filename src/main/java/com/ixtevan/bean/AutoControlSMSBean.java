/*
 * Holds one profile's settings for acting automatically on an incoming SMS. It keeps a
 * trigger-to-action map, the offered actions, selected contacts and routes, a reply text and
 * flags. setDefaultValues maps the incoming-SMS trigger to REPLY_SMS, offers that as the only
 * possible action, sets the reply text and returns this. The route list changes only through
 * manageRouteItem or its setter, since the defaults leave it alone.
 */
package com.ixtevan.bean;

import android.annotation.SuppressLint;

import com.ixtevan.util.ActionMapperUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AutoControlSMSBean {

    public boolean chargerDockConnected;
    public List<Integer> possibleActions = new ArrayList<>();
    public List<Integer> selectedRouteList = new ArrayList<>();
    /**
     * Contacts are kept as plain strings with no duplicate check, because entries are added only
     * through the setter or direct field access.
     */
    public List<String> selectedContacts = new ArrayList<>();
    public Map<Integer, Integer> mpActionGestureMapping = new TreeMap<>();
    public boolean isEnabled, isCustomized;
    public boolean contactFlag, routeFlag;

    /**
     * Package-private and null until assigned, so code outside the package must use the getter and
     * setter.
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
     * Toggles a route: removes it by index when indexOf finds it, otherwise appends it. A null
     * list is replaced by an empty one first.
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
     * Each call rebuilds the map and the one-item action list, so earlier changes to them are
     * dropped. smsContent is reset at the end.
     */
    @SuppressLint("UseSparseArrays")
    public AutoControlSMSBean setDefaultValues(int profileId) {
        this.profileId = profileId;

        // Declaring default action mapping
        mpActionGestureMapping = new TreeMap<>();
        // The only default entry binds the incoming-SMS trigger to replying.
        mpActionGestureMapping.put(ActionMapperUtil.ON_INCOMING_SMS, ActionMapperUtil.REPLY_SMS);
        // Declaring possible actions list
        possibleActions = new ArrayList<>();
        possibleActions.add(ActionMapperUtil.REPLY_SMS);
        // The text here differs from the call bean's default, since it promises a reply rather
        // than a call back.
        smsContent = "Hi am currently Busy, will reply back later :-)";
        return this;
    }

    /**
     * Returns the same instance without changes.
     */
    public AutoControlSMSBean onUpdate() {
        return this;
    }

}
