/*
 * Hosts the app's settings screen: the activity sets up a toolbar and places a preference fragment
 * inside it. The fragment fills checkboxes from stored values once its view exists and wires a
 * listener to each preference, which saves the new value, logs an analytics event or opens another
 * screen. Each time the fragment starts, it refreshes the summaries and checkbox states that other
 * screens or system permissions can change. When the fragment is destroyed, it compares the
 * ad-block setting with the value it saw at startup and records whether it changed.
 */
package com.pelsavio.SettingPage;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelsavio.Permission.NewPermissionTutorialActivity;
import com.pelsavio.SettingPage.tunneling.ExcludedAppsActivity;
import com.pelsavio.autofeedback.AutoFeedbackModule;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.uicomponent.NormalClickableSpan;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.Permission;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.ui.CrossPromotionActivity;
import com.pelsavio.wifiprotection.ui.RateDialogActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.ServerListHelper;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SettingsActivity extends ToolbarActivity {
    private static final String TAG = "SettingActivity";
    private static final String PROTOCOL_PREFERENCE = "protocol_preference";
    private static final String SEND_LOG_PREFERENCE = "send_log_preference";
    private static final String WIFI_AUTO_PROTECTION_PREFERENCE = "wifi_auto_protection_preference";
    private static final String PROMOTION_PREFERENCE = "promotion_preference";
    private static final String HELP_CENTER_PREFERENCE = "help_center_preference";
    private static final String RATE_PREFERENCE = "rate_preference";
    private static final String gdpr_notify_expire_preference = "gdpr_notify_expire_preference";
    private static final String gdpr_notify_survey_preference = "gdpr_notify_survey_preference";
    private static final String HELP_IMPROVE_TMMS_PREFERENCE = "help_improve_tmms_preference";
    private static final String NOTIFICATION_PREFERENCE = "notification_preference";
    private static final String SPLIT_TUNNELING_PREFERENCE = "tunneling_preference";

    /**
     * Private ID for the one dialog this activity builds in onCreateDialog; the send-log
     * preference's click listener passes it to showDialog.
     */
    private static final int DIALOG_AUTOFEEDBAK_LOG_SNED = 1013;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SharedFileControl receives this activity as its context before the fragment is attached,
        // because the fragment's initValues reads from SharedFileControl.
        Utils.requestPortraitForPhoneOnly(this);
        SharedFileControl.setContext(this);
        setContentView(R.layout.activity_preference);
        initToolbar(R.id.toolbar);
        setTitle(R.string.menu_settings);

        // commitAllowingStateLoss lets the transaction go ahead even if the activity's state has
        // already been saved, at the cost of the transaction not being restored.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment, new SettingFragment())
            .commitAllowingStateLoss();

        EventHelper.getInstanse().sendScreenName(this, "Settings");
        Bundle bundle = new Bundle();
        EventHelper.getInstanse().sendEvent("EV_Screen_Settings", bundle);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Only DIALOG_AUTOFEEDBAK_LOG_SNED produces a dialog here; any other ID falls through and
        // returns null.
        switch (id) {
        case DIALOG_AUTOFEEDBAK_LOG_SNED:
            // The message shows the first 8 characters of the stored uid, the same prefix the
            // send-log summary displays, so substring(0, 8) needs a uid of at least 8 characters.
            return new AlertDialog.Builder(this).setTitle(R.string.send_autofeedback_debug_log_alert_dialog_title)
                .setMessage(String.format(getString(R.string.send_autofeedback_debug_log_alert_dialog_message),
                    PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).uid().substring(0, 8))).
                    setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).create();
        }
        return null;
    }

    /**
     * Preference screen inflated from XML; the typed fields below are assigned in initListeners
     * and then read again by the refresh methods each time onStart runs.
     */
    public static class SettingFragment extends PreferenceFragmentCompat {
        private PreferenceHelper prefHelper;
        /**
         * Ad-block state captured in initValues, so onDestroy can tell whether the user changed it
         * while this screen was open.
         */
        private boolean adBlockSetting;
        MultiLineCheckboxPreference preferenceNotification, preferenceAdBlocking;
        MultiLineCheckboxPreference preferenceWiFiProtect;
        MultiLineTitlePreference preferenceProtocol;
        MultiLineTitlePreference preferenceSplitTunneling;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings_preferences);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            // Order matters: prefHelper must be set before initListeners calls prefHelper.uid(),
            // and initValues records adBlockSetting before any listener can change it.
            super.onViewCreated(view, savedInstanceState);

            prefHelper = PreferenceHelper.getInstance(this.getContext());

            initPrefernce();
            initValues();
            initListeners();
        }

        @Override
        public void onStart() {
            // Runs on every return to this screen, so values changed in the protocol,
            // excluded-apps or permission screens show up without rebuilding the fragment.
            super.onStart();

            refreshWiFiProtect();
            refreshProtocol();
            refreshTunnelingSummary();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Example: ad-block was off when the view was created and is on now, so the changed
            // flag is set; toggling it on and then off again leaves the flag untouched.
            if (adBlockSetting != PreferenceUtils.isAdBlockEnabled(requireContext())) {
                PreferenceUtils.setAdBlockChanged(requireContext(), true);
            }
        }

        private void initValues() {
            CheckBoxPreference helpImprveTMPWP = findPreference(HELP_IMPROVE_TMMS_PREFERENCE);
            // The three GDPR and help-improve checkboxes are filled from SharedFileControl, not
            // from the preference store, so the XML defaults are overwritten here.
            helpImprveTMPWP.setChecked(SharedFileControl.getHelpImproveTMPWP());

            CheckBoxPreference gdpr_notify_expire = findPreference(gdpr_notify_expire_preference);
            gdpr_notify_expire.setChecked(SharedFileControl.isGDPRNotifyExpireNeedShow());

            CheckBoxPreference gdpr_notify_survey = findPreference(gdpr_notify_survey_preference);
            gdpr_notify_survey.setChecked(SharedFileControl.iskGDPRNotifySurveyNeedShow());

            adBlockSetting = PreferenceUtils.isAdBlockEnabled(requireContext());
        }

        private void initPrefernce() {
            Preference preference = findPreference(PROMOTION_PREFERENCE);
            if (preference != null) {
                String validLocales = getString(R.string.promotion_support_locale);
                Locale currentLocale = Locale.getDefault();
                Log.d(TAG, "current locale: " + currentLocale.toString() + ", valid locales: " + validLocales);

                // Matching is a substring test on the lower-cased locale string; for example,
                // en_US becomes en_us and must appear somewhere in the supported-locale resource
                // text for the promotion item to be shown.
                if (validLocales.contains(currentLocale.toString().toLowerCase())) {
                    // The title comes from a string resource looked up by a key name, which is
                    // itself stored as a resource.
                    preference.setTitle(Utils.getStringResourceByKey(getContext(),
                        getString(R.string.promotion_title_key)));
                    preference.setVisible(true);
                } else {
                    preference.setVisible(false);
                }
            }
        }

        private void initListeners() {
            Preference preferenceRate = findPreference(RATE_PREFERENCE);
            // Returning true marks the click as handled after the rate screen is launched with the
            // "auto" origin extra.
            preferenceRate.setOnPreferenceClickListener(clickedPreference -> {
                Bundle bundle = new Bundle();
                bundle.putString("item", "online_feedback_btn");
                EventHelper.getInstanse().sendEvent("EV_Settings_TapItem", bundle);
                Log.d(TAG, "rate page");
                Intent intent = new Intent(getActivity(), RateDialogActivity.class);
                intent.putExtra("rate_extra_from", "auto");
                startActivity(intent);
                return true;
            });

            MultiLineCheckboxPreference helpImprove = findPreference(HELP_IMPROVE_TMMS_PREFERENCE);
            helpImprove.setOnPreferenceChangeListener((clickedPreference, value) -> {
                boolean bvalue = (Boolean) value;
                // The new checkbox value is mirrored into SharedFileControl, where initValues
                // reads it back the next time the screen is built.
                SharedFileControl.setHelpImproveTMPWP(bvalue);
                return true;
            });

            Preference helpCenterPreference = findPreference(HELP_CENTER_PREFERENCE);
            helpCenterPreference.setOnPreferenceClickListener(clickedPreference -> {
                Bundle bundle = new Bundle();
                bundle.putString("item", "help_btn");
                EventHelper.getInstanse().sendEvent("EV_Settings_TapItem", bundle);

                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);

                // Returning false reports the click as not handled, so the preference's own
                // default click handling still runs after the help screen is started.
                return false;
            });

            Preference promotionPreference = findPreference(PROMOTION_PREFERENCE);
            promotionPreference.setOnPreferenceClickListener(clickedPreference -> {
                Bundle bundle = new Bundle();
                bundle.putString("item", "promotion_btn");
                EventHelper.getInstanse().sendEvent("EV_Settings_TapItem", bundle);

                Intent intent2 = new Intent();
                // Uses the application context as the intent's source; the promotion URL is handed
                // to CrossPromotionActivity as an extra.
                intent2.setClass(getActivity().getApplicationContext(), CrossPromotionActivity.class);
                intent2.putExtra("go_to_url", getString(R.string.promotion_url));
                startActivity(intent2);
                return false;
            });

            Preference preferenceSendLog = findPreference(SEND_LOG_PREFERENCE);
            // The summary shows the same 8-character uid prefix as the confirmation dialog, so the
            // user can match the two.
            preferenceSendLog.setSummary(String.format(getString(R.string.preference_send_log_discription),
                prefHelper.uid().substring(0, 8)));
            preferenceSendLog.setOnPreferenceClickListener(clickedPreference -> {
                Bundle bundle = new Bundle();
                bundle.putString("item", "collect_log_btn");
                EventHelper.getInstanse().sendEvent("EV_Settings_TapItem", bundle);
                // The dialog is shown only while the fragment is attached, but the manual feedback
                // upload below is requested either way.
                if (getActivity() != null) {
                    getActivity().showDialog(DIALOG_AUTOFEEDBAK_LOG_SNED, null);
                }
                AutoFeedbackModule.getInstance().sendFeedbackWithType("Manual");
                return true;
            });

            preferenceWiFiProtect = (MultiLineCheckboxPreference) findPreference(WIFI_AUTO_PROTECTION_PREFERENCE);
            preferenceWiFiProtect.setOnPreferenceChangeListener((clickedPreference, value) -> {
                // Without location service and permission, the tutorial opens and nothing is
                // saved; the next onStart calls updateProtectionUI, which unchecks the box again
                // because the permission check still fails.
                if (!Permission.checkLocationServiceAndLocationPermission(getActivity())) {

                    Intent intent = new Intent(getActivity(), NewPermissionTutorialActivity.class);
                    startActivity(intent);
                } else {
                    Boolean check = (Boolean) value;
                    Log.d(TAG, "WIFI_PROTECTION_PREFERENCE :" + check);
                    Bundle bundle = new Bundle();
                    bundle.putString("AUTO_VPN", "enable:" + (check ? "1" : "0"));
                    EventHelper.getInstanse().sendEvent("EV_Settings_Switch", bundle);

                    // The value is saved only in this branch, with the Boolean cast from the new
                    // checkbox value; returning true lets the checkbox show it.
                    TMPWPPrefUtils.saveSettingAutoWiFiProtection(clickedPreference.getContext(), check);
                }
                return true;
            });

            preferenceNotification = (MultiLineCheckboxPreference) findPreference(NOTIFICATION_PREFERENCE);
            preferenceNotification.setOnPreferenceChangeListener((clickedPreference, value) -> {
                Boolean check = (Boolean) value;
                Log.d(TAG, "NOTIFICATION_PREFERENCE :" + check);
                Bundle bundle = new Bundle();
                bundle.putString("notification", "enable:" + (check ? "1" : "0"));
                EventHelper.getInstanse().sendEvent("EV_Settings_Switch", bundle);

                // Saves the notification setting; updateProtectionUI later reads it back and
                // enables or disables this checkbox based on the location permission.
                TMPWPPrefUtils.saveSettingPrivateWifiNotification(clickedPreference.getContext(), check);
                return true;

            });

            Preference gdprExpirePreference = findPreference(gdpr_notify_expire_preference);
            gdprExpirePreference.setOnPreferenceChangeListener((clickedPreference, value) -> {

                // Turning the option off also clears any of its notifications already posted, so
                // the change takes effect at once and not only for future ones.
                if ((Boolean) value) {
                    Log.d(TAG, gdpr_notify_expire_preference + " :" + value);
                    SharedFileControl.setGDPRNotifyExpireNeedShow(true);
                } else {
                    Log.d(TAG, gdpr_notify_expire_preference + " :" + value);
                    SharedFileControl.setGDPRNotifyExpireNeedShow(false);
                    NotificationManager notificationManager =
                        (NotificationManager) clickedPreference.getContext().getSystemService
                            (Context.NOTIFICATION_SERVICE);
                    // Cancels two notification IDs; the survey listener below cancels a different
                    // one.
                    notificationManager.cancel(783);
                    notificationManager.cancel(32223);
                }
                return true;
            });

            Preference kGDPRNotifySurvey = findPreference(gdpr_notify_survey_preference);
            kGDPRNotifySurvey.setOnPreferenceChangeListener((clickedPreference, value) -> {
                // Mirrors the expire handler: on stores the flag, off stores it and removes the
                // one posted notification tied to this option.
                if ((Boolean) value) {
                    Log.d(TAG, gdpr_notify_survey_preference + " :" + value);
                    SharedFileControl.setkGDPRNotifySurveyNeedShow(true);
                } else {
                    Log.d(TAG, gdpr_notify_survey_preference + " :" + value);
                    SharedFileControl.setkGDPRNotifySurveyNeedShow(false);
                    NotificationManager notificationManager =
                        (NotificationManager) clickedPreference.getContext().getSystemService
                            (Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(34952);
                }
                return true;
            });

            preferenceProtocol = findPreference(PROTOCOL_PREFERENCE);
            // The chosen protocol is edited in a separate activity; refreshProtocol updates this
            // summary when the fragment starts again.
            preferenceProtocol.setOnPreferenceClickListener(clickedPreference -> {
                startActivity(new Intent(getContext(), ProtocolSettingActivity.class));
                return true;
            });

            preferenceSplitTunneling = findPreference(SPLIT_TUNNELING_PREFERENCE);
            preferenceSplitTunneling.setOnPreferenceClickListener(clickedPreference -> {
                startActivity(new Intent(getContext(), ExcludedAppsActivity.class));
                return true;
            });

            // Looked up by a literal key instead of a constant; on JP builds it is hidden,
            // otherwise it gets the linked summary and a change listener.
            preferenceAdBlocking = (MultiLineCheckboxPreference) findPreference("ad_block");

            if (null != preferenceAdBlocking && GlobalConstraints.isJPBuild()) {
                preferenceAdBlocking.setVisible(false);
            } else {
                preferenceAdBlocking.setSummary(getAdBlockSummary());
                preferenceAdBlocking.setOnPreferenceChangeListener((clickedPreference, value) -> {
                    // The new value is stored right away; onDestroy compares it with
                    // adBlockSetting to decide whether the changed flag is set.
                    PreferenceUtils.setAdBlock(requireContext(), (Boolean) value);
                    Bundle bundle = new Bundle();
                    bundle.putString("AD_BLOCK", "enable:" + ((Boolean) value ? "1" : "0"));
                    EventHelper.getInstanse().sendEvent("EV_Settings_Switch", bundle);
                    return true;
                });
            }
        }

        private void refreshTunnelingSummary() {
            // When split tunneling is on, the summary lists excluded app names; when it is off,
            // the static description is used.
            if (PreferenceUtils.isSplitTunnelingEnabled(requireContext())) {
                preferenceSplitTunneling.setSummary(getTunnelingAppNames());

            } else {
                preferenceSplitTunneling.setSummary(R.string.setting_split_tunneling_desc);
            }
        }

        private void refreshWiFiProtect() {
            // The saved auto-protection value is passed in, but updateProtectionUI may override it
            // if location permission is missing.
            updateProtectionUI(TMPWPPrefUtils.getSettingsAutoWiFiProtection(requireContext()));
        }

        private void refreshProtocol() {
            String type = TMPWPPrefUtils.getProtocolType(requireContext());

            // Each known protocol type maps to a label; any other value leaves the summary as it
            // was, which on first display is the XML default.
            switch (type) {
            case "VPN_CLOUD_TYPE_SMART":
                preferenceProtocol.setSummary(R.string.protocol_automatic);
                break;
            case "VPN_CLOUD_TYPE_WG":
                preferenceProtocol.setSummary(R.string.protocol_wg);
                break;
            case "VPN_CLOUD_TYPE_OVPN":
                preferenceProtocol.setSummary(R.string.protocol_ovpn);
                break;
            default:
                break;
            }
        }

        private void updateProtectionUI(boolean enablePrivateWifi) {
            boolean enableNotification =
                TMPWPPrefUtils.getSettingPrivateWifiNotification(requireContext());
            // The notification and ad-block checkboxes are reloaded from storage each time,
            // regardless of the permission outcome below.
            preferenceNotification.setChecked(enableNotification);
            preferenceAdBlocking.setChecked(PreferenceUtils.isAdBlockEnabled(requireContext()));

            // Without permission the Wi-Fi checkbox shows a warning and is unchecked but left
            // enabled, so a tap reaches the listener that opens the tutorial; notifications are
            // greyed out because they depend on it.
            if (!Permission.checkLocationServiceAndLocationPermission(getContext())) {
                preferenceWiFiProtect.showWarningView(true);
                preferenceWiFiProtect.setChecked(false);
                preferenceWiFiProtect.setEnabled(true);
                preferenceNotification.setEnabled(false);
            } else {
                preferenceWiFiProtect.showWarningView(false);
                preferenceWiFiProtect.setChecked(enablePrivateWifi);
                preferenceNotification.setEnabled(true);
            }
        }

        private String getTunnelingAppNames() {
            // An empty set falls back to the description text; a non-empty set whose packages are
            // all uninstalled yields an empty string, because names stays empty.
            Set<String> apps = PreferenceUtils.getExcludedApps(requireContext());

            if (apps.isEmpty()) {
                return getString(R.string.setting_split_tunneling_desc);
            }

            PackageManager pm = requireContext().getPackageManager();
            // Skip packages that are no longer installed.
            Iterator<String> it = apps.iterator();
            List<CharSequence> names = new ArrayList<>(apps.size());
            while (it.hasNext()) {
                String pkgName = it.next();
                try {
                    // getPackageInfo throws NameNotFoundException for a missing package, which the
                    // empty catch below absorbs.
                    PackageInfo info = pm.getPackageInfo(pkgName, 0);
                    if (null != info) {
                        names.add(pm.getApplicationInfo(pkgName, 0).loadLabel(pm));
                    }
                } catch (PackageManager.NameNotFoundException e) {

                }
            }

            // Sorting uses a Collator for the default locale, so labels are ordered the way users
            // of that language expect, not by raw character codes.
            Collections.sort(names, Collator.getInstance(Locale.getDefault()));

            StringBuilder sb = new StringBuilder();
            // At most three labels are joined. Example: sorted labels Chrome, Maps, Music and
            // YouTube give "Chrome, Maps, Music..."; two labels give "Chrome, Maps" with no
            // ellipsis.
            int size = Math.min(3, names.size());
            for (int i = 0; i < size; ++i) {
                sb.append(names.get(i));
                if (i < size - 1) {
                    sb.append(", ");
                }
            }

            if (names.size() > 3) {
                sb.append("...");
            }

            return sb.toString();
        }

        private CharSequence getAdBlockSummary() {
            String desc = getString(R.string.ad_blocker_description);

            // The description resource contains HTML links; Html.fromHtml turns each one into a
            // URLSpan that is rewritten below.
            SpannableString span = new SpannableString(Html.fromHtml(desc));
            int len = span.length();
            URLSpan[] spans = span.getSpans(0, len, URLSpan.class);
            for (URLSpan urlSpan : spans) {
                int start = span.getSpanStart(urlSpan);
                int end = span.getSpanEnd(urlSpan);

                // The new span covers the same character range as the link and uses the app's link
                // color, but a tap opens the supported-server dialog instead of a URL.
                ClickableSpan plainSpan = new NormalClickableSpan(ContextCompat.getColor(requireActivity(),
                    R.color.uniform_link)) {
                    @Override
                    public void onClick(View widget) {
                        showSupportedServerDialog();
                    }
                };
                span.setSpan(plainSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Removing the URLSpan leaves only the new span on that range, so a tap no longer
                // goes to the link's target.
                span.removeSpan(urlSpan);
            }

            return span;
        }

        private void showSupportedServerDialog() {
            // LinkedHashSet drops duplicate names while keeping the order of the first occurrence;
            // two region codes that map to the same name appear once.
            Set<String> names = new LinkedHashSet<>();

            for (String code : TMPWPApplication.supportRegionCode) {
                names.add(ServerListHelper.convertCode2Name(code));
            }

            // The formatted HTML list is inserted into the support-content string, and
            // Html.fromHtml then renders its bold tags and line breaks.
            String content = getString(R.string.ad_blocker_support_content, listSupportedServers(names));

            new AlertDialog.Builder(getActivity()).setMessage(Html.fromHtml(content)).setPositiveButton(R.string.ok,
                (dialog, which) -> dialog.dismiss()).create().show();
        }

        /**
         * Example: names Japan and US give " • <b>Japan</b><br/> • <b>US</b><br/>"; an empty set
         * gives an empty string.
         */
        private String listSupportedServers(Set<String> names) {
            StringBuilder sb = new StringBuilder();

            for (String name : names) {
                sb.append(" \u2022 <b>");
                sb.append(name);
                sb.append("</b><br/>");
            }

            return sb.toString();
        }
    }
}
