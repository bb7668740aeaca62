package com.pelsavio.wifiprotection;

/**
 * The values a lite-engagement message may carry (compared without case by
 * LiteEngagementActivity), and the key features of each recommended app. Each feature has a
 * string resource "le_<feature>" with its recommendation text.
 */
public class LiteEngagementConstants {

    public static final String[] VALID_IMAGE_TYPES = {
            "Merchandise Scam",
            "Investment Scam",
            "Property Sale or Rental Scam",
            "Romance Impostor Scam",
            "Government Impostor Scam",
            "Financial Institution Impostor Scam",
            "Business Impostor Scam",
            "Relative/Family/Friend Scam",
            "Other Trusted Party Scam"
    };

    public static final String[] VALID_RECOMMEND_APPS = {"IDP", "ScamCheck", "VPN"};

    private static final String[] IDP_FEATURES = {
            "IdProtectionPasswordManagement",
            "IdProtectionPrivacyControl",
            "IdProtectionIdentityMonitor"
    };
    private static final String[] SCAM_CHECK_FEATURES = {"ScamCheck"};
    private static final String[] VPN_FEATURES = {"VPN"};

    /**
     * The first valid feature of the app; null for an unknown app.
     */
    public static String getDefaultFeatureForApp(String app) {
        String[] features = getValidFeaturesForApp(app);
        return features.length > 0 ? features[0] : null;
    }

    /**
     * Empty for an unknown app.
     */
    public static String[] getValidFeaturesForApp(String app) {
        if ("IDP".equalsIgnoreCase(app)) {
            return IDP_FEATURES;
        } else if ("ScamCheck".equalsIgnoreCase(app)) {
            return SCAM_CHECK_FEATURES;
        } else if ("VPN".equalsIgnoreCase(app)) {
            return VPN_FEATURES;
        }
        return new String[0];
    }
}
