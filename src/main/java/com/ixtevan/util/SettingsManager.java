/*
 * Stores the app's settings in one private SharedPreferences file, with a typed getter and setter
 * for each fixed key. Each getter returns a built-in default when its key is absent. The
 * constructor opens the file and creates one Editor that every setter reuses. Each setter stages
 * its value and commits synchronously before returning. Setting the purchase flag also copies it
 * into a second, world-readable preferences file.
 */
package com.ixtevan.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Set;

public class SettingsManager 
{
	private SharedPreferences settings;
	/**
	 * The single Editor shared by all setters, created once in the constructor, so one commit
	 * flushes whatever any setter has staged on it.
	 */
	private Editor editor;
	private Context context;
	
	@SuppressLint("CommitPrefEdits")
	public SettingsManager(Context ctx)
	{
		context=ctx;
		// Every getter reads from this file, opened in private mode so only this app can access
		// it.
		settings = context.getSharedPreferences("SmartControlsPref", Context.MODE_PRIVATE);
		editor = settings.edit();
	}

	public String getRateNowMessage()
	{
		// Returns the stored message, or this fixed string when none has been saved yet.
		return settings.getString("RATE_MSG","com.cs.activity");
	}

	public void setRateNowMessage(String msg)
	{
		editor.putString("RATE_MSG",msg);
		editor.commit();
	}
	
	public int getLocalCallState()
	{		
		return settings.getInt("LOCAL_CALL_STATE",0);
	}

	public void setLocalCallState(int state)
	{		
		editor.putInt("LOCAL_CALL_STATE",state);
		editor.commit();
	}
	
	@SuppressLint("NewApi")
	public Set<String> getPackageList()
	{
		// Returns null, not an empty set, until a list has been saved, so callers must check for
		// null before iterating.
		return settings.getStringSet("PKG_LIST", null);
	}

	@SuppressLint("NewApi")
	public void setPackageList(Set<String> packages)
	{
		editor.putStringSet("PKG_LIST",packages);
		editor.commit();
	}

	public int getSensorDelay()
	{		
		return settings.getInt("SENSOR_DELAY",900);
	}

	public void setSensorDelay(int value)
	{		
		editor.putInt("SENSOR_DELAY",value);
		editor.commit();
	}
	
	public float getSensorMaxRange()
	{		
		return settings.getFloat("MAX_RANGE", 9.0f);
	}

	public void setSensorMaxRange(float value)
	{		
		editor.putFloat("MAX_RANGE",value);
		editor.commit();
	}

	public int getSelectedProfile()
	{	
		// Returns -1 until a profile id has been stored, which lets callers tell "never selected"
		// apart from a real stored value.
		return settings.getInt("SEL_PROFILE_ID",-1);
	}

	public void setSelectedProfile(int value)
	{	
		editor.putInt("SEL_PROFILE_ID",value);
		editor.commit();
	}

	public boolean isShowIcon()
	{
		// Unlike most flags here, this one defaults to true, so the icon is shown until it is
		// explicitly turned off.
		return settings.getBoolean("SHOW_ICON",true);
	}

	public void setShowIcon(boolean value)
	{
		editor.putBoolean("SHOW_ICON",value);
		editor.commit();
	}

	public boolean isProximityPresent() 
	{	
		return settings.getBoolean("IS_PROX",false);
	}

	public void setProximityPresent(boolean value) 
	{	
		editor.putBoolean("IS_PROX",value);
		editor.commit();
	}

	public boolean isAccelPresent() 
	{	
		return settings.getBoolean("IS_ACCEL",false);
	}

	public void setAccelPresent(boolean value) 
	{	
		editor.putBoolean("IS_ACCEL",value);
		editor.commit();
	}

	public boolean isPhonePresent() 
	{	
		return settings.getBoolean("IS_PHONE",false);
	}

	public void setPhonePresent(boolean value) 
	{	
		editor.putBoolean("IS_PHONE",value);
		editor.commit();
	}

	public boolean isTtsPresent() 
	{	
		return settings.getBoolean("IS_TTS",false);
	}

	public void setTtsPresent(boolean value) 
	{	
		editor.putBoolean("IS_TTS",value);
		editor.commit();
	}
	
	public boolean isBatteryAlerted() 
	{	
		return settings.getBoolean("IS_BALERT",false);
	}

	public void setBatteryAlerted(boolean value) 
	{	
		editor.putBoolean("IS_BALERT",value);
		editor.commit();
	}

	public boolean isAdPaused() 
	{	
		return settings.getBoolean("AD_PAUSED",false);
	}

	public void setAdPaused(boolean value) 
	{	
		editor.putBoolean("AD_PAUSED",value);
		editor.commit();
	}

	public boolean isPurchased() {
		return settings.getBoolean("SYS_SETTINGS",false);
	}

	public void setPurchased(boolean value) {
		editor.putBoolean("SYS_SETTINGS",value);
		
		// The local flag is only staged at this point. The global copy is written and committed
		// inside this call, and the local value is committed afterwards.
		setGlobalPurchased(value);
		editor.commit();		
	}
	
	@SuppressLint({"CommitPrefEdits", "WorldReadableFiles"})
	private void setGlobalPurchased(boolean value)
	{
		// Uses a separate file and its own Editor, so committing here does not flush values staged
		// on the shared editor.
		SharedPreferences gotSettings = context.getSharedPreferences("SmartControlsGlobalPref", Context.MODE_WORLD_READABLE);
		Editor editor1 = gotSettings.edit();
		editor1.putBoolean("GLOBAL_SYS_SETTINGS",value);
		editor1.commit();
	}
	
	public boolean isVibrate() {
		return settings.getBoolean("IS_VIBRATE",false);
	}

	public void setVibrate(boolean value) {
		editor.putBoolean("IS_VIBRATE",value);
		editor.commit();	
	}
	
	public boolean isBeep() {
		// Defaults to true, so beeping stays on until it is explicitly disabled.
		return settings.getBoolean("IS_BEEP",true);
	}

	public void setBeep(boolean value) {
		editor.putBoolean("IS_BEEP",value);
		editor.commit();	
	}

	public int getSmartPoints() 
	{	
		return settings.getInt("SYS_KEY",0);
	}

	public void setSmartPoints(int points) 
	{	
		editor.putInt("SYS_KEY",points);
		editor.commit();
	}

	/**
	 * Gets current app launch count, i.e. number of times this app has been launched
	 * @return number of times this app has been launched
	 */
	public long getAppLaunchCount() 
	{
		return settings.getLong("LAUNCH_COUNT", 0);
	}
	
	public void incrementAppLaunchCount()
	{
		// Works by read-modify-write: an unset count reads as 0, so the first call stores 1, and a
		// stored 4 becomes 5.
		long count=getAppLaunchCount()+1;
		editor.putLong("LAUNCH_COUNT", count);
		editor.commit();
	}
	
	public boolean isRated() {
		return settings.getBoolean("IS_RATED",false);
	}

	public void setRatedStatus(boolean value) {
		editor.putBoolean("IS_RATED",value);
		editor.commit();	
	}
	
	public boolean isGalleryOpened() {
		return settings.getBoolean("IS_GALLERY_OPENED",false);
	}

	public void setGalleryOpened(boolean value) {
		editor.putBoolean("IS_GALLERY_OPENED",value);
		editor.commit();	
	}

	public int getVersionCode() {		
		// Returns 2 when no version code has been stored yet.
		return settings.getInt("VERSION_CODE",2);
	}

	public void setVersionCode(int versionCode) {		
		editor.putInt("VERSION_CODE",versionCode);
		editor.commit();	
	}
}
