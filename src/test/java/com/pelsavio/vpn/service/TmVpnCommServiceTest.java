/*
 * setUp binds the shared service through the SHARE_COMMON_SERVICE action, which PermissionUtils
 * turns into an explicit intent. It then drains the main looper so onServiceConnected stores the
 * interface in remote before any test runs. The tests call that interface and check what
 * VpnSqliteAdapter records, covering product enable flags and versions, the VPN owner, the
 * connected state and the registered callbacks. They also cover the stop broadcast that sends
 * CharonVpnService a stop for a cloud start, TmActivity's own binding, and when VersionUtils lets
 * a product take over.
 */
package com.pelsavio.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import com.pelsavio.host.AppHost;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmActivity;
import com.pelsavio.vpn.common.TmVPNStateCallback;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.dryamato.helper.VersionUtils;
import com.pelsavio.vpn.utils.PermissionUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.strongswan.android.logic.CharonVpnService;

/** The shared VPN service of the legacy module, bound by a product as TmVpnFragment binds it. */
@RunWith(RobolectricTestRunner.class)
public class TmVpnCommServiceTest {
    private Context context;
    /**
     * Set only in onServiceConnected, so it stays null until the main looper delivers the
     * connection.
     */
    private IRemoteTmVPNService remote;

    @Before
    public void setUp() {
        context = AppHost.app();
        // Android rejects implicit intents for bindService, so the action is resolved to an
        // explicit component first.
        Intent bind = PermissionUtils.createExplicitFromImplicitIntent(context,
                new Intent(context.getPackageName() + ".SHARE_COMMON_SERVICE"));
        assertTrue(context.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                remote = IRemoteTmVPNService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        // The connection callback is posted to the main looper, and idling delivers it before the
        // null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(remote);
    }

    @Test
    public void aProductEnablesAndDisablesItsVpnInTheSharedDatabase() throws Exception {
        // The module's database lives on external storage and outlasts one product's test.
        String product = "com.example.vpnproduct";
        VpnSqliteAdapter db = VpnSqliteAdapter.getInstance(context);
        assertFalse(remote.isProductVPNEnable(product));
        remote.enableProductVPN(product, true, "6.0.1419");
        assertTrue(remote.isProductVPNEnable(product));
        // Enabling one product leaves any other product disabled.
        assertFalse(remote.isProductVPNEnable("com.example.other"));
        assertEquals("6.0.1419", db.getCurrentProductInfo(product).version);
        // Disabling with a new version updates the existing row: afterwards exactly one row exists
        // for the product, and it holds 6.0.1420.
        remote.enableProductVPN(product, false, "6.0.1420");
        assertFalse(remote.isProductVPNEnable(product));
        assertEquals(1, db.getProductList().stream().filter(p -> product.equals(p.productName)).count());
        assertEquals("6.0.1420", db.getCurrentProductInfo(product).version);
    }

    @Test
    public void aConnectedVpnRecordsItsOwnerAndNotifiesTheRegisteredProducts() throws Exception {
        List<Integer> states = new ArrayList<>();
        // The test's own package is enabled and registers a callback, so it is among the products
        // notified of the state change.
        remote.enableProductVPN(context.getPackageName(), true, "6.0.1419");
        remote.registerCallback(context.getPackageName(), new TmVPNStateCallback.Stub() {
            @Override
            public void notifyChange(int status) {
                states.add(status);
            }

            @Override
            public void notifyError(int errorCode) {
            }
        });
        // The callback list is read right after this call, so the notification must arrive before
        // setVpnConnect returns.
        remote.setVpnConnect(true, false, 0);
        assertTrue(remote.isVpnConnected());
        // A single notification with status 0 is expected, and this package must then be recorded
        // as the VPN owner.
        assertEquals(List.of(0), states);
        assertEquals(context.getPackageName(), VpnSqliteAdapter.getInstance(context).getVPNOwner().productName);
    }

    @Test
    public void theStopBroadcastAfterACloudStartStopsThatVpn() throws Exception {
        // A cloud start, VPN_COMMAND 2, with a gateway and the profile name that the stop must
        // later carry.
        Intent start = new Intent(context, TmVpnCommService.class).putExtra("VPN_COMMAND", 2)
                .putExtra("KEY_VPN_GATEWAY", "gw.example").putExtra("KEY_VPN_NAME", "Tokyo");
        Robolectric.buildService(TmVpnCommService.class, start).create().startCommand(0, 1);
        // The engine intent run here must carry command 2, after which the service reports the VPN
        // as connected.
        assertEquals(2, AppHost.runStartedService(CharonVpnService.class, "CHARON_VPN_COMMAND").getIntExtra("CHARON_VPN_COMMAND", -1));
        assertTrue(remote.isVpnConnected());

        // The stop broadcast is limited to this package.
        context.sendBroadcast(new Intent("com.pelsavio.vpn.comm.STOP").setPackage(context.getPackageName()));
        Intent stop = AppHost.runStartedService(CharonVpnService.class, "CHARON_VPN_COMMAND");
        assertEquals(3, stop.getIntExtra("CHARON_VPN_COMMAND", -1));
        // The stop reaches the engine as command 3 and names the profile Tokyo from the start's
        // KEY_VPN_NAME.
        assertEquals("Tokyo", stop.getStringExtra("org.strongswan.android.MainActivity.PROFILE_NAME"));
        assertFalse(remote.isVpnConnected());
    }

    @Test
    public void tmActivityBindsTheSharedService() throws Exception {
        Activity screen = new AppHost().start(new Intent(context, TmActivity.class));
        // The private mRemoteVpnService field is read by reflection to confirm TmActivity bound
        // the service on its own.
        IRemoteTmVPNService bound = ReflectionHelpers.getField(screen, "mRemoteVpnService");
        assertNotNull(bound);
        assertFalse(bound.isVpnConnected());
    }

    @Test
    public void withNoOwnerNoSwitchIsNeededAndALongerNewerVersionTakesOver() throws Exception {
        VpnSqliteAdapter db = VpnSqliteAdapter.getInstance(context);
        // With the owner row deleted, any product asking gets 0.
        db.deleteVPNOwner();
        assertEquals(0, remote.isNeedSwitchToLocal("com.example.directpass"));
        remote.enableProductVPN("com.example.owner", true, "6.0");
        // com.example.owner becomes the owner, having been enabled at version 6.0.
        db.insertProduct2ServivcOwner("com.example.owner");
        // Against that owner, compareVpnOwner returns true for this package at 6.0.1419 and false
        // at the same 6.0.
        assertTrue(VersionUtils.getInstance(context).compareVpnOwner(context.getPackageName(), "6.0.1419"));
        assertFalse(VersionUtils.getInstance(context).compareVpnOwner(context.getPackageName(), "6.0"));
    }
}
