/*
 * Runs as an Android service that lets other packages share one VPN. Clients use the
 * IRemoteTmVPNService binder to record product enablement and ownership in VpnSqliteAdapter, while
 * start intents and the command receiver choose local or cloud mode. Starting goes through
 * startNginx, which launches the nginx proxy if it is not alive and then sends a command intent to
 * CharonVpnService with the proxy ports, and in cloud mode also the gateway and name. The engine
 * reports back through setVpnConnect, which updates isVPNConnected, starts or stops four
 * HandlerThread polling loops (proxy/hotspot, root CA, permission, database state) and fans each
 * state code out by broadcast and to the TmVPNStateCallback map. Those loops share the connected
 * flag and the proxy, cert and permission flags with the binder threads, and stop the engine by
 * sending it command 3.
 */
package com.pelsavio.vpn.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.pelsavio.proxy.nginx.NginxConfigureTask;
import com.pelsavio.proxy.nginx.NginxEventListener;
import com.pelsavio.proxy.nginx.NginxService;
import com.pelsavio.tmmssuite.gpblocker.PlugTmmsJni;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVPNServiceCallback;
import com.pelsavio.vpn.common.TmVPNStateCallback;
import com.pelsavio.vpn.common.TmVPNVersionInfo;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.demo.AppMonitorService;
import com.pelsavio.vpn.demo.datausage.PackagePolicyService;
import com.pelsavio.vpn.dryamato.helper.FeatureAPIHelper;
import com.pelsavio.vpn.dryamato.helper.FeatureGatherer;
import com.pelsavio.vpn.dryamato.helper.FeaturePolicyHelper;
import com.pelsavio.vpn.dryamato.helper.ProductsGatherer;
import com.pelsavio.vpn.dryamato.service.TrafficDataService;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.global.DBStateManager;
import com.pelsavio.vpn.mup.MUPAccount;
import com.pelsavio.vpn.providers.ProviderManager;
import com.pelsavio.vpn.providers.policy.PolicyParser;
import com.pelsavio.vpn.providers.policy.PolicyProvider;
import com.pelsavio.vpn.utils.FeedbackUtils;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PermissionUtils;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.vpn.utils.ProxyUtils;
import com.pelsavio.vpn.utils.TMHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.strongswan.android.logic.CharonVpnService;

/**
 * <p>
 * VPN Communication Android Service
 * <p>
 * Exposes the remote VPN interface to the products and drives nginx and the charon VPN engine.
 */
@Deprecated
public class TmVpnCommService extends Service {

    private static final String TAG = "TmVpnCommService";
    /**
     * command key in start intent
     */
    public static final String VPN_VERSION_NO = "VPN_VERSION_NO";
    public static final String PKG_NAME = "PKG_NAME";
    /**
     * check running process to reset db status
     */
    static final int CONTINUE_CHECK_DBRESET = 1;
    static final int STOP_DBRESET = 3;
    static final int START_DBRESET = 0;
    /**
     * check vpn connection status
     */
    static final int STOP = 3;
    static final int CONTINUE_CHECK = 1;
    static final int START = 0;
    /**
     * check root ca status
     */
    static final int STOP_CA = 3;
    static final int CONTINUE_CHECK_CA = 1;
    static final int START_CA= 0;
    /**
     * check permission status
     */
    static final int STOP_PERMISSION = 3;
    static final int CONTINUE_CHECK_PERMISSION = 1;
    static final int START_PERMISSION = 0;

    /**
     * Controls two things: whether a missing root CA may stop the engine, and whether startNginx
     * also launches the traffic and app-policy services. Command 1 and startYamatoLocalVPN set it
     * to LOCAL, command 2 sets it to CLOUD, and stopCharonVPNService maps it to 1 for LOCAL and 0
     * for CLOUD.
     */
    private VPN_MODE vpnMode = VPN_MODE.CLOUD;
    private int appMonitorFeaturesCode = 0;
    private int vpnProductCode = 0;
    private CommandBroadcastRecevier recv;
    /**
     * Filled from the start intent or from preferences in onStartCommand. When still null,
     * getGateway and updateTwoWayRequiredParams load it lazily from preferences.
     */
    private String vpnGateway; // store in memory
    private String vpnName;
    /**
     * Loaded the same lazy way as vpnGateway and passed on to the feature API worker and the
     * traffic data service.
     */
    private String vpnCertP12Pwd;
    /**
     * Created once in onCreate from the files directory. Every nginx start, reload, root-CA read
     * and proxy-ports lookup in this service goes through it.
     */
    private NginxService mNginxServce;
    /**
     * Keyed by package name, so a second registerCallback from the same package replaces the
     * first. The map is synchronized and is also locked explicitly while notifyVPNStateCallbacks
     * takes its snapshot.
     */
    private final Map<String, TmVPNStateCallback> mListeners = Collections.synchronizedMap(new HashMap<String, TmVPNStateCallback>());
    /**
     * Assigned only in setVpnConnect, and only when the reported state differs. The polling loops
     * and isNeedSwitchOwner read it to decide whether to act at all.
     */
    public boolean isVPNConnected = false;
    /**
     * Each checker owns one HandlerThread/Handler pair. Starting a checker quits any previous
     * thread first, and a STOP message quits the thread and clears the field from inside the
     * handler.
     */
    private HandlerThread checkVpnConnectivityHandlerThread;
    private Handler checkVpnConnectivityHandler;
    private HandlerThread checkTrustedCertHandlerThread;
    private Handler checkTrustedCertHandler;
    private HandlerThread checkDBStateHandlerThread;
    private Handler checkDBStateHandler;
    private VpnSqliteAdapter adapter;
    private HandlerThread checkPermissionHandlerThread;
    private Handler checkPermissionHandler;

    private String maxQuota;
    private String token;

    /**
     * isProxyEnable remembers the proxy/hotspot state acted on last, and isProxyNotifySent says
     * whether that state has been handled. A change between two readings clears isProxyNotifySent
     * so exactly one action follows. currentProxyEnable only holds the latest reading.
     */
    boolean isProxyEnable = false;
    boolean isProxyNotifySent = true;
    boolean currentProxyEnable = false;
    /**
     * Follows the same pattern as the proxy flags, for a missing trusted root CA.
     */
    boolean isCertMissing = false;
    boolean isCertMissingNotifySent = true;
    boolean currentCertMissing = false;
    /**
     * isStoppedByPermssionDeny is set once and not cleared, so the permission loop stops the
     * engine and sends state 8 at most once per service instance.
     */
    boolean isPermssionGranted = true;
    boolean isStoppedByPermssionDeny = false;

    public class LocalBinder extends Binder {
        public TmVpnCommService getService() {
            return TmVpnCommService.this;
        }
    }


    /**
     * device level global var
     */
    private static HashMap<String,TmVPNServiceCallback> listenerMap = new HashMap<String,TmVPNServiceCallback>();
    /**
     * Static, so it is shared by every instance of this service in the process and is lost when
     * the process ends. It is not written to the database.
     */
    private static String vpnServOwner;

