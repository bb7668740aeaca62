/*
 * Runs VPN control from a headless fragment. On each resume it registers a broadcast receiver and
 * asks YamatoVPN for status. From that status callback it binds either to the VPN owner's shared
 * service or to this package's own TmVpnCommService. Once bound, onServiceConnected registers
 * RemoteTmVpnStateCallback, whose state changes can rerun the bind flow, start the watchdog or
 * record an unsupported device, and forwards each change to the registered
 * TmVpnServiceStateCallback. Starting the local tunnel goes through VpnService.prepare and
 * onActivityResult before a command reaches TmVpnCommService. The remote interface and packageName
 * are static and shared by all instances.
 */
package com.pelsavio.vpn.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavio.vpn.dryamato.helper.FeaturePolicyHelper;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.global.DBStateManager;
import com.pelsavio.vpn.global.YamatoVPN;
import com.pelsavio.vpn.notification.NotificationManager;
import com.pelsavio.vpn.service.TmVpnCommService;
import com.pelsavio.vpn.service.TmVpnWatchdogService;
import com.pelsavio.vpn.utils.FeedbackUtils;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PermissionUtils;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.vpn.utils.ProxyUtils;
import com.pelsavio.vpn.utils.VpnInfoParser;

import java.io.File;

import org.strongswan.android.data.TrustedCertificateEntry;
import org.strongswan.android.data.VpnProfile;
import com.pelsavio.wifiprotection.ui.VersionInfo;

/**
 * Must stay attached to an Activity while in use: nearly every method goes through getActivity()
 * and its application context.
 */
public class TmVpnFragment extends Fragment {

    private static final String TAG_FRAG  = "TmVPN_Frag";
    static final int                ERROR             = 0x0;
    
    /**
     * Request codes for startActivityForResult; onActivityResult branches on VPN_REQ_LOCAL_CODE
     * and VPN_ADD_TRUST_CA_CODE.
     */
    public static final int         VPN_REQ_LOCAL_CODE   = 1;
    public static final int         VPN_REQ_CLOUD_CODE   = 2;
    public static final int         VPN_ADD_TRUST_CA_CODE = 3;
    
	/**
	 * Static, so the static checkProductVPNEnable can reach it. It is set in onServiceConnected
	 * and cleared only in onServiceDisconnected; unbindCommonService does not clear it.
	 */
	protected static IRemoteTmVPNService mRemoteVpnService = null;
    /**
     * Assigned by createYamatoRelatedConf only after the permission and folder checks pass. Every
     * remote call keyed by "this product" uses this value, including the register and unregister
     * pair.
     */
    private static String packageName                     = "";
    public static String selectedUserCertAlias = "";
	/**
	 * True from a successful bindService in bindCommonService until unbindCommonService. Together
	 * with mBoundPkgName it decides whether a new bind must first drop the old one.
	 */
	protected boolean mIsBound = false;
    /**
     * Set by YamatoReceiver when another package announces a new VPN. onServiceConnected reads it
     * to start the local VPN once, then clears it.
     */
    private   boolean isBindNewVPN = false;
	protected TrustedCertificateEntry mUserCertEntry = null;
	
    /**
     * Stays non-null while registered on the application context. createYamatoRelatedConf checks
     * it so that the calls from onCreate and onResume register only one receiver.
     */
    private YamatoReceiver yamatoRec;
    /**
     * Package whose SHARE_COMMON_SERVICE is currently bound. bindCommonService compares against it
     * to decide whether to unbind first.
     */
    private String mBoundPkgName = "";
    private boolean isAutoStarted = false;
    /**
     * Set through registerVPNStateCallback. While it is null, notifyChange ignores every state,
     * including the ones that rebind or start the watchdog.
     */
    private TmVpnServiceStateCallback vpnStateCb;

    public static final String PROFILE_REQUIRES_PASSWORD = "org.strongswan.android.MainActivity.REQUIRES_PASSWORD";
    public static final String PROFILE_NAME              = "org.strongswan.android.MainActivity.PROFILE_NAME";
    
