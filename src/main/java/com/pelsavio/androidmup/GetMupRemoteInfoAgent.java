/*
 * Brokers calls from the SDK to the MUP agent's bound AIDL service. Each request first tries to
 * run on the current binder. If there is no binder, it starts a bind and waits in a FIFO pending
 * queue, and onServiceConnected drains that queue in order. The static fields hold the state the
 * requests share: the binder, the queue, the listeners still waiting for a result, and the
 * activation-in-progress flag. When the service disconnects, requests that expect a result are
 * dropped and every waiting listener gets ERROR_MUP_REMOTE_EXCEPTION. Each listener is delivered
 * one result at most, because delivery requires removing it from the waiting set first.
 */
package com.pelsavio.androidmup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelsavio.androidmup.aidl.IMupAgentService;
import com.pelsavio.androidmup.aidl.IProductCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import com.pelsavio.vpn.utils.Log;

public class GetMupRemoteInfoAgent {
    
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or a RemoteException.
     * Requests test it to decide between running now and queueing.
     */
    private static IMupAgentService sService;
    /**
     * Requests waiting for a bind. They run in insertion order, and the head is removed only after
     * it has run.
     */
    private static LinkedList<MupRemoteRequest> sPendingRequests = new LinkedList<MupRemoteRequest>();
    /**
     * Listeners registered by MupAgent before a request starts and removed when their answer
     * arrives. Because this is a set, a listener registered twice is held once.
     */
    private static HashSet<ResultListener> sResultListeners = new HashSet<ResultListener>();
    
    private static GetMupRemoteInfoAgent sInstance = null;
    /**
     * Set by MupAgent.startActivation and cleared by its callback or by a disconnect. While it is
     * true, a second activation is answered as busy.
     */
    private static boolean sIsActivation = false;
    
    private GetMupRemoteInfoAgent() {}
    
    /**
     * The request types are inner classes, so they need an enclosing instance, and this method
     * supplies that single instance.
     */
    protected static GetMupRemoteInfoAgent getInstance() {
        if (sInstance == null) {
            sInstance = new GetMupRemoteInfoAgent();
        }
        
        return sInstance;
    }
    
    public void startActivatioin(String acc_info, IProductCallback callback) {
        new StartActivation(acc_info, callback).runRequest();
    }
    
    public void startGetLicense(String acc_info, IProductCallback callback) {
        new StartGetLicense(acc_info, callback).runRequest();
    }
    
    public void startGetAccountInfo(ResultListener listener) {
        new GetAccountInfo(listener).runRequest();
    }
    
    public void startGetJBDeviceInfo(ResultListener listener) {
        new GetJBDeviceInfo(listener).runRequest();
    }
    
    public void startNotifySignOut(IProductCallback callback) {
        new NotifyMupSignOut(callback).runRequest();
    }
    
    public void startNotifyAuthkeyExpired(String acc_info) {
        new NotifyAuthkeyExpired(acc_info).runRequest();
    }
    
    public void startNotifyAuthkeyInvalid(String acc_info) {
        new NotifyAuthkeyInvalid(acc_info).runRequest();
    }
    
    public void startSendAccountTypeInfo(String acc_info) {
        new SendAccountTypeInfo(acc_info).runRequest();
    }
    
    public void startSendProductStatusInfo(String status_info) {
        new SendProductStatusInfo(status_info).runRequest();
    }
    
