/*
 * Keeps a broadcast receiver registered for the VPN state action for as long as this started
 * service exists, and holds helpers that send numbered commands to YamatoCloudVpnService. The
 * receiver is registered in onCreate and removed in onDestroy; on each broadcast it stores the
 * context in a static field and constructs an SSIDManager with it.
 */
package com.pelsavio.vpn.cloud.product.tmpwp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.vpn.demo.interfaces.impl.DrYamatoTaskImpl;

public class TmPWPProtectionService extends Service {
    private static final String TAG = "TmPWPRecv";
    private static Context mContext;
    YamatoModuleStateReceiver broadcastReceiver;

    private static int  vpnErrorCode =0;
    private static int vpnState=0;
    private static int networkState=0;
    private static int wifiState=0;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastReceiver = new YamatoModuleStateReceiver();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.pelsavio.vpn.cloud.VPN_STATE_ACTION");

        // Registered at runtime, so broadcasts arrive only while this service instance lives;
        // onDestroy must unregister this same receiver object.
        this.registerReceiver(broadcastReceiver, intentFilter);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(broadcastReceiver);
    }

    private static void startVPN(Context context) {

        Intent vpnIntent = new Intent(context, YamatoCloudVpnService.class);

        Bundle bundle = new Bundle();
        // startVPN sends command 2 and stopVPN command 3 under the same extra key, both through
        // startService, so YamatoCloudVpnService tells them apart only by this integer.
        bundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 2);
        bundle.putString("KEY_VPN_GATEWAY", "gw.vpngateway.example");
        // The certificate password is taken from DrYamatoTaskImpl.p12Pwd at the moment the intent
        // is built.
        bundle.putString("KEY_VPN_CERT_P12_PWD", DrYamatoTaskImpl.p12Pwd);
        bundle.putString("KEY_VPN_NAME", "testing");

        vpnIntent.putExtras(bundle);

        context.startService(vpnIntent);
    }
    private static void stopVPN(Context context) {

        Intent vpnIntent = new Intent(context, YamatoCloudVpnService.class);

        Bundle bundle = new Bundle();
        bundle.putInt("com.pelsavio.cloud.vpn.command.INTENT", 3);

        vpnIntent.putExtras(bundle);

        context.startService(vpnIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    public static class YamatoModuleStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Overwrites the static context shared by the service class on every broadcast.
            mContext = context;
            new SSIDManager(context);
        }

    }

    }
