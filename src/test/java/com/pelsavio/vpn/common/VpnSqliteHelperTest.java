/*
 * Opens VpnSqliteHelper's writable database in the Robolectric application and counts the tables
 * in sqlite_master, expecting exactly four.
 */
package com.pelsavio.vpn.common;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnSqliteHelperTest {
    @Test
    public void createsTheVpnTables() {
        VpnSqliteHelper helper = new VpnSqliteHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> tables = new ArrayList<>();
        // Names starting with android, such as android_metadata, which Android adds to databases
        // it opens, are skipped so only the helper's tables are counted.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' ORDER BY name", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        // Only the number of tables is checked, not their names.
        assertEquals(4, tables.size());
    }
}
