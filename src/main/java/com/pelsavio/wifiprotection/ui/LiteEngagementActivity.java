package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.LiteEngagementConstants;
import com.pelsavio.wifiprotection.us.R;

import java.util.Locale;

/**
 * LiteEngagement Activity
 * Shows personalized scam protection recommendations
 */
public class LiteEngagementActivity extends Activity {

    private static final String TAG = "LiteEngagementActivity";
    
    // OneLink URLs
    private static final String ONELINK_IDP = "https://api.link.example/events/landing-page?product_id=c374f&source=scam_radar_lite_engagement&platform=mobile";
    /**
     * Differs from ONELINK_IDP only by the locale query. Every base URL already carries a query
     * string, so openOneLinkUrl appends message_id with "&".
     */
    private static final String ONELINK_IDP_JP = "https://api.link.example/events/landing-page?product_id=c374f&source=scam_radar_lite_engagement&platform=mobile&locale=ja-jp";
    private static final String ONELINK_SCAMCHECK = "https://api.link.example/events/landing-page?product_id=4cc29&source=scam_radar_lite_engagement&platform=mobile";
    
    // Views
    private ImageView ivImage;
    private TextView tvTitle;
    private TextView tvDescription;
    private TextView tvRecommendation;
    private Button btnAction;
    private TextView tvHint;
    private ImageButton btnClose;
    
    // Data from intent
    private String messageId;
    private String language;
    private String imageType;
    private String title;
    private String description;
    private String recommendApp;
    private String recommendAppKeyFeature;
    