    /**
     * One binder object is handed to every bind client. Its methods run on binder pool threads, so
     * they can overlap with each other and with the polling handlers.
     */
    private final IRemoteTmVPNService.Stub mVpnServiceBinder = new IRemoteTmVPNService.Stub() {
        // Held in memory per binder object and starts at 0, so getLatestVersion returns 0 until
        // updateVersion is called and returns to 0 after a process restart.
        public int GLOBAL_VAR = 0;

        @Override
        public int getLatestVersion() throws RemoteException {
            return GLOBAL_VAR;
        }

        @Override
        public void updateVersion(int newVersion) throws RemoteException {
            GLOBAL_VAR = newVersion;
        }

        // stopSelf ends only this Android service, and a started service stays alive while clients
        // are still bound to it. No stop command is sent to CharonVpnService here.
        @Override
        public void stopVpn() throws RemoteException {
            stopSelf();
        }

        @Override
        public void register(String uid, TmVPNServiceCallback callback) throws RemoteException {
            synchronized (listenerMap) {
                listenerMap.put(uid,callback);
                Log.e("CommonVpn","register (key size:" + listenerMap.size() + ")");
            }
            Log.e("CommonVpn","register (listener : " + callback + ")");
        }

        @Override
        public void switchVpnService(String currVpnOwner) throws RemoteException {
            // The stop request comes before the map edit. stopSelf does not destroy the service
            // while clients remain bound, so the removal still runs on the live object.
            stopSelf();
            synchronized (listenerMap) {
                listenerMap.remove(currVpnOwner);
                Log.e("TmVpnCommService", "switchVpnService curr :" + currVpnOwner );
                Log.e("TmVpnCommService", "listenerMap size: " + listenerMap.size());
            }
        }

        @Override
        public String getCurrentVpnServiceOwner() throws RemoteException {
            return vpnServOwner;
        }

        @Override
        public void setVpnServiceOwner(String owner) throws RemoteException {
            // The equality check only avoids rewriting the same value. A null owner still replaces
            // a non-null one, because equals(null) is false; passing null therefore clears a set
            // owner.
            if (vpnServOwner == null || !vpnServOwner.equals(owner)) {
                vpnServOwner = owner;
            }
        }

        @Override
        public String getTmCommVersionInfo(String pkg) throws RemoteException {
            Log.e(TAG, "getTmCommVersionInfo:" + pkg);
            // Returns the stored version string, or "" when the adapter has no row for pkg.
            // Callers cannot tell a missing product from one stored with an empty version.
            TmVPNVersionInfo tmVPNVersionInfo = adapter.getVersionInfoFromDb(pkg);
            Log.e(TAG, "db read version:" + tmVPNVersionInfo);
            if(tmVPNVersionInfo != null){
                return tmVPNVersionInfo.getVersion();
            }
            return "";
        }

        @Override
        public void updateTmVPNVersionInfo(TmVPNVersionInfo tmVPNVersionInfo) throws RemoteException {
        }


        @Override
        public void enableProductVPN(String productPkgName, boolean isEnable, String productVersion) throws RemoteException {
            Log.i("co-exist[TMVPN]", "enableProductVPN:" + productPkgName + ", isEnable:" + String.valueOf(isEnable));
            VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
            // The flag is persisted before anything else, so the feature bits and the owner check
            // below see the updated product table.
            adapter.setEnableProduct2DB(productPkgName, isEnable, productVersion);

            //show content inside of the table
            ArrayList<VpnSqliteAdapter.ProductInfo> pinfolist = adapter.getProductList();
            if (pinfolist != null && pinfolist.size() > 0) {
                Log.d(TAG, "**********************************************************************************");
                for (VpnSqliteAdapter.ProductInfo p : pinfolist) {
                    Log.d(TAG, "product: " + p.productName + "    isEnabled:" + p.isEnable + "   version:" + p.version);
                }
                Log.d(TAG, "**********************************************************************************");
            } else {
                Log.e("co-exist[TMVPN]", "pinfolist is null or size <0");
            }

            // The package name is lowercased before matching, so a name containing "tmms" toggles
            // cloud feature code 4 and one containing "directpass" toggles code 8. A name
            // containing both toggles both.
            if (productPkgName.toLowerCase().contains("tmms")) {
                setCloudFeature(4, isEnable);
            }

            if (productPkgName.toLowerCase().contains("directpass")) {
                setCloudFeature(8, isEnable);
            }

            FeaturePolicyHelper featureHelper = FeaturePolicyHelper.getInstance(getApplicationContext());
            // The owner switch happens only on enable. It fires when isNeedSwitchOwner says the
            // caller is the top-version product with a version different from the owner's, or when
            // this package hosts in cloud mode and FeaturePolicyHelper reports a conflict for it.
            // changeVPNService(true) then sends the engine command 3 with NEW_VPN set.
            if ((isEnable && isNeedSwitchOwner(productPkgName, productVersion))
                    ||
                    (isEnable && featureHelper.isCloudModeHost() && 
                        featureHelper.checkCurrentPkgConflict(getApplicationContext().getPackageName()))) {
                changeVPNService(true);
            }
        }

        @Override
        public boolean isProductVPNEnable(String productPkgName) throws RemoteException{
            // Reads through the adapter created in onCreate rather than fetching a new instance,
            // as the neighbouring methods do.
            boolean isEnable = adapter.getProductEnableFromDB(productPkgName);
            Log.i("TmVpnCommService", "isProductVPNEnable:" + productPkgName + "==>" + String.valueOf(isEnable));
            return isEnable;
        }

        @Override
        public boolean isVpnConnected() throws RemoteException{
            Log.i("TmVpnCommService", "isVPNConnected:" + isVPNConnected);
            return isVPNConnected;
        }

        @Override
        public void enableWhiteList(boolean isEnanbled) throws RemoteException{
            Log.i("TmVpnCommService", "enableWhiteList:" + isEnanbled);
            // The boolean is mapped to 1 or 0 for the static engine call; nothing is stored in
            // this service.
            CharonVpnService.enableWhiteList(isEnanbled?1:0);
        }

        @Override
        public void registerCallback(String packageName ,TmVPNStateCallback callback) throws RemoteException {
            synchronized (mListeners) {
                Log.i("TmVpnCommService", "registerCallback: " + packageName);
                // The remove-then-put keeps one callback per package: a later registration from
                // the same package replaces the earlier one.
                mListeners.remove(packageName);
                mListeners.put(packageName, callback);
            }
        }

        @Override
        public void unregisterCallback(String packageName) throws RemoteException {
            synchronized (mListeners) {
                Log.i("TmVpnCommService", "unregisterCallback: "+packageName);
                mListeners.remove(packageName);
            }

        }

        @Override
        public void reloadNGX() throws RemoteException {
            Log.i("TmVpnCommService", "[IRemoteTmVPNService] reloadNGX");
            reloadNginx();
        }

        @Override
        public String getRootCA() throws RemoteException {
            // Returns the same root CA text that the trusted-cert loop checks against the device's
            // trusted store.
            return mNginxServce.getRootCA();
        }


        @Override
        public void startYamatoLocalVPN() throws RemoteException {
            // LOCAL is set before startNginx, so the CLOUD-only traffic and app-policy services at
            // the end of startNginx are skipped. Unlike command 1, the mode is not written to
            // preferences.
            vpnMode = VPN_MODE.LOCAL;
            startNginx(false);
        }

        /**
         * Updates the VPN connection state and notifies the registered callbacks.
         *
         * @param isConnected
         * @param notifyNewVpn broadcast a bind-new-VPN request and stop this service
         * @param errorCode engine error code, mapped to a callback state when the connection state is unchanged
         *
         * @throws RemoteException
         */
        @Override
        public void setVpnConnect(boolean isConnected, boolean notifyNewVpn, int errorCode) throws RemoteException {

            Log.d(TAG, "setVpnConnect : " + isConnected + " current VPN status : " + isVPNConnected + " errorCode : " + errorCode);
            VpnSqliteAdapter tmpAdapter = VpnSqliteAdapter.getInstance(getApplicationContext());
            // On connect, all three connection watchdogs and the DB-state loop are restarted (each
            // quits its previous thread first). This package is then recorded as VPN owner:
            // inserted when the vpn_host table is empty, updated otherwise.
            if (isConnected) {

                checkifNeedToStopVpnDurningTheConnection();
                checkDBState();
                if (isOwnerIsEmpty()){
                    tmpAdapter.insertProduct2ServivcOwner(getApplicationContext().getPackageName());
                }else{
                    tmpAdapter.updateCurrentVPNOwner(getApplicationContext().getPackageName());
                }

                printDebugLog();

            } else {
                // On disconnect the loops are stopped, except that the proxy loop keeps running
                // while isProxyEnable is set.
                cleanHandlerInHandlerThreads();
            }



                // A change of state flips isVPNConnected and sends 0 for connected or 2 for
                // disconnected. When the state repeats, errorCode picks the state instead. For
                // example, a second setVpnConnect(false, false, 5) while already disconnected
                // sends 7, and errorCode 1 sends nothing.
                if(isVPNConnected != isConnected) {//Avoid callback again when mobile data become stable.
                    isVPNConnected = isConnected;
                    if (isConnected) {
                        notifyVPNStateCallbacks(0);
                    } else {
                        notifyVPNStateCallbacks(2);
                    }

                } else{
                    switch (errorCode) {
                        case 1:
                            break;
                        case 2:
                            Log.e(TAG, "[setVpnConnect] connect VPN error, CODE_ESTABLISHE_VPN_ERROR_CODE_UNKNOW_STATUS");
                            notifyVPNStateCallbacks(4);
                            break;
                        case 3:
                            Log.e(TAG, "[setVpnConnect] connect VPN error, CODE_ESTABLISHE_VPN_ERROR_CODE_DEVICE_NOT_SUPPORT");
                            notifyVPNStateCallbacks(5);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            Log.e(TAG, "[setVpnConnect] connect VPN error, CODE_ESTABLISHE_VPN_ERROR_CODE_UNREACHABLE_ERROR");
                            notifyVPNStateCallbacks(7);
                            break;
                        case 8:
                            // Only on API level 21 does code 8 map to state 6. On every other
                            // level it falls back to 4, the same as an unknown code.
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                                Log.d(TAG, "[setVpnConnect] Workaround android 5.0 issue, don't add into local block list. callback with state: ERROR_5_0_KNOWN_ISSUE");
                                notifyVPNStateCallbacks(6);
                            } else {
                                Log.e(TAG, "[setVpnConnect] connect VPN error, CODE_ESTABLISHE_VPN_ERROR_CODE_GENERIC_ERROR");
                                notifyVPNStateCallbacks(4);
                            }
                            break;
                        default:
                            Log.e(TAG, "[setVpnConnect] unhandled errorCode: " + errorCode);
                            notifyVPNStateCallbacks(4);
                            break;
                    }
                }

            Log.d(TAG, "setVpnConnect : " + "notifyNewVPN " + notifyNewVpn);
            // With notifyNewVpn set, the broadcast names this package and the service stops
            // whether or not it is connected. Otherwise the service stops only after a disconnect
            // report.
            if (notifyNewVpn) {
                Intent intent = new Intent();
                intent.setAction("com.pelsavio.vpn.BIND_NEW_VPN");
                Bundle data = new Bundle();
                data.putString("KEY_PRODUCT_PKG", getApplicationContext().getPackageName());
                intent.putExtras(data);
                sendBroadcast(intent);
                stopSelf();


            } else {
                if(!isConnected){//Don't show off if it's still connected
                    Log.d(TAG, "isCon:" + isConnected + " , and stopself");
                    stopSelf();

                }
            }


        }