    /**
     * Binder stub handed to the remote service. When the service lives in another process, its
     * methods can run on a binder thread rather than the main thread.
     */
    private final TmVPNStateCallback.Stub RemoteTmVpnStateCallback = new TmVPNStateCallback.Stub() {
        @Override
        public void notifyError(int errorState) throws RemoteException {
        }

        @Override
        public void notifyChange(int state) throws RemoteException {
            
            Log.d(TAG_FRAG, " >>>> state : " + state);
            
            // All branch work is gated on a registered vpnStateCb. The raw state is forwarded
            // after that work, so the callback sees the state only once the fragment has reacted.
            if (null != vpnStateCb) {
                // State 2 reruns the whole status-and-bind flow. Exceptions are swallowed so the
                // state is still forwarded.
                if (state == 2) {
                    try {
                        startTmVpnService();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (state == 0 || state == 3) {
                    Log.d(TAG_FRAG, "vpn connected ! start watch dog");
                    startWatchDog();
                } else if (state == 5 || state == 4) {
                    // error states: record that the device is not supported and report it
                    Log.d(TAG_FRAG, "device not support, need to update the shared preference");
                    // Writes the module version string and result value 2 under the support keys
                    // of the default preferences. commit writes synchronously, before the device
                    // info is sent as feedback.
                    Context context = TmVpnFragment.this.getActivity().getApplicationContext();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("IS_SUPPORT_VPN_MODULE_KEY", VersionInfo.getFullVerString());
                    editor.putInt("IS_SUPPORT_VPN_RESULT_KEY", 2);
                    editor.commit();
                    FeedbackUtils feedbackMgr = new FeedbackUtils(context);
                    feedbackMgr.feedbackBlockDevice(PackageChecker.getMyDeviceInfo(true));
                }
                vpnStateCb.vpnServiceStateChange(state);
            }
        }
    };
    
    /**
     * Receives bind results for bindCommonService. Both callbacks only touch the static proxy and
     * the instance flags.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG_FRAG, "onServiceDisconnected");
            mRemoteVpnService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG_FRAG, "onServiceConnected (mRemoteVpnService) ");
            // asInterface yields either a local object or a proxy. A null binder gives null, and
            // in that case no callback or state is reported.
            mRemoteVpnService = IRemoteTmVPNService.Stub.asInterface(service);

            if (null == mRemoteVpnService) {
                return;
            }
            
            try {
                // Registers under packageName. unbindCommonService unregisters under the same key,
                // so packageName must not change while bound.
                mRemoteVpnService.registerCallback(packageName, RemoteTmVpnStateCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
            if (null != vpnStateCb) {
                vpnStateCb.tmVpnServiceReady(mRemoteVpnService);
                // Reports state 0 right after binding, before any remote notifyChange arrives.
                vpnStateCb.vpnServiceStateChange(0);
            } else {
                Log.e(TAG_FRAG, "vpnStateCb is null!!!");
            }
            // another product asked to bind a new vpn service
            if (isBindNewVPN) {
                // start local vpn
                Log.e(TAG_FRAG, "isBindNewVPN : true");
                startLocalVpnService();
                isAutoStarted = false;
            } else {
                Log.e(TAG_FRAG, "isBindNewVPN : false");
            }
            
            isBindNewVPN = false;
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
        // Returns a GONE placeholder. The fragment has no UI and exists for its lifecycle hooks
        // and onActivityResult.
        View view = new View(getActivity());
        view.setVisibility(View.GONE);
        
        return view;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // this is fragment --> for systemvpn service callback
        super.onCreate(savedInstanceState);
        Log.e(TAG_FRAG, "onCreate");
        
        Log.d(TAG_FRAG, "is production mode ? " + PackageChecker.isProduction());
        
        // setting the things related to yamato
        createYamatoRelatedConf();
    }
    
    /**
     * Runs from onCreate and every onResume. Without VPN-related permissions it returns before
     * packageName is set. If the external folder can't be made, it drops any registered receiver
     * and also returns early, so packageName is assigned only on the full success path.
     */
    private void createYamatoRelatedConf() {
        
        if (PermissionUtils.isGrantedVpnRelatedPermissions(getActivity().getApplicationContext()) == false) {
            Log.d(TAG_FRAG, "Yamato without stroage permission");
            return;
        } else {
            // The folder sits directly under external storage. makeDirectory creates only this
            // last path component.
            File yamatoFolder = new File(Environment.getExternalStorageDirectory()+File.separator+"yamato");
            
            // makeDirectory also returns true when the path already exists as a plain file.
            if (makeDirectory(yamatoFolder) == false) {
                if (yamatoRec != null) {
                    // Unregisters from the application context, the same context the receiver was
                    // registered on.
                    getActivity().getApplicationContext().unregisterReceiver(yamatoRec);
                }
                yamatoRec = null;
                Log.d(TAG_FRAG, "Yamato Folder not existed");
                return;
            } else {
                // register only once, this is called from both onCreate and onResume
                if (yamatoRec == null) {
                    yamatoRec = new YamatoReceiver();
                    IntentFilter iFilter = new IntentFilter();
                    iFilter.addAction("com.pelsavio.vpn.BIND_NEW_VPN");
                    getActivity().getApplicationContext().registerReceiver(yamatoRec, iFilter);
                }
            }
        }

        // === Co-exist related settings ===
        packageName = getActivity().getApplicationContext().getPackageName();
        Log.d(TAG_FRAG, "TmVPN module version : "+ VersionInfo.getFullVerString());
        Log.d(TAG_FRAG, "TmVpnFragment onCreate");
        return;
    }
    
    /**
     * Called for states 0 and 3. Calling startService on a running service delivers another start
     * command rather than creating a second instance.
     */
    private void startWatchDog() {
        Intent watchdogIntent = new Intent(getActivity().getApplicationContext(), TmVpnWatchdogService.class);
        getActivity().getApplicationContext().startService(watchdogIntent); 
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG_FRAG, "onDestroy");
        // Unregisters on the application context, matching the registration in
        // createYamatoRelatedConf.
        if (yamatoRec != null) {
            getActivity().getApplicationContext().unregisterReceiver(yamatoRec);
        }
    }

    /**
     * Asks for a stop through a broadcast with mode 1 rather than a service call. The disable
     * paths of enableProductVPN use it.
     */
    public void check2StopService() {
        Intent stopIntent = new Intent();
        stopIntent.setAction("com.pelsavio.vpn.disable.product.VPN_DISCONNECTED");
        stopIntent.putExtra("KEY_DYYAMATO_START_VPN_MODE", 1);
        getActivity().getApplicationContext().sendBroadcast(stopIntent);
    }
    
    /**
     * Sends command 6 to TmVpnCommService as a start command with a Bundle extra.
     */
    public void reloadProductVPN() {
        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("VPN_COMMAND", 6);
        serviceIntent.putExtras(bundle);
        getActivity().getApplicationContext().startService(serviceIntent);
    }
    
    /**
     * Passes caller data to the remote enable call. On disable it also broadcasts the stop
     * request, and it reloads NGX in both cases. When no service is bound, nothing is sent.
     */
    public boolean enableProductVPN(String data, boolean enable) {
        if (mRemoteVpnService != null) {
            try {
                mRemoteVpnService.enableProductVPN(packageName, enable, data);
                
                if (false == enable) {
                    // stop host yamato
                    check2StopService();
                }
                
                mRemoteVpnService.reloadNGX();
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        
        // reports success unless the remote call failed
        return true;
    }
    
    /**
     * Follows the same sequence as enableProductVPN(String, boolean), but keyed by the given
     * package instead of packageName.
     */
    public boolean enableProductVPN4Test(String pkgName, String data, boolean enable) {
        if (mRemoteVpnService != null) {
            try {
                mRemoteVpnService.enableProductVPN(pkgName, enable, data);
                
                if (false == enable) {
                    // stop host yamato
                    check2StopService();
                }
                
                mRemoteVpnService.reloadNGX();
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        
        // reports success unless the remote call failed
        return true;
    }

    /**
     * Sends the module version string as data. Unlike the data overload, it reloads NGX only when
     * enabling, and it returns true only when the remote calls complete. An unbound service or any
     * exception gives false.
     */
    public boolean enableProductVPN(boolean enable) {
        if (mRemoteVpnService != null) {
            try {
                String data = VersionInfo.getFullVerString();
                mRemoteVpnService.enableProductVPN(packageName, enable, data);
                
                if (false == enable) {
                    // stop host yamato
                    check2StopService();
                } else {
                    mRemoteVpnService.reloadNGX();
                }
                
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return false;
    }
    
    /**
     * Returns false both when unbound and when the remote call throws, so false cannot tell
     * "disabled" apart from "unavailable".
     */
    public boolean isProductVPNEnable4Test(String pkgName) {
        boolean isProductVPNEnable = false;
        try {
            if (mRemoteVpnService == null) {
                Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
                return isProductVPNEnable;
            }
            isProductVPNEnable = mRemoteVpnService.isProductVPNEnable(pkgName);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isProductVPNEnable;
    }
    
    /**
     * Same lookup as isProductVPNEnable4Test, keyed by this app's packageName. Unbound or failing
     * calls also read as false here.
     */
    public boolean isProductVPNEnable() {
        boolean isProductVPNEnable = false;
        try {
            if (mRemoteVpnService == null) {
                Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
                return isProductVPNEnable;
            }
            isProductVPNEnable = mRemoteVpnService.isProductVPNEnable(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isProductVPNEnable;
    }

    public void registerVPNStateCallback(TmVpnServiceStateCallback callback) {
        vpnStateCb = callback;
    }

    /**
     * Copies id, username, password and name into a Bundle. Only the name uses the PROFILE_NAME
     * key; the others use plain keys.
     */
    public Bundle getBundleVpnProfile(VpnProfile profile) {
        Bundle bundle = new Bundle();
        bundle.putLong("_id", profile.getId());
        
        bundle.putString("username", profile.getUsername());
        bundle.putString("password", profile.getPassword());
        bundle.putString(PROFILE_NAME, profile.getName());
        return bundle;
    }

    /**
     * Sends command 3 with mode 1 to TmVpnCommService.
     */
    public void stopCharonVPNService() {
        // used DynaYamato to stop charon vpn service        
        Log.d(TAG_FRAG, "stopCharonVPNService");
        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("VPN_COMMAND", 3);
        bundle.putInt("KEY_DYYAMATO_START_VPN_MODE", 1);
        serviceIntent.putExtras(bundle);
        getActivity().getApplicationContext().startService(serviceIntent);
    }
       
    /**
     * Returns false when unbound or on any exception, so callers cannot tell a disconnected VPN
     * from a missing service.
     */
    public boolean isVPNConnected() {
        Log.d(TAG_FRAG, ">>> isVPNConnected <<<");
        boolean isConnected = false;
        try {
            if (mRemoteVpnService == null) {
                Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
                return isConnected;
            }
            
            isConnected = mRemoteVpnService.isVpnConnected();
            
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return isConnected;
    }
    
    /**
     * Synchronized on the fragment because it is reached from onResume, from notifyChange, and
     * from switchNStartNewVPN on a worker thread. Without permissions it does nothing. Otherwise
     * it prepares the database, reads the owner and in-use state, registers a YamatoVPN callback
     * and calls getStatus; the actual bind decision happens inside that callback.
     */
    private synchronized void startTmVpnService() {

        Log.d(TAG_FRAG, ">>> startTmVpnService <<<");
        
        if (PermissionUtils.isGrantedVpnRelatedPermissions(getActivity().getApplicationContext()) == false) {
            Log.d(TAG_FRAG, "should not start TmVpnService/Nginx, due to without permission");
            return;
        }
        
        try {
            // co-exist mode, prepares the database before we start service
            VpnSqliteAdapter vpnDbAdapter = VpnSqliteAdapter.getInstance(getActivity().getApplicationContext());
            // === for db upgrade ===
            vpnDbAdapter.alterTableColumn();
            DBStateManager dbStateMgr = new DBStateManager(getActivity().getApplicationContext());
            // The owner is read before the reset and isAnyProductOn after it. isAnyProductOn
            // therefore reflects the reset state, while pinfo is taken from before it.
            final VpnSqliteAdapter.ProductInfo pinfo = vpnDbAdapter.getVPNOwner();
            // reset db state for products whose process is no longer running
            dbStateMgr.resetDBStateByCheckingRunningProcess();
            final boolean isAnyProductOn = vpnDbAdapter.isAnyProductInUse();
            Log.e(TAG_FRAG, "isAnyProductOn:"+String.valueOf(isAnyProductOn)+" isBindNewVPN:"+String.valueOf(isBindNewVPN));
            Log.e(TAG_FRAG, "Owner:"+pinfo);

            final FeaturePolicyHelper fph = FeaturePolicyHelper.getInstance(getActivity().getApplicationContext());
            // Read once here. The callback uses this snapshot even if the features change before
            // it runs.
            final int cloudFeatures = fph.getAllFeatures();
            // The anonymous callback captures pinfo, isAnyProductOn, fph and cloudFeatures from
            // this call.
            YamatoVPN.setFragmentCallback(new YamatoVPN.VPNCallback() {
                
                @Override
                public void result(boolean isConnected, boolean isEnable) {
                    try {
                        Log.d(TAG_FRAG, "before enable/disable status --- callback product enable : " + isEnable + " , vpn : " + isConnected);
                        boolean isBound = false;
                        
                        // Binds to the owner only when the VPN is connected, an owner exists, and
                        // either a product is in use on a non-cloud host or a cloud host has
                        // features and no package conflict. Example: connected, owner present,
                        // isAnyProductOn true, isCloudModeHost false gives an owner bind. A cloud
                        // host with cloudFeatures 0 falls through to the local bind.
                        if (isConnected && pinfo != null && ( (isAnyProductOn && !fph.isCloudModeHost()) || (cloudFeatures > 0 && fph.isCloudModeHost() && !fph.checkCurrentPkgConflict(getActivity().getApplicationContext().getPackageName())))) {
                            String boundPkg = pinfo.productName;
                            Log.e(TAG_FRAG, "bind existing vpn: " + pinfo.productName);
                            Log.e(TAG_FRAG, "owner pkgname:" + pinfo.productName);
                            // try to start with existing vpn
                            isBound = bindCommonService(boundPkg);
                        }
                    
                        // Fallback used when no owner bind was tried or bindService returned
                        // false. It explicitly starts this package's TmVpnCommService, then binds
                        // to this package's shared service.
                        if (!isBound) {
                            // start vpn and bind
                            Log.e(TAG_FRAG, "no vpn host or switch new version ");
                            Intent is = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
                            is.setPackage(getActivity().getApplicationContext().getPackageName());
                            getActivity().startService(is);
                            
                            String localPkgToBinding = getActivity().getApplicationContext().getPackageName();
                            bindCommonService(localPkgToBinding);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Triggers the status query that eventually calls the callback set just above.
            YamatoVPN.getStatus(getActivity().getApplicationContext(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Returns false when isAutoStarted is set, when unbound, when the VPN is not connected, or on
     * RemoteException. Otherwise a connected VPN gives true whatever the product flag is. Callers
     * treat true as "already running" and skip the local tunnel or the CA dialog.
     */
    private boolean checkIfProductEnable() {
        Log.d(TAG_FRAG, "checkIfProductEnable");
        try {
            if (isAutoStarted) {
                return false;
            }

            if (mRemoteVpnService == null) {
                Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
                return false;
            }
            if (isVPNConnected() && mRemoteVpnService.isProductVPNEnable(packageName)) { // product vpn is enabled
                Log.d(TAG_FRAG, ">>> vpn connected and product enable <<<");
                return true;
            } else if (isVPNConnected() && ! mRemoteVpnService.isProductVPNEnable(packageName)) {
                Log.d(TAG_FRAG, ">>> vpn connected but product not enable <<<");
                return true;
            } else if (isVPNConnected() && mRemoteVpnService.isNeedSwitchToLocal(getActivity().getApplicationContext().getPackageName())==0) {
                Log.d(TAG_FRAG, "cloud vpn connect and current local pkg:["+getActivity().getApplicationContext().getPackageName()+"] is not conflict");
                return true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Result rests only on PackageChecker's component check against the application context.
     */
    public boolean isOSSupportVPN() {

        // check system framework
        if (PackageChecker.isVPNComponentsExist(getActivity().getApplicationContext())) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns a status code. 1 means the VPN components are missing. 2 means a proxy or hotspot is
     * in use, after a notification is posted. 3 means a VPN is already connected per
     * checkIfProductEnable. 0 means the tunnel was requested. Checks run in that order, so a
     * device with both a proxy and a connected VPN gets 2.
     */
    public int startLocalVpnService() {
        Log.d(TAG_FRAG, ">>> startLocalVpnService <<<");
        if (false == isOSSupportVPN()) {
            // the firmware does not support VPN
            return 1;
        }
        
        // Both inner branches return 2; only the log message differs between hotspot and proxy.
        if (ProxyUtils.isProxyOrHotsportUsed(getActivity().getApplicationContext())) {
            Log.d(TAG_FRAG, "DISABLE VPN due to proxy enabled");
            NotificationManager.sendProxyEnabledNotification(getActivity().getApplicationContext());
            if (ProxyUtils.isWifiAPEnable(getActivity().getApplicationContext())) {
                Log.d(TAG_FRAG, "unable to start vpn because hotspot is enable");
                return 2;
            } else {
                Log.d(TAG_FRAG, "unable to start vpn because proxy is enable");
                return 2;
            }
        }
        if (checkIfProductEnable()) {
            // so no need to do others
            return 3;
        }
        
        Log.d(TAG_FRAG, "start local vpn service");
        setupLocalTUN();
        
        return 0;
    }
    
    private void setupLocalTUN() {
        Log.d(TAG_FRAG, "setupLocalTUN");
        // VpnService.prepare returns null once the user has already granted VPN consent, and a
        // consent Intent otherwise.
        Intent intent = VpnService.prepare(getActivity());
        try {
            if (intent != null) {
                Log.d(TAG_FRAG, "act class name: "+getActivity().getClass().getName());
                // Launched through the hosting activity with VPN_REQ_LOCAL_CODE so the consent
                // result comes back with that code.
                getActivity().startActivityForResult(intent, VPN_REQ_LOCAL_CODE);
            } else {
                Log.d(TAG_FRAG, "intent == null");
                // Consent is already held, so the handler is called directly with RESULT_OK. The
                // same startLocalVPN path then runs without showing a dialog.
                onActivityResult(VPN_REQ_LOCAL_CODE, Activity.RESULT_OK, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Does nothing when unbound. Otherwise it sends this package's name with the given version in
     * a TmVPNVersionInfo.
     */
    public void setVPNVersion(String mVersion) {
        Log.d(TAG_FRAG, ">>> setVPNVersion <<<");
        if (null == mRemoteVpnService) {
            Log.e(TAG_FRAG, "mRemoteVpnService is null");
            return;
        }
        
        TmVPNVersionInfo vInfo = new TmVPNVersionInfo();
        vInfo.setPkg(packageName);
        vInfo.setVersion(mVersion);
        try {
            mRemoteVpnService.updateTmVPNVersionInfo(vInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Returns null when unbound or when the remote call throws.
     */
    public String getVPNVersion()
    {
        Log.d(TAG_FRAG, ">>> getVPNVersion <<<");
        if (null == mRemoteVpnService) {
            Log.e(TAG_FRAG, "mRemoteVpnService is null");
            return null;
        }
        
        String pyVersionName = null;
        
        try {
            pyVersionName = mRemoteVpnService.getTmCommVersionInfo(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return pyVersionName;          
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG_FRAG, ">>> onActivityResult request["+requestCode+"] result["+resultCode+"] <<<");
        
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == VPN_ADD_TRUST_CA_CODE) {
                PreferenceUtils.saveCAPreferences(getActivity().getApplicationContext(), "CA_STORE", true);
                startLocalVpnService();
            } else if (requestCode == VPN_REQ_LOCAL_CODE) {
                Log.d(TAG_FRAG, "VPN_REQ_LOCAL_CODE");
                startLocalVPN();
            }
        } 
    }

    /**
     * Sends command 1 to TmVpnCommService.
     */
    public void startLocalVPN() {
        Log.d(TAG_FRAG, "startLocalVPN");
        // start local tun device to protect shell's traffic  
        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("VPN_COMMAND", 1);
        serviceIntent.putExtras(bundle);
        getActivity().getApplicationContext().startService(serviceIntent);
    }

    /**
     * To bind with service in which application
     * 
     * @param pkgName
     *            the application
     */
    private boolean bindCommonService(String pkgName) {
        // When already bound to the same package it returns true without rebinding. mIsBound and
        // mBoundPkgName are updated only when bindService returns true.
        Log.d(TAG_FRAG, "bindCommonService pkgName: " + pkgName + " bound: " + mIsBound);
        // unbind the previous connected service
        if (mIsBound && !pkgName.equals(mBoundPkgName)) {
            Log.d(TAG_FRAG, "bindCommonService auto unbind previous one: " + mBoundPkgName);
            unbindCommonService();
        }
        boolean isSuccess = true;
        if (!mIsBound) {
            // The action is the target package plus a suffix; for example, "a.b" becomes
            // "a.b.SHARE_COMMON_SERVICE". The action is made explicit before binding.
            Intent boundIntent = new Intent(pkgName + ".SHARE_COMMON_SERVICE");
            Intent explicitIntent = PermissionUtils.createExplicitFromImplicitIntent(getActivity().getApplicationContext(),
                    boundIntent);
            // A true result means the bind request was accepted; onServiceConnected arrives later.
            isSuccess = getActivity().getApplicationContext().bindService(explicitIntent, this.mConnection, Context.BIND_AUTO_CREATE);
             if (isSuccess) {
                mIsBound = true;
                mBoundPkgName = pkgName; 
            }
        }

        return isSuccess;
    }

    /**
     * Does nothing unless bound. The remote callback is unregistered under packageName before
     * unbinding, while the proxy is still connected.
     */
    private void unbindCommonService() {
        Log.d(TAG_FRAG, "unbindCommonService bound: " + mIsBound + " boundPkg: " + mBoundPkgName);
        if (mConnection != null && mIsBound) {
            if (mRemoteVpnService != null) {
                try {
                    mRemoteVpnService.unregisterCallback(packageName);

                } catch (android.os.RemoteException e) {
                    e.printStackTrace();
                }
            }
            getActivity().getApplicationContext().unbindService(mConnection);
            mIsBound = false;
            mBoundPkgName = "";
        }
    }
    
    /**
     * Returns early when a VPN is already connected or when unbound. The service's root CA text is
     * encoded with the platform default charset and passed to the credential-install intent; the
     * result returns under VPN_ADD_TRUST_CA_CODE.
     */
    public void showCAInstallationDialog() {
        Log.e(TAG_FRAG, "showCAInstallationDialog");
        
        if (checkIfProductEnable()) {
            return;
        }
        
        try {
            if (mRemoteVpnService == null) {
                return;
            }
            byte[] uCert = mRemoteVpnService.getRootCA().getBytes();
            Intent installIntent = new Intent("android.credentials.INSTALL");
            installIntent.putExtra("name", "PelsaVio Trust CA");
            installIntent.putExtra("CERT", uCert);
            getActivity().startActivityForResult(installIntent, VPN_ADD_TRUST_CA_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables or disables the product VPN.
     * 
     * @param mNeedValidate
     *            true to enable, false to disable
     * @param value
     *            JSON info; for DirectPass it is used to configure nginx
     */
    public boolean enableProductVPN(boolean mNeedValidate, String value) {
        // The mNeedValidate flag is passed straight through as enable/disable to
        // enableProductVPN(boolean).
        Log.d(TAG_FRAG, "[enableProductVPN] ( enable" + mNeedValidate + ", jsStr:" + value + ")");
        // parse the data to get guid, host, port
        boolean isSuccess = false;
        try {
            // Nginx is configured only when value is non-null and packageName contains
            // "directpass" in any letter case. Any parse or remote failure here, including an
            // unbound service, sets isSuccess to false.
            if (value != null && packageName != null && packageName.toLowerCase().contains("directpass")) {
                VpnInfoParser.DynamicDirectPassInfo rInfo = VpnInfoParser.getDirectPassInfo(value);
                mRemoteVpnService.setNginxConf(rInfo.serverURL, rInfo.locale, rInfo.guid);
            }
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        // The left side of && runs first, so the enable call happens even after a config failure.
        // The result is true only when both parts succeed.
        return enableProductVPN(mNeedValidate) && isSuccess;
    }
    
    /**
     * Reached from YamatoReceiver on a worker thread after the unbind. Because the service may
     * already be disconnected, the enable step can return false. startTmVpnService then rebinds.
     */
    public void switchNStartNewVPN() {
        Log.e(TAG_FRAG, "switchNStartNewVPN");
        
        // reset CA checking
        PreferenceUtils.saveCAPreferences(getActivity().getApplicationContext(), "CA_STORE", true);
        
        // refresh nginx conf
        enableProductVPN(true);

        try {
            // try to start new vpn
            startTmVpnService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return;
    }
    
    /**
     * Static, so it needs no instance and uses the static proxy and packageName. The callback
     * receives enable first and connected second. When unbound nothing is called, and
     * RemoteException propagates to the caller.
     */
    public static void checkProductVPNEnable(final ProductVPNCallback callback) throws RemoteException {
        if (mRemoteVpnService != null) {
            boolean isConnected = mRemoteVpnService.isVpnConnected();
            boolean isEnable = mRemoteVpnService.isProductVPNEnable(packageName);
            callback.isProductEnable(isEnable, isConnected);
        } else {
            Log.e(TAG_FRAG, "remote service is null");
        }
    }
    
    /**
     * A null callback is tolerated here. When unbound, the callback is never invoked.
     */
    public void isVPNConnected(final VPNConnectedCallback callback) throws RemoteException {
        if (mRemoteVpnService != null) {
            boolean isConnected = mRemoteVpnService.isVpnConnected();
            if (callback != null) {
                callback.isConnected(isConnected);
            }
        } else {
            Log.e(TAG_FRAG, "remote sericvce is null");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG_FRAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG_FRAG, "onResume");
        // Every resume reruns registration and then the bind flow. Together with the unbind in
        // onStop, each visible period gets a fresh binding.
        createYamatoRelatedConf();
        
        try {
            startTmVpnService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG_FRAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG_FRAG, "onStop");
        // Unbinds on every stop; the static proxy reference is left as is.
        unbindCommonService();
    }
    
    /**
     * Does nothing when unbound. RemoteException is logged and not reported back.
     */
    public void enableWhiteList(boolean enable) {
        if (mRemoteVpnService == null) {
            Log.e(TAG_FRAG, "mRemoteVpnService is null");
            return;
        }
        try {
            mRemoteVpnService.enableWhiteList(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    // === Utility functions ===
    
    private boolean makeDirectory(File file) {
        
        // True when the path exists, as a file or a directory, or when mkdir created it. mkdir
        // makes only the last component, so a missing parent gives false.
        boolean isAlready = false;
        
        if (file.exists()) {
            isAlready = true;
        } else {
            isAlready = file.mkdir();
        }
        
        return isAlready;
    }
    
    /**
     * Compares the service's root CA bytes through PackageChecker. Returns false when unbound or
     * on RemoteException.
     */
    public boolean isTrustedCertExist() {
        if (mRemoteVpnService == null) {
            return false;
        }
        
        boolean isTrustedCertExist = false;
        
        try {
            
            byte[] cer = mRemoteVpnService.getRootCA().getBytes();
            isTrustedCertExist = PackageChecker.isTrustedCertExist(cer);
            
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (isTrustedCertExist) {
            Log.d(TAG_FRAG, "yamato rootCA already exist");
        } else {
            Log.d(TAG_FRAG, "yamato rootCA not exist");
        }
        
        return isTrustedCertExist;
    }
    
    public void registerCallback(TmVPNStateCallback callback) {
    }
    
    /**
     * Handles BIND_NEW_VPN broadcasts. A broadcast without KEY_PRODUCT_PKG, or one naming this
     * app's own package, is ignored. For another package it sets isBindNewVPN, unbinds, and 500 ms
     * later on a new thread calls switchNStartNewVPN, whose rebind lets onServiceConnected consume
     * the flag.
     */
    private class YamatoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            Log.e("co-exist", "onReceive");
            String action = null;
            if (data != null) {
                try {
                    action = data.getAction();
                    if (action != null) {
                        Log.e("co-exist", "action:" + action);
                        if (action.equals("com.pelsavio.vpn.BIND_NEW_VPN")) {
                            Bundle extra = data.getExtras();
                            if (extra != null) {
                                String recvPkgName = extra.getString("KEY_PRODUCT_PKG");
                                if (recvPkgName != null) {
                                    Log.i("co-exist", "recv pkgName:" + recvPkgName + ", my pkgName:"
                                            + getActivity().getApplicationContext().getPackageName());
                                    if (!recvPkgName.equals(getActivity().getApplicationContext()
                                            .getPackageName())) {
                                        // Set before the attach checks, so a later bind still
                                        // consumes it even if this fragment skips the switch.
                                        isBindNewVPN = true;
                                        if (!TmVpnFragment.this.isDetached()
                                                && !TmVpnFragment.this.isRemoving()
                                                && TmVpnFragment.this.mConnection != null) {
                                            // already bound, so unbind first and switch to the new vpn
                                            unbindCommonService();

                                            // Runs on a new thread rather than the receiver's main
                                            // thread. switchNStartNewVPN then calls the
                                            // synchronized startTmVpnService from this thread.
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        Thread.sleep(500);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    switchNStartNewVPN();
                                                }
                                            }).start();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // === Interface for callback ===
    public interface VPNConnectedCallback {
        /**
         * Receives the connected flag from isVPNConnected(VPNConnectedCallback).
         */
        public void isConnected(boolean isConnected);
    }

    public interface ProductVPNCallback {
        /**
         * Parameter order is enable first, then connected, as checkProductVPNEnable passes them.
         */
        public void isProductEnable(boolean isEnable, boolean isConnected);
    }
}
