/*
 * Writes a one-server list with VpnServerListUtils into the yamato folder on external storage,
 * then clears the static vpnServerList so the next read goes to the file, and reads the list back.
 * It then overwrites server_list with a serialized list of Date and expects the read to return
 * null.
 */
package com.pelsavio.vpn.dryamato.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import com.pelsavio.vpn.dryamato.data.EndPoint;
import com.pelsavio.vpn.dryamato.data.VpnServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server list kept in the shared "yamato" folder. */
@RunWith(RobolectricTestRunner.class)
public class VpnServerListUtilsTest {

    @Test
    public void theSavedListIsReadBackAndAFileOfOtherClassesIsRefused() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "yamato");
        // The folder may not exist yet in fresh test storage.
        folder.mkdirs();
        VpnServer server = new VpnServer();
        server.location = "jp";
        server.end_point = new ArrayList<EndPoint>(List.of(new EndPoint()));
        VpnServerListUtils.writeVpnServerkList2File(new ArrayList<VpnServer>(List.of(server)));
        // Clearing the in-memory list makes the read below come from the file and not from the
        // list just written.
        VpnServerListUtils.vpnServerList = null;
        assertEquals("jp", VpnServerListUtils.getVpnServerListFromFile().get(0).location);

        // another app replaces the file
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, "server_list")))) {
            // A list of Date serializes and deserializes cleanly, so the null expected below
            // depends on the classes in the file and not on a broken stream.
            out.writeObject(new ArrayList<Date>(List.of(new Date())));
        }
        VpnServerListUtils.vpnServerList = null;
        assertNull(VpnServerListUtils.getVpnServerListFromFile());
    }
}