        /* cloud */

        /**
         * for Cloud usage
         *
         * @param dpServer
         * @param locale
         * @param deviceGUID
         * @throws RemoteException
         */
        @Override
        public void setNginxConf(String dpServer, String locale, String deviceGUID) throws RemoteException {
            // Writes static fields, so the values are shared by the whole process and kept until
            // they are overwritten. nginx is not reloaded by this call.
            NginxConfigureTask.DP_SERVER = dpServer;
            MUPAccount.locale = locale;
            MUPAccount.deviceGUID = deviceGUID;
        }

        @Override
        public void setVPNMode(int vpnMode) throws RemoteException {
        }

        @Override
        public void updateProductVpnMode(String productPkgName, boolean isCloudMode) throws RemoteException {
            VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
            // The mode is stored first, so both host checks that FeaturePolicyHelper runs next
            // read the updated row.
            adapter.updateProductVPNMode(productPkgName, isCloudMode);

            FeaturePolicyHelper helper = FeaturePolicyHelper.getInstance(getApplicationContext());
            Log.d(TAG, "isCloud:" + helper.isCloudVPNHost() + " , isLocal:" + helper.isLocalVPNHost());
            helper.isSameModeProductFeaturesEneabled();
        }

        @Override
        public void setCloudFeature(int featureCode, boolean isEnabled) throws RemoteException {
            Log.d(TAG, "setCloudFetures, cmdCode:" + featureCode + ", enabled:" + isEnabled);
            FeaturePolicyHelper helper = FeaturePolicyHelper.getInstance(getApplicationContext());
            // Delegates to FeaturePolicyHelper. This is also the path enableProductVPN uses for
            // feature codes 4 and 8.
            helper.setFeatures(featureCode, isEnabled);
        }

        @Override
        public int getCloudFeatures() throws RemoteException {
            return VpnSqliteAdapter.getInstance(getApplicationContext()).getCloudFeaures();
        }

        @Override
        public void enableProductVPNFeatures(String productPkgName, boolean isEnable, String productVersion, int featuresCode) throws RemoteException {
            Log.d(TAG, "enableProductVPNFeatures");
            // Both the in-memory features code and the database row are updated before the owner
            // check.
            appMonitorFeaturesCode = featuresCode;
            VpnSqliteAdapter.getInstance(getApplicationContext()).setEnableProductFeatures2DB(productPkgName, isEnable, productVersion, featuresCode);

            // Unlike enableProductVPN, the switch here depends only on isNeedSwitchOwner, and it
            // passes false, so the engine stop intent carries NEW_VPN false.
            if ((isEnable && isNeedSwitchOwner(productPkgName, productVersion))) {
                changeVPNService(false);
            }
        }

        /**
        * for cloud
        *
        */
        @Override
        public int getIsFeatureEnable(int featureCode) throws RemoteException {
            // Masks the stored cloud features with featureCode and returns 1 when any requested
            // bit is set. For example, stored 6 with featureCode 4 gives 4 > 0, so 1; with
            // featureCode 8 it gives 0.
            return (featureCode & VpnSqliteAdapter.getInstance(getApplicationContext()).getCloudFeaures()) > 0 ? 1 : 0;
        }

        @Override
        public int isNeedSwitchToLocal(String productPkg) throws RemoteException {

            int status = 0; // 0 -- not need to switch, 1 -- need to switch

            VpnSqliteAdapter tmpAdapter = VpnSqliteAdapter.getInstance(getApplicationContext());
            VpnSqliteAdapter.ProductInfo owner = tmpAdapter.getVPNOwner();
            // A missing owner row counts as not in cloud mode, so the method returns 0 when no
            // owner is stored.
            boolean currHostInCloudMode = owner != null && owner.isCloudMode;

            // The "directpass" match is case-sensitive here, unlike the lowercased match in
            // enableProductVPN.
            if (currHostInCloudMode && productPkg.contains("directpass") ){
                status = 1;
            }
            Log.d(TAG, "[" + productPkg +"] isNeedSwitchToLocal :" + status);
            return status;
        }

        @Override
        public void requestFeatureAPI(int featureCode, int productCode) throws RemoteException {
            Log.d(TAG, "requestFeatureAPI featureCode:"+featureCode + ", productCode:" + productCode);
            // productCode is kept in the field, then reqeustAPI starts a worker thread, so this
            // call returns before the request finishes.
            vpnProductCode = productCode;
            reqeustAPI(featureCode, productCode, YAMATO_REQUEST_TYPE.FEATURE);
        }

        @Override
        public String getGateway() throws RemoteException {
            // Lazily loads the gateway from preferences the first time it is read while the field
            // is still null. Later reads return the cached field, even if preferences change.
            if (vpnGateway == null) {
                vpnGateway = PreferenceUtils.getCurrentVPNGateway(getApplicationContext());
            }
            return vpnGateway;
        }

        @Override
        public String getP12CertPwd() throws RemoteException {
            if (vpnCertP12Pwd == null) {
                vpnCertP12Pwd = PreferenceUtils.getCertPwd(getApplicationContext());
            }
            return vpnCertP12Pwd;
        }

