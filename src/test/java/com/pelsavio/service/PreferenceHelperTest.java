/*
 * Checks that a remote-config fetch leaves an empty restrict-region map and clears the first-fetch
 * flag. It also checks that licence fields written through setLicenseStatus are not stored as
 * plain text yet read back intact. raw() reaches the SharedPreferences behind the helper, so a
 * test can read or overwrite a stored value directly, and tearDown uses it to remove the licence
 * keys.
 */
package com.pelsavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import com.pelsavio.host.AppHost;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remote-config fetch and the encrypted licence fields of PreferenceHelper. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {
    /** The preference file the helper writes (the singleton keeps the first application's). */
    private static SharedPreferences raw() throws Exception {
        // getDeclaredField finds the private field, setAccessible lifts the access check, and get
        // reads the field from the singleton.
        Field prefs = PreferenceHelper.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        return (SharedPreferences) prefs.get(PreferenceHelper.getInstance(AppHost.app()));
    }

    /** The helper outlives a test here: no licence fields are left for the next one. */
    @After
    public void tearDown() throws Exception {
        SharedPreferences.Editor editor = raw().edit();
        // Nine keys, matching the nine values the tests pass to LicenseInformation. commit writes
        // synchronously, so the keys are gone before the next test starts.
        for (String key : new String[]{"LICENSE_STATUS", "BIZ_TYPE", "EXPIREDATE", "AUTORENEW", "LICENSE_ID", "LICENSE_KEY",
                "REMAINING_DAYS", "EXPIRY_TIMEZONE", "REF_KEY"}) {
            editor.remove(key);
        }
        editor.commit();
    }

    @Test
    public void fetchingRemoteConfigStoresTheDefaultsTheEulaReads() {
        new AppHost();
        PreferenceHelper prefs = PreferenceHelper.getInstance(AppHost.app());
        prefs.fetchRemoteConfig();
        // Idling lets any work the fetch posted to the main looper run before the values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{}", prefs.getRestrictRegionDic().toString());
        assertFalse(prefs.getIsFirstTimeFetchRC());
    }

    @Test
    public void licenceFieldsAreStoredEncryptedAndReadBack() throws Exception {
        PreferenceHelper prefs = PreferenceHelper.getInstance(AppHost.app());
        prefs.setLicenseStatus(new NetworkJobManager.LicenseInformation("L-1", "KEY-1", "A", "T", "1893456000", "N", "14",
                "Asia/Tokyo", "REF-1"));
        // The raw stored string differs from "T", which shows that the field is not kept as
        // written.
        assertNotEquals("T", raw().getString("BIZ_TYPE", ""));
        NetworkJobManager.LicenseInformation back = prefs.licenseStatus();
        assertEquals("T", back.bizType);
        assertEquals("1893456000", back.expireDate);
        // The one-key overload reads a single field; here REF_KEY fills refKey.
        assertEquals("REF-1", prefs.licenseStatus("REF_KEY").refKey);
    }

    @Test
    public void aFieldThatDoesNotDecryptReadsAsEmpty() throws Exception {
        PreferenceHelper prefs = PreferenceHelper.getInstance(AppHost.app());
        prefs.setLicenseStatus(new NetworkJobManager.LicenseInformation("L-1", "KEY-1", "A", "T", "1893456000", "N", "14",
                "Asia/Tokyo", "REF-1"));
        // A value the helper did not write is put straight into the file. Reading it must give ""
        // rather than the raw string or an exception.
        raw().edit().putString("LICENSE_STATUS", "not-ours").commit();
        assertEquals("", prefs.licenseStatus("LICENSE_STATUS").licenseStatus);
    }
}
