/*
 * Runs VPN setup for this app from a headless Fragment. It binds to an IRemoteTmVPNService
 * exported either by the package that currently owns the VPN or by this package, then forwards
 * enable, version, whitelist, feature and block requests over that binder. Starting a tunnel goes
 * through VpnService.prepare and onActivityResult, which send numbered VPN_COMMAND bundles to
 * TmVpnCommService. Cloud mode first gathers shared certificates or downloads them, and
 * downloadCertHandler finishes the start once the download reports back. The remote proxy, package
 * name, profile and token are static and shared by all instances. Binding happens in onStart and
 * unbinding in onStop, while a receiver registered from onCreate or onResume lets another product
 * request a rebind.
 */
package com.pelsavio.vpn.dryamato;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVPNStateCallback;
import com.pelsavio.vpn.common.TmVPNVersionInfo;
import com.pelsavio.vpn.common.TmVpnServiceStateCallback;
import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.demo.interfaces.impl.DrYamatoTaskImpl;
import com.pelsavio.vpn.demo.interfaces.impl.YamatoSSLClientAuthRequest;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfileManager;
import com.pelsavio.vpn.dryamato.helper.CertificateSharingHelper;
import com.pelsavio.vpn.dryamato.helper.FeaturePolicyHelper;
import com.pelsavio.vpn.dryamato.helper.ProductsGatherer;
import com.pelsavio.vpn.dryamato.helper.StatAPIHelper;
import com.pelsavio.vpn.dryamato.helper.VersionUtils;
import com.pelsavio.vpn.dryamato.helper.VpnErrorHandler;
import com.pelsavio.vpn.dryamato.wifimanager.YamatoWifiManager;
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
import java.util.ArrayList;
import java.util.List;

import org.strongswan.android.data.TrustedCertificateEntry;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.CharonVpnService;

/**
 * The fragment has no visible UI. It needs an attached Activity for nearly every method, because
 * each one reaches the application context through getActivity().
 */
public class DrYamatoVpnFragment extends Fragment {
    private static final String TAG_FRAG = DrYamatoVpnFragment.class
            .getSimpleName();
    /**
     * Filled from the application context only by createYamatoRelatedConf, and only once
     * permissions are granted and the folder exists. Until then every remote call that passes it
     * (enable, query, registerCallback) sends the empty string.
     */
    private static String packageName = "";

    /**
     * Request code used by onActivityResult(), if configuration was successful
     */
    public static final int VPN_REQ_LOCAL_CODE = 1;
    /**
     * onActivityResult sends this code to startCloudVPN. downloadCertHandler treats a message code
     * equal to any of these three request codes as a failed download.
     */
    public static final int VPN_REQ_CLOUD_CODE = 2;
    /**
     * Marks the result of the credential-install intent started by showCAInstallationDialog.
     */
    public static final int VPN_ADD_TRUST_CA_CODE = 3;
    static final int ERROR                = 0;

    /**
     * Read after a CA install to choose between a local and a cloud start. The only assignment
     * here is the one that sets CLOUD, in startCloudVpnService.
     */
    private VPN_MODE vpnMode;
    /**
     * Set by YamatoReceiver when another product asks this one to take over. onServiceConnected
     * reads it and then clears it.
     */
    private boolean isBindNewVPN = false;

    public static final String PROFILE_REQUIRES_PASSWORD = "org.strongswan.android.MainActivity.REQUIRES_PASSWORD";
    public static final String PROFILE_NAME = "org.strongswan.android.MainActivity.PROFILE_NAME";

    /**
     * Holds the profile given to startCloudVpnService. startCloudVPN, isLocalPrivateGetway,
     * downloadCertHandler and updateProductType all read it, so startCloudVpnService must run
     * before them.
     */
    private static YamatoVPNProfile yamatoVpnProfile;

    /**
     * Binder proxy set in onServiceConnected and cleared in onServiceDisconnected. Because it is
     * static, it is shared by every instance of this fragment. Most callers check it for null and
     * return a default value.
     */
    protected static IRemoteTmVPNService mRemoteVpnService;
    /**
     * mIsBound and mBoundPkgName record which package's service is bound. bindCommonService uses
     * them to unbind first when a different package is requested.
     */
    protected boolean mIsBound;
    protected TrustedCertificateEntry mUserCertEntry = null;
    private String mBoundPkgName = "";

    private YamatoReceiver yamatoRec;
    /**
     * While true, checkIfProductEnable reports false. The only code here that changes it is
     * onServiceConnected, which resets it to false after a rebind.
     */
    private boolean isAutoStarted = false;
    private VpnSqliteAdapter vsa;

    /**
     * p12Pwd and gateway are filled by decodeCertCrendital from a "gateway:password" credential
     * file. Product registration and the stats calls use them, and they stay empty until that file
     * has been read.
     */
    private String p12Pwd = "";
    private String gateway = "";
    private VpnErrorHandler errHandler;
    private FeaturePolicyHelper fph;
    /**
     * downloadCertHandler reads this flag. While it is false, every successful download result
     * starts updateProductType.
     */
    private boolean isProductRegistered = false;

    /**
     * Created lazily on the UI thread when a download starts, and dismissed by downloadCertHandler
     * for any result code.
     */
    ProgressDialog pd;
    /**
     * Set from msg.obj in downloadCertHandler. While it is null, the condition in startCloudVPN
     * always takes the download branch.
     */
    private static String token;
    public static String selectedUserCertAlias = "dev-cert";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is empty and GONE. The fragment exists only for its lifecycle callbacks and for
        // onActivityResult.
        View rootView = new View(getActivity());
        rootView.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.e(TAG_FRAG, "[onCreate] start onCreate()");

        // All singletons are built from the application context, so they can outlive this fragment
        // without holding the Activity.
        YamatoWifiManager.init(getActivity().getApplicationContext());
        fph = FeaturePolicyHelper.getInstance(getActivity().getApplicationContext());

        vsa = VpnSqliteAdapter.getInstance(getActivity().getApplicationContext());
        // Runs on every onCreate, so the column change has to tolerate a table that already has
        // it.
        vsa.alterTableColumn();
        errHandler = VpnErrorHandler.getInstance(getActivity().getApplicationContext());

