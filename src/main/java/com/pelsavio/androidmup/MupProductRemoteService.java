/*
 * Exposes IMupProductService to other apps as a bound service, and every bind gets the single
 * mBinder. Its calls either forward straight to the static sMupInterface or, for syncAccountInfo,
 * parse the JSON string into a map first; getProductInitInfo answers from MupAgent's context and
 * sInitInfoMap instead. setMupInterface must run before any client calls in, since each forwarding
 * method dereferences sMupInterface. Calls from another process arrive on binder threads, so the
 * MupInterface methods run off the main thread.
 */
package com.pelsavio.androidmup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelsavio.androidmup.aidl.IMupProductService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.pelsavio.vpn.utils.Log;

public class MupProductRemoteService extends Service {

    private final IMupProductService.Stub mBinder = new IMupProductService.Stub() {

        @Override
        public void pushCommand(String cmd) throws RemoteException {
            Log.d("handleCommand called, command:" + cmd);
            sMupInterface.handleCommand(cmd);
        }

        @Override
        public String getProductInitInfo() throws RemoteException {
            // Builds a reply such as {"PackageName":…,"SDK_VERSION":"1.0.0.1015"}; AppVersion and
            // VID are added only when sInitInfoMap has entries, and a null value from the map
            // removes that key rather than writing null. A JSONException is swallowed, so the
            // caller gets whatever fields were added before it.
            JSONObject json = new JSONObject();
            try {
                Context context = MupAgent.getContext();
                json.put("PackageName", context.getPackageName());
                json.put("SDK_VERSION", VersionInfo.getFullVerString());
                final HashMap<String, String> initInfoMap = MupAgent.sInitInfoMap;
                if (initInfoMap != null && !initInfoMap.isEmpty()) {
                    json.put("AppVersion",
                            initInfoMap.get("AppVersion"));
                    json.put("VID", initInfoMap.get("VID"));
                }
            } catch (JSONException e) {
            }

            return json.toString();
        }

        @Override
        public boolean syncAccountInfo(String strAcctInfo) throws RemoteException {
            Log.d("syncAccountInfo called");
            HashMap<String, String> map = new HashMap<String, String>();
            try {
                // Invalid JSON leaves map empty and it still reaches the subscriber; valid JSON
                // always yields all fifteen keys, with "" for absent tags.
                JSONObject json = new JSONObject(strAcctInfo);
                Utility.handleResponseValue(map, json);
            } catch (JSONException je) {
                je.printStackTrace();
                Log.e("json exception for accountInfo");
            }
            return sMupInterface.syncAccountInfo(map);
        }

        @Override
        public void syncHashedPassword(String account, String hashedPwd) throws RemoteException {
            sMupInterface.syncHashedPassowrd(account, hashedPwd);
        }

        @Override
        public void syncAuthkey(String account, String authKey) throws RemoteException {
            sMupInterface.syncAuthkey(account, authKey);
        }
    };

    /**
     * Static, so it is shared by every service instance and outlives unbinding; null until
     * setMupInterface is called.
     */
    private static MupInterface sMupInterface;
    protected static void setMupInterface(MupInterface inf) {
        sMupInterface = inf;
    }

    protected static MupInterface getMupInterface() {
        return sMupInterface;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MupProductRemoteService onBind()");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MupProductRemoteService onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MupProductRemoteService onDestroy()");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
