/*
 * Pushes feature flags, a bit mask stored through VpnSqliteAdapter, to a server API and keeps the
 * device in step with the result. updateYamatoFeatures sets or clears bits in the stored mask,
 * sends the new mask on a background thread, and only after a successful call starts
 * AppMonitorService commands and saves the mask. updateServerFeatures resends the stored mask
 * unchanged. Both reach the network through callFeatureAPI, and results go back to callers as
 * Handler messages.
 */
package com.pelsavio.vpn.dryamato.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.demo.AppMonitorService;
import com.pelsavio.vpn.dryamato.helper.FeatureAPIHelper;
import com.pelsavio.vpn.dryamato.helper.FeatureGatherer;
import com.pelsavio.vpn.dryamato.helper.ProductsGatherer;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The util of feature command
 */
public class FeatureCommandUtils {

    private static final String TAG = FeatureCommandUtils.class.getSimpleName();

    /**
     * Returns at once, without any Handler message, when the certificates are missing; otherwise
     * the network call and follow-up work run on a new thread, so the caller gets the outcome only
     * through the handler.
     */
    public static void updateYamatoFeatures(final Context context, final boolean isEnabled, final int featureCode, final Handler handler) {
        final VpnSqliteAdapter vpnSqliteAdapter = VpnSqliteAdapter.getInstance(context);

        if(!YamatoCertManager.isAllCertsExistByPkgName(context)){
            Log.e(TAG, "Certificates are not existing!!!");
            return;
        }

        Log.e(TAG, "Great, Certificates are downloaded! Then, Update Features");
        int cloudFeatures = vpnSqliteAdapter.getCloudFeaures();
        // Enabling ORs the bits in and disabling masks them out; for example stored 0x12 with
        // featureCode 0x40 enabled gives 0x52, and stored 0x12 with featureCode 0x02 disabled
        // gives 0x10.
        final int updateFeature = isEnabled ? cloudFeatures | featureCode : (cloudFeatures & (~featureCode));
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isCallApiSuccess = callFeatureAPI(context, updateFeature, false);
                // On failure the stored mask stays as it was and no service command is sent, so
                // local state matches what the server last accepted.
                if (isCallApiSuccess) {
                    // net checker feature bit
                    if ((featureCode & 0x40) != 0) {
                        Intent netcheckerIntent = new Intent(context, AppMonitorService.class);
                        if (isEnabled) {
                            netcheckerIntent.putExtra("APP_COMMAND", 18);
                        } else {
                            netcheckerIntent.putExtra("APP_COMMAND", 19);
                        }
                        context.startService(netcheckerIntent);
                    }
                    // app monitor feature bit
                    if ((featureCode & 2) != 0) {
                        Intent appMonitorIntent = new Intent(context, AppMonitorService.class);
                        if (isEnabled) {
                            appMonitorIntent.putExtra("APP_COMMAND", 5);
                        } else {
                            appMonitorIntent.putExtra("APP_COMMAND", 6);
                        }
                        context.startService(appMonitorIntent);
                    }
                    // trusted wifi feature bit
                    if ((featureCode & 0x10) != 0) {
                        Intent Intent = new Intent(context, AppMonitorService.class);
                        if (isEnabled) {
                            Intent.putExtra("APP_COMMAND", 7);
                        } else {
                            Intent.putExtra("APP_COMMAND", 8);
                        }
                        context.startService(Intent);
                    }
                    // Saved only after the service commands are sent and only on success, so the
                    // database never holds a mask the server rejected.
                    vpnSqliteAdapter.updateCloudFeature(updateFeature);
                }
                if (handler != null) {
                    sendBackResult(isCallApiSuccess, handler);
                }
            }
        }).start();
    }


    /**
     * Reads the mask on the calling thread and sends it on a new thread; the success result is
     * dropped.
     */
    public static void updateServerFeatures(final Context context) {
        VpnSqliteAdapter vpnSqliteAdapter = VpnSqliteAdapter.getInstance(context);
        int cloudFeatures = vpnSqliteAdapter.getCloudFeaures();
        final int features = cloudFeatures;
        new Thread(new Runnable() {
            @Override
            public void run() {
                callFeatureAPI(context, features, true);
            }
        }).start();
    }

    /**
     * message.obj is an Integer: 0 for success, 1 for failure.
     */
    private static void sendBackResult(boolean isCallApiSuccess, Handler handler) {
        if (handler != null) {
            Message message = handler.obtainMessage();
            if (isCallApiSuccess) {
                message.obj = 0;
            } else {
                message.obj = 1;
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Call update feature API
     *
     * @return true if success
     */
    public static boolean callFeatureAPI(Context context, int features, boolean isServerUpdate) {
        boolean callSuccess = false;
        if (isServerUpdate) {
            VpnSqliteAdapter vpnSqliteAdapter = VpnSqliteAdapter.getInstance(context);
            VpnSqliteAdapter.ProductInfo vpnOwner = vpnSqliteAdapter.getVPNOwner();
            if (vpnOwner != null && !vpnOwner.productName.equals(context.getPackageName())) {
                Log.d(TAG, "[updateServerFeatures] not vpn host, break");
                return callSuccess;
            }
        }
        HashMap<String, String> updateFeatures = FeatureGatherer.composeServerFeatures(context, features);
        ProductsGatherer productsGatherer = new ProductsGatherer(context);
        ArrayList<String> productList = productsGatherer.getProductCodeList();
        Log.d(TAG, "productList size:" + productList.size());
        FeatureAPIHelper featureAPIHelper = new FeatureAPIHelper(context);
        String userhash = "1234";
        // The return value is whatever FeatureAPIHelper reports for the composed feature map, the
        // product code list and the current VPN gateway from preferences.
        callSuccess = featureAPIHelper.updateFeatures(productList, updateFeatures, userhash, PreferenceUtils.getCurrentVPNGateway(context));
        return callSuccess;
    }

}
