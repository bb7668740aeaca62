/*
 * Opens and prepares a SQLite database at a fixed path under external storage (yamato/VPN.db) that
 * holds product, VPN host, VPN state and feature tables. On API level 21 and above, every open
 * goes through the context with write-ahead logging, and the constructor creates any missing
 * tables there. On older levels the file is opened directly; if it cannot be opened,
 * recreateDatabase makes the folder and creates the file and its tables. The four ALTER statements
 * add columns that older product tables lack; each failure, such as a column that already exists,
 * is caught and logged, so extendDBSchema can run on every start.
 */
package com.pelsavio.vpn.common;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;

import com.pelsavio.vpn.utils.Log;

import java.io.File;

public class VpnSqliteHelper {

	private static final String TAG = "VPN_DB";

	/************************** create table SQLs ***************************************************************/
	private static final String TEXT_TYPE = " TEXT";
	private static final String FLOAT_TYPE = " FLOAT";
	private static final String INTEGER_TYPE = " INTEGER";
	private static final String COMMA_SEP = ",";

	private static final String SQL_CREATE_VPN_HOST_TABLE = "CREATE TABLE IF NOT EXISTS " + VpnServiceHostEntry.TABLE_NAME + " ("
			+ VpnServiceHostEntry._ID + " INTEGER PRIMARY KEY," + VpnServiceHostEntry.COLUMN_NAME_HOST_ID + INTEGER_TYPE + COMMA_SEP
			+ VpnServiceHostEntry.COLUMN_NAME_AUTH_KEY + TEXT_TYPE + COMMA_SEP
			+ "FOREIGN KEY(" + VpnServiceHostEntry.COLUMN_NAME_HOST_ID + ") REFERENCES " + ProductInfoEntry.TABLE_NAME + "("
			+ ProductInfoEntry.COLUMN_NAME_PRODUCT_ID + ") )";

	/**
	 * A new product table already has the four columns the ALTER statements add, so on a fresh
	 * database every ALTER in extendDBSchema fails and is only logged.
	 */
	private static final String SQL_CREATE_PRODUCT_TABLE = "CREATE TABLE IF NOT EXISTS " + ProductInfoEntry.TABLE_NAME + " ("
			+ ProductInfoEntry._ID + " INTEGER PRIMARY KEY," + ProductInfoEntry.COLUMN_NAME_PRODUCT_ID + TEXT_TYPE + COMMA_SEP
			+ ProductInfoEntry.COLUMN_NAME_PRODUCT_VERSION + TEXT_TYPE + COMMA_SEP + ProductInfoEntry.COLUMN_NAME_IS_PRODUCT_ENABLE + TEXT_TYPE
			+ COMMA_SEP + ProductInfoEntry.COLUMN_NAME_IS_CLOUD_MODE + INTEGER_TYPE + " DEFAULT 0" + " "+ COMMA_SEP
			+ ProductInfoEntry.COLUMN_NAME_YAMATO_VERSIONE + FLOAT_TYPE + " DEFAULT 1.0" + " "+ COMMA_SEP
			+ ProductInfoEntry.COLUMN_NAME_PRODUCT_CODE + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP
			+ ProductInfoEntry.COLUMN_NAME_PRODUCT_FEATURES + INTEGER_TYPE + " DEFAULT 0" + " )";

	private static final String SQL_CREATE_VPN_STATE_TABLE = "CREATE TABLE IF NOT EXISTS " + VpnStateEntry.TABLE_NAME + " ("
			+ VpnStateEntry._ID + " INTEGER PRIMARY KEY," + VpnStateEntry.COLUMN_NAME_IS_VPN_ON + INTEGER_TYPE
			+ " )";
	
	// yamato cloud features
	private static final String SQL_CREATE_YAMATO_FEATURE_TABLE = "CREATE TABLE IF NOT EXISTS " + YamatoCloudFeature.TABLE_NAME + " ("
			+ YamatoCloudFeature._ID + " INTEGER PRIMARY KEY," + YamatoCloudFeature.COLUMN_NAME_YAMATO_FEATURE + INTEGER_TYPE + " DEFAULT 0" +" )";

