/*
 * Exercises SSIDManager's always-on and always-off Wi-Fi lists. An SSID added twice is stored
 * once, the always-on list stops at 300 entries, and the always-off list fills on its own.
 * migrateFromJP copies entries out of the old non_trust_uni_ssid and trust_ssid tables, which the
 * tests create either inside SSIDManager's open database or in a version 2 wifi_ssid file written
 * before SSIDManager opens it.
 */
package com.pelsavio.vpn.cloud.utils;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import com.pelsavio.host.AppHost;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The always-on / always-off Wi-Fi lists behind the main screen, the list screens and the Wi-Fi service. */
@RunWith(RobolectricTestRunner.class)
public class SSIDManagerTest {

    @Test
    public void anSsidIsListedOnceAndAFullListTakesNoMore() {
        SSIDManager lists = new SSIDManager(AppHost.app());
        lists.addAlwaysOnSSID("\"Cafe\"");
        // The second add is a duplicate and must leave a single entry.
        lists.addAlwaysOnSSID("\"Cafe\"");
        assertEquals(List.of("\"Cafe\""), lists.getAllAlwaysOnSSIDWifiObjList());
        // Names net1 to net299 add 299 entries, so together with Cafe the list holds 300 and the
        // next add is refused.
        for (int i = 1; i < 300; i++) {
            lists.addAlwaysOnSSID("net" + i);
        }
        lists.addAlwaysOnSSID("one-too-many");
        assertEquals(300, lists.getAllAlwaysOnSSIDWifiObjList().size());
        // The name refused by the full always-on list is still accepted by the always-off list,
        // which starts empty.
        lists.addAlwaysOffSSID("one-too-many");
        assertEquals(List.of("one-too-many"), lists.getAllAlwaysOffSSIDWifiObjList());
    }

    @Test
    public void theJpMigrationMovesTheOldUntrustedAndTrustedListsToAlwaysOnAndOff() {
        SSIDManager lists = new SSIDManager(AppHost.app());
        // The lists of the 4.x app, in the tables it kept them in.
        try (SQLiteDatabase db = lists.getWritableDatabase()) {
            // The old tables are created inside SSIDManager's own database, so migrateFromJP finds
            // them there.
            db.execSQL("CREATE TABLE non_trust_uni_ssid (id INTEGER PRIMARY KEY, ssid_name TEXT)");
            db.execSQL("CREATE TABLE trust_ssid (id INTEGER PRIMARY KEY, ssid_name TEXT)");
            db.execSQL("INSERT INTO non_trust_uni_ssid (ssid_name) VALUES (?)", new Object[]{"\"Airport\""});
            db.execSQL("INSERT INTO trust_ssid (ssid_name) VALUES (?)", new Object[]{"\"Home\""});
        }
        // Putting Office into always-off before migrating means the old trusted list must not be
        // added to it.
        lists.addAlwaysOffSSID("\"Office\"");
        lists.migrateFromJP();
        assertEquals(List.of("\"Airport\""), lists.getAllAlwaysOnSSIDWifiObjList());
        // A list already in use is not merged with the old one.
        assertEquals(List.of("\"Office\""), lists.getAllAlwaysOffSSIDWifiObjList());
    }

    @Test
    public void theListsOfAVersion2DatabaseSurviveTheUpgrade() {
        // The parent folder may not exist before any database has been opened, hence the mkdirs.
        File path = AppHost.app().getDatabasePath("wifi_ssid");
        path.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            db.execSQL("CREATE TABLE non_trust_uni_ssid (id INTEGER PRIMARY KEY, ssid_name TEXT)");
            db.execSQL("CREATE TABLE trust_ssid (id INTEGER PRIMARY KEY, ssid_name TEXT)");
            db.execSQL("INSERT INTO non_trust_uni_ssid (ssid_name) VALUES (?)", new Object[]{"\"Airport\""});
            db.execSQL("INSERT INTO trust_ssid (ssid_name) VALUES (?)", new Object[]{"\"Home\""});
            // Marking the file as version 2 means SSIDManager opens an existing older database,
            // and the old tables must still be there for migrateFromJP.
            db.setVersion(2);
        }
        SSIDManager lists = new SSIDManager(AppHost.app());
        lists.migrateFromJP();
        assertEquals(List.of("\"Airport\""), lists.getAllAlwaysOnSSIDWifiObjList());
        // With both new lists empty, each old list moves over whole: the untrusted list to
        // always-on and the trusted list to always-off.
        assertEquals(List.of("\"Home\""), lists.getAllAlwaysOffSSIDWifiObjList());
    }
}
