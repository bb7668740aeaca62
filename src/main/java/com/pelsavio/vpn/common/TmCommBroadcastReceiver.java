/*
 * Handles the broadcasts that drive the shared VPN. The init action refreshes the blocked-device
 * list, and the stop action restarts CharonVpnService with a profile rebuilt from preferences. The
 * proxy action reports proxy or hotspot use, and the crash action and device boot decide whether
 * to broadcast a VPN-disconnected notice. Each branch that answers for a product first checks that
 * the named package is this app. Two static timestamps limit the reboot and crash notices to one
 * per three seconds each within the process, and nothing runs unless PackageChecker reports the
 * VPN components present.
 */
package com.pelsavio.vpn.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.vpn.common.data.AskReboot;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.global.DBStateManager;
import com.pelsavio.vpn.global.YamatoGlobal;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.vpn.utils.ProxyUtils;
import com.pelsavio.vpn.utils.YamatoVpnUtils;

import java.util.ArrayList;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.CharonVpnService;

public class TmCommBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "TmVpnBroadCast";
    /**
     * Time of the last crash notice actually sent, where zero means none yet; being static, it
     * persists across receiver instances in the same process.
     */
    private static long crashLastTime = 0;
    /**
     * Same role for the boot-time reboot notice; it is set only after that broadcast goes out.
     */
    private static long rebootLastTime = 0;
    /**
     * Set on every onReceive and read by the helper methods and by the boot thread, which keeps
     * running after onReceive returns.
     */
    private Context mContext;
 
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if (!PackageChecker.isVPNComponentsExist(context)) {
            return;
        }
        String currPkgName = context.getApplicationContext().getPackageName();
        String recvPkgName = intent.getPackage();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(TAG, "onReceive currPkgName[" + currPkgName
                        + "], recvPkgName[" + recvPkgName + "], action : "
                        + action);
                // Actions are matched by exact string; an unknown action matches no branch and
                // nothing happens.
                if (action.equals("com.pelsavio.vpn.YAMATO_INIT")) {
                    YamatoGlobal.updateBlockDeviceList(mContext);
                } else if (action.equals("com.pelsavio.vpn.comm.STOP")) {
                    changeVPNService();
                } else if (action.equals("com.pelsavio.vpn.comm.RESTART")) {
                    // nothing to do on restart
                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    // Only when the background start returns false does the receiver query the
                    // status and possibly notify.
                    if (YamatoVpnUtils
                            .startVpnInBackground(context) == false) {
                        YamatoVPN.getStatus(context, new YamatoVPN.VPNCallback() {
                            @Override
                            public void result(boolean vpnStatus, boolean yamatoStatus) {
                                Log.d(TAG, "after boot, vpn:" + vpnStatus + " , product:" + yamatoStatus);
                                if (vpnStatus == false) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // short delay before checking the owner
                                            try {
                                                // Waits half a second on the worker thread before
                                                // reading the owner; an interrupt only cuts the wait
                                                // short.
                                                Thread.sleep(500);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                DBStateManager dbManager = new DBStateManager(
                                                        mContext);
                                                VpnSqliteAdapter db = VpnSqliteAdapter
                                                        .getInstance(mContext);
                                                VpnSqliteAdapter.ProductInfo info = db
                                                        .getVPNOwner();
                                                printDebug();
                                                long currTime = System
                                                        .currentTimeMillis();
                                                // The reboot notice goes to the owner only if one is
                                                // recorded, is enabled and is this very app;
                                                // otherwise the ask-later preference is consulted
                                                // instead.
                                                if (info != null
                                                        && info.productName != null
                                                        && info.isEnable == true
                                                        && info.productName
                                                                .equals(context
                                                                        .getApplicationContext()
                                                                        .getPackageName())) {
                                                    Log.d(TAG, "vpnOwner:"
                                                            + info.productName);
                                                    // check last update time
                                                    if (rebootLastTime == 0
                                                            || currTime
                                                                    - rebootLastTime > 3000) {
                                                        Log.e(TAG, "owner:"
                                                                + info.productName
                                                                + " isEnabled:"
                                                                + info.isEnable);
                                                        // If the owner package is not installed, nothing is
                                                        // sent and rebootLastTime is not updated, so a later
                                                        // boot event is not held back by the throttle.
                                                        if (dbManager
                                                                .isPackageInstalled(info.productName)) {
                                                            sendRebootBroadcast(
                                                                    info.productName,
                                                                    "REBOOT");
                                                            Log.e(TAG,
                                                                    "send broadcast reboot pkg:"
                                                                            + info.productName);
                                                            rebootLastTime = currTime;
                                                        }
                                                    }
                                                } else {
                                                    Log.e(TAG,
                                                            " No Owner or owner not enabled");
                                                    AskReboot aReboot = PreferenceUtils
                                                            .isAskLaterAtReboot(context);
                                                    Log.d(TAG, "askReboot popup:" + aReboot.isPopup);
                                                    // A pending ask-later choice is acted on once: the
                                                    // saved package gets the reboot notice, then a new
                                                    // AskReboot with isPopup false is stored so the next
                                                    // boot skips it.
                                                    if (aReboot.isPopup == true && aReboot.pkgName != null) {
                                                        // show ask later user
                                                        Log.d(TAG, "askReboot pkgName:" + aReboot.pkgName);
                                                        sendRebootBroadcast(aReboot.pkgName, "REBOOT");
                                                        aReboot = new AskReboot();
                                                        aReboot.isPopup = false;
                                                        PreferenceUtils.setAskLaterAtReboot(context, aReboot);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // Failures in the database or preference lookups are
                                                // only logged, since this runs on a detached thread
                                                // with no caller to report to.
                                                Log.e(TAG, e.toString());
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }
                        });
                    }
                } else if (action
                        .equals("com.pelsavio.vpn.watchdog.PROXY_ENABLED")) {
                    String product = context.getApplicationContext()
                            .getPackageName();
                    String productName = intent
                            .getStringExtra("KEY_PRODUCT_PKG");
                    // Answers only when the extra names this app; a missing extra makes equals
                    // return false, so nothing is sent.
                    if (product.equals(productName)) {
                        Intent proxyIntent = new Intent();
                        boolean ap = ProxyUtils.isWifiAPEnable(context
                                .getApplicationContext());
                        // Hotspot takes priority over proxy: while the Wi-Fi access point is on,
                        // only HOTSPOT_USED is sent.
                        if (ap) {
                            Log.d(TAG, "send broadcast hotspot is used, pkg:"
                                    + product);
                            proxyIntent
                                    .setAction("com.pelsavio.vpn.HOTSPOT_USED");
                        } else {
                            Log.d(TAG, "send broadcast proxy is used, pkg:"
                                    + product);
                            proxyIntent
                                    .setAction("com.pelsavio.vpn.PROXY_USED");
                        }
                        proxyIntent.putExtra("KEY_PRODUCT_PKG",
                                product);
                        context.sendBroadcast(proxyIntent);
                    }
                } else if (action
                        .equals("com.pelsavio.vpn.watchdog.CRASH")) {
                    // KEY_ASK_LATER defaults to false when absent, which sends the crash through
                    // the database check below.
                    boolean isReconnect = intent.getBooleanExtra(
                            "KEY_ASK_LATER", false);
                    String receivedPkgName = intent
                            .getStringExtra("KEY_PRODUCT_PKG");
                    Log.e(TAG, "crash action recevedPkgName : "
                            + receivedPkgName + " isLater : " + isReconnect);
                    
                    if(isReconnect){
                        Log.e(TAG, "crash action by later");
                        
                        String product = context.getApplicationContext()
                                .getPackageName();
                        if (product.equals(receivedPkgName)) {
                            Log.e(TAG, "[later] send broadcast disconnected pkg:"
                                    + product);
                            sendLaterNotify(context, product,
                                    System.currentTimeMillis());
                        }
                    }else{
                        Log.e(TAG, "crash action need to check DB");
                        
                        VpnSqliteAdapter db = VpnSqliteAdapter.getInstance(mContext);

                        // Without the ask-later flag, a crash is reported only while the database
                        // says some product is in use.
                        if (db != null && db.isAnyProductInUse()) {
                            String product = context.getApplicationContext()
                                    .getPackageName();
                            if (product.equals(receivedPkgName)) {
                                Log.e(TAG, "[crash] send broadcast disconnected pkg:"
                                        + product);
                                sendLaterNotify(context, product,
                                        System.currentTimeMillis());
                            }
                        } else {
                            Log.e(TAG, "crash action db is null !! Should not be here");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Sends the VPN-disconnected action with the package and a type string; unlike sendLaterNotify
     * it has no throttle or proxy check, because the boot path applies its own throttle before
     * calling it.
     */
    private void sendRebootBroadcast(String pkgName, String type) {
        Log.d(TAG, "[sendRebootBroadcast]");
        Intent disconnectedIntent = new Intent();
        disconnectedIntent
                .setAction("com.pelsavio.vpn.ui.VPN_DISCONNECTED");
        disconnectedIntent.putExtra("KEY_PRODUCT_PKG", pkgName);
        disconnectedIntent.putExtra("KEY_VPN_DISCONNECTED_TYPE",
                type);
        mContext.sendBroadcast(disconnectedIntent);
    }
    
    private void sendLaterNotify(Context context, String product, long currentTime) {
        // Example: crashes at 10000 ms and 12000 ms produce one notice, since 2000 is not above
        // 3000; a third at 13500 ms sends again.
        if(crashLastTime == 0 || currentTime - crashLastTime > 3000){
            //check proxy 
            if(ProxyUtils.isProxyOrHotsportUsed(context)){
                // The early return comes before crashLastTime is set, so while a proxy or hotspot
                // is in use the throttle window does not start.
                Log.d(TAG, "proxy or hotspot used, using the Proxy/Hotspot broadcast");
                return;
            }
            Log.e(TAG, "[sendLaterNotify] pkgName:" + product + ", currentCrashTime:" + currentTime + " crashLastTime:" + crashLastTime);
            crashLastTime = currentTime;
            Intent disconnectedIntent = new Intent();
            disconnectedIntent
                    .setAction("com.pelsavio.vpn.ui.VPN_DISCONNECTED");
            disconnectedIntent.putExtra("KEY_PRODUCT_PKG", product);
            disconnectedIntent.putExtra("KEY_VPN_DISCONNECTED_TYPE",
                    "CRASH");
            context.sendBroadcast(disconnectedIntent);
        }

    }
    
    public void changeVPNService() {
        Log.d(TAG, "[changeVPNService]");

        // Starts CharonVpnService with the stored profile's bundle plus command 3, start mode 1
        // and the NEW_VPN flag.
        Intent serviceIntent = new Intent(mContext, CharonVpnService.class);
        Bundle bundle = getBundleVpnProfile(getVpnProfile());

        bundle.putInt("CHARON_VPN_COMMAND", 3);
        bundle.putInt("KEY_DYYAMATO_START_VPN_MODE", 1);
        bundle.putBoolean("NEW_VPN", true);
        serviceIntent.putExtras(bundle);
        mContext.startService(serviceIntent);
    }

    /**
     * The profile that TmVpnCommService stored when it started the VPN, as the boot restart reads it.
     */
    public VpnProfile getVpnProfile() {
        VpnProfile profile = new VpnProfile();
        profile.setName(PreferenceUtils.getVpnName(mContext));
        profile.setGateway(PreferenceUtils.getCurrentVPNGateway(mContext));
        return profile;
    }

    /**
     * Copies the profile's id, username, password and name into the bundle; the gateway is not
     * copied. A profile from getVpnProfile has only its name and gateway set, so the other copied
     * fields hold whatever a new VpnProfile starts with.
     */
    public Bundle getBundleVpnProfile(VpnProfile mSelectedProfile) {
        Bundle bundle = new Bundle();
        bundle.putLong("_id",
                mSelectedProfile.getId());
        bundle.putString("username",
                mSelectedProfile.getUsername());
        bundle.putString("password",
                mSelectedProfile.getPassword());
        bundle.putString(
                "org.strongswan.android.MainActivity.PROFILE_NAME",
                mSelectedProfile.getName());
        return bundle;
    }
    
    /**
     * Logs each product's name and enabled flag between two marker lines, and logs nothing when
     * the list is null.
     */
    private void printDebug(){
        VpnSqliteAdapter db = VpnSqliteAdapter.getInstance(mContext);
        ArrayList<VpnSqliteAdapter.ProductInfo> list = db.getProductList();
        
        if(list != null){
            Log.e(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");   
            for(VpnSqliteAdapter.ProductInfo info : list){
                Log.e(TAG, "product:" + info.productName + " enabled:" + info.isEnable);  
            }
            Log.e(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");  
        }
    }
}
