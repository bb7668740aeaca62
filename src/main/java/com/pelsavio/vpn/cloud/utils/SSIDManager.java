package com.pelsavio.vpn.cloud.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelsavio.vpn.utils.Log;

import j$.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class holding the action of the db CRUD
 *
 */
public class SSIDManager extends SQLiteOpenHelper {

    private static final String TAG = "SSIDManager";
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "wifi_ssid";

    private static final String TABLE_ALWAYS_OFF_SSID = "always_off_ssid";
    private static final String TABLE_ALWAYS_ON_SSID = "always_on_ssid";

    @Deprecated
    private static final String TABLE_TRUST_SSID = "trust_ssid";
    @Deprecated
    private static final String TABLE_NON_TRUST_SSID = "non_trust_ssid";
    @Deprecated
    private static final String TABLE_NON_TRUST_UNI_SSID = "non_trust_uni_ssid";
    @Deprecated
    private static final String TABLE_AUTOMATIC_SSID = "automatic_ssid";

    private static final String KEY_ID = "id";
    private static final String KEY_SSID_NAME = "ssid_name";
    private static final int MAX = 300;

    public SSIDManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates 2 new empty tables for Always On and Always Off SSID lists
     * when the db is not yet existed.
     *
     * @param db SQLiteDatabase pointer
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createAlwaysOn(db);
        createAlwaysOff(db);
    }

    /**
     * Drops the obsolete SSID tables when upgrading to version 3, then makes sure the
     * Always On and Always Off tables exist.
     *
     * @param oldVersion The version of the database before the upgrade.
     * @param newVersion The version of the database after the upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Check if it's a version to drop tables
        if (newVersion == 3) {
            // Copy the old lists into the new tables before the obsolete tables are dropped
            onCreate(db);
            copyOldList(db, TABLE_NON_TRUST_UNI_SSID, TABLE_ALWAYS_ON_SSID);
            copyOldList(db, TABLE_TRUST_SSID, TABLE_ALWAYS_OFF_SSID);
            // Drop obsolete tables
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRUST_SSID);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NON_TRUST_SSID);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NON_TRUST_UNI_SSID);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTOMATIC_SSID);
        }
        // This runs on every upgrade, not only on the one to version 3. Both create calls use IF
        // NOT EXISTS, so existing Always On and Always Off rows are kept.
        onCreate(db);
    }

    /**
     * Rebuild db when version downgrades.
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // First, ensure all obsolete tables are dropped
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRUST_SSID);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NON_TRUST_SSID);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NON_TRUST_UNI_SSID);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTOMATIC_SSID);

        // Also drop the new tables to prepare for a full rebuild
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALWAYS_ON_SSID);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALWAYS_OFF_SSID);

        // Both list tables were dropped just above, so after a downgrade they are always empty and
        // every stored SSID is gone.
        onCreate(db);
    }

    private void copyOldList(SQLiteDatabase db, String srcTable, String dstTable) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND tbl_name = ?",
                new String[]{srcTable})) {
            if (!c.moveToFirst()) {
                return;
            }
            db.execSQL("INSERT INTO " + dstTable + " (" + KEY_SSID_NAME + ") SELECT " + KEY_SSID_NAME
                    + " FROM " + srcTable + " WHERE NOT EXISTS (SELECT 1 FROM " + dstTable + ")");
        } catch (Exception e) {
            Log.e(TAG, "copyOldList fail from " + srcTable + " to " + dstTable, e);
        }
    }

    public void migrateFromJP() {
        Log.d(TAG, "data migrate");
        // Each call copies only into an empty destination, so running this again after a
        // successful copy changes nothing for that pair.
        migrateData(TABLE_NON_TRUST_UNI_SSID, TABLE_ALWAYS_ON_SSID);
        migrateData(TABLE_TRUST_SSID, TABLE_ALWAYS_OFF_SSID);
    }

    //Always on
    public void createAlwaysOn(SQLiteDatabase db) {
        Map<String, String> columns = new HashMap<>();
        columns.put(KEY_SSID_NAME, "TEXT");
        createTable(db, TABLE_ALWAYS_ON_SSID, columns);
    }

    //Always off
    public void createAlwaysOff(SQLiteDatabase db) {
        Map<String, String> columns = new HashMap<>();
        columns.put(KEY_SSID_NAME, "TEXT");
        createTable(db, TABLE_ALWAYS_OFF_SSID, columns);
    }

    /**
     * Creates a new, empty table with the specified name and columns in the database.
     *
     * @param db        The writable SQLiteDatabase object.
     * @param tableName The name of the table to be created.
     * @param columns   A map of column names to their data types (e.g., {"ssid_name": "TEXT"}).
     */
    public void createTable(SQLiteDatabase db, String tableName, Map<String, String> columns) {
        if (db == null) {
            Log.e(TAG, "Failed to create table " + tableName + ": Database is null.");
            return;
        }
        Log.d(TAG, "createTable " + tableName);

        if (columns == null || columns.isEmpty()) {
            Log.e(TAG, "Failed to create table " + tableName + ": No columns provided.");
            return;
        }

        // Dynamically build the CREATE TABLE statement
        StringBuilder sqlBuilder = new StringBuilder();
        // Table and column names are joined into the SQL unquoted, so they must be plain
        // identifiers. With {"ssid_name": "TEXT"} and always_on_ssid this builds "CREATE TABLE IF
        // NOT EXISTS always_on_ssid (id INTEGER PRIMARY KEY,ssid_name TEXT)".
        sqlBuilder.append("CREATE TABLE IF NOT EXISTS " + tableName + " (");
        // An INTEGER PRIMARY KEY column is SQLite's rowid alias, so inserts that leave id out
        // still get one assigned.
        sqlBuilder.append(KEY_ID + " INTEGER PRIMARY KEY,");
        for (Map.Entry<String, String> entry : columns.entrySet()) {
            sqlBuilder.append(entry.getKey()).append(" ").append(entry.getValue()).append(",");
        }
        // Remove the last comma
        sqlBuilder.setLength(sqlBuilder.length() - 1);
        sqlBuilder.append(")");

        // Failures are only logged, so a caller cannot tell that the table was not created.
        try {
            db.execSQL(sqlBuilder.toString());
            Log.d(TAG, "createTable " + tableName + " created successfully.");
        } catch (Exception e) {
            Log.e(TAG, "createTable fail " + tableName, e);
        }
    }

    /**
     * Removes the SSID record from table
     *
     * @param ssid
     * @param tableName
     */
    public void deleteSSID(String ssid, String tableName) {
        if (TextUtils.isEmpty(ssid)) {
            Log.e(TAG, "deleteSSID => SSID is null or empty");
            return;
        }
        // Every row whose ssid_name equals the value is removed. SQLite's default text comparison
        // is exact and case-sensitive.
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            long result = db.delete(tableName, KEY_SSID_NAME + " = ?",
                    new String[]{ssid});
            Log.d(TAG, "deleteSSID => delete " + ssid + " from " + tableName + " result: " + result);
        } catch (Exception e) {
            Log.e(TAG, "deleteSSID => delete fail " + ssid + " from " + tableName, e);
        }
    }

    /**
     * Removes the SSID from Always On table
     *
     * @param ssid
     */
    public void deleteAlwaysOnSSID(String ssid) {
        if (doesNotExist(TABLE_ALWAYS_ON_SSID)) {
            Log.d(TAG, "deleteSSID fail => TABLE_ALWAYS_ON_SSID doesn't exist");
            return;
        }
        deleteSSID(ssid, TABLE_ALWAYS_ON_SSID);
    }

    /**
     * Removes the SSID from Always Off table
     *
     * @param ssid
     */
    public void deleteAlwaysOffSSID(String ssid) {
        if (doesNotExist(TABLE_ALWAYS_OFF_SSID)) {
            Log.d(TAG, "deleteSSID fail => TABLE_ALWAYS_OFF_SSID doesn't exist");
            return;
        }
        deleteSSID(ssid, TABLE_ALWAYS_OFF_SSID);
    }

    /**
     * Adds a new SSID into the table. Will not insert if the table exceeded the limit or
     * the SSID is already in the table.
     *
     * @param ssid
     * @param tableName
     */
    public void addSSID(String ssid, String tableName) {
        // The checks run in this order: empty name, then row limit, then duplicate. A rejection
        // only logs, so the caller cannot tell a skip from an insert.
        if (TextUtils.isEmpty(ssid)) {
            Log.e(TAG, "addSSID => SSID is null or empty");
            return;
        }
        if (isExceedLimit(tableName)) {
            Log.d(TAG, "addSSID not exec => " + tableName + " exceed up-limit");
            return;
        }

        if (isSSIDExistInList(ssid, tableName)) {
            Log.d(TAG, "addSSID not exec => " + ssid + " is already existed in " + tableName);
            return;
        }
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put(KEY_SSID_NAME, ssid);
            // insert returns the new row id, or -1 on failure, without throwing.
            long result = db.insert(tableName, null, values);
            Log.d(TAG, "addSSID => insert " + ssid + " into " + tableName + " result: " + result);
        } catch (Exception e) {
            Log.e(TAG, "addSSID => insert fail " + ssid + " into " + tableName, e);
        }
    }

    /**
     * Adds ssid to Always On table. If the table is not existed, a new empty table
     * will be created.
     *
     * @param ssid
     */
    public void addAlwaysOnSSID(String ssid) {
        if (doesNotExist(TABLE_ALWAYS_ON_SSID)) {
            Log.d(TAG, "addAlwaysOnSSID => " + "TABLE_ALWAYS_ON_SSID doesn't exist, create table first.");
            // createTable logs its own errors instead of throwing, so this catch only sees
            // failures to open the database. If the create fails silently, addSSID still runs and
            // its insert fails with a logged -1.
            try (SQLiteDatabase db = this.getWritableDatabase()) {
                createAlwaysOn(db);
            } catch (Exception e) {
                Log.e(TAG, "addAlwaysOnSSID => " + "TABLE_ALWAYS_ON_SSID create fail", e);
                return;
            }
        }
        addSSID(ssid, TABLE_ALWAYS_ON_SSID);
    }

    /**
     * Adds ssid to Always Off table. If the table is not existed, a new empty table
     * will be created.
     *
     * @param ssid
     */
    public void addAlwaysOffSSID(String ssid) {
        if (doesNotExist(TABLE_ALWAYS_OFF_SSID)) {
            Log.d(TAG, "addAlwaysOffSSID => " + "TABLE_ALWAYS_OFF_SSID doesn't exist, create table first.");
            // The same rule applies here as in addAlwaysOnSSID: only failures to open the database
            // reach this catch.
            try (SQLiteDatabase db = this.getWritableDatabase()) {
                createAlwaysOff(db);
            } catch (Exception e) {
                Log.e(TAG, "addAlwaysOffSSID => " + "TABLE_ALWAYS_OFF_SSID create fail", e);
                return;
            }
        }
        addSSID(ssid, TABLE_ALWAYS_OFF_SSID);
    }

    /**
     * checks if SSID is exist in db
     *
     * @param ssid
     * @return
     */
    public boolean isSSIDExistInList(String ssid, String tableName) {
        boolean isExist = false;
        // false is returned for an empty name, a missing table or a query error, so false does not
        // prove the SSID is absent.
        if (TextUtils.isEmpty(ssid)) {
            return isExist;
        }
        if (doesNotExist(tableName)) {
            return isExist;
        }
        try (SQLiteDatabase db = this.getReadableDatabase();
             Cursor c = db.query(
                     tableName,
                     new String[]{KEY_SSID_NAME},
                     KEY_SSID_NAME + "=?",
                     new String[]{ssid},
                     null, null, null, null)) {

            if (c != null) {
                if (c.moveToFirst()) {
                    isExist = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isSSIDExistInList fail to check SSID in " + tableName, e);
        }
        Log.d(TAG, "isSSIDExistInList ssid: " + ssid + " in table: " + tableName + ", result: " + isExist);
        return isExist;
    }

    /**
     * checks if SSID is exist Always On list
     *
     * @param ssid
     * @return
     */
    public boolean isSSIDExistInAlwaysOnList(String ssid) {
        return isSSIDExistInList(ssid, TABLE_ALWAYS_ON_SSID);
    }

    /**
     * checks if SSID is exist Always Off list
     *
     * @param ssid
     * @return
     */
    public boolean isSSIDExistInAlwaysOffList(String ssid) {
        return isSSIDExistInList(ssid, TABLE_ALWAYS_OFF_SSID);
    }

    /**
     * Selects all SSIDs from the specified table.
     *
     * @param tableName The name of the table to query.
     * @return A list of the SSID names.
     */
    public ArrayList<String> getAllSSIDFromTable(String tableName) {
        // The list comes back empty when the table is missing. If reading fails partway, the rows
        // read so far are returned. There is no ORDER BY, so the order is whatever SQLite yields.
        ArrayList<String> result = new ArrayList<>();

        if (doesNotExist(tableName)) {
            Log.d(TAG, "getAllSSIDFromTable fail => " + tableName + " doesn't exist");
            return result;
        }

        String selectQuery = "SELECT " + KEY_SSID_NAME + " FROM " + tableName;
        Log.d(TAG, "getAllSSIDFromTable SQL for " + tableName + ": " + selectQuery);

        try (SQLiteDatabase db = this.getReadableDatabase();
             Cursor c = db.rawQuery(selectQuery, null)) {

            while (c.moveToNext()) {
                String ssidName = c.getString(0);
                result.add(ssidName);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching SSIDs from " + tableName, e);
        }

        return result;
    }

    /**
     * Selects all SSIDs in always on list.
     */
    public ArrayList<String> getAllAlwaysOnSSIDWifiObjList() {
        return getAllSSIDFromTable(TABLE_ALWAYS_ON_SSID);
    }

    /**
     * Selects all SSIDs in always off list.
     */
    public ArrayList<String> getAllAlwaysOffSSIDWifiObjList() {
        return getAllSSIDFromTable(TABLE_ALWAYS_OFF_SSID);
    }

    /*
     * The trust / untrust API of the old lists. A trusted network is one where the VPN is always
     * off and an untrusted one where it is always on, the same mapping as migrateFromJP. Both
     * tables are keyed by SSID: the delete methods match their argument against the SSID column,
     * and the listed objects carry the SSID in bssid too, the key the old list screens delete by.
     */

    public ArrayList<WiFiInfoObject> getAllTrustWifiObjList() {
        return toWifiObjList(getAllAlwaysOffSSIDWifiObjList());
    }

    public ArrayList<WiFiInfoObject> getAllUntrustSSIDWifiObjList() {
        return toWifiObjList(getAllAlwaysOnSSIDWifiObjList());
    }

    public boolean isSSIDExistInTrustList(WiFiInfoObject wifiInfo) {
        return wifiInfo != null && isSSIDExistInAlwaysOffList(wifiInfo.ssid);
    }

    public boolean isSSIDExistInUntrustList(WiFiInfoObject wifiInfo) {
        return wifiInfo != null && isSSIDExistInAlwaysOnList(wifiInfo.ssid);
    }

    public void addTrustSSID(WiFiInfoObject wifiInfo) {
        addAlwaysOffSSID(wifiInfo.ssid);
    }

    public void addUntrustSSID(WiFiInfoObject wifiInfo) {
        addAlwaysOnSSID(wifiInfo.ssid);
    }

    public void deleteTrustWifiObj(String ssid) {
        deleteAlwaysOffSSID(ssid);
    }

    public void deleteUntrustWifiObj(String ssid) {
        deleteAlwaysOnSSID(ssid);
    }

    public void deleteUntrustSSIDWifiObj(String ssid) {
        deleteAlwaysOnSSID(ssid);
    }

    private ArrayList<WiFiInfoObject> toWifiObjList(ArrayList<String> ssids) {
        ArrayList<WiFiInfoObject> result = new ArrayList<>();
        for (String ssid : ssids) {
            WiFiInfoObject obj = new WiFiInfoObject();
            obj.ssid = ssid;
            obj.bssid = ssid;
            result.add(obj);
        }
        return result;
    }

    /**
     * Checks if a table has exceeded the maximum number of entries.
     *
     * @param tableName The name of the table to check.
     * @return true if the count is greater than or equal to a predefined MAX, false otherwise.
     */
    public boolean isExceedLimit(String tableName) {
        if (doesNotExist(tableName)) {
            Log.d(TAG, "isExceedLimit failed => " + tableName + " doesn't exist");
            return false;
        }

        String countQuery = "SELECT count(*) FROM " + tableName;
        Log.d(TAG, "isExceedLimit SQL: " + countQuery);

        try (SQLiteDatabase db = this.getReadableDatabase();
             SQLiteStatement statement = db.compileStatement(countQuery)) {
            long count = statement.simpleQueryForLong();
            // The limit is inclusive. With MAX at 300, a table holding 300 rows counts as full and
            // the next add is refused. On any error this returns false, so adds are not blocked.
            boolean result = count >= MAX;
            Log.d(TAG, "isExceedLimit count: " + count + " result: " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "isExceedLimit fail to check limit for " + tableName, e);
            return false;
        }
    }

    /**
     * Migrates SSIDs from a source table to a destination table. It skips the migration if the
     * source table is empty or the destination table already contains data. The destination
     * table is created if it does not exist.
     *
     * @param srcTable The name of the source table.
     * @param dstTable The name of the destination table.
     */
    public void migrateData(String srcTable, String dstTable) {
        // Migration never merges. It runs only when the source has rows and the destination is
        // empty or missing.
        if (!hasData(srcTable) || hasData(dstTable)) {
            Log.d(TAG, "Data migration skipped. srcTable: " + srcTable + " has no data or dstTable: " + dstTable + " is not empty.");
            return;
        }

        try (SQLiteDatabase db = this.getWritableDatabase()) {
            HashMap<String, String> dstTableCols = new HashMap<>();
            dstTableCols.put(SSIDManager.KEY_SSID_NAME, "TEXT");
            // The destination may not exist yet, so it is created before copying. For an existing
            // table this does nothing.
            createTable(db, dstTable, dstTableCols);

            Log.d(TAG, "Migrating data from " + srcTable + " to " + dstTable);
            String selectQuery = "SELECT " + KEY_SSID_NAME + " FROM " + srcTable;
            List<String> migratedSSIDs = new ArrayList<>();

            try (Cursor cursor = db.rawQuery(selectQuery, null)) {
                // All inserts share one transaction, so an exception before
                // setTransactionSuccessful rolls back every copied row. Rows are copied as they
                // are, without the duplicate check or the MAX limit that addSSID applies.
                db.beginTransaction();
                try {
                    while (cursor.moveToNext()) {
                        String ssidName = cursor.getString(0);
                        ContentValues values = new ContentValues();
                        values.put(KEY_SSID_NAME, ssidName);
                        // insert reports failure as -1 instead of throwing, so migratedSSIDs lists
                        // the SSIDs read, not confirmed inserts.
                        db.insert(dstTable, null, values);
                        migratedSSIDs.add(ssidName);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            if (!migratedSSIDs.isEmpty()) {
                Log.d(TAG, "Migration successful from " + srcTable + " to " + dstTable + ". Migrated SSIDs: " + migratedSSIDs);
            } else {
                Log.d(TAG, "Migration completed but no SSIDs were inserted from " + srcTable + " to " + dstTable);
            }
        } catch (Exception e) {
            Log.e(TAG, "migrateData fail from " + srcTable + " to " + dstTable, e);
        }
    }

    /**
     * Checks if the specified table does not exist in the database.
     *
     * @param tbl Name of table to be checked.
     * @return true if the table does not exist, false if it does.
     */
    private boolean doesNotExist(String tbl) {
        // This starts true, so an error during the check reports the table as missing.
        boolean result = true;
        // sqlite_master also lists indexes and triggers under their table's tbl_name, and any
        // matching row counts as the table existing. The match is exact and case-sensitive.
        String checkquery = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?";

        try (SQLiteDatabase db = this.getReadableDatabase();
             Cursor cursor = db.rawQuery(checkquery, new String[]{tbl})) {

            if (cursor.getCount() != 0) {
                result = false;
            }
            Log.d(TAG, "doesNotExist table " + tbl + " result " + result);
        } catch (Exception e) {
            Log.e(TAG, "doesNotExist fail", e);
        }
        return result;
    }

    /**
     * Checks if the specified table contains any data (i.e., has more than 0 rows).
     *
     * @param tableName The name of the table to check.
     * @return true if the table is not empty, false otherwise.
     */
    private boolean hasData(String tableName) {
        // First, ensure the table actually exists to avoid a crash on a non-existent table.
        if (doesNotExist(tableName)) {
            // A missing table counts as having no data.
            return false;
        }

        String query = "SELECT COUNT(*) FROM " + tableName;
        try (SQLiteDatabase db = this.getReadableDatabase();
             Cursor cursor = db.rawQuery(query, null)) {

            // If the cursor has a row and the row count is greater than 0, the table has data.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            // Catch potential exceptions during the database operation.
            Log.e(TAG, "hasData fail to check if table " + tableName + " has data", e);
            return false;
        }
    }

    /**
     * Parcelable WifiInfoObject
     */
    public static class WiFiInfoObject implements android.os.Parcelable {
        public int _id;
        /**
         * These defaults apply only to the no-arg constructor; the other constructors can leave
         * ssid or bssid null.
         */
        public String ssid = "";
        public String bssid = "";
        public int authType;

        /**
         * Constructor for a Parcelable WiFi information object.
         *
         * @param ssid SSID (network name) of the WiFi.
         * @param bssid BSSID (unique hardware address) of the access point.
         * @param authType Authentication type.
         */
        public WiFiInfoObject(String ssid, String bssid, int authType) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.authType = authType;
        }

        /**
         * Creates a new WifiInfoObject specifically for mobile data.
         *
         * @return A WifiInfoObject instance representing mobile data.
         */
        public static WiFiInfoObject getMobileInfoObject() {
            // The mobile marker is bssid "Mobile" with authType -1. isMobile checks only bssid, so
            // any object with that bssid counts as mobile.
            return new WiFiInfoObject("Cellular Connection", "Mobile", -1);
        }

        public WiFiInfoObject() {
        }

        protected WiFiInfoObject(Parcel in) {
            // Fields must be read in the same order writeToParcel writes them: _id, ssid, bssid,
            // authType.
            _id = in.readInt();
            ssid = in.readString();
            bssid = in.readString();
            authType = in.readInt();
        }

        public static final Creator<WiFiInfoObject> CREATOR = new Creator<WiFiInfoObject>() {
            @Override
            public WiFiInfoObject createFromParcel(Parcel in) {
                return new WiFiInfoObject(in);
            }

            @Override
            public WiFiInfoObject[] newArray(int size) {
                return new WiFiInfoObject[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WiFiInfoObject that = (WiFiInfoObject) o;
            // _id is not compared, so objects with different ids but the same ssid, bssid and
            // authType are equal.
            return authType == that.authType && Objects.equals(ssid, that.ssid) && Objects.equals(bssid, that.bssid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ssid, bssid, authType);
        }

        /**
         * Checks if this object represents a mobile connection.
         *
         * @return true if it's a mobile connection, false otherwise.
         */
        public boolean isMobile() {
            return TextUtils.equals(bssid, "Mobile");
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(_id);
            dest.writeString(ssid);
            dest.writeString(bssid);
            dest.writeInt(authType);
        }

        @Override
        public String toString() {
            return "WiFiInfoObject{" +
                    "ssid='" + ssid + '\'' +
                    ", bssid='" + bssid + '\'' +
                    ", authType=" + authType +
                    '}';
        }
    }
}
