package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;

import com.pelsavio.wifiprotection.ui.VersionInfo;

import java.util.HashMap;

/**
 * Builds the extra parameters of the feature update call from the feature bits (1 insecure
 * Wi-Fi, 2 compression, 4 TMMS, 8 DirectPass, 256 secure app).
 */
public class FeatureGatherer {

    public static HashMap<String, String> composeServerFeatures(Context context, int featureBits) {
        HashMap<String, String> params = new HashMap<>();
        params.put("OSType", "4");
        params.put("BJVersion", VersionInfo.getFullVerString());
        params.put("features", String.valueOf(featureBits));
        params.put("compress", shouldEnableServerCompress(context, (featureBits & 2) != 0) ? "1" : "0");
        return params;
    }

    public static boolean shouldEnableServerCompress(Context context, boolean onVPNCompress) {
        return onVPNCompress;
    }
}
