/*
 * Stores profiles as JSON text in the profile settings table, one row per profile id, and uses
 * Jackson to convert them in both directions. Writes replace a row by deleting its id and then
 * inserting again. Each method opens the database through the shared DatabaseHelper and keeps it
 * in the db field. Contact lookups read names and numbers from the phone contacts provider.
 */
package com.ixtevan.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtevan.bean.ContactsBean;
import com.ixtevan.bean.ProfileBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileUtil {

	DatabaseHelper DBHelper;
	SQLiteDatabase db;
	Context context;

	public ProfileUtil(Context con) {
		this.context = con;
		DBHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Parses the value of the first row with this id into a ProfileBean. When there is no row, or
	 * the value is empty, it returns a new bean set up by setDefaultValues(1, "Default Profile").
	 * Throws AppException when the stored JSON cannot be parsed.
	 */
	public ProfileBean retrieveProfile(int profileId) throws AppException {
		db = DBHelper.getReadableDatabase();
		String valueStr = null;
		Cursor c = null;
		String selStr = Constants.PROFILE_SETTINGS_ID + "=?";
		c = db.query(Constants.PROFILE_SETTINGS_TABLE_NAME,
				new String[] { Constants.PROFILE_SETTINGS_VALUE }, selStr,
				new String[] { String.valueOf(profileId) }, null, null, null);
		int col = c.getColumnIndex(Constants.PROFILE_SETTINGS_VALUE);
		// moveToFirst fails on an empty cursor, so the count check keeps getString from reading a
		// row that does not exist.
		c.moveToFirst();
		if (c.getCount() > 0) {
			valueStr = c.getString(col);
		}
		c.close();
		return (CommonUtil.isNullOrEmpty(valueStr) ? new ProfileBean()
				.setDefaultValues(1, "Default Profile") : jsonToProfileBean(valueStr));
	}
	
	/**
	 * Rows with empty values are skipped, so the list can be shorter than the table; one
	 * unreadable row makes the whole call throw.
	 */
	public List<ProfileBean> retrieveAllProfiles() throws AppException {
		db = DBHelper.getReadableDatabase();
		List<ProfileBean> profilesList = new ArrayList<ProfileBean>();
		String jsonString = null;
		Cursor c = null;
		c = db.query(Constants.PROFILE_SETTINGS_TABLE_NAME,
				new String[] { Constants.PROFILE_SETTINGS_VALUE }, null, null,
				null, null, null);
		int col = c.getColumnIndex(Constants.PROFILE_SETTINGS_VALUE);
		c.moveToFirst();
		if (c.getCount() > 0) {
			do {
				jsonString = c.getString(col);
				if(!CommonUtil.isNullOrEmpty(jsonString))
					profilesList.add(jsonToProfileBean(jsonString));
			} while (c.moveToNext());
		}
		c.close();
		return profilesList;
	}

	/**
	 * On an empty table MAX yields NULL, which is read here as 0, so the first id handed out is 1.
	 * With ids 1, 2 and 5 stored, it returns 6.
	 */
	public int getNextProfileId() {
		db = DBHelper.getReadableDatabase();
		int id = 0;
		String maxCol = "MAX(" + Constants.PROFILE_SETTINGS_ID + ")";
		Cursor c = null;
		c = db.query(Constants.PROFILE_SETTINGS_TABLE_NAME,
				new String[] { maxCol }, null, null, null, null, null);
		int col = c.getColumnIndex(maxCol);
		c.moveToFirst();
		if (c.getCount() > 0) {
			id = c.getInt(col);
		}
		c.close();
		return id + 1;
	}

	/**
	 * Keeps the order of idsList and leaves out ids that have no row or no number.
	 */
	public List<ContactsBean> getContactDetails(List<String> idsList) {
		List<ContactsBean> contactsList = new ArrayList<ContactsBean>();
		for (String id : idsList) {
			ContactsBean contact = getContactDetails(id);
			if (contact != null) {
				contactsList.add(contact);
			}
		}
		return contactsList;
	}

	/**
	 * Looks up a phone data row by its _ID. Returns null when no row exists or its number is
	 * empty, and leaves the name unset when that is empty.
	 */
	public ContactsBean getContactDetails(String id) {
		ContactsBean contact = null;
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, null,
				Phone._ID + "=?", new String[] { id }, null);
		int numberIndex = c.getColumnIndex(Phone.DATA1);
		int nameIndex = c.getColumnIndex(Phone.DISPLAY_NAME);
		c.moveToFirst();
		if (c.getCount() > 0) {
			String number = c.getString(numberIndex);
			if (!CommonUtil.isNullOrEmpty(number)) {
				contact = new ContactsBean();
				contact.setNumber(number);
				contact.setId(id);
				String name = c.getString(nameIndex);
				if (!CommonUtil.isNullOrEmpty(name)) {
					contact.setName(name);
				}
			}
		}
		c.close();
		return contact;
	}

	/**
	 * Deleting first and then inserting leaves at most one row for the id, whether or not it
	 * existed before. Returns false only when the insert fails.
	 */
	public boolean saveProfile(ProfileBean profile) throws AppException {
		db = DBHelper.getWritableDatabase();
		boolean retVal = true;
		deleteProfile(profile.getProfileId());
		ContentValues values = new ContentValues();
		values.put(Constants.PROFILE_SETTINGS_ID, profile.getProfileId());
		values.put(Constants.PROFILE_SETTINGS_VALUE,
				profileBeanToJson(profile));
		if (db.insert(Constants.PROFILE_SETTINGS_TABLE_NAME, null, values) == -1) {
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * Replaces each profile the same way saveProfile does. A failed insert does not stop the loop,
	 * and the result is false if any insert failed.
	 */
	public boolean saveProfiles(List<ProfileBean> profileList) throws AppException {
		db = DBHelper.getWritableDatabase();
		boolean retVal = true;
		for (ProfileBean profile : profileList) {
			deleteProfile(profile.getProfileId());
			ContentValues values = new ContentValues();
			values.put(Constants.PROFILE_SETTINGS_ID, profile.getProfileId());
			values.put(Constants.PROFILE_SETTINGS_VALUE,
					profileBeanToJson(profile));
			if (db.insert(Constants.PROFILE_SETTINGS_TABLE_NAME, null, values) == -1) {
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * True when at least one row with this id was removed, false when there was none.
	 */
	public boolean deleteProfile(int profileId) {
		db = DBHelper.getWritableDatabase();
		String whereStr = Constants.PROFILE_SETTINGS_ID + "=?";
		return db.delete(Constants.PROFILE_SETTINGS_TABLE_NAME, whereStr,
				new String[] { String.valueOf(profileId) }) == 0 ? false : true;
	}

	private String profileBeanToJson(ProfileBean bean) throws AppException {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			return objectMapper.writeValueAsString(bean);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
	}

	/**
	 * Unknown JSON properties are ignored, so rows written with fields the bean no longer has
	 * still load.
	 */
	private ProfileBean jsonToProfileBean(String jsonString)
			throws AppException {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			return objectMapper.readValue(jsonString,
					ProfileBean.class);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			throw new AppException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
	}
	
	/**
	 * Loads every stored profile, lets each one migrate itself from oldVersion, and writes them
	 * all back. Rows with empty values are not read, so they stay as they are.
	 */
	public void updateAllProfiles(int oldVersion) throws AppException {
		List<ProfileBean> profileList = retrieveAllProfiles();
		for (ProfileBean profile : profileList) {
			profile.onUpdate(oldVersion);
		}
		saveProfiles(profileList);
	}

}