    // State
    private boolean isAppInstalled = false;
    /**
     * Set once in onCreate before setupContent. Resource strings go through getLocalizedString so
     * they follow the pushed language rather than the device locale. Title and description extras
     * are shown as received.
     */
    private Context localizedContext;  // Context with correct locale for getString()
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lite_engagement);
        
        // Order matters: the localized context must exist before setupContent reads strings, and
        // setupContent sets isAppInstalled, which the displayed event reads. Tracking any earlier
        // would always report the install variant.
        Log.d(TAG, "onCreate");
        
        // Get data from intent
        Intent intent = getIntent();
        // Without an intent all fields stay null: no image is set, the recommendation text is
        // empty, the app counts as not installed, and the action button only logs an error.
        if (intent != null) {
            messageId = intent.getStringExtra("message_id");
            language = intent.getStringExtra("inapp_language");
            imageType = intent.getStringExtra("inapp_image_type");
            title = intent.getStringExtra("inapp_title");
            description = intent.getStringExtra("inapp_description");
            recommendApp = intent.getStringExtra("inapp_recommend_app");
            recommendAppKeyFeature = intent.getStringExtra("inapp_recommend_app_key_feature");
            
            // Validate and apply defaults for enum fields
            setDefaultIfInvalid();
        }
        
        // Create localized context for getString() to use correct language
        localizedContext = createLocalizedContext(language);
        
        // Initialize views
        initViews();
        
        // Setup content
        setupContent();
        
        // Track notification tapped event
        trackNotificationTapEvent();
        
        // Track displayed event
        trackLiteEngagementDisplayEvent();
    }
    
    /**
     * Validate enum fields and set defaults if invalid.
     * - inapp_image_type invalid → "Business Impostor Scam"
     * - inapp_recommend_app invalid → "ScamCheck"
     * - inapp_recommend_app_key_feature invalid → default feature for the app
     */
    private void setDefaultIfInvalid() {
        // Validate image type
        if (!isValidEnum(imageType, LiteEngagementConstants.VALID_IMAGE_TYPES)) {
            // getScamImageResource compares in lower case, so this text maps to the business
            // impostor image.
            imageType = "Business Impostor Scam";
        } else {
            imageType = canonicalEnum(imageType, LiteEngagementConstants.VALID_IMAGE_TYPES);
        }
        
        // Validate recommend app first
        if (!isValidEnum(recommendApp, LiteEngagementConstants.VALID_RECOMMEND_APPS)) {
            // The feature is reset together with the app because the old feature may belong to
            // another app. Returning skips the per-app feature check below for the fresh default.
            recommendApp = "ScamCheck";
            // Also reset feature to default
            recommendAppKeyFeature = LiteEngagementConstants.getDefaultFeatureForApp(recommendApp);
            return;
        }
        
        recommendApp = canonicalEnum(recommendApp, LiteEngagementConstants.VALID_RECOMMEND_APPS);
        
        // Validate recommend app key feature (depends on recommend app)
        String[] validFeatures = LiteEngagementConstants.getValidFeaturesForApp(recommendApp);
        // Runs only when the app was valid. A feature that is valid only for a different app fails
        // here and gets this app's default.
        if (!isValidEnum(recommendAppKeyFeature, validFeatures)) {
            recommendAppKeyFeature = LiteEngagementConstants.getDefaultFeatureForApp(recommendApp);
        } else {
            recommendAppKeyFeature = canonicalEnum(recommendAppKeyFeature, validFeatures);
        }
    }
    
    private void initViews() {
        ivImage = findViewById(R.id.iv_le_image);
        tvTitle = findViewById(R.id.tv_le_title);
        tvDescription = findViewById(R.id.tv_le_desc);
        tvRecommendation = findViewById(R.id.tv_le_recommendation);
        btnAction = findViewById(R.id.btn_le_action);
        tvHint = findViewById(R.id.tv_le_hint);
        btnClose = findViewById(R.id.btn_close);
        
        // Setup action button click
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButtonClicked();
            }
        });
        
        // Setup close button click
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Close button clicked - dismissing card");
                // Closing sends no event, unlike the action button.
                finish();
            }
        });
    }
    
    private void setupContent() {
        // Load scam image asset based on image_type
        int imageResId = getScamImageResource();
        // 0 only for a null or empty type, in which case the layout's own image stays.
        if (imageResId != 0) {
            ivImage.setImageResource(imageResId);
        }
        
        // Set title
        if (title != null && !title.isEmpty()) {
            tvTitle.setText(title);
        }
        
        // Set description
        if (description != null && !description.isEmpty()) {
            tvDescription.setText(description);
        }
        
        // Get recommendation string based on recommendAppKeyFeature
        String recommendationText = getRecommendationText();
        if (recommendationText != null && !recommendationText.isEmpty()) {
            tvRecommendation.setText(recommendationText);
        }
        
        // Check if recommended app is installed
        isAppInstalled = checkAppInstalled();
        
        // Set button text based on install status
        String buttonText;
        // isAppInstalled is computed here once and reused by the click handler and both tracking
        // events. The install status is not checked again when the button is tapped.
        if (isAppInstalled) {
            buttonText = getLocalizedString(R.string.le_learn_more);
        } else {
            buttonText = getLocalizedString(R.string.le_install_now);
        }
        btnAction.setText(buttonText);
        
        // Set hint text based on install status
        String hintText;
        if (isAppInstalled) {
            hintText = getLocalizedString(R.string.le_note_learn_more);
        } else {
            hintText = getLocalizedString(R.string.le_note_install);
        }
        tvHint.setText(hintText);
    }
    
    /**
     * Get recommendation text based on recommendAppKeyFeature string key
     */
    private String getRecommendationText() {
        if (recommendAppKeyFeature == null || recommendAppKeyFeature.isEmpty()) {
            return "";
        }
        
        // recommendAppKeyFeature value maps to the string resource le_{value}
        String resourceKey = "le_" + recommendAppKeyFeature;
        
        // The name is built at runtime, e.g. feature "IdProtectionPrivacyControl" looks up string
        // "le_IdProtectionPrivacyControl". If such a resource is renamed, this returns 0 and the
        // text is empty.
        int resId = getResources().getIdentifier(resourceKey, "string", getPackageName());
        
        // The id comes from the default resources but is read through the localized context, so
        // that key's translation is used.
        if (resId != 0) {
            return getLocalizedString(resId);
        }
        
        // Resource not found - return empty
        return "";
    }
    
    /**
     * Get scam image asset ID based on image_type value (string, not integer)
     * Default: R.drawable.scam_7_business_imposter
     */
    private int getScamImageResource() {
        // Null or empty returns 0 and leaves the image unset. Unknown non-empty types fall to the
        // business impostor image below.
        if (imageType == null || imageType.isEmpty()) {
            return 0;
        }
        
        // Using lowercase for case-insensitive matching
        switch (imageType.toLowerCase()) {
            case "merchandise scam":
                return R.drawable.scam_1_merchandise;
                
            case "investment scam":
                return R.drawable.scam_2_investment;
                
            case "property sale or rental scam":
                return R.drawable.scam_3_property_sale_or_rental;
                
            case "romance impostor scam":
                return R.drawable.scam_4_romance_impostor;
                
            case "government impostor scam":
                return R.drawable.scam_5_government_impostor;
                
            case "financial institution impostor scam":
                return R.drawable.scam_6_financial_institution_imposter;
                
            case "business impostor scam":
                return R.drawable.scam_7_business_imposter;
                
            case "relative/family/friend scam":
                return R.drawable.scam_8_relative_family_friend;
                
            case "other trusted party scam":
                return R.drawable.scam_9_other_trusted_party;

            default:
                return R.drawable.scam_7_business_imposter;
        }
    }
    
    /**
     * Check if recommended app is installed via URL scheme
     * Returns true if the target app is installed, false otherwise
     */
    private boolean checkAppInstalled() {
        // VPN is self - always installed
        if ("VPN".equals(recommendApp)) {
            return true;
        }
        
        String urlScheme = null;
        
        // JP builds use a separate scheme. Detection here and the deep link in openInstalledApp
        // must pick the same variant.
        if ("IDP".equals(recommendApp)) {
            // Use jp scheme for Japanese build
            if (GlobalConstraints.isJPBuild()) {
                urlScheme = "com.pelsavio.idp.jp://";
            } else {
                urlScheme = "com.pelsavio.idp://";
            }
        } else if ("ScamCheck".equals(recommendApp)) {
            urlScheme = "tmsc://";
        }
        
        // Check if URL scheme is available
        if (urlScheme != null) {
            return isUrlSchemeAvailable(urlScheme);
        }
        
        // Any other recommendApp, including null, counts as not installed and leads to
        // redirectPromoteApp.
        return false;
    }
    
    /**
     * Check if a URL scheme is available (app is installed)
     * 
     * @param urlScheme The URL scheme to check
     * @return true if the URL scheme is available (app is installed)
     */
    private boolean isUrlSchemeAvailable(String urlScheme) {
        try {
            // Create intent to query if any activity can handle this URL scheme
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlScheme));
            
            // If any app can handle this URL scheme, the app is installed
            return getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
        } catch (Exception e) {
            Log.e(TAG, "Error checking URL scheme: " + urlScheme, e);
            return false;
        }
    }
    
    /**
     * Handle action button click
     * - If app installed: open the app
     * - If app not installed: redirect to OneLink download page
     */
    private void onActionButtonClicked() {
        // The click event is sent before launching. The card closes even when nothing could be
        // opened.
        Log.d(TAG, "Action button clicked");
        
        // Track click event
        trackLiteEngagementClickEvent();
        
        if (isAppInstalled) {
            // Open the installed app
            openInstalledApp();
        } else {
            // Redirect to download page
            redirectPromoteApp();
        }
        
        // Close this activity
        finish();
    }
    
    /**
     * Open the installed app based on recommendApp
     */
    private void openInstalledApp() {
        Intent intent = null;
        
        // VPN opens this app's own main page by deep link.
        if ("VPN".equals(recommendApp)) {
            // Open app with page/main deep link
            // Use jp scheme for Japanese build
            String vpnUrl;
            if (GlobalConstraints.isJPBuild()) {
                vpnUrl = "tmpwpelajp://page/main";
            } else {
                vpnUrl = "tmpwpela://page/main";
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vpnUrl));
            
        } else if ("IDP".equals(recommendApp)) {
            // Open IDP with feature deep link based on recommendAppKeyFeature
            String featurePath = getIDPFeaturePath();
            // e.g. "IdProtectionIdentityMonitor" gives ".../feature/identity-monitor". A feature
            // with no path leaves intent null, so nothing opens but the card still closes.
            if (featurePath != null) {
                // Use jp scheme for Japanese build
                String idpScheme;
                if (GlobalConstraints.isJPBuild()) {
                    idpScheme = "com.pelsavio.idp.jp://feature/";
                } else {
                    idpScheme = "com.pelsavio.idp://feature/";
                }
                String idpUrl = idpScheme + featurePath;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(idpUrl));
            }
            
        } else if ("ScamCheck".equals(recommendApp)) {
            // Open ScamCheck via URL scheme
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tmsc://"));
        }
        
        // The handler may have gone since setup, so ActivityNotFoundException is only logged.
        if (intent != null) {
            try {
                startActivity(intent);
                Log.d(TAG, "Opened app with deep link: " + intent.getData());
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Failed to open app with deep link", e);
            }
        }
    }
    
    /**
     * Get IDP feature URL path based on recommendAppKeyFeature
     */
    private String getIDPFeaturePath() {
        if (recommendAppKeyFeature == null) {
            return null;
        }
        
        // Matching here is case-sensitive, unlike isValidEnum.
        switch (recommendAppKeyFeature) {
            case "IdProtectionPasswordManagement":
                return "password-management";
            case "IdProtectionPrivacyControl":
                return "privacy-control";
            case "IdProtectionIdentityMonitor":
                return "identity-monitor";
            default:
                return null;
        }
    }
    
    /**
     * Redirect to OneLink download page when app is not installed
     */
    private void redirectPromoteApp() {
        if ("IDP".equals(recommendApp)) {
            if (GlobalConstraints.isJPBuild()) {
                openOneLinkUrl(ONELINK_IDP_JP);
            } else {
                openOneLinkUrl(ONELINK_IDP);
            }
        } else if ("ScamCheck".equals(recommendApp)) {
            openOneLinkUrl(ONELINK_SCAMCHECK);
        } else {
            // VPN always counts as installed, so only null or another value gets here.
            Log.e(TAG, "Incorrect recommendApp: " + recommendApp);
        }
    }
    
    /**
     * Open a OneLink URL in browser
     */
    private void openOneLinkUrl(String baseUrl) {
        String url = baseUrl;
        // Encoded so characters such as "&" or "=" in the id cannot split the query, e.g. "a&b"
        // becomes "a%26b".
        if (messageId != null && !messageId.isEmpty()) {
            url = baseUrl + "&message_id=" + Uri.encode(messageId);
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // CATEGORY_BROWSABLE limits handlers to those that accept links opened from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        
        try {
            startActivity(intent);
            Log.d(TAG, "Opened OneLink URL: " + url);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Failed to open OneLink URL: no app can handle this intent", e);
        }
    }
    
    /**
     * Track notification tapped event (le_notification_clicked)
     * Fired when user taps the LiteEngagement notification to open the card
     * category: notification
     */
    private void trackNotificationTapEvent() {
        Log.d(TAG, "Track LiteEngagement notification tapped: messageId=" + messageId);
        
        Bundle parameters = new Bundle();
        // Nulls become "" so every key is present in every event. Sent each time onCreate runs.
        parameters.putString("message_id", messageId != null ? messageId : "");
        parameters.putString("inapp_recommend_app", recommendApp != null ? recommendApp : "");
        parameters.putString("inapp_image_type", imageType != null ? imageType : "");
        parameters.putString("inapp_recommend_app_key_feature", recommendAppKeyFeature != null ? recommendAppKeyFeature : "");
        
        EventHelper.getInstanse().sendEvent("le_notification_clicked", parameters, "notification");
    }
    
    /**
     * Track LiteEngagement displayed event based on app installed status
     * - le_learn_more_displayed: 推薦VPN且已安裝
     * - le_learn_more_other_app_displayed: 推薦IDP/ScamCheck 且已安裝
     * - le_install_app_displayed: 其他狀況(未安裝app)
     * category: inapp_popup
     */
    private void trackLiteEngagementDisplayEvent() {
        // action_type mirrors the button text chosen in setupContent.
        String actionType = isAppInstalled 
            ? "learn_more" 
            : "install";
        
        // Determine event name based on app installed status and recommend app
        String eventName = getDisplayEventName();
        
        Log.d(TAG, "Track LiteEngagement displayed: action=" + actionType + ", messageId=" + messageId);
        
        Bundle parameters = new Bundle();
        parameters.putString("message_id", messageId != null ? messageId : "");
        parameters.putString("inapp_recommend_app", recommendApp != null ? recommendApp : "");
        parameters.putString("inapp_image_type", imageType != null ? imageType : "");
        parameters.putString("action_type", actionType);
        parameters.putString("inapp_recommend_app_key_feature", recommendAppKeyFeature != null ? recommendAppKeyFeature : "");
        
        EventHelper.getInstanse().sendEvent(eventName, parameters, "inapp_popup");
    }
    
    /**
     * Track LiteEngagement click event based on app installed status
     * - le_learn_more_clicked: 推薦VPN且已安裝
     * - le_learn_more_other_app_clicked: 推薦IDP/ScamCheck 且已安裝
     * - le_install_app_clicked: 其他狀況(未安裝app)
     * category: inapp_popup
     */
    private void trackLiteEngagementClickEvent() {
        String actionType = isAppInstalled 
            ? "learn_more" 
            : "install";
        
        // Determine event name based on app installed status and recommend app
        String eventName = getClickEventName();
        
        Log.d(TAG, "Track LiteEngagement clicked: action=" + actionType + ", messageId=" + messageId);
        
        Bundle parameters = new Bundle();
        parameters.putString("message_id", messageId != null ? messageId : "");
        parameters.putString("inapp_recommend_app", recommendApp != null ? recommendApp : "");
        parameters.putString("inapp_image_type", imageType != null ? imageType : "");
        parameters.putString("action_type", actionType);
        parameters.putString("inapp_recommend_app_key_feature", recommendAppKeyFeature != null ? recommendAppKeyFeature : "");
        
        EventHelper.getInstanse().sendEvent(eventName, parameters, "inapp_popup");
    }
    
    /**
     * Get display event name based on app installed status and recommend app
     */
    private String getDisplayEventName() {
        // Every not-installed case reports the install name. Installed non-VPN can only be IDP or
        // ScamCheck, the other values checkAppInstalled can return true for.
        if (!isAppInstalled) {
            return "le_install_app_displayed";
        }
        
        if ("VPN".equals(recommendApp)) {
            return "le_learn_more_displayed";
        } else {
            // IDP or ScamCheck
            return "le_learn_more_other_app_displayed";
        }
    }
    
    /**
     * Get click event name based on app installed status and recommend app
     */
    private String getClickEventName() {
        if (!isAppInstalled) {
            return "le_install_app_clicked";
        }
        
        if ("VPN".equals(recommendApp)) {
            return "le_learn_more_clicked";
        } else {
            // IDP or ScamCheck
            return "le_learn_more_other_app_clicked";
        }
    }
    
    /**
     * Return the listed spelling of a value, or null when no listed value matches
     */
    private String canonicalEnum(String value, String[] validValues) {
        // Null never matches. Surrounding spaces and case are ignored, so " scamcheck " matches.
        if (value == null) {
            return null;
        }
        String trimmedValue = value.trim();
        for (String validValue : validValues) {
            if (validValue.equalsIgnoreCase(trimmedValue)) {
                return validValue;
            }
        }
        return null;
    }
    
    /**
     * Check if value is in valid values list
     */
    private boolean isValidEnum(String value, String[] validValues) {
        return canonicalEnum(value, validValues) != null;
    }
    
    /**
     * Create a Context with the correct locale based on language parameter.
     * This allows getString() to return the correct localized strings.
     * 
     * @param language Language code (e.g., "ja", "zh_tw", "en")
     * @return Context with correct locale resources
     */
    private Context createLocalizedContext(String language) {
        // Null or empty keeps the device locale. Unknown codes fall to English instead.
        if (language == null || language.isEmpty()) {
            return this;  // Use default context if no language specified
        }
        
        // Parse locale from language code
        Locale locale;
        String lang = language.toLowerCase();
        // Input is lower-cased, so "ZH_TW" works. "zh" and "zh_tw" both give zh-TW.
        switch (lang) {
            case "ja":
                locale = new Locale("ja");
                break;
            case "de":
                locale = new Locale("de");
                break;
            case "zh_tw":
                locale = new Locale("zh", "TW");
                break;
            case "zh":
                locale = new Locale("zh", "TW");
                break;
            case "en":
                locale = new Locale("en");
                break;
            case "fr":
                locale = new Locale("fr");
                break;
            default:
                locale = new Locale("en");
                break;
        }
        
        // Create configuration with the target locale
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(locale);
        
        // Return new context with the locale configuration
        return createConfigurationContext(configuration);
    }
    
    /**
     * Get localized string from localized context
     */
    private String getLocalizedString(int resId) {
        // Null only before onCreate sets it, in which case the activity's own locale is used.
        if (localizedContext != null) {
            return localizedContext.getString(resId);
        }
        return getString(resId);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
}
