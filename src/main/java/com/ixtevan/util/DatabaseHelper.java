/*
 * Opens the profile_db database through one shared helper and creates the profile settings table
 * the first time the database is opened.
 */
package com.ixtevan.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
		static Context ctx;
		private static DatabaseHelper DBHelper = null;
	
	    public DatabaseHelper(Context context, 
				   String dbName,
				   SQLiteDatabase.CursorFactory factory,
				   int version) {
				super(context,dbName,factory,version);
				}
	    
	    /**
	     * Lazily creates one shared helper whose database version is the app's version code. Each
	     * app update with a higher code therefore makes SQLiteOpenHelper call onUpgrade on the
	     * next open. Later calls ignore their context.
	     */
	    public static DatabaseHelper getInstance(Context context) {
	        if (DBHelper == null) {
	            ctx = context;
	            DBHelper = new DatabaseHelper(context, Constants.DATABASE_NAME, null, CommonUtil.getCurrentAppVersion(ctx));
	        }
	        return DBHelper;
	    }
	    
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(QueryConstants.PROFILE_SETTINGS_TABLE_CREATE_QUERY);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		private void dropTables(SQLiteDatabase db){
			db.execSQL(QueryConstants.PROFILE_SETTINGS_TABLE_DROP_QUERY);
		}
}
