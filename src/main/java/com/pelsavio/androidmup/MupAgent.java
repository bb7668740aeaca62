package com.pelsavio.androidmup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelsavio.androidmup.aidl.IProductCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.pelsavio.vpn.utils.Log;

/**
 * Public entry point of the SDK. The other methods read sContext, sInitInfoMap and sRemoteAgent,
 * which init sets, so init must run first.
 */
public class MupAgent {
    
    private static Context sContext;
    private static GetMupRemoteInfoAgent sRemoteAgent;
    protected static HashMap<String, String> sInitInfoMap;
    /**
     * "0" selects MUP_GLOBAL_PKGS and "1" selects MUP_JP_PKGS wherever a package list is needed.
     */
    protected static String sProductVersion = "";

    protected static Context getContext() {
        return sContext;
    }

    protected static String getProductVersion() {
        return sProductVersion;
    }

    /**
     * Initialize MUP SDK data
     * 
     * @param context The Android context objects that MUP SDK holds for
     *            interactive with MUP
     * @param initInfoMap The HashMap contains the information list. ProductVersion:
     *            "0" or "1" <br>
     *            VID <br>
     *            AppVersion:The version code of the android application
     * @param callback The callback for response COMMAND from MUP
     * @throws IllegalArgumentException, If context is null, initInfoMap/callback
     *             is null or empty, the product version is unknown or the app
     *             version is empty
     */
    public static void init(Context context, HashMap<String, String> initInfoMap,
            MupInterface callback) {
        // param null validation check
        if (context == null || initInfoMap == null || initInfoMap.isEmpty() || callback == null) {
            Log.e("MUP SDK init exception");
            throw new IllegalArgumentException();
        }

        sProductVersion = initInfoMap.get("ProductVersion");
        // product version validation check
        if (!"0".equals(sProductVersion)
                && !"1".equals(sProductVersion)) {
            throw new IllegalArgumentException();
        }

        // param empty validation check (VID can be empty)
        if (TextUtils.isEmpty(initInfoMap.get("AppVersion"))) {
            Log.e("empty app version");
            throw new IllegalArgumentException();
        }

        // Stored only after every check has passed. The map is kept by reference, so later changes
        // to it, including updateVID, show up in later requests.
        sContext = context;
        sInitInfoMap = initInfoMap;

        MupProductRemoteService.setMupInterface(callback);

        sRemoteAgent = GetMupRemoteInfoAgent.getInstance();

        // The init info is sent only when a MUP package is present at this moment.
        if (isMupInstalled()) {
            sRemoteAgent.startSendProductInitInfo(initInfoMap);
        }
    }

    /**
     * Start the activation through MUP. If an activation is already running,
     * the listener gets a busy return code at once.
     * 
     * @param resultListener
     * @throws MupNotInstalledException, If MUP is not installed on device
     * 
     */
    public static synchronized void startActivation(final ResultListener resultListener)
            throws MupNotInstalledException {
        if (!isMupInstalled()) {
            throw new MupNotInstalledException();
        }

        // startActivation is synchronized on MupAgent, so two concurrent calls cannot both pass
        // this check before the flag is set. The flag is cleared by the callback or by the
        // disconnect handling.
        if (GetMupRemoteInfoAgent.isActivating()) {
            HashMap<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("ReturnCode", String.valueOf(72007));
            resultListener.onResult(headerMap);
            return;
        }

        final IProductCallback callback = new IProductCallback.Stub() {

            @Override
            public void onResult(String response) throws RemoteException {
                Log.d("start activation callback, response code:" + response);

                HashMap<String, String> responseMap = new HashMap<String, String>();
                responseMap.put("ReturnCode", response);

                // The flag is cleared before delivery so the listener can start a new activation
                // from inside onResult.
                GetMupRemoteInfoAgent.setIsActivating(false);

                // The result is delivered only if the listener is still registered.
                // unregisterCallback, or a disconnect that already reported 72001, suppresses it.
                if (GetMupRemoteInfoAgent.removeResultListenerCallback(resultListener)) {
                    resultListener.onResult(responseMap);
                }
            }
        };

        JSONObject jb_map = new JSONObject();
        try {
            jb_map.put("PackageName", sContext.getPackageName());
            jb_map.put("VID", sInitInfoMap.get("VID"));
            jb_map.put("AppVersion", sInitInfoMap.get("AppVersion"));
        } catch (JSONException e) {
        }

        // The listener is registered before the request is sent, because the binder callback may
        // arrive on another thread before startActivatioin returns.
        GetMupRemoteInfoAgent.setIsActivating(true);
        GetMupRemoteInfoAgent.addResultListenerCallback(resultListener);
        sRemoteAgent.startActivatioin(jb_map.toString(), callback);
    }

