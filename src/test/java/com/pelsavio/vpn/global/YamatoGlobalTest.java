/*
 * Writes a policy version and a one-item device block list with YamatoGlobal, then resets the
 * static policyVersion and blockedDeviceList so the reads go back to the files, and checks that
 * both come back. It then overwrites the device file with a serialized list of Date and expects
 * the block list read to return null.
 */
package com.pelsavio.vpn.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import com.pelsavio.host.AppHost;
import com.pelsavio.vpn.common.data.PolicyItem;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device block list and policy version kept in the shared "yamato" folder. */
@RunWith(RobolectricTestRunner.class)
public class YamatoGlobalTest {

    @Test
    public void theSavedFilesAreReadBackAndAFileOfOtherClassesIsRefused() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "yamato");
        // The folder may not exist yet in fresh test storage.
        folder.mkdirs();
        YamatoGlobal.writePolicyListVersion(AppHost.app(), "v7");
        YamatoGlobal.writeDeviceBlockList2File(AppHost.app(),
                new ArrayList<PolicyItem>(List.of(new PolicyItem("Domain", "g", 1, "bad.example"))));
        // Blanking both in-memory copies makes the reads below come from the files just written.
        YamatoGlobal.policyVersion = "";
        YamatoGlobal.blockedDeviceList = new ArrayList<PolicyItem>();
        assertEquals("v7", YamatoGlobal.getPolicyVersionFromFile(AppHost.app()));
        assertEquals(1, YamatoGlobal.getDeviceBlockListFromFile(AppHost.app()).size());

        // another app replaces the file
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, "device")))) {
            // The replacement is a well-formed serialized list whose elements are not PolicyItem.
            out.writeObject(new ArrayList<Date>(List.of(new Date())));
        }
        // The earlier read may have refilled the in-memory list, so it is emptied again before
        // reading the replaced file.
        YamatoGlobal.blockedDeviceList = new ArrayList<PolicyItem>();
        assertNull(YamatoGlobal.getDeviceBlockListFromFile(AppHost.app()));
    }
}