        Log.d(TAG_FRAG, "[onCreate] is production mode ? " + PackageChecker.isProduction());
        // Also called from onResume, so a permission granted later still gets the receiver
        // registered.
        createYamatoRelatedConf();
    }

    /**
     * Registers the receiver and records packageName only when the storage permissions are granted
     * and the "yamato" folder exists or can be made. Otherwise it drops any earlier registration.
     */
    private void createYamatoRelatedConf() {

        if(!PermissionUtils.isGrantedVpnRelatedPermissions(getActivity().getApplicationContext())){
            Log.d(TAG_FRAG, "Yamato without stroage permission");
            return;
        }

        File CACertFolder = new File(Environment.getExternalStorageDirectory()
                + File.separator + "yamato");
        if (makeDirectory(CACertFolder)) {

            // register the receiver only once, this is also called from onResume()
            if (yamatoRec == null) {

                yamatoRec = new YamatoReceiver();

                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction("com.pelsavio.vpn.BIND_NEW_VPN");

                // Registered on the application context. Every unregisterReceiver call in this
                // class must use that same context.
                getActivity().getApplicationContext().registerReceiver(
                                yamatoRec, iFilter);
            }

            packageName = getActivity().getApplicationContext()
                    .getPackageName();
            Log.d(TAG_FRAG, "TmVPN module version : " + VersionInfo.getFullVerString());
            Log.d(TAG_FRAG, "TmVpnFragment onCreate");

        } else {
            // Covers a folder that goes missing after an earlier successful call. The receiver is
            // unregistered and the field is cleared, so a later success registers it again.
            if (yamatoRec != null) {
                getActivity().getApplicationContext().unregisterReceiver(yamatoRec);
            }
            yamatoRec = null;
            Log.d(TAG_FRAG, "Yamato Folder not existed");
        }
    }

    /**
     * Started when the remote service reports state 0 or 3.
     */
    private void startWatchDog() {

        Intent service = new Intent(getActivity().getApplicationContext(), TmVpnWatchdogService.class);

        getActivity().getApplicationContext().startService(service);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG_FRAG, "onDestroy");

        // Unregisters through the same application context used when registering.
        if(yamatoRec != null) {
            getActivity().getApplicationContext().unregisterReceiver(
                    yamatoRec);
        }

    }

    /**
     * Broadcasts a product-disconnected action with mode 0. Every enableProductVPN overload sends
     * it after a disable request and before reloadNGX.
     */
    public void check2StopService() {

        Intent gIntent = new Intent();

        gIntent.setAction("com.pelsavio.vpn.disable.product.VPN_DISCONNECTED");
        gIntent.putExtra("KEY_DYYAMATO_START_VPN_MODE", 0);
        getActivity().getApplicationContext().sendBroadcast(gIntent);

    }

    /**
     * Command 7 carries the requested mode under KEY_VPN_MODE. TmVpnCommService interprets both
     * values.
     */
    public void hybirdModeExchange(int mode) {

        Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
        Bundle bundle = new Bundle();

        bundle.putInt("VPN_COMMAND", 7);
        bundle.putInt("KEY_VPN_MODE", mode);

        intent.putExtras(bundle);
        getActivity().getApplicationContext().startService(intent);

    }

    /**
     * Sends command 6 to TmVpnCommService, with no other extras.
     */
    public void reloadProductVPN() {

        Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
        Bundle bundle = new Bundle();

        bundle.putInt("VPN_COMMAND", 6);

        intent.putExtras(bundle);
        getActivity().getApplicationContext().startService(intent);
    }

    /**
     * Enables or disables this package's product VPN under the given version, broadcasts a
     * disconnect when disabling, then reloads NGX. It returns false only when one of these calls
     * throws. When no service is bound it returns true without calling anything.
     */
    public boolean enableProductVPN(String version, boolean status) {

        if (mRemoteVpnService != null) {
            try {
                mRemoteVpnService.enableProductVPN(packageName, status, version);

                if(!status) {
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

        return true;

    }

    /**
     * Same sequence as the version overload, but the caller names the package, so one product's
     * entry can be toggled for another.
     */
    public boolean enableProductVPN4Test(String pkg, String version, boolean status) {

        if (mRemoteVpnService != null) {
            try {
                mRemoteVpnService.enableProductVPN(pkg, status, version);

                if(!status) {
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

        return true;
    }

    /**
     * Uses this build's full version string. Unlike the version overload, it returns false when no
     * service is bound as well as on any exception.
     */
    public boolean enableProductVPN(boolean status) {

        if (mRemoteVpnService != null) {
            try {
                mRemoteVpnService.enableProductVPN(packageName, status, VersionInfo.getFullVerString());

                if(!status) {
                    check2StopService();
                }

                mRemoteVpnService.reloadNGX();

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
     * Passes a feature bitmask through enableProductVPNFeatures instead of the plain enable call.
     * The same disable broadcast and NGX reload follow.
     */
    public boolean enableProductVPN(boolean status, int features) {

        if (mRemoteVpnService != null) {
            try {
                mRemoteVpnService.enableProductVPNFeatures(packageName, status, VersionInfo.getFullVerString(), features);

                if(!status) {
                    check2StopService();
                }

                mRemoteVpnService.reloadNGX();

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
     * Writes only the local database row for packageName and makes no remote call. The local
     * variable hides the vsa field.
     */
    public void setProductVpnMode(boolean status) {
        VpnSqliteAdapter vsa = VpnSqliteAdapter.getInstance(getActivity().getApplicationContext());
        vsa.updateProductVPNMode(packageName, status);
    }

    /**
     * Returns false when unbound, on a remote error and when the product is disabled, so false
     * alone does not tell these apart.
     */
    public boolean isProductVPNEnable4Test(String pkg) {

        try {
            if(mRemoteVpnService==null) {
                Log.e(TAG_FRAG, "mRemoteVpnService is null!!");

                return false;
            }

            return mRemoteVpnService.isProductVPNEnable(pkg);

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same query for this package's own packageName.
     */
    public boolean isProductVPNEnable() {

        try {

            if(mRemoteVpnService==null) {
                Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
                return false;
            }

            return mRemoteVpnService.isProductVPNEnable(packageName);

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The app's listener. onServiceConnected gives it the binder and state 0. notifyChange
     * forwards states only while it is set.
     */
    private TmVpnServiceStateCallback vpnStateCb;

    public void registerVPNStateCallback(TmVpnServiceStateCallback vpnStateCb) {
        this.vpnStateCb = vpnStateCb;
    }

    /**
     * Copies the profile's id, username, password and name into a Bundle, with the name stored
     * under PROFILE_NAME.
     */
    public Bundle getBundleVpnProfile(VpnProfile prof) {
        Bundle bundle = new Bundle();
        bundle.putLong("_id", prof.getId());
        bundle.putString("username", prof.getUsername());
        bundle.putString("password", prof.getPassword());
        bundle.putString(PROFILE_NAME, prof.getName());

        return bundle;
    }

    public void stopCharonVPNService() {
        Log.d(TAG_FRAG, "stopCharonVPNService");

        Intent intent = new Intent(getActivity().getApplicationContext(), TmVpnCommService.class);
        Bundle bundle = new Bundle();

        // Command 3 asks TmVpnCommService to stop the tunnel.
        bundle.putInt("VPN_COMMAND", 3);

        intent.putExtras(bundle);
        getActivity().getApplicationContext().startService(intent);

    }

    public void startCharonVPNService() {

    }

    /**
     * Returns false both when unbound and when the remote call fails.
     */
    public boolean isVPNConnected() {

        Log.d(TAG_FRAG, ">>> isVPNConnected <<<");

        try {
            if(mRemoteVpnService == null) {
                Log.e(TAG_FRAG, "mRemoteVpnService is null!!");

                return false;
            }

            return mRemoteVpnService.isVpnConnected();

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Synchronized, because onStart, switchNStartNewVPN and the remote state-2 callback can all
     * call it. It resets the database state, reads the VPN owner and whether any product is in
     * use, then registers a YamatoVPN callback and asks for status. The callback decides which
     * package's service to bind.
     */
    private synchronized void checkProductVPNStatusAndBindTmServ() {

        Log.d(TAG_FRAG, ">>> checkProductVPNStatusAndBindTmServ <<<");

        if(!PermissionUtils.isGrantedVpnRelatedPermissions(getActivity().getApplicationContext())){
            Log.d(TAG_FRAG, "should not bind tmvpnservice, due to without permission");
            return;
        }

        try {

            VpnSqliteAdapter vsa = VpnSqliteAdapter.getInstance(getActivity().getApplicationContext());
            DBStateManager dbstateManager = new DBStateManager(getActivity().getApplicationContext());
            VpnSqliteAdapter.ProductInfo pInfo = vsa.getVPNOwner();
            // The owner is read before this reset, but isAnyProductInUse runs after it and sees
            // the reset state.
            dbstateManager.resetDBStateByCheckingRunningProcess();

            final boolean isAnyProductOn = vsa.isAnyProductInUse();

            Log.e(TAG_FRAG, "isAnyProductOn:" + isAnyProductOn + " isBindNewVPN:" + String.valueOf(isBindNewVPN));
            Log.e(TAG_FRAG, "Owner:" + pInfo);

            // A final copy is needed so the anonymous callback can capture the owner.
            final VpnSqliteAdapter.ProductInfo pinfo = pInfo;

            YamatoVPN.setFragmentCallback(new YamatoVPN.VPNCallback() {

                @Override
                public void result(final boolean vpnEnable, final boolean productEnable) {

                    try {

                        Log.d(TAG_FRAG, "before enable/disable status --- callback product enable : " + productEnable + " , vpn : " + vpnEnable);

                        boolean isBind = false;

                        // Binds to an existing host only when the VPN is enabled and some product
                        // is in use. Example: with both flags true and a cloud-mode owner package
                        // X, it binds X. With a non-cloud owner, it binds this package instead.
                        if(vpnEnable && isAnyProductOn) {

                            if(pinfo == null) {
                                isBind = false;
                            } else {

                                /* an owner not in cloud mode is replaced by this package's own service */

                                String pkgName = pinfo.productName;
                                String myPkgName = null;

                                if(pinfo.isCloudMode==false) {
                                    myPkgName = getActivity().getApplicationContext().getPackageName();
                                    pkgName = myPkgName;
                                    Log.e(TAG_FRAG, "bind new cloud vpn pkgname: " + pkgName);
                                } else {
                                    Log.e(TAG_FRAG, "bind existing vpn pkgname: " + pinfo.productName);
                                }

                                isBind = bindCommonService(pkgName);
                            }

                        } else {
                            isBind = false;
                        }

                        // Reached when the host conditions fail or when binding the host fails. It
                        // starts this package's own TmVpnCommService explicitly and binds it, so a
                        // service is always attempted.
                        if (!isBind) {

                            Log.e(TAG_FRAG, "no vpn host or switch new version ");
                            /* no vpn or disabled vpn, then start own vpn service */
                            Intent ownIntent = new Intent(getActivity().getApplicationContext(),TmVpnCommService.class);

                            ownIntent.setPackage(getActivity().getApplicationContext()
                                    .getPackageName());
                            getActivity().startService(ownIntent);

                            String pkgName = getActivity().getApplicationContext().getPackageName();

                            bindCommonService(pkgName);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // The per-call callback is null. The binding logic lives in the fragment callback
            // registered just above.
            YamatoVPN.getStatus(getActivity().getApplicationContext(), null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true whenever the VPN is connected, whatever the product's enable flag says. It
     * returns false while isAutoStarted is set, when unbound, or on a remote error.
     */
    private boolean checkIfProductEnable() {

        try {
            if(isAutoStarted) {
                return false;
            }

            if(mRemoteVpnService==null) {
                Log.e(TAG_FRAG, "mRemoteVpnService is null!!");
                return false;
            }

            if(isVPNConnected() && mRemoteVpnService.isProductVPNEnable(packageName)) {
                Log.d(TAG_FRAG, ">>> vpn connected and product enable <<<");
                return true;

            } else if (isVPNConnected() && !mRemoteVpnService.isProductVPNEnable(packageName)) {

                Log.d(TAG_FRAG, ">>> vpn connected but product not enable <<<");
                return true;
            }


        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean isOSSupportVPN() {

        // Delegates entirely to PackageChecker's check for VPN components on this device.
        if (PackageChecker.isVPNComponentsExist(getActivity().getApplicationContext())) {

            return true;

        }

        return false;

    }

    /**
     * Return codes: 0 means consent or start was triggered, 1 means the OS lacks VPN components, 2
     * means a proxy or hotspot is active, and 3 means a VPN is already connected. Example: with a
     * Wi-Fi hotspot on, it sends the proxy notification and returns 2.
     */
    public int startLocalVpnService() {

        Log.d(TAG_FRAG, ">>> startLocalVpnService <<<");

        if(!isOSSupportVPN()) {
            return 1;
        }

        if(ProxyUtils.isProxyOrHotsportUsed(getActivity().getApplicationContext())) {

            Log.d(TAG_FRAG, "DISABLE VPN due to proxy enabled");

            // The notification goes out before the hotspot check, so both the proxy case and the
            // hotspot case send it and both return 2.
            NotificationManager.sendProxyEnabledNotification(getActivity().getApplicationContext());

            if (ProxyUtils.isWifiAPEnable(getActivity().getApplicationContext()))
            {
                Log.d(TAG_FRAG, "unable to start vpn because hotspot is enable");

                return 2;
            }

            Log.d(TAG_FRAG, "unable to start vpn because proxy is enable");

            return 2;
        }

        if(checkIfProductEnable()) {
            return 3;
        }

        Log.d(TAG_FRAG, "start local vpn service");

        // Either shows the consent screen or goes straight to onActivityResult, which sends
        // command 1.
        setupLocalTUN();

        return 0;

    }

    /**
     * Passes false to setConflictFeaturesDisable and swallows any failure. startCloudVpnService
     * calls it before writing the product mode.
     */
    private void setLocalConflictFeaturesOff() {
        try {

            FeaturePolicyHelper fph = FeaturePolicyHelper.getInstance(getActivity().getApplicationContext());
            fph.setConflictFeaturesDisable(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupCloudTUN() {

        Log.d(TAG_FRAG, "setupCloudTUN");

        // prepare returns an Intent while user consent is still needed. The result then reaches
        // the Activity, which must forward it to this fragment. When prepare returns null,
        // onActivityResult is called directly with RESULT_OK, so startCloudVPN runs synchronously.
        try {
            // prepare VPN
            Intent intent = VpnService.prepare(getActivity());
            if (intent != null) {
                Log.d(TAG_FRAG, "act class name: "
                        + getActivity().getClass().getName());
                getActivity().startActivityForResult(intent, VPN_REQ_CLOUD_CODE);
            } else {
                Log.d(TAG_FRAG, "intent == null");
                onActivityResult(VPN_REQ_CLOUD_CODE, Activity.RESULT_OK, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setupLocalTUN() {

        Log.d(TAG_FRAG, "setupLocalTUN");

        // This prepare call sits outside the try, so an exception from it reaches the caller.
        // setupCloudTUN, by contrast, swallows such exceptions.
        Intent intent = VpnService.prepare(getActivity());

        try {
            if (intent != null) {

                Log.d(TAG_FRAG, "act class name: "
                        + getActivity().getClass().getName());
                getActivity().startActivityForResult(intent, VPN_REQ_LOCAL_CODE);
            } else {
                Log.d(TAG_FRAG, "intent == null");
                onActivityResult(VPN_REQ_LOCAL_CODE, Activity.RESULT_OK, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when unbound. It sends a version record keyed by packageName.
     */
    public void setVPNVersion(String versionInfo) {
        Log.d(TAG_FRAG, ">>> setVPNVersion <<<");

        if(mRemoteVpnService == null) {
            Log.e(TAG_FRAG, "mRemoteVpnService is null");
            return;
        }

        TmVPNVersionInfo pinfo = new TmVPNVersionInfo();
        pinfo.setPkg(packageName);
        pinfo.setVersion(versionInfo);

        try {
            mRemoteVpnService.updateTmVPNVersionInfo(pinfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null both when unbound and on a remote error.
     */
    public String getVPNVersion() {

        Log.d(TAG_FRAG, ">>> getVPNVersion <<<");

        if(mRemoteVpnService == null) {
            Log.e(TAG_FRAG, "mRemoteVpnService is null");
            return null;
        }

        try {
            return mRemoteVpnService.getTmCommVersionInfo(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.i(TAG_FRAG, ">>> onActivityResult request[" + requestCode + "] result[" + resultCode + "] <<<");

        // handle user permission response
        if (resultCode == Activity.RESULT_OK) {
        	
        	// callback of the CA installation
        	if ( VPN_ADD_TRUST_CA_CODE == requestCode ) {
                // Records that the CA was stored before restarting whichever mode vpnMode selects.
                PreferenceUtils.saveCAPreferences(getActivity().getApplicationContext(), "CA_STORE", true);

                if (vpnMode == VPN_MODE.LOCAL) {

                    startLocalVpnService();

                    Log.d(TAG_FRAG, "onActivityResult [onActivityResult [setupCloudTUN]");

                } else {
                    Log.d(TAG_FRAG, "onActivityResult [setupCloudTUN]");

                    setupCloudTUN();
                }

    		}
            else if ( VPN_REQ_CLOUD_CODE == requestCode ) {

                startCloudVPN();
    		}

            else if(VPN_REQ_LOCAL_CODE == requestCode) {
                Log.d(TAG_FRAG, "VPN_REQ_LOCAL_CODE");
                startLocalVPN();
            }
        }
    }

    /**
     * Picks one of three paths. A private gateway sends code 1 straight to the handler. Missing
     * certificates or a null token start a download and show a dialog. Otherwise code 0 goes to
     * the handler's success path. Any exception is logged and swallowed.
     */
    public void startCloudVPN() {


        Log.d(TAG_FRAG, "startCloudVPN");

        Log.e(TAG_FRAG, "DDDDDD:" + yamatoVpnProfile);

        try {

            if( yamatoVpnProfile == null) {
                Log.e(TAG_FRAG, "Yamato Profile should not be NULL!!");
                return;
            }

            Log.e(TAG_FRAG, "==================> gateWay:" + yamatoVpnProfile.getGateway() + " productType:" + yamatoVpnProfile.productType);

            errHandler.printAllErrorCodes();

            if(isLocalPrivateGetway()) {

                Log.d(TAG_FRAG, "private gateway");
                downloadCertHandler.sendEmptyMessage(1);

            } else if(!isLocalPrivateGetway() && !YamatoCertManager.isAllCertsExistByGateway(getActivity().getApplicationContext(),yamatoVpnProfile.certServerURL) || token == null) {

                Log.d(TAG_FRAG, "Public Gateway || Certificates need to download");

                DrYamatoTaskImpl impl = new DrYamatoTaskImpl();

                yamatoVpnProfile.isMuMode = true;

                yamatoVpnProfile.token = "utifwXmP3iUKG1CQkp5kQChHWJf6sOfJbH8XmSkBum7oWTSPk7nlciER8NQK6l/q4sPO2fGRdG0CDjM00AgtbRUrpG4/+LEYEHvsa52TqBEKpxqiAdlmr2RdgV1jD7l5Axh9L0jP1/oj/YXB3RQtQFuVf79hUY16L6jrspK6RjAli+aFPGCKavo2TvbFSuZPby3SNwAyFg4ZX5Y/PVRqXUNmldOaNhM2IQhC1BQfrrM=";
                yamatoVpnProfile.isMuMode = true;

                // The download reports back by sending messages to downloadCertHandler, which
                // carries the start forward from there.
                impl.downloadCerts( getActivity().getApplicationContext(),
                        downloadCertHandler,
                        yamatoVpnProfile);

                // The dialog is shown on the UI thread and reused between calls. The isShowing
                // check stops a second show while one is visible.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(pd == null) {
                            pd = new ProgressDialog(getActivity());
                        }

                        if(!pd.isShowing()) {
                            pd.setMessage("Download Certificates....");
                            pd.show();
                        }

                    }
                });

            } else {
                Log.d(TAG_FRAG, "something else, certificate is exist");
                // Code 0 matches none of the failure codes, so the handler goes on to start the
                // cloud tunnel.
                downloadCertHandler.sendEmptyMessage(0);

            }

            return;

        } catch (Exception e) {
            Log.e(TAG_FRAG, e.toString());
        }

        return;
    }

    private boolean isCloudSupportLocal() {

        FeaturePolicyHelper fph = FeaturePolicyHelper.getInstance((getActivity().getApplicationContext()));
        return fph.isCloudSupportedLocal();
    }

    private boolean isLocalPrivateGetway() {

        try {

            if (yamatoVpnProfile != null
                    && yamatoVpnProfile.getGateway() != null) {
                if (yamatoVpnProfile.getGateway().startsWith("10.")
                        || yamatoVpnProfile.getGateway()
                        .startsWith("192.168")) {
                    Log.d(TAG_FRAG, "local gateway");
                    return true;
                } else {

                    Log.d(TAG_FRAG, "public gateway");
                }
            }

        } catch (Exception ex) {
            Log.e(TAG_FRAG, ex.toString());
            Log.e(TAG_FRAG, ex.getMessage());
        }

        Log.d(TAG_FRAG, "result:" + false);

        return false;
    }

    /**
     * Created without an explicit Looper, so it uses the looper of the thread that constructs the
     * fragment. Each message's code is forwarded to callbackHandler and the dialog is closed.
     * Codes 1, 2 and 3 stop there. Any other code goes on to build and send command 2.
     */
    private final Handler downloadCertHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {


            // The token changes only when the message carries an object, so an empty message keeps
            // the earlier token.
            if(msg.obj != null) {
                token = (String)msg.obj;
            }

            Log.e(TAG_FRAG, "default case");
            Log.d(TAG_FRAG, ">>>>> SERVER RESPONSE: code " + msg.what);

            if(callbackHandler!=null) {
                callbackHandler.sendEmptyMessage(msg.what);
            }

            if (pd != null) {
                pd.dismiss();
            }

            if (msg.what == VPN_REQ_CLOUD_CODE
                    || msg.what == VPN_ADD_TRUST_CA_CODE
                    || msg.what == VPN_REQ_LOCAL_CODE) {
                Log.d(TAG_FRAG, "download certificat fails, ERROR : " + msg.what);
                return;

            } else {

                Log.e(TAG_FRAG, "set vpn gateway: " + yamatoVpnProfile.getGateway());

                // Must run before updateProductType, because it fills the gateway and p12Pwd
                // fields that are passed next.
                decodeCertCrendital();

                if(isProductRegistered == false) {
                    Log.d(TAG_FRAG, "register new products");
                    // Registration runs on its own thread after a delay, so the cloud intent below
                    // is sent before it finishes.
                    updateProductType(gateway, p12Pwd, DrYamatoTaskImpl.deviceToken);
                } else {
                    Log.d(TAG_FRAG, "already registerted, API is no needs.");
                }

                Log.d(TAG_FRAG, "yamatoVpnProfile.getGateway():" + yamatoVpnProfile.getGateway());

                Intent cloudIntent = new Intent(getActivity().getApplicationContext(),
                        TmVpnCommService.class);

                Bundle cloudBundle = new Bundle();

                cloudBundle.putInt("VPN_COMMAND", 2);

                cloudBundle.putString("KEY_VPN_GATEWAY",
                        yamatoVpnProfile.getGateway());

                // The password comes from DrYamatoTaskImpl's static field, not from the p12Pwd
                // field decoded above.
                cloudBundle.putString("KEY_VPN_CERT_P12_PWD", DrYamatoTaskImpl.p12Pwd
                        );

                cloudBundle.putString("KEY_VPN_NAME",
                        yamatoVpnProfile.vpnName);

                cloudBundle.putString(
                        "KEY_VPN_DEVICE_TOKEN",
                        yamatoVpnProfile.token);

                cloudBundle.putString(
                        "KEY_VPN_DEVICE_SECRET",
                        yamatoVpnProfile.secret);

                cloudBundle.putString(
                        "KEY_VPN_DEVICE_ACCOUNT",
                        yamatoVpnProfile.account);

                // Read fresh from FeaturePolicyHelper each time a start command is built.
                cloudBundle.putBoolean("KEY_VPN_CLOUD_SUPPORT_LOCAL", isCloudSupportLocal());

                cloudIntent.putExtras(cloudBundle);

                // putExtras has already copied this key from the bundle, so this sets the same
                // gateway value again.
                cloudIntent.putExtra(
                        "KEY_VPN_GATEWAY",
                        yamatoVpnProfile.getGateway());

                getActivity().getApplicationContext().startService(cloudIntent);

            }

        }

    };

    /**
     * Reads the shared credential file and splits it on ":". Example: "host:pw" gives gateway
     * "host" and p12Pwd "pw". With more colons only the first two parts are used. Fewer than two
     * parts, or any exception, leaves both fields unchanged.
     */
    private void decodeCertCrendital() {

        try {

            String certCredntialFile = YamatoCertManager.getShareFileName(getActivity().getApplicationContext(),
                    YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL);
            Log.d(TAG_FRAG, "cert crendential file: " + certCredntialFile);

            String certFileContent = YamatoCertManager.readFile(getActivity().getApplicationContext(),certCredntialFile);
            Log.d(TAG_FRAG, "cert crendential file content read");

            String result[] = certFileContent.split(":");

            if(result!=null && result.length > 1) {
                gateway = result[0];
                p12Pwd = result[1];
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on a new thread so that the sleep and the network requests stay off the caller's
     * thread.
     */
    private void updateProductType(final String gateway, final String p12Pwd, final String token) {

        final Context appContext = getActivity().getApplicationContext();


        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Waits three seconds before checking for the certificates of this gateway.
                    Thread.sleep(3000);

                    // If the gateway is not a key of vpnProfileMap, get returns null and the
                    // resulting exception is caught below, which skips registration.
                    String certServerURL = YamatoVPNProfileManager.vpnProfileMap.get(gateway).certServerURL;

                    if(YamatoCertManager.isAllCertsExistByGateway(appContext,certServerURL)) {

                        ArrayList<String> productTypes = new ArrayList<String>();
                        productTypes.add(String.valueOf(yamatoVpnProfile.productType));

                        YamatoSSLClientAuthRequest request = YamatoSSLClientAuthRequest.getInstance
                                (appContext);

                        // register runs before updateProductType, and both use the same single
                        // product code.
                        request.register(token,p12Pwd,gateway,String.valueOf(yamatoVpnProfile.productType));
                        request.updateProductType(productTypes, gateway, p12Pwd);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    public void startLocalVPN() {

        Log.d(TAG_FRAG, "startLocalVPN");

        Intent localIntent = new Intent(getActivity().getApplicationContext(),
                TmVpnCommService.class);

        Bundle localBundle = new Bundle();

        // Command 1 starts the local tunnel in TmVpnCommService, with no further extras.
        localBundle.putInt("VPN_COMMAND", 1);

        localIntent.putExtras(localBundle);

        getActivity().getApplicationContext().startService(localIntent);

    }

    /**
     * Binds the service that a package exports under the action pkgName plus
     * ".SHARE_COMMON_SERVICE". Example: "a.b" gives "a.b.SHARE_COMMON_SERVICE", made explicit
     * first. It returns true without rebinding when that package is already bound. mIsBound
     * becomes true as soon as bindService succeeds, before onServiceConnected sets the proxy.
     */
    private boolean bindCommonService(String pkgName) {

        Log.d(TAG_FRAG, "bindCommonService pkgName: " + pkgName + " bound: "
                + mIsBound);

        // A request for a different package unbinds the current one first, so only one service is
        // bound at a time.
        if (mIsBound && !pkgName.equals(mBoundPkgName)) {

            Log.d(TAG_FRAG, "bindCommonService auto unbind previous one: "
                    + mBoundPkgName);
            unbindCommonService();

        }

        boolean isBind = true;

        if (!mIsBound) {

            Intent intent = new Intent(pkgName
                    + ".SHARE_COMMON_SERVICE");

            Intent finalIntent = PermissionUtils.createExplicitFromImplicitIntent(getActivity().getApplicationContext(),
                    intent);

            if (getActivity().getApplicationContext().bindService(finalIntent,
                    mConnection, Context.BIND_AUTO_CREATE)) {

                mIsBound = true;
                mBoundPkgName = pkgName;
                isBind = true;

            } else  {
                isBind = false;
            }


        }

        return isBind;
    }

    /**
     * Removes this package's callback while the binder is still live, then unbinds. It does
     * nothing unless a bind is recorded.
     */
    private void unbindCommonService() {

        Log.d(TAG_FRAG, "unbindCommonService bound: " + mIsBound
                + " boundPkg: " + mBoundPkgName);

        if (mConnection != null && mIsBound) {

            if (mRemoteVpnService != null) {

                try {

                    mRemoteVpnService.unregisterCallback(packageName);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            getActivity().getApplicationContext().unbindService(mConnection);
            mIsBound = false;
            mBoundPkgName = "";
        }
    }

    /**
     * On connect it wraps the binder, registers the state callback under packageName, and hands
     * the proxy plus state 0 to vpnStateCb. If a rebind was requested, it also calls
     * startCharonVPNService and clears isAutoStarted.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.d(TAG_FRAG, "onServiceConnected (mRemoteVpnService) ");
            
            mRemoteVpnService = IRemoteTmVPNService.Stub.asInterface(service);

            // asInterface returns null for a null binder. In that case no callback is registered
            // and listeners are not told.
            if(mRemoteVpnService == null) {
                return;
            }

            // We want to monitor the service for as long as we are
            // connected to it.
            try {

                mRemoteVpnService.registerCallback(packageName,
                        RemoteTmVpnStateCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (vpnStateCb != null) {

                vpnStateCb.tmVpnServiceReady(mRemoteVpnService);
                vpnStateCb.vpnServiceStateChange(0);

            } else {
                Log.e(TAG_FRAG, "vpnStateCb is null!!!");
            }

            if(isBindNewVPN) {

                Log.e(TAG_FRAG, "isBindNewVPN : true");
                startCharonVPNService();
                isAutoStarted = false;

            } else {
                Log.e(TAG_FRAG, "isBindNewVPN : false");
            }

            // Cleared whether or not a rebind was pending, so one request is consumed by one
            // connection.
            isBindNewVPN = false;

        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            Log.d(TAG_FRAG, "onServiceDisconnected");
            // Android calls this when the service's process dies, not after unbindService.
            mRemoteVpnService = null;
        }

    };

    /**
     * The remote service calls this through the binder. State 2 re-runs the bind check, 0 or 3
     * start the watchdog, and 4 or 5 may record the device as unsupported. All of this, and the
     * forwarding, happens only while vpnStateCb is set.
     */
    private final TmVPNStateCallback.Stub RemoteTmVpnStateCallback = new TmVPNStateCallback.Stub() {

        @Override
        public void notifyError(int errorCode) throws RemoteException {
        }

        @Override
        public void notifyChange(int state) throws RemoteException {

            Log.d(TAG_FRAG, " >>>> state : " + state);

            if (vpnStateCb != null) {

                if (state == 2) {
                    try {
                        checkProductVPNStatusAndBindTmServ();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (state == 0
                        || state == 3) {

                    Log.d(TAG_FRAG, "vpn connected ! start watch dog");
                    startWatchDog();

                } else if (state == 5
                        || state == 4) {

                    // A null return means consent is already granted. The failure is then recorded
                    // as a device problem and reported. Without consent nothing is reported.
                    if (VpnService
                            .prepare(getActivity().getApplicationContext()) == null) {
                        Log.d(TAG_FRAG,
                                "device not support, need to update the shared preference");
                        Log.d(TAG_FRAG,
                                "Cloud mode with permission but VPN fails, it should feedback");
                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();

                        // Stores the module version with result code 2 in the default preferences.
                        // commit writes them synchronously.
                        editor.putString(
                                "IS_SUPPORT_VPN_MODULE_KEY", VersionInfo.getFullVerString());
                        editor.putInt("IS_SUPPORT_VPN_RESULT_KEY",
                                2);
                        editor.commit();

                        FeedbackUtils feedback = new FeedbackUtils(
                                getActivity().getApplicationContext());

                        feedback.feedbackBlockDevice(PackageChecker
                                .getMyDeviceInfo(true));

                    } else {
                        Log.d(TAG_FRAG,
                                "Cloud mode without permission but VPN fails, it shouldn't feedback");
                    }

                }

                vpnStateCb.vpnServiceStateChange(state);
            }

        }
    };


    /**
     * Fetches the root CA text from the service, converts it to bytes with the default charset,
     * and opens the system credential installer. A successful install returns with code 3, which
     * onActivityResult then handles.
     */
    public void showCAInstallationDialog() {

        Log.e(TAG_FRAG, "showCAInstallationDialog");

        try {

            if(mRemoteVpnService == null) {
                return;
            }

            byte[] rootCA = mRemoteVpnService.getRootCA().getBytes();
            Intent intent = new Intent("android.credentials.INSTALL");
            intent.putExtra("name", "Example Trust CA");
            intent.putExtra("CERT", rootCA);
            getActivity().startActivityForResult(intent,
                    VPN_ADD_TRUST_CA_CODE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only for package names containing "directpass", ignoring case, it parses vpnInfo and sends
     * the server URL, locale and guid to nginx. A parse that returns null or fails makes the
     * result false. The VPN is still enabled in every case.
     */
    public boolean enableProductVPN(boolean status, String vpnInfo) {

        boolean enableVPN = true;
        boolean updateNGXConfig = true;

        if(vpnInfo !=null && packageName!=null && packageName.toLowerCase().contains("directpass")) {

            try {

                VpnInfoParser.DynamicDirectPassInfo info = VpnInfoParser.getDirectPassInfo(vpnInfo);

                if(info!=null) {
                    mRemoteVpnService.setNginxConf(info.serverURL,info.locale,info.guid);
                    updateNGXConfig = true;
                } else {
                    updateNGXConfig = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                updateNGXConfig = false;
            }
        }

        // Example: status true with unparsable info enables the VPN but returns false, because
        // updateNGXConfig is false.
        enableVPN = enableProductVPN(status);

        if(!enableVPN || !updateNGXConfig) {
            return false;
        }

        return true;
    }

    /**
     * Marks the CA as stored, enables the product VPN, then rebinds. YamatoReceiver calls it from
     * a background thread.
     */
    public void switchNStartNewVPN() {

        Log.e(TAG_FRAG, "switchNStartNewVPN");

        PreferenceUtils.saveCAPreferences(getActivity().getApplicationContext(), "CA_STORE", true);
        enableProductVPN(true);

        try {
            checkProductVPNStatusAndBindTmServ();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Receives the product flag first and the connection state second.
     */
    public interface ProductVPNCallback {
        void isProductEnable(boolean enable, boolean vpnStatus);
    }

    /**
     * The callback runs only when a service is bound. Otherwise only a log line is written.
     * RemoteException reaches the caller.
     */
    public static void checkProductVPNEnable(ProductVPNCallback callback) throws RemoteException {
        if(mRemoteVpnService != null) {

            boolean vpnStatus = mRemoteVpnService.isVpnConnected();

            boolean productVPN = mRemoteVpnService.isProductVPNEnable(packageName);
            callback.isProductEnable(productVPN,vpnStatus);

        } else {
            Log.e(TAG_FRAG, "remote service is null");
        }
    }


    public interface VPNConnectedCallback {
        void isConnected(boolean isConnected);
    }

    /**
     * Queries the service before checking the callback, so a null callback still costs one remote
     * call.
     */
    public void isVPNConnected(VPNConnectedCallback callback) throws RemoteException {

        if(mRemoteVpnService != null) {
            boolean isConnected = mRemoteVpnService.isVpnConnected();
            if(callback != null) {
                callback.isConnected(isConnected);
            } else {
                return;
            }
        } else {
            Log.e(TAG_FRAG, "remote sericvce is null");
        }
    }

    /**
     * LOCAL and CLOUD choose, after a CA install, whether to restart the local or the cloud path.
     */
    public enum VPN_MODE {
        LOCAL, CLOUD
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
        // Re-running this lets a receiver register once permissions or the folder become available
        // after onCreate.
        createYamatoRelatedConf();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG_FRAG, "onStart");

        try {
            // Binding happens on each start. onStop unbinds, so the two must stay paired.
            checkProductVPNStatusAndBindTmServ();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The results of these permission checks are not used here.
        PermissionUtils.isGrantedVpnRelatedPermissions(getActivity().getApplicationContext());

        PermissionUtils.checkPermission(getActivity().getApplicationContext(),
                "android.permission.WRITE_EXTERNAL_STORAGE");

        PermissionUtils.checkSelfPermission(getActivity().getApplicationContext(),
                "android.permission.WRITE_EXTERNAL_STORAGE");

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG_FRAG, "onStop");
        // Unbinding here ends the binder link while the fragment is stopped. The static proxy is
        // not cleared by this call.
        unbindCommonService();

    }

    /**
     * Does nothing when unbound and logs remote errors.
     */
    public void enableWhiteList(boolean enable) {

        if(mRemoteVpnService == null) {
            Log.e(TAG_FRAG, "mRemoteVpnService is null");
            return;
        }

        try {
            mRemoteVpnService.enableWhiteList(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * mkdir creates only the last path segment, so it returns false if the parent is missing or
     * creation fails.
     */
    private boolean makeDirectory(File directory) {

        if (directory.exists()) {
            return true;
        }

        return directory.mkdir();
    }

    /**
     * Compares the service's root CA bytes against the installed certificates. It returns false
     * when unbound or on a remote error.
     */
    public boolean isTrustedCertExist() {

        Log.e(TAG_FRAG, "isTrustedCertExist");

        if(mRemoteVpnService == null) {
            return false;
        }

        boolean isExist = false;

        try {
            byte[] cert = mRemoteVpnService.getRootCA().getBytes();
            isExist = PackageChecker.isTrustedCertExist(cert);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if(isExist) {
            Log.d(TAG_FRAG, "yamato rootCA already exist");
        } else {
            Log.d(TAG_FRAG, "yamato rootCA not exist");
        }

        return isExist;

    }

    /**
     * Records this package with the given product code in ProductsGatherer.
     */
    public void updateProductPackage(int productCode) {
        ProductsGatherer pg = new ProductsGatherer(getActivity().getApplicationContext());
        pg.addProductCode(getActivity().getApplicationContext().getPackageName(),productCode);
    }

    /**
     * Receives each download result code from downloadCertHandler while it is set.
     */
    private Handler callbackHandler;

    public void registerHandler(Handler handler) {
        this.callbackHandler = handler;
    }

    public void unregisterHanlder() {
    }

    VpnSqliteAdapter.ProductInfo ownerInfo = null;

    /**
     * Returns 1 for a null profile. Otherwise it returns 0 at once, and the actual start happens
     * later in the YamatoVPN status callback. It stores the profile, gathers missing certificates,
     * turns conflicting local features off and marks the product as cloud mode before asking for
     * status.
     */
    public int startCloudVpnService(final YamatoVPNProfile vpnProfile,long cacheInterval, int cacheThreshold) {

        Log.d(TAG_FRAG, ">>>>> startCloudVpnService");

        if(vpnProfile==null) {
            Log.e(TAG_FRAG, "should given vpn gateway");
            return 1;
        }

        vpnMode = VPN_MODE.CLOUD;

        yamatoVpnProfile = vpnProfile;
        if(yamatoVpnProfile.vpnName==null) {
            // Gives the profile a default name when none was set, because it is sent as
            // KEY_VPN_NAME.
            yamatoVpnProfile.vpnName = "YAMATO TEST APP";
        }

        final VpnSqliteAdapter vsa = VpnSqliteAdapter.getInstance(getActivity().getApplicationContext());

        updateProductPackage(yamatoVpnProfile.productType);

        // Tries the current owner's shared certificates first, then each cloud-mode product with
        // features above zero, and stops once all are present. Example: if the owner's share is
        // incomplete and the second cloud product completes it, the loop ends there.
        if (!YamatoCertManager.isAllCertsExistByPkgName(getActivity().getApplicationContext())) {

            final CertificateSharingHelper certHelper = CertificateSharingHelper.getInstance(getActivity().getApplicationContext());

            ownerInfo = vsa.getVPNOwner();

            /* try to get the certificates shared by the current VPN owner */

            if(ownerInfo!=null) {
                certHelper.getSharingCertificates(ownerInfo.productName);
                Log.d(TAG_FRAG, "getShare certificate saved and get shared credential for two way auth");
                // The owner's share also provides the credential file, so gateway and p12Pwd can
                // be filled here.
                decodeCertCrendital();
            }

            /* still missing: try the other cloud mode products with enabled features */

            if (!YamatoCertManager.isAllCertsExistByPkgName(getActivity().getApplicationContext())) {

                List<VpnSqliteAdapter.ProductInfo> plist = vsa.getProductList();
                String pkgName = null;

                for(VpnSqliteAdapter.ProductInfo p : plist) {

                    if (p.isCloudMode && p.features > 0) {

                        pkgName = p.productName;
                        certHelper.getSharingCertificates(pkgName);

                        if(YamatoCertManager.isAllCertsExistByPkgName(getActivity().getApplicationContext())) {
                            break;
                        }

                    }
                }
            }
        }

        ProductsGatherer pg = new ProductsGatherer(getActivity().getApplicationContext());
        pg.addProductCode(getActivity().getApplicationContext().getPackageName(),vpnProfile.productType);

        final FeaturePolicyHelper fph = FeaturePolicyHelper.getInstance(
                        getActivity().getApplicationContext());

        // The local database is updated before the status query, so the callback sees this product
        // in cloud mode.
        setLocalConflictFeaturesOff();
        setProductVpnMode(true);

        YamatoVPN.getStatus(getActivity().getApplicationContext(), new YamatoVPN.VPNCallback() {

            @Override
            public void result(boolean service_status, boolean mode_status) {

                Log.e(TAG_FRAG, "vpn:" + service_status + ", product:" + mode_status);

                // These two values are only logged. The branches below call fph again.
                boolean isAnyLocal = fph.isAnyLocalProducstEnabled();
                boolean isAnyCloud = fph.isAnyCloudProductsEnabled();

                Log.d(TAG_FRAG, "isAny Local:" + isAnyLocal + ", isAny Cloud:" + isAnyCloud);

                // VPN service not running, set up the cloud VPN
                if(!service_status ) {

                    Log.d(TAG_FRAG, ">>>[startCloudVpnService] <<<");

                    if(vpnProfile == null || vpnProfile.getGateway()==null) {
                        Log.e(TAG_FRAG, "profile gateway is empty");
                        return;
                    }

                    if (fph.isAnyLocalProducstEnabled() && !isTrustedCertExist()) {

                        showCAInstallationDialog();
                        return;

                    } else {

                        Log.d(TAG_FRAG, "start cloud vpn service");

                        if(CharonVpnService.isSDKSupport()) {
                            setupCloudTUN();
                        }
                        return;

                    }

                } else {

                    // With a VPN already running, the cloud tunnel is set up when a local-mode
                    // product hosts it, when features conflict, or when compareVpnOwner picks this
                    // build. Otherwise nothing more happens.
                    if(!fph.isCloudModeHost()) {

                        Log.d(TAG_FRAG, "detect local mode is host, [start cloud mode and clean conflict featuers]");
                        setupCloudTUN();
                        return;

                    } else if(fph.isFeaturesConflict()) {

                        Log.d(TAG_FRAG, "features conflict, setup cloud vpn");
                        setupCloudTUN();
                        return;

                    } else {

                        VersionUtils vu = VersionUtils.getInstance(getActivity().getApplicationContext());

                        if(vu.compareVpnOwner(getActivity().getApplicationContext().getPackageName(),
                                            VersionInfo.getFullVerString())) {
                            Log.d(TAG_FRAG, "ExChange to the latest version VPN");
                            setupCloudTUN();
                            return;

                        } else {

                            Log.d(TAG_FRAG, "local/cloud are all enabled, just enabled cloud features");

                        }

                    }

                }

            }
        });

        return 0;
    }

    /**
     * Tests bit 0x8 of the combined features. Example: 12 (binary 1100) gives true and 4 gives
     * false.
     */
    private boolean isLaunchFeaturesConflict() {

        FeaturePolicyHelper fph = FeaturePolicyHelper.getInstance((getActivity().getApplicationContext()));
        int value = fph.getAllFeatures();

        if ((value & 8) > 0) {
            return true;
        } else {
            return false;
        }

    }

    public void updateFeatures(int features, int productType) {

        Log.d(TAG_FRAG, "updateFeatures:" + features + " productCode:" + productType);

        try {
            // Not null-checked. An unbound service throws a NullPointerException, which the catch
            // below absorbs.
            mRemoteVpnService.requestFeatureAPI(features, productType);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the gateway and p12Pwd fields, which stay empty until decodeCertCrendital has read a
     * credential file.
     */
    public StatAPIHelper.ProductStatsResultObject getProductStatsByProduct(int productCode) {

        StatAPIHelper api = new StatAPIHelper(getActivity().getApplicationContext());

        ArrayList<String> productCodeList = new ArrayList<String>();
        productCodeList.add(String.valueOf(productCode));

        return api.getProductStats(StatAPIHelper.INTERESTED_PRODUCT_TYPE.SINGLE_PRODUCT,
                                    productCodeList,
                                    p12Pwd,
                                    gateway);

    }

    /**
     * Same request as getProductStatsByProduct, but the result goes to the callback instead of
     * being returned.
     */
    public void getAsyncProductStatsByProduct(int productCode, StatAPIHelper.ProductStateCallback callback) {

        StatAPIHelper api = new StatAPIHelper(getActivity().getApplicationContext());

        ArrayList<String> productCodeList = new ArrayList<String>();
        productCodeList.add(String.valueOf(productCode));

        api.getAsyncProductStats(StatAPIHelper.INTERESTED_PRODUCT_TYPE.SINGLE_PRODUCT,
                                        productCodeList,
                                        p12Pwd,
                                        gateway,
                                        callback);
    }

    /**
     * True only when VPN consent is already granted and all certificates for this package exist.
     */
    public boolean isAbleToEnableVpn() {
        // prepare VPN

        boolean able = false;
        Intent intent = VpnService.prepare(getActivity().getApplicationContext());

        if(intent==null && YamatoCertManager.isAllCertsExistByPkgName(getActivity().getApplicationContext())) {
            able = true;
        }

        Log.d(TAG_FRAG, "[isAbleToEnableVpn] return: " + able);

        return able;
    }

    public int getFeaturesSet() {

        // A failure leaves -1, whose bits are all set. In that case every is...Enabled check below
        // reports true.
        int result = -1;

        try {
            result = fph.getAllFeatures();
            Log.d(TAG_FRAG, "[getFeaturesSet] total Features:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean isSecureAppEnabled() {

        int features = getFeaturesSet();

        // Bit 0x100. Example: features 0x180 sets this bit, so it returns true.
        if (( features & 0x100) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isProtectInsecureWifiEnabled() {

        int features = getFeaturesSet();

        // Bit 0x1 of the combined features mask.
        if( ( features & 1 ) != 0 ) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isWifiWhiteListEnabled() {

        int features = getFeaturesSet();

        // Bit 0x80. Example: 0x180 also returns true here.
        if ((features & 0x80 ) != 0 ) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isDataCompressionEnabled() {
        int features = getFeaturesSet();

        // Bit 0x2 of the combined features mask.
        if( ( features & 2) != 0 ) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAdBlockEnabled() {
        int features = getFeaturesSet();

        // Bit 0x10 of the combined features mask.
        if(( features & 0x10) != 0 ) {
            return true;
        } else {
            return false;
        }

    }

    public boolean isKeepVpnOnEnabled() {
        int features = getFeaturesSet();

        // Bit 0x200. Example: 0x180 does not set it, so it returns false.
        if( ( features & 0x200) != 0 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Silently ignored when unbound, and any exception is swallowed.
     */
    public void blockApp(String pkg) {

        if(mRemoteVpnService != null) {
            try {
                mRemoteVpnService.blockApp(pkg);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Mirrors blockApp, with the same silent return when unbound.
     */
    public void unBlockApp(String pkg) {
        if(mRemoteVpnService != null) {
            try {
                mRemoteVpnService.unblockApp(pkg);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isNeededStartOwnVPN() {
        return false;
    }

    public boolean isCloudModeVPN() {
        return false;
    }

    public void registerCallback(TmVPNStateCallback callback) {
    }

    /**
     * Handles BIND_NEW_VPN broadcasts that name another product in KEY_PRODUCT_PKG. It ignores
     * this package's own name, flags a rebind, unbinds, and then switches after a short delay.
     */
    private class YamatoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e("co-exist", "onReceive");

            try {

                if(intent==null) {
                    return;
                }

                String action = intent.getAction();

                if(action==null) {
                    return;
                }

                Log.e("co-exist", "action:" + action);

                if(action.equals("com.pelsavio.vpn.BIND_NEW_VPN")) {

                    Bundle bundle = intent.getExtras();
                    String pkgName = "";

                    if(bundle == null) {
                        return;
                    } else {
                        pkgName = bundle.getString("KEY_PRODUCT_PKG");
                    }

                    if(pkgName==null) {
                        return;
                    }

                    Log.i("co-exist", "recv pkgName:" + pkgName + ", my pkgName:" + getActivity().getApplicationContext().getPackageName());

                    // skip switching to itself
                    if(pkgName.equals(getActivity().getApplicationContext().getPackageName())) {
                        return;
                    }

                    // The flag is set before the detached check, so a request that arrives while
                    // detaching still leaves it set for the next connection.
                    isBindNewVPN = true;

                    if(isDetached() || isRemoving() || mConnection == null) {
                        return;
                    } else {
                        unbindCommonService();
                    }

                    // The 500 ms sleep runs on a new thread so the receiver returns at once.
                    // switchNStartNewVPN therefore runs off the main thread.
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

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }
}