        @Override
        public void blockApp(String pkgName) throws RemoteException {
            // Resolves the package's uid and pushes a single AppPolicy item with the block ordinal
            // to the engine. An unknown package throws NameNotFoundException, which is caught and
            // printed, so the call does nothing; uid 0 is skipped as well.
            PackageManager packageManager = getApplicationContext().getPackageManager();
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(pkgName, 0);
                if (info.uid > 0) {
                    Log.d("MAPPER", "update " + pkgName + " policy:" + PolicyParser.ENUM_POLICY.block.ordinal());
                    ArrayList<PolicyItem> items = new ArrayList<PolicyItem>();
                    PolicyItem item = new PolicyItem(PolicyItem.TYPE_E.AppPolicy.toString(), "Global", PolicyParser.ENUM_POLICY.block.ordinal(), pkgName, info.uid);
                    items.add(item);
                    CharonVpnService.updatePolicy(items);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void unblockApp(String pkgName) throws RemoteException {
            // Follows the same path as blockApp but sends the default_policy ordinal for the
            // package's uid.
            PackageManager packageManager = getApplicationContext().getPackageManager();
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(pkgName, 0);
                if (info.uid > 0) {
                    ArrayList<PolicyItem> items = new ArrayList<PolicyItem>();
                    PolicyItem item = new PolicyItem(PolicyItem.TYPE_E.AppPolicy.toString(), "Global", PolicyParser.ENUM_POLICY.default_policy.ordinal(), pkgName, info.uid);
                    items.add(item);
                    CharonVpnService.updatePolicy(items);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public float getDeviceStat(int iProductType, int iStatType) throws RemoteException {
            if (iProductType == 0 || iStatType == 0) {
                Log.e(TAG,"product type or stat type cannnot be zero !!");
            }

            float fRetStat = 0;

            return fRetStat;
        }
    };


    public enum VPN_MODE {
        CLOUD, LOCAL
    }

    public enum YAMATO_REQUEST_TYPE {
        FEATURE, STAT
    }

    /**
     * custom broadcst
     */
    private final class CommandBroadcastRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, ">>> onReceive <<<");
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("com.pelsavio.vpn.disable.product.VPN_DISCONNECTED")) {
                        // The mode extra defaults to 0 and is passed on, but check2StopService
                        // only logs it. The stop decision comes from the product table.
                        int mode = intent.getIntExtra("KEY_DYYAMATO_START_VPN_MODE", 0);
                        Log.e(TAG, "check if needs to disconnect");
                        check2StopService(mode);
                        return;
                    }else if (action.equals("com.pelsavio.vpn.nginx.RELOAD")) {
                        String pkgName = intent.getStringExtra("KEY_PRODUCT_PKG");
                        Log.e(TAG, "nginx reload [products:" + pkgName +" is removed or replaced]!!");
                        // nginx is reloaded first. Then, if the removed or replaced package is the
                        // owner and some enabled product remains, a watchdog CRASH broadcast names
                        // the highest-version enabled product chosen by get1stEnabledProduct.
                        reloadNginx();

                        VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(
                                getApplicationContext());

                        VpnSqliteAdapter.ProductInfo owner = adapter.getVPNOwner();
                        if (owner == null) {
                            Log.w(TAG,"owner is null");
                            return;
                        }

                        Log.d(TAG, "replace pkg :" + pkgName + " owner pkg :" + owner.productName);

                        //for those APP still alive
                        String topPkg = get1stEnabledProduct();
                        if (topPkg != null) {
                            if (owner.productName.equals(pkgName)) {
                                Log.d(TAG, "replaced APK and other products are still on, popup UI ");
                                Intent crashIntent = new Intent();
                                crashIntent.setAction("com.pelsavio.vpn.watchdog.CRASH");
                                crashIntent.putExtra("KEY_PRODUCT_PKG", topPkg);
                                sendBroadcast(crashIntent);
                            }
                        }

                    }else if (action.equals("com.trendmciro.vpn.SILENCE_START_VPN")){
                        Log.d(TAG, "silence start");
                        startNginx(true);
                    }else if (action.equals("com.pelsavio.vpn.SILENCE_STOP_VPN")){
                        Log.d(TAG, "silence stop");
                        stopCharonVPNService();
                    }else if (action.equals("com.trendmciro.vpn.yamato.network.request.FEATURE_API")){
                        Log.d(TAG, "action network change request API");
                        // Rebuilds the feature mask from the stored one with value 2 forced on or
                        // off by the extra, then sends a FEATURE request with product code 0. For
                        // example, stored 6 with the extra false gives 6 ^ 2 = 4, and stored 4
                        // with the extra true gives 4 | 2 = 6.
                        int currNetworkFeatures = VpnSqliteAdapter.getInstance(getApplicationContext()).getCloudFeaures();

                        // feature bit 2 is the compress feature
                        if (intent.getBooleanExtra("KEY_YAMATO_NETOWRK_CHANGE_ENABLED_COMPRESS", false)){
                            reqeustAPI((currNetworkFeatures | 2), 0, YAMATO_REQUEST_TYPE.FEATURE);
                        } else {
                            // The XOR runs only when the bit is already set, so it always clears
                            // the bit and never sets it.
                            if ((currNetworkFeatures & 2) > 0) {
                                reqeustAPI((currNetworkFeatures ^ 2), 0, YAMATO_REQUEST_TYPE.FEATURE);
                            } else {
                                reqeustAPI(currNetworkFeatures, 0, YAMATO_REQUEST_TYPE.FEATURE);
                            }

                        }
                    }
                }
            }
        }
    }


    @Override
    public void onRebind(Intent intent) {
        Log.e(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        // The adapter and the nginx wrapper are created before the receiver is registered, because
        // the receiver's handlers use both as soon as a broadcast arrives.
        adapter = VpnSqliteAdapter.getInstance(getApplicationContext());
        recv = new CommandBroadcastRecevier();

        mNginxServce = new NginxService(getFilesDir().getAbsolutePath(), getApplicationContext());

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.vpn.BROADCAST_COMMANDS");
        filter.addAction("com.pelsavio.vpn.nginx.RELOAD");
        filter.addAction("com.pelsavio.vpn.watchdog.ack_alive");
        filter.addAction("com.pelsavio.vpn.state.CONNECTED");
        filter.addAction("com.pelsavio.vpn.state.CONNECTING");
        filter.addAction("com.pelsavio.vpn.state.DISABLE");
        filter.addAction("com.pelsavio.vpn.disable.product.VPN_DISCONNECTED");
        filter.addAction("com.trendmciro.vpn.SILENCE_START_VPN");
        filter.addAction("com.pelsavio.vpn.SILENCE_STOP_VPN");
        filter.addAction("com.trendmciro.vpn.yamato.network.request.FEATURE_API");

        // Only this app and the products signed with its certificate hold this permission.
        ContextCompat.registerReceiver(this, recv, filter, "com.pelsavio.yamato.permission.RECEIVE_ERROR", null,
                ContextCompat.RECEIVER_EXPORTED);
    }

    private void startNetworkStateService(){
        Intent intent = new Intent(getApplicationContext(), TmNetworkStateService.class);
        getApplicationContext().startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"TmVpnCommService onDestory !!");
        // The receiver is unregistered first, then every polling thread still alive is quit.
        // Quitting a looper discards its pending delayed checks.
        unregisterReceiver(recv);
        HandlerThread[] threads = {checkVpnConnectivityHandlerThread, checkTrustedCertHandlerThread,
                checkDBStateHandlerThread, checkPermissionHandlerThread};
        for (HandlerThread t : threads) {
            if (t != null) {
                t.quit();
            }
        }
        Log.i(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");
        Log.d(TAG,"Service live in : " + getApplicationContext().getPackageName());
        if (intent != null) {
            // Dispatches on the VPN_COMMAND extra: 1 starts locally, 2 starts in cloud mode, 3
            // stops the engine, 6 reloads nginx and 7 passes KEY_VPN_MODE to exchangeVPNMode. A
            // missing extra (-1) or a null intent only logs.
            int cmd = intent.getIntExtra("VPN_COMMAND", -1);
            if (cmd != -1) {
                Log.d(TAG, "command code : " + cmd);
                if (cmd == 1) {
                    // start from nginx with local features
                    vpnMode = VPN_MODE.LOCAL;
                    PreferenceUtils.setVpnMode(getApplicationContext(), 1);
                    startNginx(false);

                } else if (cmd == 2) {
                    // start with cloud features

                    String gateway = intent.getStringExtra("KEY_VPN_GATEWAY");
                    String name = intent.getStringExtra("KEY_VPN_NAME");
                    String certPwd = intent.getStringExtra("KEY_VPN_CERT_P12_PWD");
                    // For name, gateway and certificate password, an extra that is present is kept
                    // in memory and saved to preferences, and an absent one falls back to the last
                    // saved value. A bare command 2 therefore reconnects with the previous
                    // settings.
                    if (name != null) {
                        vpnName = name;
                        PreferenceUtils.setVpnName(getApplicationContext(), vpnName);
                    } else {
                        vpnName = PreferenceUtils.getVpnName(getApplicationContext());
                    }

                    if (gateway != null) { // target Gateway is from the outside
                        vpnGateway = gateway;
                        PreferenceUtils.setCurrentVPNGateway(getApplicationContext(), vpnGateway);
                    } else { // target Gateay is from my build-in GW
                        vpnGateway = PreferenceUtils.getCurrentVPNGateway(getApplicationContext());
                    }

                    if (certPwd != null) {
                        vpnCertP12Pwd = certPwd;
                        PreferenceUtils.setCertPwd(getApplicationContext(), vpnCertP12Pwd);
                    } else {
                        vpnCertP12Pwd = PreferenceUtils.getCertPwd(getApplicationContext());
                    }

                    Log.d(TAG, "target gateway: " + vpnGateway + "@***");
                    // CLOUD is set before startNginx so that the traffic and app-policy services
                    // start at its end.
                    vpnMode = VPN_MODE.CLOUD;
                    PreferenceUtils.setVpnMode(getApplicationContext(), 0);
                    startNginx(true);

                } else if (cmd == 3) {
                    // force stop
                    stopCharonVPNService();
                } else if (cmd == 6) {
                    Log.d(TAG, "[onStartCommand] CODE_UPDATE_CONFIG");
                    reloadNginx();

                } else if (cmd == 7) {
                    int newVpnMode = intent.getIntExtra("KEY_VPN_MODE", 1);
                    exchangeVPNMode(newVpnMode);
                } else {
                    // Do nothing
                    Log.d(TAG, "onStartCommand - not vpn command");
                }
                return START_STICKY;
            }
        }
        Log.d(TAG, "onStartCommand - intent is null");
        // Every path returns START_STICKY, so the system recreates the service after it is killed
        // and may call onStartCommand with a null intent, which lands here.
        return START_STICKY;
    }

    public void exchangeVPNMode(int mode){
        Log.d(TAG, "exchangeVPNMode: "+mode);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Every bind, whatever its intent, receives the same AIDL binder.
        return mVpnServiceBinder;
    }


    private void reqeustAPI(int features, int productCode, YAMATO_REQUEST_TYPE eType) {
        // Missing gateway and password are loaded from preferences first, so the worker thread
        // receives the values as they stand at this call. Only the FEATURE type leads to a
        // request.
        updateTwoWayRequiredParams();
        if (eType == YAMATO_REQUEST_TYPE.FEATURE) {
            featuresUpdate(features, productCode, vpnCertP12Pwd, vpnGateway);
        }
    }

    private void updateTwoWayRequiredParams() {
        if (vpnGateway == null) {
            vpnGateway = PreferenceUtils.getCurrentVPNGateway(getApplicationContext());
        }

        if (vpnCertP12Pwd == null) {
            vpnCertP12Pwd = PreferenceUtils.getCertPwd(getApplicationContext());
        }
    }



    /**
     * Gathers the server features and product codes and sends them to the feature API on a worker thread.
     *
     * @param productCode
     */
    private void featuresUpdate(final int cmdCode, final int productCode, final String p12, final String gateway) {
        // A new thread per call keeps the gathering and the network work off the binder thread or
        // main thread that called in.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "featureUpdate !!! => pwd:" + (p12 != null ? "***" : "null") + ", gateway:" + gateway);
                if (p12 == null && gateway == null) {
                    Log.e(TAG, "p12 and gateway cannot be null!!");
                    return;
                }

                // Server features are composed from cmdCode and the product codes are gathered on
                // the worker thread, then both go to FeatureAPIHelper together with the password
                // and gateway.
                HashMap<String, String> featuresList = FeatureGatherer.composeServerFeatures(
                        getApplicationContext(), cmdCode);

                ProductsGatherer pg = new ProductsGatherer(getApplicationContext());
                ArrayList<String> productCodeList = pg.getProductCodeList();
                FeatureAPIHelper featuresHelper = new FeatureAPIHelper(getApplicationContext());
                featuresHelper.updateFeatures(productCodeList, featuresList, p12, gateway);


            }
        }).start();
    }


    private void checkifNeedToStopVpnDurningTheConnection() {

        Log.d(TAG, "checkifNeedToStopVpnDurningTheConnection");
        // Restarts the proxy, root-CA and permission loops. Each one quits its previous thread, so
        // repeated connect reports do not stack up loops.
        checkVpnConnectivity();
        checkTrustedCert();
        checkPermission();

    }


    private void printDebugLog() {

        // Logs only when both the owner row and the top-version row exist.
        VpnSqliteAdapter.ProductInfo currVpnOwner = adapter.getVPNOwner();
        TmVPNVersionInfo tmVerTopInfo = adapter.getTopVersionProduct();

        if (currVpnOwner != null && tmVerTopInfo != null) {
            Log.d(TAG, "###################################################################################");
            Log.d(TAG, "TOP Product:" + tmVerTopInfo.getPkg() + ", version:" + tmVerTopInfo.getVersion());
            Log.d(TAG, "Product Owner:" + currVpnOwner.productName + ", version:" + currVpnOwner.version);
            Log.d(TAG, "###################################################################################");
        }
    }


    private boolean isOwnerIsEmpty() {
        // True when the vpn_host table has no rows. setVpnConnect uses this to choose between
        // inserting and updating the owner.
        return adapter.checkTableEmpty("vpn_host");
    }


    private void notifyVPNStateCallbacks(int state) {

        Log.d(TAG, "notifyVPNStateCallbacks - code : " + state);

        // The broadcast goes out first, even when no callback is registered.
        broadcastVpnStateChange(state);

        // need synchronized to accessed by start/stop from multiple threads.
        Object listeners[] = null;
        // The entries are copied under the map lock and each callback is called outside the lock,
        // so a slow client call cannot block registerCallback or unregisterCallback.
        synchronized (mListeners) {
            if (mListeners.size() > 0) {
                listeners = new Object[mListeners.size()];
                listeners = mListeners.entrySet().toArray(listeners);
            }
        }

        if (listeners == null) {
            Log.e(TAG, "listener is empty");
            return;
        }

        for (int i = 0; i < listeners.length; i++) {
            Map.Entry<String, TmVPNStateCallback> entry = (Map.Entry<String, TmVPNStateCallback>) listeners[i];
            Log.d(TAG, "notifyVPNStateCallbacks - key : " + entry.getKey());
            TmVPNStateCallback callback = entry.getValue();
            if (callback != null) {
                try {
                    // A client whose process died throws DeadObjectException and is dropped from
                    // the map. Any other RemoteException is only printed and the callback stays
                    // registered.
                    callback.notifyChange(state);
                } catch (DeadObjectException e) {
                    Log.e(TAG, "got DeadObjectException, remove listener");
                    mListeners.remove(entry.getKey());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "notifyVPNStateCallback end");
    }


    private void broadcastVpnStateChange(int state){
        Log.d(TAG, "[broadcastVpnStateChange] state: " + state);
        Intent intent = new Intent();
        // Receivers read the state code from KEY_VPN_STATE and this service's package from
        // KEY_PRODUCT_PKG.
        intent.setAction("com.pelsavio.vpn.vpn.state.change");
        intent.putExtra("KEY_VPN_STATE", state);
        intent.putExtra("KEY_PRODUCT_PKG", getApplicationContext().getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Keeps the enabled product with the highest dotted version, comparing segment by segment and
     * counting missing segments as 0; on a tie the earlier product stays. Returns null when no
     * product is enabled. For example, top 2.5 against 2.5.1 compares 2 = 2, 5 = 5, then 1 > 0, so
     * 2.5.1 wins.
     */
    private String get1stEnabledProduct() {

        String validatedPkg = null;
        String topVer = null;
        String productVer = null;
        VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());

        ArrayList<VpnSqliteAdapter.ProductInfo> products = adapter.getProductList();
        for (VpnSqliteAdapter.ProductInfo pinfo : products) {
            productVer = pinfo.version;
            Log.d(TAG, "product ver:" + productVer);

            if (pinfo.isEnable) {
                // The first enabled product seeds both values; later ones must beat it.
                if (validatedPkg == null && topVer == null) { // init
                    validatedPkg = pinfo.productName;
                    topVer = pinfo.version;
                } else {
                    Log.d(TAG, "topPkgVer:" + topVer);
                    Log.d(TAG, "productVer:" + productVer);

                    String[] topPkgVer = topVer.split("\\.");
                    String[] curPkgVer = productVer.split("\\.");

                    // Loops to the longer of the two segment counts, so 2.5 against 2.5.0 ends
                    // equal and keeps the earlier product.
                    int l = topPkgVer.length >= curPkgVer.length ? topPkgVer.length : curPkgVer.length;
                    for (int i = 0; i < l; i++) {
                        // Integer.parseInt throws NumberFormatException for a non-numeric segment
                        // such as "1a", and nothing in this method catches it.
                        int cur = i < curPkgVer.length ? Integer.parseInt(curPkgVer[i]) : 0;
                        int top = i < topPkgVer.length ? Integer.parseInt(topPkgVer[i]) : 0;
                        Log.d(TAG, "curVer[" + i + "]=>" + cur + " topVer[" + i + "]=>" + top);
                        if (cur > top) {
                            validatedPkg = pinfo.productName;
                            topVer = productVer;
                            break;
                        } else if (cur < top) {
                            break;
                        }
                    }
                }
            }
        }
        Log.d(TAG, "new top product:" + validatedPkg);
        return validatedPkg;
    }


    /**
     * check network connectivity by VPN status
     *
     */
    private void checkVpnConnectivity(){

        if (checkVpnConnectivityHandlerThread != null) {
            checkVpnConnectivityHandlerThread.quit();
            checkVpnConnectivityHandlerThread = null;
        }
        checkVpnConnectivityHandlerThread = new HandlerThread("CheckVpnConnectivity");
        checkVpnConnectivityHandlerThread.start();

        // Polls every 10 seconds on its own thread: START schedules the first check,
        // CONTINUE_CHECK reschedules itself and STOP quits the thread. With the screen off, a tick
        // only reschedules.
        checkVpnConnectivityHandler = new Handler(checkVpnConnectivityHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case START:
                        sendEmptyMessageDelayed(CONTINUE_CHECK, 10000);
                        break;
                    case STOP:
                        Log.d(TAG, "[vpncommon] stop checking network proxy / hotspot status");
                        checkVpnConnectivityHandlerThread.quit();
                        checkVpnConnectivityHandlerThread = null;
                        break;
                    case CONTINUE_CHECK: {
                        if (!PackageChecker.isDeviceScreenOn(getApplicationContext())) {// Screen off just continue check without doing any process when timeout
                            sendEmptyMessageDelayed(CONTINUE_CHECK, 10000);
                            return;
                        }

                        // if VPN is connected, check proxy setting when it becomes ture, notify user
                        if (isVPNConnected) {
                            Log.d(TAG, "[vpncommon] check network proxy / hotspot status - when vpn is connected");
                            // While connected, a proxy or hotspot that appears makes the engine
                            // get notifyProxyEnable(1) and a stop, once. When it goes away, the
                            // engine gets notifyProxyEnable(0), once. For example, readings false,
                            // true, true stop the engine on the second tick only, because only
                            // that change clears isProxyNotifySent.
                            currentProxyEnable = ProxyUtils.isProxyOrHotsportUsed(getApplicationContext());
                            // compare with previous status, if proxy status has changed since last check,
                            // Reset the notificaiton sent status
                            if (currentProxyEnable != isProxyEnable) {
                                isProxyNotifySent = false;
                            }

                            // if proxy has been set and the notification hasn't sent yet, send a notification
                            if (currentProxyEnable && !isProxyNotifySent) {
                                CharonVpnService.notifyProxyEnable(1);
                                stopCharonVPNService();
                                isProxyEnable = true;
                                isProxyNotifySent = true;
                            } else if (!currentProxyEnable && !isProxyNotifySent) {
                                // need to notify native service do re-connection.
                                isProxyEnable = false;
                                CharonVpnService.notifyProxyEnable(0);
                                isProxyNotifySent = true;
                            }
                        }
                        else if (isProxyEnable){ // once the proxy/hotspot was enable, keep checking original application status once disable
                                                 // in case the watchdog do not have the chance to clean up the notification
                            Log.d(TAG, "[vpncommon] check network proxy / hotspot status - when vpn is disconnect");
                            // After the engine was stopped for a proxy and the VPN is down, this
                            // branch waits for the proxy to clear. It then starts the watchdog
                            // with command 2 and this package, and stops its own loop. The return
                            // skips the reschedule at the bottom.
                            currentProxyEnable = ProxyUtils.isProxyOrHotsportUsed(getApplicationContext());
                            if (!currentProxyEnable) {
                                Log.d(TAG, "the proxy / hotspot disable, need to notify product to setback");
                                isProxyEnable = false;
                                Intent watchdog = new Intent(getApplicationContext(),TmVpnWatchdogService.class);
                                watchdog.putExtra("WATCHDOG_COMMAND", 2);
                                watchdog.putExtra("KEY_PRODUCT_PKG", getApplicationContext().getPackageName());
                                startService(watchdog);
                                // Pending ticks are removed before STOP so that no check runs
                                // between now and the thread quitting.
                                checkVpnConnectivityHandler.removeMessages(CONTINUE_CHECK);
                                checkVpnConnectivityHandler.sendEmptyMessage(STOP);
                                return;
                            }
                        }
                        sendEmptyMessageDelayed(CONTINUE_CHECK, 10000);
                        break;
                    }
                }
            }
        };
        // The first message runs on the new thread, and no check runs before the first 10-second
        // delay.
        checkVpnConnectivityHandler.sendEmptyMessage(START);

    }


    /**
     * check yamato root certification exist
     *
     */
    private void checkTrustedCert(){

        if (checkTrustedCertHandlerThread != null) {
            checkTrustedCertHandlerThread.quit();
            checkTrustedCertHandlerThread = null;
        }
        checkTrustedCertHandlerThread = new HandlerThread("CheckTrustedCert");
        checkTrustedCertHandlerThread.start();

        // Uses the same loop shape with a 60-second period, checking nginx's root CA against the
        // device's trusted certificates while connected and the screen is on.
        checkTrustedCertHandler = new Handler(checkTrustedCertHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case START_CA:
                        sendEmptyMessageDelayed(CONTINUE_CHECK_CA, 60000);
                        break;
                    case STOP_CA:
                        checkTrustedCertHandlerThread.quit();
                        checkTrustedCertHandlerThread = null;
                        break;
                    case CONTINUE_CHECK_CA: {
                        if (!PackageChecker.isDeviceScreenOn(getApplicationContext())) {// Screen off just continue check without doing any process when timeout
                            sendEmptyMessageDelayed(CONTINUE_CHECK_CA, 60000);
                            return;
                        }
                        // while VPN is connected, check that the root CA is still trusted
                        if (isVPNConnected){
                            Log.d(TAG, "[vpncommon] check root ca exist");
                            String rootCA = mNginxServce.getRootCA();
                            if(rootCA != null) {
                                currentCertMissing = !PackageChecker.isTrustedCertExist(rootCA.getBytes());

                                if (currentCertMissing != isCertMissing){
                                    // any status changes will trigger a notification
                                    isCertMissingNotifySent = false;
                                }

                                // In CLOUD mode a missing cert only reschedules and leaves both
                                // flags unchanged, so the change is detected again on every tick
                                // without acting. In LOCAL mode the engine is stopped once and the
                                // flags record it.
                                if (currentCertMissing && !isCertMissingNotifySent) {
                                    if (vpnMode == VPN_MODE.CLOUD) {
                                        sendEmptyMessageDelayed(CONTINUE_CHECK_CA, 60000);
                                        return;                                         // No need to stop VPN in cloud mode
                                    }else {
                                        Log.e(TAG, "the trusted cert is missing");
                                        stopCharonVPNService();
                                        isCertMissing = true;
                                        isCertMissingNotifySent = true;
                                    }
                                }else if (!currentCertMissing && !isCertMissingNotifySent){

                                    isCertMissing = false;
                                    isCertMissingNotifySent = true;
                                }
                            }
                        }
                        sendEmptyMessageDelayed(CONTINUE_CHECK_CA, 60000);
                        break;
                    }
                }
            }
        };
        checkTrustedCertHandler.sendEmptyMessage(START_CA);
    }

    /**
     * check permission
     *
     */
    private void checkPermission(){
        Log.d(TAG, "checkPermission");
        if (checkPermissionHandlerThread != null) {
            checkPermissionHandlerThread.quit();
            checkPermissionHandlerThread = null;
        }
        checkPermissionHandlerThread = new HandlerThread("CheckPermissionThread");
        checkPermissionHandlerThread.start();

        // Uses a 60-second period and, unlike the other loops, runs the check even with the screen
        // off.
        checkPermissionHandler = new Handler(checkPermissionHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case START_PERMISSION:
                        sendEmptyMessageDelayed(CONTINUE_CHECK_PERMISSION, 60000);
                        break;
                    case STOP_PERMISSION:
                        Log.d(TAG,"[STOP_PERMISSION] ");
                        checkPermissionHandlerThread.quit();
                        checkPermissionHandlerThread = null;
                        break;
                    case CONTINUE_CHECK_PERMISSION: {
                        // while VPN is connected, stop it once if the storage permission is denied
                        if (isVPNConnected){
                            isPermssionGranted = PermissionUtils.isGrantedVpnRelatedPermissions(getApplicationContext());
                            if (!isPermssionGranted && !isStoppedByPermssionDeny){//when permission denied, stop vpn service once
                                Log.d(TAG, "permision is denied stopped and notify not sent ");
                                stopCharonVPNService();
                                notifyVPNStateCallbacks(8);
                                isStoppedByPermssionDeny = true;
                            }
                        }
                        sendEmptyMessageDelayed(CONTINUE_CHECK_PERMISSION, 60000);
                        break;
                    }
                }
            }
        };
        checkPermissionHandler.sendEmptyMessage(START_PERMISSION);
    }

    /**
     * periodically reset the db state by the running processes and reload nginx when it changed
     */
    private void checkDBState(){

        if (checkDBStateHandlerThread != null) {
            checkDBStateHandlerThread.quit();
            checkDBStateHandlerThread = null;
        }
        checkDBStateHandlerThread = new HandlerThread("CheckDBState");
        checkDBStateHandlerThread.start();

        // Uses a 60-second period. While connected with the screen on, DBStateManager reconciles
        // product state with the running processes. nginx is reloaded only when that reports a
        // change, and on success the reload sends state 3 and reapplies policy.
        checkDBStateHandler = new Handler(checkDBStateHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case START_DBRESET:
                        sendEmptyMessageDelayed(CONTINUE_CHECK_DBRESET, 60000);
                        break;
                    case STOP_DBRESET:
                        checkDBStateHandlerThread.quit();
                        checkDBStateHandlerThread = null;
                        break;
                    case CONTINUE_CHECK_DBRESET: {
                        if (!PackageChecker.isDeviceScreenOn(getApplicationContext())) {// Screen off just continue check without doing any process when timeout
                            sendEmptyMessageDelayed(CONTINUE_CHECK_DBRESET, 60000);
                            return;
                        }

                        if (isVPNConnected){
                            Log.d(TAG, "[vpncommon] check db state");
                            DBStateManager manager = new DBStateManager(getApplicationContext());
                            boolean dbChanged = manager.resetDBStateByCheckingRunningProcess();
                            //when uninstalled and install again, when db task reset, must reload nginx again
                            if (dbChanged) {
                                Log.d(TAG, "db state change, need to reload nginx");
                                reloadNginx();
                            }
                        }
                        sendEmptyMessageDelayed(CONTINUE_CHECK_DBRESET, 60000);
                        break;
                    }
                }
            }
        };
        checkDBStateHandler.sendEmptyMessage(START_DBRESET);
    }

    /**
     * start charon servce with the cloud vpn command
     */
    private void startCharonCloudVPNService() {
        Log.d(TAG, "[startCharonCloudVPNService] policy version: " + PreferenceUtils.getPolicyVersion(this));

        // Command 2 reads vpnGateway and vpnName at call time, so onStartCommand sets them before
        // it calls startNginx. The proxy ports come from the running nginx.
        Intent intent = new Intent(getApplicationContext(), CharonVpnService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CHARON_VPN_COMMAND", 2);
        bundle.putString("KEY_VPN_GATEWAY", vpnGateway);
        bundle.putString("KEY_VPN_NAME", vpnName);
        bundle.putString("KEY_VPN_DEVICE_TOKEN", token);
        bundle.putString("KEY_VPN_MAX_QUOTA", maxQuota);
        bundle.putString("CHARON_PROXY_PORTS", mNginxServce.getProxyPorts());
        intent.putExtras(bundle);
        startService(intent);
    }

    /**
     * Start charon servce with the local vpn command
     */
    private void startCharonLocalVPNService() {
        Log.d(TAG, "[startCharonLocalVPNService] policy version: " + PreferenceUtils.getPolicyVersion(this));

        Intent intent = new Intent(getApplicationContext(), CharonVpnService.class);
        Bundle bundle = new Bundle();
        // Command 1 carries only the proxy ports from nginx.
        bundle.putInt("CHARON_VPN_COMMAND", 1);
        bundle.putString("CHARON_PROXY_PORTS", mNginxServce.getProxyPorts());
        intent.putExtras(bundle);
        startService(intent);
    }


    /**
     * clean handler in handler thread while vpn connection is disconnected
     */
    private void cleanHandlerInHandlerThreads() {
        Log.d(TAG, "cleanHandlerInHandlerThreads");

        // if not in connected state, and proxy/hotspot is enabled, the status will be kept in order to notify user.
        if (checkVpnConnectivityHandler != null && !isProxyEnable) {
            checkVpnConnectivityHandler.removeMessages(CONTINUE_CHECK);
            checkVpnConnectivityHandler.sendEmptyMessage(STOP);
        }

        if (checkTrustedCertHandler != null) {
            checkTrustedCertHandler.removeMessages(CONTINUE_CHECK_CA);
            checkTrustedCertHandler.sendEmptyMessage(STOP_CA);
        }

        if (checkDBStateHandler != null) {
            checkDBStateHandler.removeMessages(CONTINUE_CHECK_DBRESET);
            checkDBStateHandler.sendEmptyMessage(STOP_DBRESET);
        }

        if (checkPermissionHandler != null) {
            checkPermissionHandler.removeMessages(CONTINUE_CHECK_PERMISSION);
            checkPermissionHandler.sendEmptyMessage(STOP_PERMISSION);
        }
    }

    /**
     * stop charon service
     */
    public void stopCharonVPNService() {
        Log.d(TAG, "stopCharonVPNService");

        // isVPNConnected is not changed here; it changes only when setVpnConnect is called. The
        // intent is delivered through startService, so the stop happens after this method returns.
        int mode = vpnMode == VPN_MODE.LOCAL ? 1 : 0;

        // stop vpn service
        Intent intent = new Intent(getApplicationContext(), CharonVpnService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CHARON_VPN_COMMAND", 3);
        bundle.putInt("KEY_DYYAMATO_START_VPN_MODE", mode);
        intent.putExtras(bundle);
        startService(intent);
    }

    /**
     * Start nginx if needed, then the charon VPN engine
     *
     * @param isCloudMode - => start from the cloud features
     */
    public void startNginx(boolean isCloudMode) {
        Log.d(TAG, "startNginx :" + isCloudMode);

        // There are two paths. If nginx is down, it is started, and the engine launch and policy
        // push wait for onSuccess. If nginx is up, the engine is launched at once, but only when
        // the VPN permissions are granted; otherwise state 8 is sent and the method returns.
        if (!mNginxServce.isNginxAlive()) {
            Log.d(TAG, "nginx is not alive, need to start nginx");
            mNginxServce.startNginx(new NginxEventListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "start nginx successfully");

                    // The plug is enabled before the engine is started.
                    PlugTmmsJni.enablePlug(getApplicationContext());

                    if (!isCloudMode) {
                        startCharonLocalVPNService();//vpn connect
                    } else {
                        Log.d(TAG, "start nginx successfully[startCharonCloudVPNService]");
                        startCharonCloudVPNService();
                    }
                    updatePolicy();
                }

                @Override
                public void onFailed() {
                    Log.e(TAG, "can not start nginx !!");
                    Log.d(TAG, "cannot start nginx");
                }

                @Override
                public void onRequestConfig() {
                    Log.d(TAG, "request config");
                    // A fresh start passes false to generateNginxConfig, while reloadNginx passes
                    // true.
                    mNginxServce.generateNginxConfig(false);
                }

                @Override
                public void onUnsupportedSite(String url, String nativeHttpResponse, String nativeError, int nativeErrorCode) {
                    Log.d(TAG, "unsupported site");
                    feedbackByPassDomain(url, nativeHttpResponse, nativeError, nativeErrorCode);
                }

                @Override
                public byte[] onRequestCAIssuer(String caUrl) {
                    return getCAIssuer(caUrl);
                }
            });
        } else {
            // if no permission , do not start nginx and charon engine
            if (!PermissionUtils.isGrantedVpnRelatedPermissions(getApplicationContext())){
                Log.d(TAG, "permission is denied!");
                notifyVPNStateCallbacks(8);
                return;
            }
            Log.d(TAG, "nginx is alive, no need to start nginx");
            if (!isCloudMode) {
                startCharonLocalVPNService();

            } else {
                Log.d(TAG, "Nginx is aleive, just startCharonCloudVPNService!!");
                startCharonCloudVPNService();
            }
        }

        // This follows vpnMode, not isCloudMode, and runs without waiting for nginx to start.
        // Commands 1 and startYamatoLocalVPN skip it; command 2 runs it.
        if (vpnMode == VPN_MODE.CLOUD){
            startTrafficMonitorService();
            startAppPolicyService();
        }
    }

    private void startAppPolicyService(){
        Log.d("MAPPER", "startAppPolicyService");
        // Starts PackagePolicyService with no extras.
        Intent intent = new Intent(getApplicationContext(), PackagePolicyService.class);
        startService(intent);
    }

    private void startAppMonitor(int appMonitorCmdCode) {
        Log.d(TAG, "startAppMonitor command:" + appMonitorCmdCode);

        Intent intent = new Intent(getApplicationContext(), AppMonitorService.class);
        intent.putExtra("APP_COMMAND", appMonitorCmdCode);
        startService(intent);
    }

    private void startTrafficMonitorService(){
        Log.d(TAG, "startTrafficMonitorService");
            // Command 1 for TrafficDataService, with the password and gateway taken from the
            // fields as they stand; either may still be null if it was never loaded.
            Intent trafficDataSvcIntent = new Intent(getApplicationContext(), TrafficDataService.class);
            trafficDataSvcIntent.putExtra("KEY_YAMATO_TRAFFIC_SERV_COMMAND", 1);
            trafficDataSvcIntent.putExtra("KEY_YAMATO_TRAFFIC_SERV_P12CRENDENTIAL", vpnCertP12Pwd);
            trafficDataSvcIntent.putExtra("KEY_YAMATO_TRAFFIC_SERV_GATEWAY", vpnGateway);
            startService(trafficDataSvcIntent);
    }

    private void reloadNginx() {
        Log.d(TAG, "reload nginx =======");
        // On success, listeners get state 3 and policy is reapplied; a failure only logs. Config
        // is regenerated with true when nginx asks for it during the reload.
        mNginxServce.reloadNginx(new NginxEventListener() {
            @Override
            public void onSuccess() {
                notifyVPNStateCallbacks(3);

                Log.d(TAG, "NGX onSuccess");
                Log.d(TAG, "reload nginx successfully, after enable / disable product vpn");
                updatePolicy();
            }

            @Override
            public void onFailed() {
                Log.d(TAG, "NGX[reload] onFailed");
            }

            @Override
            public void onRequestConfig() {
                Log.d(TAG, "[reload]request config");
                mNginxServce.generateNginxConfig(true);
            }

            @Override
            public void onUnsupportedSite(String url, String nativeHttpResponse, String nativeError, int nativeErrorCode) {
                Log.d(TAG, "unsupported site");
                feedbackByPassDomain(url, nativeHttpResponse, nativeError, nativeErrorCode);
            }

            @Override
            public byte[] onRequestCAIssuer(String caUrl) {
                return getCAIssuer(caUrl);
            }
        });
    }

    public void check2StopService(int vpnMode) {
        Log.d(TAG,"[check2StopService] vpnMode:" + vpnMode);
        VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(getApplicationContext());

        VpnSqliteAdapter.ProductInfo hostInfo = adapter.getVPNOwner();
        Log.d("TAG","HOST:" + (hostInfo != null ? hostInfo.productName : null));
        try {
            // isAnyProductInUse decides: with no product in use, the engine is stopped and then
            // this service. Otherwise nginx is reloaded. An exception from the adapter is logged
            // and nothing is stopped.
            boolean ret = adapter.isAnyProductInUse();
            if (!ret) {
                stopCharonVPNService();
                stopSelf();
            } else {
                reloadNginx();
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    private void feedbackByPassDomain(String url, String nativeHttpResponse, String nativeError, int nativeErrorCode) {
        new FeedbackUtils(getApplicationContext()).feedbackByPassDomain(url, nativeHttpResponse, nativeError, nativeErrorCode);
    }

    private byte[] getCAIssuer(String url) {
        Log.d(TAG, "getCAIssuer");
        byte[] byteData = null;
        try {
            HashMap<String, String> headers = new HashMap<String, String>();
            // Fetches the URL with no headers and timeout argument 30000. Returns null for an
            // empty body or for any exception, including a null response, so nginx's callback
            // receives null for a failed fetch.
            TMHttpClient.ResponseData respData = TMHttpClient.httpGetBytes(url, headers, 30000);
            if (respData.bytes != null && respData.bytes.length > 0) {
                byteData = respData.bytes;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteData;
    }

    @SuppressWarnings("unchecked")
    private void updatePolicy() {

        Log.d(TAG, "updatePolicy triggered...");

        // A new PolicyProvider is added and the manager is initialised on every call. The provider
        // is then looked up by class and updated. A failure in the update is logged and not
        // rethrown.
        ProviderManager manager = ProviderManager.getInstance();
        manager.addProvider(new PolicyProvider());
        manager.init(getApplicationContext());
        int result = manager.getProviders().size();
        if (result > 0) {
            Log.d(TAG, "updatePolicy after nginx start / reload ..." + manager.getProviders().size());

            try {
                PolicyProvider provider = (PolicyProvider) manager.getProvider(PolicyProvider.class);
                provider.update();

            } catch (Exception e) {
                Log.d(TAG, "updatePolicy failed : " + e.toString());
            }

        } else {
            Log.d(TAG, "updatePolicy failed : provders not init yet");
        }
    }

    private boolean isNeedSwitchOwner(String productPkg, String version) {
        Log.e(TAG, "isNeedSwitchOwner >>>>> ");
        // Returns true only when an owner row and a top-version row exist, the VPN is connected,
        // productPkg is the top product, and the top version string differs from the owner's. For
        // example, owner 3.1 and caller-as-top 3.2 gives true; equal strings give false. Versions
        // are compared for equality, not order.
        VpnSqliteAdapter.ProductInfo currVpnOwner = adapter.getVPNOwner();
        TmVPNVersionInfo tmVerTopInfo = adapter.getTopVersionProduct();

        if (currVpnOwner == null) {
            Log.e(TAG, " currVpnOwner is null >>> return");
            return false;
        }

        if (!isVPNConnected) {
            Log.e(TAG, "user disconnected >>> return");
            return false;
        }

        if (tmVerTopInfo == null) {
            Log.e(TAG, " tmVerTopInfo is null");
            return false;
        }

        Log.e(TAG, "tmVerTopInfo[" + tmVerTopInfo.getPkg() +
                " input[" + productPkg + "] currOwner[" + currVpnOwner.productName + "]  ");


        Log.d(TAG, "###################################################################################");
        Log.d(TAG, "TOP Product:" + tmVerTopInfo.getPkg() + ", version:" + tmVerTopInfo.getVersion());
        Log.d(TAG, "Product Owner:" + currVpnOwner.productName + ", version:" + currVpnOwner.version);
        Log.d(TAG, "Current:" + currVpnOwner.productName + ", version:" + currVpnOwner.version);
        Log.d(TAG, "###################################################################################");
        if (tmVerTopInfo.getPkg().equals(productPkg)) {
            if (!tmVerTopInfo.getVersion().equals(currVpnOwner.version)) {
                if (isVPNConnected) {
                    Log.d(TAG, " owner change, send boardcast to disconnect ()");
                    return true;
                }
            }
        }
        return false;
    }

    public void changeVPNService(boolean isNewVPN) {
        Log.e(TAG, "changeVPNService :" + isNewVPN);
        Log.e(TAG, "========================");
        Intent intent = new Intent(getApplicationContext(), CharonVpnService.class);
        Bundle bundle = new Bundle();
        // Sends command 3 with the NEW_VPN flag. Unlike stopCharonVPNService, it sends no mode
        // extra and starts the engine through the application context.
        bundle.putInt("CHARON_VPN_COMMAND", 3);
        bundle.putBoolean("NEW_VPN", isNewVPN);
        intent.putExtras(bundle);
        getApplicationContext().startService(intent);
    }
}