    /**
     * Request the license information of this product from MUP.
     * 
     * @param resultListener
     * @throws MupNotInstalledException, If MUP is not installed on device
     * 
     */
    public static void getLicense(final ResultListener resultListener)
            throws MupNotInstalledException {

        if (!isMupInstalled()) {
            throw new MupNotInstalledException();
        }

        final IProductCallback callback = new IProductCallback.Stub() {

            @Override
            public void onResult(String response) throws RemoteException {
                Log.d("get license callback, response:" + response);

                HashMap<String, String> headerMap = new HashMap<String, String>();

                try {
                    JSONObject jb_res = new JSONObject(response);

                    // License fields are added only when ReturnCode is "0". If the response is not
                    // JSON, the listener gets an empty map with no ReturnCode.
                    String returnCode = Utility.getJSONString(jb_res, "ReturnCode");

                    headerMap.put("ReturnCode", returnCode);

                    if ("0".equals(returnCode)) {
                        Utility.handleLicenseInfo(headerMap, jb_res);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (GetMupRemoteInfoAgent.removeResultListenerCallback(resultListener)) {
                    resultListener.onResult(headerMap);
                }
            }
        };

        // The listener is registered before the call so a fast callback still finds it.
        GetMupRemoteInfoAgent.addResultListenerCallback(resultListener);

        sRemoteAgent.startGetLicense(sContext.getPackageName(), callback);
    }

    /**
     * unregister the callback so it no longer receives the response from MupAgent
     * 
     * @param resultListener The callback interface
     */
    public static void unregisterCallback(final ResultListener resultListener) {
        GetMupRemoteInfoAgent.removeResultListenerCallback(resultListener);
    }

    /**
     * Get the account info of this product from MUP
     * 
     * @param listener
     * @throws MupNotInstalledException, If MUP is not installed on device
     */
    public static void getAccountInfo(final ResultListener listener)
            throws MupNotInstalledException {
        if (!isMupInstalled()) {
            throw new MupNotInstalledException();
        }
        // GetAccountInfo delivers through onResultCallback, which drops results for unregistered
        // listeners, so this registration is required.
        GetMupRemoteInfoAgent.addResultListenerCallback(listener);
        sRemoteAgent.startGetAccountInfo(listener);
    }

    /**
     * Start SIGN IN page for account signing in
     * 
     * @param activity The activity that wants to handle the result of the
     *            activity started
     * @throws MupNotInstalledException, If MUP is not installed on device
     */
    public static void startLoginPage(Activity activity) throws MupNotInstalledException {
        if (!isMupInstalled()) {
            throw new MupNotInstalledException();
        }
        Intent intent = new Intent("pelsavio.intent.action.MUP_SIGN_IN");
        intent.putExtra("PackageName", sContext.getPackageName());
        intent.putExtra("VID", sInitInfoMap.get("VID"));
        intent.putExtra("AppVersion", sInitInfoMap.get("AppVersion"));
        // The calling activity receives 25001 as the requestCode in onActivityResult.
        activity.startActivityForResult(intent, MupConsts.START_SIGN);
    }

    /**
     * Get the JB device info from MUP
     * 
     * @param listener
     * @throws MupNotInstalledException, If MUP is not installed on device
     */
    public static void getJBDeviceInfo(final ResultListener listener)
            throws MupNotInstalledException {
        if (!isMupInstalled()) {
            throw new MupNotInstalledException();
        }
        // The result is delivered through onResultCallback, so without this registration it would
        // be dropped.
        GetMupRemoteInfoAgent.addResultListenerCallback(listener);
        sRemoteAgent.startGetJBDeviceInfo(listener);
    }

    /**
     * Notify MUP to sign out for this product
     * 
     * @param resultListener The result listener
     * @throws MupNotInstalledException If MUP is not installed on device
     */
    public static void notifyMupSignOut(final ResultListener resultListener)
            throws MupNotInstalledException {
        if (!isMupInstalled()) {
            throw new MupNotInstalledException();
        }
        final IProductCallback callback = new IProductCallback.Stub() {

            @Override
            public void onResult(String response) throws RemoteException {
                Log.d("notify mup sign out result:" + response);
                HashMap<String, String> headerMap = new HashMap<String, String>();
                // The service's response string is passed on unchanged as ReturnCode.
                headerMap.put("ReturnCode", response);
                if (GetMupRemoteInfoAgent.removeResultListenerCallback(resultListener)) {
                    resultListener.onResult(headerMap);
                }
            }
        };

        GetMupRemoteInfoAgent.addResultListenerCallback(resultListener);
        sRemoteAgent.startNotifySignOut(callback);
    }

    /**
     * Notify MUP for auth key expired
     * 
     * @param accountId The account ID for authorization
     * @param authKey The auth key for authorization
     * @throws MupNotInstalledException, If MUP is not installed on device
     */
    public static void notifyAuthkeyExpired(String accountId, String authKey)
            throws MupNotInstalledException {
        if (!isMupInstalled()) {
            throw new MupNotInstalledException();
        }
        // A null accountId or authKey leaves that key out, because put with null removes it.
        JSONObject jb_map = new JSONObject();
        try {
            jb_map.put("PackageName", sContext.getPackageName());
            jb_map.put("AccountID", accountId);
            jb_map.put("AuthKey", authKey);
        } catch (JSONException e) {
        }
        sRemoteAgent.startNotifyAuthkeyExpired(jb_map.toString());
    }

    /**
     * Notify MUP for auth key invalid
     * 
     * @param accountId The account ID for authorization
     * @param authKey The auth key for authorization
     * @throws MupNotInstalledException, If MUP is not installed on device
     */
    public static void notifyAuthkeyInvalid(String accountId, String authKey)
            throws MupNotInstalledException {
        if (!isMupInstalled()) {
            throw new MupNotInstalledException();
        }
        JSONObject jb_map = new JSONObject();
        try {
            jb_map.put("PackageName", sContext.getPackageName());
            jb_map.put("AccountID", accountId);
            jb_map.put("AuthKey", authKey);
        } catch (JSONException e) {
        }

        sRemoteAgent.startNotifyAuthkeyInvalid(jb_map.toString());
    }

    /**
     * Send the account type info to MUP
     * 
     * @param map The account type information
     * @throws MupNotInstalledException, If MUP is not installed on device
     */
    public static void sendAccountTypeInfo(HashMap<String, String> map)
            throws MupNotInstalledException {
        if (!isMupInstalled()) {
            throw new MupNotInstalledException();
        }

        JSONObject jb_map = new JSONObject();
        try {
            jb_map.put("PackageName", sContext.getPackageName());
            jb_map.put("Account", map.get("Account"));
            jb_map.put("AccountID", map.get("AccountID"));
            jb_map.put("PackageVersion", map.get("PackageVersion"));
            jb_map.put("AccountType", map.get("AccountType"));
        } catch (JSONException e) {
        }

        sRemoteAgent.startSendAccountTypeInfo(jb_map.toString());
    }

    /**
     * Send the product status information to MUP
     * 
     * @param statusInfo The product status information as JSON
     * @throws MupNotInstalledException, If MUP is not installed on device
     * @throws JSONException, If statusInfo is not a JSON object
     */
    public static void sendProductStatusInfo(String statusInfo) throws MupNotInstalledException,
            JSONException {
        if (!isMupInstalled()) {
            throw new MupNotInstalledException();
        }

        // Throws JSONException unless statusInfo is a JSON object. PackageName overwrites any
        // value the caller supplied.
        JSONObject map = new JSONObject(statusInfo);
        map.put("PackageName", sContext.getPackageName());

        sRemoteAgent.startSendProductStatusInfo(map.toString());
    }

    /**
     * Check whether a MUP package of the product version is installed on device
     * 
     * @return true, If a MUP package exists on device; otherwise it will return
     *         false
     */
    public static boolean isMupInstalled() {
        // Checks only that a package is present, not that it exposes the service. getPackageInfo
        // throws NameNotFoundException for an absent package, and the first package found returns
        // true.
        PackageManager pm = sContext.getPackageManager();
        String[] MUP_PKGS = null;

        if ("0".equals(sProductVersion)) {
            MUP_PKGS = MupConsts.MUP_GLOBAL_PKGS;
        } else if ("1".equals(sProductVersion)) {
            MUP_PKGS = MupConsts.MUP_JP_PKGS;
        }

        for (String pkg : MUP_PKGS) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }

        Log.d("MUP Launcher not installed on device");
        return false;
    }

    /**
     * calculate the hashed password, using SHA256
     * 
     * @param password The original password String
     * @param userName The user name
     * @return hashed password
     */
    public static String calcHashedPassword(String password, String userName) {
        // The input is the password followed directly by the user name. For example, ("pw", "bob")
        // hashes "pwbob", so swapping the argument order changes every hash.
        return Utility.hashEncrypt(password + userName, "SHA-256");
    }

    /**
     * get the current MUP SDK's version
     * 
     * @return The full SDK version information
     */
    public static String getMupSDKVersion() {
        return VersionInfo.getFullVerString();
    }

    /**
     * update MUP SDK's virtual identifier
     * 
     * @param vid The virtual identifier
     */
    public static void updateVID(String vid) {
        // Has no effect before init. The new VID reaches later activation and sign-in requests,
        // but not init info that was already sent.
        if (sInitInfoMap != null) {
            sInitInfoMap.put("VID", vid);
        }
    }

    /**
     * Save the response value
     * 
     * @param key The key of the value.
     * @param value The value of the key.
     */
    public static void saveResponseValue(String key, String value) {
        // Needs sContext, so this must be called after init.
        ResponsePrefs responsePrefs = ResponsePrefs.getInstance(sContext);
        responsePrefs.setValue(key, value);
    }

    /**
     * Get the response value
     * 
     * @param key The key of the response value.
     * @return The value of key.
     */
    public static String getResponseValue(String key){
        ResponsePrefs responsePrefs = ResponsePrefs.getInstance(sContext);
        return responsePrefs.getValue(key);
    }

}
