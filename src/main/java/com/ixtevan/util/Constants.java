/*
 * Holds shared codes and names: intent target kinds, action codes, notification ids, broadcast
 * action strings, app identity strings, and the database and column names read by QueryConstants
 * and ProfileUtil.
 */
package com.ixtevan.util;

public class Constants {
	
	/**
	 * Intent target kinds, numbered 0 to 2.
	 */
	public static final int INTENT_ACTIVITY = 0;
	public static final int INTENT_RECEIVER = 1;
	public static final int INTENT_SERVICE = 2;
	/**
	 * Action codes are distinct, with 16 used for a package update after 0 to 9.
	 */
	public static final int ACTION_TYPE_CALL = 0;
	public static final int ACTION_TYPE_SMS = 1;
	public static final int ACTION_TYPE_STOP_SPEECH = 2;
	public static final int ACTION_TYPE_STOP_AUTO_CONTROL = 3;
	public static final int ACTION_START_BATTERY_CHECK = 4;
	public static final int ACTION_CANCEL_BATTERY_ALERT = 5;
	public static final int ACTION_TYPE_STOP_GESTURE_CONTROL = 6;
	public static final int ACTION_TYPE_STOP_SHAKE_CONTROL = 7;
	public static final int ACTION_TYPE_TALK_NOTIFY = 8;
	public static final int ACTION_TYPE_CANCEL_NOTIFY = 9;
	public static final int ACTION_PACKAGE_UPDATED = 16;
	/**
	 * Notification ids are distinct, because Android replaces a notification when another one is
	 * posted with the same id.
	 */
	public static final int NOTIFICATION_ID_SPEAKING_MODE = 1;
	public static final int NOTIFICATION_ID_AUTO_MODE = 2;
	public static final int NOTIFICATION_ID_GESTURE_CONTROL = 3;
	public static final int NOTIFICATION_ID_BATTERY_FULL = 4;
	public static final int NOTIFICATION_ID_SHAKE_CONTROL = 5;
	/**
	 * Broadcast actions for cancelling and for triggering the battery alarm.
	 */
	public static final String CANCEL_ACTION = "com.ixtevan.cancelBatteryAlarm";
	public static final String TRIGGER_ACTION = "com.ixtevan.triggerBatteryAlarm";
	public static final String FEEDBACK_MAILID = "feedback@devmail.example";
	public static final String PLAY_APP_PUB_NAME = "SAMPLE+PUBLISHER";
	public static final String APP_NAME = "Smart Controls";

	
	/*database constants*/
	public static final String DATABASE_NAME = "profile_db";
	/**
	 * ProfileUtil fills only the id and value columns, storing each profile as JSON in the value
	 * column.
	 */
	public static final String PROFILE_SETTINGS_TABLE_NAME = "profile_settings";
	public static final String PROFILE_SETTINGS_ID   = "profile_settings_id";
	public static final String PROFILE_SETTINGS_KEY = "profile_settings_key";
	public static final String PROFILE_SETTINGS_VALUE = "profile_settings_value";	
	
}
