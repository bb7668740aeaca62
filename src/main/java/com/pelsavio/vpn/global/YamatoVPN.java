/*
 * Binds to a VPN service in the app's own package, asks whether the VPN is connected, and reports
 * that answer with a product flag to up to two callbacks. getStatus drops any prior binding and
 * binds again; if binding fails the callbacks get the current values at once, otherwise
 * onServiceConnected queries the service and calls them. The fragment callback is cleared after
 * each delivery so it fires once, while the main callback stays registered for later binds. All
 * state is static and shared by every caller.
 */
package com.pelsavio.vpn.global;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelsavio.vpn.cloud.service.YamatoCloudVPNRemoteService;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PermissionUtils;

public class YamatoVPN {
    private static final String TAG = "YamatoVPN";
    protected static YamatoCloudVPNRemoteService mRemoteVpnService;
    private static SharedPreferences setting;
    private static final String GLOBAL_VPN = "GLOBAL_VPN";
    private static final String vpnState = "vpnState";
    private static boolean isBound = false;

    private static boolean mVpn = false;
    
    /**
     * Never written after initialization, so every callback receives product true.
     */
    private static boolean mProduct = true;
    private static VPNCallback callback;
    private static VPNCallback callbackFragment;
    
    public interface VPNCallback {
        public void result(boolean vpn, boolean product) ;
    }
    
    protected static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // Converts the raw binder into the service interface the rest of the class calls.
            mRemoteVpnService = YamatoCloudVPNRemoteService.Stub.asInterface(service);
            isBound = true;
            boolean vpn = false;
            if (null != mRemoteVpnService) {
                try {
                    // A RemoteException leaves vpn false, so callbacks then report disconnected.
                    vpn = mRemoteVpnService.isVpnConnected();
                    Log.d(TAG, "[onServiceConnected] mRemoteVpnService not null, vpn:" + vpn);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
           
            if(callback != null) {
                Log.d(TAG,"[GET NEW STATUS] vpn:"+vpn+", product: "+YamatoVPN.mProduct);
                callback.result(vpn, YamatoVPN.mProduct);
            }
            if(callbackFragment != null) {
                callbackFragment.result(vpn, YamatoVPN.mProduct);
                // Cleared so a fragment callback is delivered once; a later getStatus needs
                // setFragmentCallback again.
                callbackFragment = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            isBound = false;
            mRemoteVpnService = null;
        }
    };
    
    private static boolean bindService(Context context, String pacakgeName) {
        Log.i(TAG, "bindService:" + pacakgeName);
        boolean bind = false;
        try {
            // The action is the package name plus a fixed suffix, e.g. package a.b gives action
            // a.b.YAMATO_CLOUD_VPN_SERVICE.
            Intent service = new Intent(pacakgeName + ".YAMATO_CLOUD_VPN_SERVICE");
            service = PermissionUtils.createExplicitFromImplicitIntent(context, service);
            // Binding on the application context keeps the connection independent of the caller's
            // Activity lifecycle.
            bind = context.getApplicationContext().bindService(service, mConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "bind result:" + bind);
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
        }
        return bind;
    }

    private static void unBindService(Context context) {
        Log.d(TAG, "unBindService");
        try {
            if (mConnection != null) {
                // Unbinds only once onServiceConnected has stored the service; a binding still
                // waiting to connect is not unbound here.
                if (mRemoteVpnService != null) {
                    context.getApplicationContext().unbindService(mConnection);
                    isBound = false;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static synchronized void setFragmentCallback(VPNCallback vpnCallback) {
        callbackFragment = vpnCallback;
    }

    public static synchronized void getStatus(Context context, VPNCallback vpnCallback) {
        callback = vpnCallback;
        mVpn = false;
        // Dropping the old binding lets the new bind trigger onServiceConnected again, which is
        // what delivers the result.
        if (isBound) {
            unBindService(context);
            isBound = false;
        }

        boolean result = false;
        try {
            result = bindService(context, context.getPackageName());
            if (result) {
                isBound = true;
                // Binding completes asynchronously, so when bind succeeds the callbacks are not
                // called here and any mVpn value read now is not delivered.
                if (null != mRemoteVpnService) {
                    mVpn = mRemoteVpnService.isVpnConnected();
                    Log.d(TAG, "mRemoteVpnService not null, vpn:" + mVpn);
                } else {
                    Log.d(TAG, "mRemoteVpnService is null, wait...");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Bind failure or an exception skips onServiceConnected, so the callbacks get mVpn,
        // normally false, right away.
        if (!result) {
            if(callback != null) {
                Log.d(TAG,"[GET STATUS] vpn:"+mVpn+", product: "+YamatoVPN.mProduct);
                callback.result(mVpn, YamatoVPN.mProduct);
            }
            if(callbackFragment != null) {
                callbackFragment.result(mVpn, YamatoVPN.mProduct);
                callbackFragment = null;
            }
        }
    }

}