	// used to upgrade the database schema
	private static final String upgradeAddYamatoVersionColumn = "ALTER TABLE " + ProductInfoEntry.TABLE_NAME + " ADD COLUMN " + "yamato_version" + FLOAT_TYPE + " DEFAULT 1.0" + " ";
	/**
	 * The column names in these ALTER statements are literals and must stay equal to the
	 * ProductInfoEntry constants used in the CREATE statement, or an old table would gain a column
	 * under a different name.
	 */
	private static final String upgradeAddIsCloudColumn = "ALTER TABLE " + ProductInfoEntry.TABLE_NAME + " ADD COLUMN " + "is_cloud_mode" + INTEGER_TYPE + " DEFAULT 0" + " ";			
	private static final String upgradeAddProductFeaturesColumn = "ALTER TABLE " + ProductInfoEntry.TABLE_NAME + " ADD COLUMN " + "product_features" + INTEGER_TYPE + " DEFAULT 0" + " ";
	private static final String upgradeAddProductCodeColumn = "ALTER TABLE " + ProductInfoEntry.TABLE_NAME + " ADD COLUMN " + "product_code" + INTEGER_TYPE + " DEFAULT 0" + " ";
	/***************************** return a readable database *****************************************************/
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (isEnableWAL()) {
			return getDatabaseEnableWAL();
		} else {
			try {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE_FULL_PATH, null, SQLiteDatabase.OPEN_READONLY);
				if (db.isDbLockedByCurrentThread()) {
					Log.d(TAG, "isDbLockedByCurrentThread()");
				}
				return db;
			} catch (SQLiteCantOpenDatabaseException ex) {
				ex.printStackTrace();
				return recreateDatabase();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}

