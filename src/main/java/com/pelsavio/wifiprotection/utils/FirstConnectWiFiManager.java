/*
 * Keeps a SQLite table of Wi-Fi network names recorded on first connection, capped at 300 rows.
 * addFirstConnectSSID checks for a duplicate name first, then the row count, and only then
 * inserts. Each of the three methods opens its own database handle and closes it before returning.
 * The single table's id column is SQLite's rowid alias, so ids are assigned on insert.
 */
package com.pelsavio.wifiprotection.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.pelsavio.vpn.cloud.utils.SSIDManager;

public class FirstConnectWiFiManager extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "first_connect_wifi_db";
	private static final int DATABASE_VERSION = 1;
	private static final String FIRST_WIFI_SSID_LIST = "first_wifi_ssid_list";

	public FirstConnectWiFiManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("SSID", "ddddddddddddddd");
		String sql = "CREATE TABLE IF NOT EXISTS " + FIRST_WIFI_SSID_LIST
				+ "(id INTEGER PRIMARY KEY" + ",ssid_name TEXT" + ")";
		db.execSQL(sql);
	}

	// 当调用getReadableDatabase()或getWritableDatabase()获取数据库实例的时候，
	// 如果发现当前数据库的版本号跟上次的不一致，就会调用这个函数。
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, so the stored names are lost.
		db.execSQL("DROP TABLE IF EXISTS " + FIRST_WIFI_SSID_LIST);
		onCreate(db);
	}

	/**
	 * Returns 0 after an insert, 1 when the insert reports -1, 2 when the name is already stored
	 * and 4 when the table is full; because the duplicate check runs first, a known name returns 2
	 * even when the table is full.
	 */
	public long addFirstConnectSSID(SSIDManager.WiFiInfoObject wifi) {
		if (isSSIDExistInFirstConnectList(wifi)) {
			Log.d("SSID", "already in "
					+ FirstConnectWiFiManager.FIRST_WIFI_SSID_LIST + ":"
					+ wifi.bssid);
			return 2;
		}
		if (isExceedLimit(FIRST_WIFI_SSID_LIST)) {
			return 4;
		}
		Log.d("SSID", "add "
				+ FirstConnectWiFiManager.FIRST_WIFI_SSID_LIST + ":"
				+ wifi.bssid);
		SQLiteDatabase sqliteDb = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Only the name is stored, and lookups match on the name alone, while the log lines print
		// the BSSID.
		values.put("ssid_name", wifi.ssid);
		long rowID = sqliteDb
				.insert(FirstConnectWiFiManager.FIRST_WIFI_SSID_LIST, null,
						values);
		long result = 0;
		if (rowID == -1) {
			result = 1;
		}
		sqliteDb.close();
		Log.d("SSID", "add success in "
				+ FirstConnectWiFiManager.FIRST_WIFI_SSID_LIST + ":"
				+ wifi.bssid);
		return result;
	}

	public boolean isSSIDExistInFirstConnectList(SSIDManager.WiFiInfoObject wifi) {
		SQLiteDatabase sqliteDb = this.getReadableDatabase();
		Cursor cursor = null;
		boolean result = false;
		// Errors from the query are swallowed and leave result false, so a failed lookup counts as
		// not stored.
		try{
			cursor = sqliteDb.query(FIRST_WIFI_SSID_LIST, new String[] { "id", "ssid_name" },
					"ssid_name=?", new String[] { String.valueOf(wifi.ssid) },
					null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					result = true;
				}
			}
			Log.d("SSID", FIRST_WIFI_SSID_LIST + " ssid:"
					+ wifi.ssid + ", result:" + result);
		}catch(Throwable ee){
		}
		
		cursor.close();
		sqliteDb.close();
		return result;
	}

	public boolean isExceedLimit(String tableName) {
		SQLiteDatabase sqliteDb = this.getReadableDatabase();
		SQLiteStatement statement = null;
		long count = 0;
		boolean result = false;
		// Errors here are swallowed and leave result false, so a failed count is treated as under
		// the limit.
		try{
			String sql = "SELECT count(*) FROM " + tableName;
			Log.d("SSID", "isExceedLimitL:" + sql);
			statement = sqliteDb.compileStatement(sql);
			count = statement.simpleQueryForLong();
			
			// With 299 rows the insert goes ahead and makes 300; the next call counts 300 and
			// stops, so no more than 300 names are ever stored.
			if (count >= 300) {
				result = true;
			}
			Log.d("SSID", "isExceedLimitL count:" + count
					+ " result:" + result);
		}catch(Throwable ee){
		}
		
		statement.close();
		sqliteDb.close();
		return result;
	}

}