    /**
     * The JSON carries this package's name, the SDK version, and AppVersion and VID from the
     * caller's map. A SecurityException from binding is only printed here, so init does not fail
     * because of it.
     */
    public void startSendProductInitInfo(HashMap<String, String> map) {
        JSONObject jb_map = new JSONObject();
        try {
            jb_map.put("PackageName", MupAgent.getContext().getPackageName());
            jb_map.put("SDK_VERSION", VersionInfo.getFullVerString());
            jb_map.put("AppVersion", map.get("AppVersion"));
            jb_map.put("VID", map.get("VID"));
        } catch (JSONException e) {
        }
        
        try {
            new SendProductInitInfo(jb_map.toString()).runRequest();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
    
    protected static synchronized boolean isActivating() {
        return sIsActivation;
    }
    
    protected static synchronized void setIsActivating(boolean isActivation) {
        sIsActivation = isActivation;
    }
    
    protected static synchronized void addResultListenerCallback(ResultListener listener) {
        sResultListeners.add(listener);
    }
    
    /**
     * Returns true only if the listener was still waiting. Callers use this to deliver a result
     * once, and to skip delivery after unregisterCallback.
     */
    protected static synchronized boolean removeResultListenerCallback(ResultListener listener) {
        if (sResultListeners.contains(listener)) {
            sResultListeners.remove(listener);
            return true;
        }
        
        return false;
    }
    
    protected static synchronized void addRequestToPendingList(MupRemoteRequest request) {
        sPendingRequests.add(request);
    }
    
    /**
     * Runs on disconnect. Only the fire-and-forget notify and send requests stay queued, to be
     * sent after the next bind. The five request types whose answers come back through a listener
     * or callback are dropped, and their listeners are told of the failure below.
     */
    protected static synchronized void handleCallbackOnRemoteException() {
        setIsActivating(false);
        
        LinkedList<MupRemoteRequest> tmpPendingRequests = new LinkedList<MupRemoteRequest>();
        
        for (MupRemoteRequest m : sPendingRequests) {
            // drop the requests that wait for a result, keep the others pending
            if (!(m instanceof StartActivation)
                    && !(m instanceof StartGetLicense)
                    && !(m instanceof GetAccountInfo)
                    && !(m instanceof GetJBDeviceInfo)
                    && !(m instanceof NotifyMupSignOut)) {
                
                tmpPendingRequests.add(m);
            }
        }
        
        // If nothing survives the filter, the original list stays in place but cleared, so the
        // queue is never null.
        sPendingRequests.clear();
        if (!tmpPendingRequests.isEmpty()) {
            sPendingRequests = tmpPendingRequests;
        }
        
        if (sResultListeners.isEmpty()) {
            return;
        }
        
        HashMap<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("ReturnCode",
                String.valueOf(MupConsts.ERROR_MUP_REMOTE_EXCEPTION));
        
        // Every waiting listener gets the same map, whose only entry is ReturnCode set to
        // ERROR_MUP_REMOTE_EXCEPTION. The set is then emptied so no later answer reaches them.
        for (ResultListener listener : sResultListeners) {
            listener.onResult(headerMap);
        }
        
        sResultListeners.clear();
    }
    
    /**
     * Request classes that get their data straight from the binder call this method. A listener
     * already removed, by unregisterCallback or a disconnect, receives nothing.
     */
    public static void onResultCallback(ResultListener callback, HashMap<String, String> resultMap) {
        if (removeResultListenerCallback(callback)) {
            callback.onResult(resultMap);
        }
    }
    
    /**
     * Returns true only when a matching service was found and bindService accepted the request.
     * BIND_AUTO_CREATE starts the agent service if it is not running. A SecurityException is
     * logged and rethrown to the caller.
     */
    protected static boolean bindToMupAgentRemoteService() throws SecurityException {
        try {
            Log.i("binding to Mup agent remote service");
            
            Intent serviceIntent = getMupAgentServiceIntent();
            if (serviceIntent != null && MupAgent.getContext().bindService(
                    serviceIntent,
                    sConnection, Context.BIND_AUTO_CREATE)) {
                return true;
            } else {
                Log.e("Could not bind to service.");
                return false;
            }
        } catch (SecurityException e) {
            Log.e("Security exception: " + e);
            throw e;
        }
    }
    
    /**
     * Returns an explicit intent for the first package in the current version's list whose
     * MUP_AGENT_REMOTE_SERVICE action resolves to a service. For example, version "1" checks the
     * JP packages in list order. It returns null for an unknown version or when no package
     * resolves.
     */
    private static Intent getMupAgentServiceIntent() {
        String[] mupPkgs = null;
        if ("0".equals(MupAgent.getProductVersion())) {
            mupPkgs = MupConsts.MUP_GLOBAL_PKGS;
        } else if ("1".equals(MupAgent.getProductVersion())) {
            mupPkgs = MupConsts.MUP_JP_PKGS;
        }
        if (mupPkgs == null) {
            return null;
        }
        PackageManager pm = MupAgent.getContext().getPackageManager();
        for (String pkg : mupPkgs) {
            Intent intent = new Intent("pelsavio.intent.action.MUP_AGENT_REMOTE_SERVICE");
            intent.setPackage(pkg);
            if (pm.resolveService(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }
    
    private static ServiceConnection sConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            Log.i("onServiceDisconnected");
            // The binder is cleared before the pending queue is pruned, so requests made after
            // this point queue up and bind again.
            sService = null;
            handleCallbackOnRemoteException();
        }
        
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            Log.i("onServiceConnected");
            sService = IMupAgentService.Stub.asInterface(iservice);
            // Connection callbacks can come after several requests have queued, so the whole
            // backlog is sent here.
            runPendingRequests();
        }
    };
    
    /**
     * Stops at the first request that cannot run. That request stays at the head, and a new bind
     * is attempted so the queue resumes on the next connection.
     */
    private static synchronized void runPendingRequests() {
        MupRemoteRequest r;
        while ((r = sPendingRequests.peek()) != null) {
            try {
                if (r.runIfConnected()) {
                    sPendingRequests.poll();
                } else {
                    bindToMupAgentRemoteService();
                    break;
                }
                
            } catch (SecurityException e) {
                e.printStackTrace();
                break;
            }
        }
    }
    
    private abstract class MupRemoteRequest {
        /**
         * Returns true when the request ran or was queued behind a successful bind. On false it
         * was neither, and the request is discarded.
         */
        public boolean runRequest() throws SecurityException {
            if (runIfConnected()) {
                return true;
            } else if (bindToMupAgentRemoteService()) {
                addRequestToPendingList(this);
                return true;
            } else {
                return false;
            }
        }
        
        /**
         * Returns false both when no binder exists and when the call threw a RemoteException. In
         * the second case, onRemoteException has already cleared the binder.
         */
        public boolean runIfConnected() {
            if (sService != null) {
                try {
                    Log.d("start run task " + getClass().getSimpleName());
                    run();
                    return true;
                } catch (RemoteException e) {
                    onRemoteException(e);
                    return false;
                }
            }
            
            return false;
        }
        
        protected abstract void run() throws RemoteException;
        
        protected void onRemoteException(RemoteException e) {
            Log.w("remote mup agent service crashed");
            sService = null;
        }
    }
    
    /**
     * Its result comes back later through the IProductCallback, not through onResultCallback.
     */
    class StartActivation extends MupRemoteRequest {
        
        private String mAppInfo;
        private IProductCallback mCallback;
        
        public StartActivation(String info, IProductCallback callback) {
            mAppInfo = info;
            mCallback = callback;
        }
        
        @Override
        protected void run() throws RemoteException {
            Log.d("start activation");
            sService.startActivation(mAppInfo, mCallback);
        }
    }
    
    class StartGetLicense extends MupRemoteRequest {
        
        private String mPkgName;
        private IProductCallback mCallback;
        
        public StartGetLicense(String pkgName, IProductCallback callback) {
            mPkgName = pkgName;
            mCallback = callback;
        }
        
        @Override
        protected void run() throws RemoteException {
            Log.d("start request get license");
            sService.startGetLicense(mPkgName, mCallback);
        }
    }
    
    /**
     * The agent is queried with this app's package name. An empty answer gives ReturnCode 72014. A
     * non-empty answer gives ReturnCode "0" plus the fields Utility.handleResponseValue extracts.
     * If the JSON fails to parse, the listener gets only ReturnCode "0".
     */
    class GetAccountInfo extends MupRemoteRequest {
        
        private ResultListener mListener;
        
        public GetAccountInfo(ResultListener listener) {
            mListener = listener;
        }
        
        @Override
        protected void run() throws RemoteException {
            String info = sService.getAccountInfo(MupAgent.getContext().getPackageName());
            Log.d("get account info response is received");
            
            HashMap<String, String> headerMap = new HashMap<String, String>();
            if (TextUtils.isEmpty(info)) {
                headerMap.put("ReturnCode",
                        String.valueOf(72014));
                onResultCallback(mListener, headerMap);
                return;
            }
            
            headerMap.put("ReturnCode", "0");
            
            try {
                JSONObject result = new JSONObject(info);
                
                Utility.handleResponseValue(headerMap, result);
            } catch (JSONException e) {
            }
            
            onResultCallback(mListener, headerMap);
        }
    }
    
    /**
     * An empty answer gives ReturnCode 72002. Otherwise the raw string is passed on unparsed under
     * "JBDeviceInfo" with ReturnCode "0".
     */
    class GetJBDeviceInfo extends MupRemoteRequest {
        
        private ResultListener mListener;
        
        public GetJBDeviceInfo(ResultListener listener) {
            mListener = listener;
        }
        
        @Override
        protected void run() throws RemoteException {
            String info = sService.getJBDeviceInfo();
            Log.d("get JB device info response:" + info);
            HashMap<String, String> headerMap = new HashMap<String, String>();
            if (TextUtils.isEmpty(info)) {
                headerMap.put("ReturnCode",
                        String.valueOf(72002));
                onResultCallback(mListener, headerMap);
                return;
            }
            
            headerMap.put("ReturnCode", "0");
            headerMap.put("JBDeviceInfo", info);
            onResultCallback(mListener, headerMap);
        }
    }
    
    /**
     * The sign-out outcome arrives through the IProductCallback. Because this type expects a
     * result, it is dropped from the queue on disconnect.
     */
    class NotifyMupSignOut extends MupRemoteRequest {
        
        private IProductCallback mCallback;
        
        public NotifyMupSignOut(IProductCallback callback) {
            mCallback = callback;
        }
        
        @Override
        protected void run() throws RemoteException {
            sService.notifyMupSignOut(MupAgent.getContext().getPackageName(), mCallback);
        }
    }
    
    /**
     * This request and the three notify/send types below are fire-and-forget with no result. They
     * are the ones kept pending across a disconnect.
     */
    class NotifyAuthkeyExpired extends MupRemoteRequest {
        
        private String mAccInfo;
        
        public NotifyAuthkeyExpired(String info) {
            mAccInfo = info;
        }
        
        @Override
        protected void run() throws RemoteException {
            sService.notifyAuthkeyExpired(mAccInfo);
        }
    }
    
    class NotifyAuthkeyInvalid extends MupRemoteRequest {
        
        private String mAccInfo;
        
        public NotifyAuthkeyInvalid(String info) {
            mAccInfo = info;
        }
        
        @Override
        protected void run() throws RemoteException {
            sService.notifyAuthkeyInvalid(mAccInfo);
        }
    }
    
    class SendAccountTypeInfo extends MupRemoteRequest {
        
        private String mAccInfo;
        
        public SendAccountTypeInfo(String info) {
            mAccInfo = info;
        }
        
        @Override
        protected void run() throws RemoteException {
            sService.sendAccountTypeInfo(mAccInfo);
        }
    }
    
    class SendProductStatusInfo extends MupRemoteRequest {
        
        private String mStatusInfo;
        
        public SendProductStatusInfo(String status_info) {
            mStatusInfo = status_info;
        }
        
        @Override
        protected void run() throws RemoteException {
            sService.sendProductStatusInfo(mStatusInfo);
        }
    }
    
    class SendProductInitInfo extends MupRemoteRequest {
        
        private String mAppInfo;
        
        public SendProductInitInfo(String app_info) {
            mAppInfo = app_info;
        }
        
        @Override
        protected void run() throws RemoteException {
            sService.sendProductInitInfo(mAppInfo);
        }
    }
}
