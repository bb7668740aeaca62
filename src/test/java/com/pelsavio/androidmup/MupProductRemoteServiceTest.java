/*
 * Checks the MUP SDK as the app sets it up at start, and its product service as seen by a bound
 * client. After an init call is shown to throw, the test binds MupProductRemoteService with
 * BIND_AUTO_CREATE. It then idles the main looper so the connection callback can store the proxy
 * in the field. Through that proxy it reads the init-info JSON and calls the account sync and
 * command methods.
 */
package com.pelsavio.androidmup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import com.pelsavio.androidmup.aidl.IMupProductService;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.vpn.mup.MupInterfaceImpl;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MUP SDK as the app's start sets it up, and its service as a MUP launcher binds it. */
@RunWith(RobolectricTestRunner.class)
public class MupProductRemoteServiceTest {
    private IMupProductService service;

    /**
     * Builds the map passed to MupAgent.init; only ProductVersion varies from call to call.
     */
    private static HashMap<String, String> initInfo(String productVersion) {
        HashMap<String, String> info = new HashMap<>();
        info.put("ProductVersion", productVersion);
        info.put("AppVersion", "6.0.1419");
        info.put("VID", "V-42");
        return info;
    }

    @Test
    public void afterTheAppStartsALauncherReadsTheInitInfoAndTheProductDeclinesTheAccountSync() throws Exception {
        Context context = AppHost.app();
        // This call must throw. The values checked below come from the app's own version and
        // PreferenceHelper, not from initInfo.
        assertThrows(IllegalArgumentException.class, () -> MupAgent.init(context, initInfo("2"), new MupInterfaceImpl(context)));

        context.bindService(new Intent(context, MupProductRemoteService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IMupProductService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The binding completes on the main looper; without this idle the callback has not run and
        // service is still null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service);

        JSONObject info = new JSONObject(service.getProductInitInfo());
        assertEquals(context.getPackageName(), info.getString("PackageName"));
        // Two VersionInfo classes are involved: the SDK's one supplies SDK_VERSION and the app's
        // one supplies AppVersion.
        assertEquals(VersionInfo.getFullVerString(), info.getString("SDK_VERSION"));
        assertEquals(com.pelsavio.wifiprotection.ui.VersionInfo.getFullVerString(), info.getString("AppVersion"));
        assertEquals(PreferenceHelper.getInstance(context).vid(), info.getString("VID"));
        // The product refuses the account sync and returns false.
        assertFalse(service.syncAccountInfo("{\"Account\":\"a@example.com\",\"AuthKey\":\"k\"}"));
        service.pushCommand("MUP_UNINSTALLED");
    }
}