			return null;
		}
	}

	/***************************** return a writable database *****************************************************/
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (isEnableWAL()) {
			return getDatabaseEnableWAL();
		} else {
			try {
				return SQLiteDatabase.openDatabase(DATABASE_FULL_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteCantOpenDatabaseException ex) {
				ex.printStackTrace();
				return recreateDatabase();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}

			return null;
		}
	}

	/************************* use WAL mode on API level 21 and above ****************************/
	private boolean isEnableWAL() {
		if (Build.VERSION.SDK_INT >= 21) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens or creates the file at DATABASE_FULL_PATH through the static mContext with write-ahead
	 * logging; any exception is printed and null returned, so callers must check for null.
	 */
	private SQLiteDatabase getDatabaseEnableWAL() {
		SQLiteDatabase db = null;
		try {
			db = mContext.openOrCreateDatabase(DATABASE_FULL_PATH, Context.MODE_ENABLE_WRITE_AHEAD_LOGGING | Context.MODE_PRIVATE, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return db;
	}

	/***************************************** some variable definitions ************************************************************/
	public static final String DATABASE_NAME = "VPN.db";
	public static final int DATABASE_VERSION = 1;

	public static final File DATABASE_FILE_PATH = Environment.getExternalStorageDirectory();
	public static final String DATABASE_FOLDER_PATH = DATABASE_FILE_PATH.getAbsolutePath() + File.separator + "yamato" + File.separator;
	public static final String DATABASE_FULL_PATH = DATABASE_FILE_PATH.getAbsolutePath() + File.separator + "yamato" + File.separator + DATABASE_NAME;

	/**
	 * Static, so each new VpnSqliteHelper replaces the context that every instance uses for WAL
	 * opens.
	 */
	private static Context mContext = null;

	/************************************ constructor *******************************************************************************/
	public VpnSqliteHelper(Context context) {
		mContext = context;
		Log.d(TAG, "VpnSqliteHelper");

		// The constructor only prepares the file: the handle it opens is closed in finally, and a
		// recreated handle is closed in the catch.
		SQLiteDatabase db = null;
		try {

			if (isEnableWAL()) {
				Log.d(TAG, "64 bit");
				db = getDatabaseEnableWAL();
				Log.d(TAG, "get database success");
				if (db != null) {
					try {
						// Runs on every construction under WAL: CREATE TABLE IF NOT EXISTS leaves
						// existing tables as they are, and extendDBSchema adds any missing
						// columns.
						createTables(db);
						Log.d(TAG, "create tables");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Below API 21 this opens an existing file only; when it fails, the catch below
				// calls recreateDatabase to make the folder, file and tables.
				db = SQLiteDatabase.openDatabase(DATABASE_FULL_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			SQLiteDatabase created = recreateDatabase();
			if (created != null && created.isOpen()) {
				created.close();
			}
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/*****************************************************************************************************************************/

	private void createTables(SQLiteDatabase db) {
		Log.d(TAG, "[createTables] start createTables()");

		try {
			// All four statements share one try, so a failure here skips the remaining tables and
			// extendDBSchema.
			db.execSQL(SQL_CREATE_PRODUCT_TABLE);
			db.execSQL(SQL_CREATE_VPN_HOST_TABLE);
			db.execSQL(SQL_CREATE_VPN_STATE_TABLE);
			db.execSQL(SQL_CREATE_YAMATO_FEATURE_TABLE);
			
			extendDBSchema(db);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Each ALTER has its own try, so one failing column does not stop the others. Example: an old
	 * table with only is_cloud_mode gets yamato_version, product_features and product_code, while
	 * the first ALTER fails and is logged.
	 */
	private void extendDBSchema(SQLiteDatabase db){
		Log.d(TAG, "extendDBSchema");

		try{
			Log.d(TAG, "add column is_cloud to product table");
			db.execSQL(upgradeAddIsCloudColumn);
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG, ex.toString());			
		}

		try{
			Log.d(TAG, "add column yamato_version to product table");
			db.execSQL(upgradeAddYamatoVersionColumn);
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG, ex.toString());			
		}
		
		try{
			Log.d(TAG, "add column product_feature to product table");
			db.execSQL(upgradeAddProductFeaturesColumn);
		}catch(Exception ex){
			Log.e(TAG, ex.toString());			
		}
		
		try{
			Log.d(TAG, "add column product_code to product table");
			db.execSQL(upgradeAddProductCodeColumn);
		}catch(Exception ex){
			Log.e(TAG, ex.toString());			
		}
	}
	
	
	/**************************************************************************************************************************/

	private SQLiteDatabase recreateDatabase() {
		// Creates the folder if needed, opens or creates the file, and creates the tables. Returns
		// the open handle, which the caller must close, or null if opening threw.
		Log.d(TAG, "[recreateDatabase] start recreateDatabase()");
		SQLiteDatabase db = null;
		try {

			File f = new File(DATABASE_FOLDER_PATH);
			if (!f.exists()) {
				if (f.mkdirs()) {
					Log.d(TAG, "[recreateDatabase] mkdirs success");
				} else {
					Log.w(TAG, "[recreateDatabase] mkdirs failed");
				}
			}

			db = SQLiteDatabase.openOrCreateDatabase(DATABASE_FULL_PATH, null);
			createTables(db);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return db;
	}
	
	/**
	 * Adds the optional product columns to the file at DATABASE_FULL_PATH, creating the folder and
	 * file when missing, and closes the handle it opened. It opens without the WAL flag at every
	 * API level.
	 */
	public void alterTableColumns(){
		Log.d(TAG, "[alterTableColumns]");
		SQLiteDatabase db= null;
		try {

			File f = new File(DATABASE_FOLDER_PATH);
			if (!f.exists()) {
				if (f.mkdirs()) {
					Log.d(TAG, "[recreateDatabase] mkdirs success");
				} else {
					Log.w(TAG, "[recreateDatabase] mkdirs failed");
				}
			}

			db = SQLiteDatabase.openOrCreateDatabase(DATABASE_FULL_PATH, null);	
			extendDBSchema(db);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}	
	}	

	/**
	 * Names used by the CREATE and ALTER statements for the product table; _ID comes from
	 * BaseColumns.
	 */
	public static abstract class ProductInfoEntry implements BaseColumns {
		public static final String TABLE_NAME = "product";
		public static final String COLUMN_NAME_PRODUCT_ID = "product_id";
		public static final String COLUMN_NAME_PRODUCT_VERSION = "product_version";
		public static final String COLUMN_NAME_IS_PRODUCT_ENABLE = "is_product_enable";
		public static final String COLUMN_NAME_IS_CLOUD_MODE = "is_cloud_mode";
		public static final String COLUMN_NAME_YAMATO_VERSIONE = "yamato_version";
		public static final String COLUMN_NAME_SUBTITLE = "subtitle";
		public static final String COLUMN_NAME_PRODUCT_FEATURES = "product_features";
		public static final String COLUMN_NAME_PRODUCT_CODE = "product_code";
	}

	public static abstract class VpnServiceHostEntry implements BaseColumns {
		public static final String TABLE_NAME = "vpn_host";
		public static final String COLUMN_NAME_HOST_ID = "host_id";
		public static final String COLUMN_NAME_AUTH_KEY = "auth_key";
	}

	public static abstract class VpnStateEntry implements BaseColumns {
		public static final String TABLE_NAME = "vpn_state";
		public static final String COLUMN_NAME_IS_VPN_ON = "is_vpn_on";
	}
	
	public static abstract class YamatoCloudFeature implements BaseColumns{
		public static final String TABLE_NAME = "yamato_features";
		public static final String COLUMN_NAME_YAMATO_FEATURE = "yamato_feature";
	}
}
