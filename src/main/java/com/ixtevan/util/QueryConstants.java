/*
 * Holds the SQL that creates and drops the profile settings table, built from the names in
 * Constants so that the schema matches ProfileUtil's queries.
 */
package com.ixtevan.util;

public class QueryConstants {


	/** Create Table Queries **/
	public static final String PROFILE_SETTINGS_TABLE_CREATE_QUERY = "CREATE TABLE " + Constants.PROFILE_SETTINGS_TABLE_NAME + " ("
							+ Constants.PROFILE_SETTINGS_ID + " INTEGER, "
							+ Constants.PROFILE_SETTINGS_KEY + " VARCHAR(32), "
							+ Constants.PROFILE_SETTINGS_VALUE + " VARCHAR(32))";
	
	/** Drop Table Queries **/
	public static final String PROFILE_SETTINGS_TABLE_DROP_QUERY = "DROP TABLE IF EXISTS " + Constants.PROFILE_SETTINGS_TABLE_NAME;
	

}
