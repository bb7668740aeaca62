/*
 * Decides whether the VPN can be started without the user and, if so, starts TmVpnCommService with
 * a command chosen by the stored VPN mode. startVpnInBackground first calls isAbleToEnableVpn,
 * then reads preferences and the cloud feature mask from the SQLite adapter to build the service
 * Intent.
 */
package com.pelsavio.vpn.utils;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.service.TmVpnCommService;

public class YamatoVpnUtils {
    private static final String TAG = YamatoVpnUtils.class.getSimpleName();
    public static boolean isAbleToEnableVpn(Context context){
        if (!YamatoCertManager.isAllCertsExistByPkgName(context)) {
            Log.d(TAG, "[isAbleToEnableVpn] Certificate not found. Can't auto restart vpn!");
            return false;
        }
        // VpnService.prepare returns a consent Intent when the app does not yet hold VPN
        // permission, and that needs the user, so a background start is refused.
        if(VpnService.prepare(context) != null) {
            Log.d(TAG, "[isAbleToEnableVpn] VPN not yet prepared. Can't auto restart vpn!");
            return false;
        }

        Log.d(TAG, "[isAbleToEnableVpn] return true");
        return true;
    }

    public static boolean startVpnInBackground(Context context){
        Log.d(TAG, "[startVpnInBackground] startVpnInBackground");
        if(isAbleToEnableVpn(context)){
            if(PreferenceUtils.getVpnMode(context) == 1){   //local mode
                Log.d(TAG, "[startVpnInBackground] local mode");
                Intent vpnIntent = new Intent(context, TmVpnCommService.class);
                vpnIntent.putExtra("VPN_COMMAND", 1);
                context.startService(vpnIntent);
            }else{  //cloud mode
                Log.d(TAG, "[startVpnInBackground] cloud mode, vpn name: " + PreferenceUtils.getVpnName(context));
                // Cloud mode restarts when any of the bits 1, 2, 0x20 or 0x40 is set; for example,
                // 0x24 has bit 0x20 set and restarts, while 4 alone does not.
                int features = VpnSqliteAdapter.getInstance(context).getCloudFeaures();
                Log.d(TAG, "[startVpnInBackground] cloudFeatures:" + features);
                boolean isNeed2AutoRestart = ((features & 1) > 0)
                        || ((features & 0x20) > 0)
                        || ((features & 2) > 0)
                        || ((features & 0x40) > 0);

                Log.d(TAG, "isNeed2AutoRestart while reboot:" + isNeed2AutoRestart);
                if (isNeed2AutoRestart) {
                    Intent vpnIntent = new Intent(context, TmVpnCommService.class);
                    vpnIntent.putExtra("VPN_COMMAND", 2);
                    // Gateway, certificate password and VPN name are read from preferences at this
                    // moment and passed to the service as extras.
                    vpnIntent.putExtra("KEY_VPN_GATEWAY",PreferenceUtils.getCurrentVPNGateway(context));
                    vpnIntent.putExtra("KEY_VPN_CERT_P12_PWD",PreferenceUtils.getCertPwd(context));
                    vpnIntent.putExtra("KEY_VPN_NAME",PreferenceUtils.getVpnName(context));
                    context.startService(vpnIntent);
                }
            }
            // True means the checks passed, not that a start was sent: cloud mode with none of the
            // four bits set returns true without starting the service.
            return true;
        }else{
            Log.w(TAG, "[startVpnInBackground] vpn not yet prepared, or certificated not found. start vpn failed!");
            return false;
        }
    }
}
