/*
 * Shows the account settings screen and keeps it in step with login and license state. The
 * activity hosts AccountFragment, listens for login and logout broadcasts so it can close itself
 * or relaunch the app, and builds the no-connection dialog when the fragment asks for it. The
 * fragment inflates its preferences and attaches click listeners in onCreate. It then reads the
 * license status once in onViewCreated and shows, hides or retitles each entry based on login
 * state, license type, renewal flags and the stored sku channel. The receiver is registered in
 * onCreate and removed in onDestroy, both on the application context.
 */
package com.pelsavio.SettingPage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.pelsavio.license.LicenseManager;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.ui.CrossPromotionActivity;
import com.pelsavio.wifiprotection.us.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends ToolbarActivity {
    private static final String LOG_TAG = "AccountActivity";

    private static final String CATEGORY_ACCOUNT = "category_account";
    private static final String ACCOUNT_PREFERENCE = "account_preference";
    private static final String LICENSE_TRANSFER_PREFERENCE = "license_transfer_preference";
    private static final String PACKAGE_PREFERENCE = "license_package_preference";
    private static final String ACCOUNT_LINK_PREFERENCE = "myaccount_preference";
    private static final String GOOGLE_PREFERENCE = "google_preference";
    private static final String SUBSCRIPTION_PREFERENCE = "subscription_preference";
    private static final String AK_PREFERENCE = "ak_preference";

    private static final int LOCAL_INTENT_UNAVAILABLE = 1016;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.requestPortraitForPhoneOnly(this);
        SharedFileControl.setContext(this);
        setContentView(R.layout.activity_preference);
        initToolbar(R.id.toolbar);
        setTitle(R.string.account_information);

        // The fragment is put in place before the receiver is registered. The receiver then stays
        // registered until onDestroy, including while the activity is in the background.
        showFragment();
        registerReceiver();

        EventHelper.getInstanse().sendScreenName(this, "Account");
    }

    /**
     * Puts this screen's settings into R.id.fragment. AccountMgmtActivity puts the sign-out and
     * delete-account settings there instead.
     */
    protected void showFragment() {
        // commitAllowingStateLoss lets the replace go ahead even after the activity state has been
        // saved, instead of throwing. A transaction committed in that window may not survive a
        // state restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new AccountFragment())
                .commitAllowingStateLoss();
    }

    /**
     * Opens the account portal, where the account can be deleted, in the in-app web screen.
     */
    public void showWebView() {
        // The device locale is mapped to the language code the portal URL expects. That code and
        // the stored pid fill the placeholders of the url_myaccount string resource.
        String lang = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());
        String url = getString(R.string.url_myaccount, PreferenceHelper.getInstance(this).pid(), lang);
        Intent intent = new Intent(this, CrossPromotionActivity.class);
        // Html.fromHtml turns HTML entities in the resource, such as &amp;, back into plain
        // characters before the URL is passed on.
        intent.putExtra("go_to_url", Html.fromHtml(url).toString());
        startActivity(intent);
    }

    /**
     * Only LOCAL_INTENT_UNAVAILABLE produces a dialog. Any other id returns null, so the platform
     * shows nothing. AccountFragment.showDialog reaches this method through Activity.showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
        case LOCAL_INTENT_UNAVAILABLE:
            return new AlertDialog.Builder(this).setTitle(R.string.unable_contact_tm)
                    .setMessage(R.string.unable_connect_internet)
                    .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).create();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tmmssuite.consumer.login.success");
        filter.addAction("com.pelsavio.wifiprotection.logout.success");
        filter.addCategory(getPackageName());

        // The receiver is registered on the application context, not on the activity.
        // unregisterReceiver must use the same context to find it.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mReceiver, filter, true);
    }

    private void unregisterReceiver() {
        try {
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mReceiver);
        } catch (Exception e) {
            // Ignore when it's already unregister.
        }
    }

    /**
     * Handles the two actions in the filter. An intent without extras is treated as from_page 0.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "receive action " + intent.getAction());
            String action = intent.getAction();

            Bundle extra = intent.getExtras();
            int from =  0;
            if (extra !=null) {
                from = extra.getInt("from_page", 0);
            }

            if (action.equals("com.tmmssuite.consumer.login.success")){

                // A login success closes this screen unless the sender marked it with from_page
                // 114. Any other value, including a missing extra, finishes the activity.
                if (from != 114) {
                    finish();
                }
            } else if (action.equals("com.pelsavio.wifiprotection.logout.success")) {
                // After a logout the screen closes and the app's launch activity starts with
                // restart set to true. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an
                // existing instance of that activity in the task.
                finish();
                Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                i.putExtra("restart", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }
    };

    /**
     * Preference fragment holding the account entries. initValues fills the preference fields, and
     * licenseInfo is a snapshot taken in onViewCreated that the refresh methods read.
     */
    public static class AccountFragment extends PreferenceFragmentCompat {
        private Preference akPreference;
        private ButtonPreference googleSubsPreference;
        private ButtonPreference subscriptionPreference;
        private ButtonPreference expireTimePreference;
        private PreferenceScreen accountCategory;
        private Preference licenseTransferPreference;

        /**
         * Holds the activation key or serial number that refreshAKAccount last showed in
         * akPreference.
         */
        String ak;

        private NetworkJobManager njm;
        private NetworkJobManager.LicenseInformation licenseInfo = null;

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            addPreferencesFromResource(R.xml.account_preferences);
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // super.onCreate has already called onCreatePreferences, so the preferences exist when
            // initValues looks them up.
            initValues();
            initListeners();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // licenseInfo must be set here before the refresh calls, because
            // refreshUI4TransferLicense(false), refreshPkgExpireInfo and refreshAKAccount all read
            // this cached value. isExpired is computed once and passed on, so the three methods
            // agree on it.
            licenseInfo = njm.getLicenseStatus();
            boolean isExpired = LicenseManager.isExpired(getContext(), false);
            refreshAccountPreference();
            refreshUI4TransferLicense(false);
            refreshPkgExpireInfo(isExpired);
            refreshBuyRenewPreference(isExpired);
            // The account listener is attached again here after refreshAccountPreference;
            // initListeners attached it once already during onCreate.
            initAccountPreferenceLisenter();
            refreshAKAccount(isExpired);

        }

        /**
         * The ButtonPreference casts depend on the XML declaring those keys with that class; a
         * different type throws ClassCastException. Entries that are missing come back as null,
         * while accountCategory itself is dereferenced straight away.
         */
        private void initValues() {
            njm = NetworkJobManager.getInstance(getContext());
            accountCategory = (PreferenceScreen)findPreference(CATEGORY_ACCOUNT);
            licenseTransferPreference = accountCategory.findPreference(LICENSE_TRANSFER_PREFERENCE);
            expireTimePreference = (ButtonPreference)accountCategory.findPreference(PACKAGE_PREFERENCE);
            akPreference = accountCategory.findPreference(AK_PREFERENCE);
            subscriptionPreference = (ButtonPreference)accountCategory.findPreference(SUBSCRIPTION_PREFERENCE);
            googleSubsPreference = (ButtonPreference)accountCategory.findPreference(GOOGLE_PREFERENCE);
        }

        private void initListeners() {
            initAccountPreferenceLisenter();

            if (null != licenseTransferPreference) {
                licenseTransferPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // isConnectedOrConnecting counts a connection still being set up as
                        // connected. With no active network at all, the dialog is shown through
                        // the host activity instead.
                        ConnectivityManager cm = (ConnectivityManager) getContext().
                                getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        boolean isConnected = activeNetwork != null &&
                                activeNetwork.isConnectedOrConnecting();
                        if (isConnected) {
                            Bundle bundle = new Bundle();
                            bundle.putString("name", "TransferLicense");
                            EventHelper.getInstanse().sendEvent("EV_Account_TapItem", bundle);
                            Intent intent = new Intent(getContext(), TransferLicenseList.class);
                            startActivity(intent);
                        }else {
                            showDialog(LOCAL_INTENT_UNAVAILABLE);
                        }

                        return true;
                    }
                });
            }

            // The portal URL is built once, when listeners are attached. A locale change
            // afterwards is only picked up when the fragment is created again.
            String accountActivityInfoLang = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());
            String url = getString(R.string.url_myaccount, PreferenceHelper.getInstance(getContext()).pid(),
                    accountActivityInfoLang);
            Preference accountLinkPreference = findPreference(ACCOUNT_LINK_PREFERENCE);
            if (null != accountLinkPreference ) {
                accountLinkPreference.setOnPreferenceClickListener(preference -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("name", "VisitPortal");
                    EventHelper.getInstanse().sendEvent("EV_Account_TapItem", bundle);
                    // ACTION_VIEW with CATEGORY_BROWSABLE hands the URL to an external browser.
                    // showWebView instead opens the same kind of URL inside the app.
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setData(Uri.parse(Html.fromHtml(url).toString()));
                    it.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(it);
                    return true;
                });

            }
        }

        /**
         * Tapping the account entry opens AccountMgmtActivity whether or not the user is logged
         * in. A missing entry is only logged.
         */
        private void initAccountPreferenceLisenter() {
            Preference accountPreference = findPreference(ACCOUNT_PREFERENCE);
            if (null == accountPreference) {
                Log.d(LOG_TAG, "prefAccount == null");
            }
            if (null != accountPreference) {
                accountPreference.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(getContext(), AccountMgmtActivity.class));
                    return true;
                });
            }
        }

        private void refreshAccountPreference() {
            Log.d(LOG_TAG, "refreshAccountPreference");
            Preference signPreference = accountCategory.findPreference(ACCOUNT_PREFERENCE);
            if (null == signPreference) {
                return;
            }

            // When logged in, the entry shows the account name. Otherwise it becomes a prompt to
            // set up an account.
            if (njm.isLogin()) {
                signPreference.setTitle(R.string.preference_account_title);
                signPreference.setSummary(njm.getAccount());
                Log.d(LOG_TAG, "has login, refresh signPreference");
            }else {
                signPreference.setTitle(R.string.setup_account);
                signPreference.setSummary(R.string.setup_account_desc);
                Log.d(LOG_TAG, "no login or has signed out, refresh signPreference");
            }
        }


        /**
         * Picks the button label on the package entry. Trial users get Buy now. Expired users get
         * Renew now only when isShowRenew(isAutoRenew(), true) allows it. All other cases get
         * null, which leaves the button blank.
         */
        private void refreshBuyRenewPreference(boolean isExpired) {
            Log.d(LOG_TAG, "refreshBuyRenewPreference");

            if (expireTimePreference != null) {
                if (njm.isTrial()) {
                    expireTimePreference.setButtonText(R.string.buy_now_l);
                } else if(isExpired) {
                    if (njm.isShowRenew(njm.isAutoRenew(), true)) {
                        expireTimePreference.setButtonText(R.string.renew_now_l);
                    } else {
                        expireTimePreference.setButtonText(null);
                    }
                } else {
                    expireTimePreference.setButtonText(null);
                }
            }

            if (null != expireTimePreference) {
                // The tap only acts when the label is not empty, so a null label makes the entry
                // inert. For example, for a trial user the tap logs EV_Account_Purchase with
                // trial=true, opens ExtendProtection and closes this screen. isExpired is the
                // value captured in onViewCreated.
                expireTimePreference.setOnPreferenceClickListener(preference -> {
                    String buttonText = expireTimePreference.getButtonText();
                    if (!TextUtils.isEmpty(buttonText)) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("expired", isExpired);
                        bundle.putBoolean("trial", njm.isTrial());
                        EventHelper.getInstanse().sendEvent("EV_Account_Purchase", bundle);
                        startActivity(new Intent(getContext(), ExtendProtection.class));
                        finish();
                    }
                    return true;
                });
            }
        }

        /**
         * With forceRefresh the status is read again from LicenseManager; otherwise the cached
         * snapshot is used. Business type F needs more than login and a transferable license:
         * autoRenew must not be Y and the transfer count must exceed 1. So a stored count of 1
         * removes the entry. Other types need only login and a transferable license.
         */
        private void refreshUI4TransferLicense(boolean forceRefresh) {
            Log.d(LOG_TAG, "refreshUI4TransferLicense");

            int transferNum = PreferenceHelper.getInstance(getContext()).getTransferLicenseCount();
            NetworkJobManager.LicenseInformation licenseInfo;

            if (forceRefresh) {
                licenseInfo = (NetworkJobManager.LicenseInformation) LicenseManager.getLicenseStatus(getContext());
            } else {
                licenseInfo = this.licenseInfo;
            }

            if (licenseInfo.bizType.equals("F")) {
                if (njm.isLogin() && njm.isTranserable() && !licenseInfo.autoRenew.equals("Y") && transferNum > 1)
                {
                    Log.d(LOG_TAG, "license update, add licenseTransferPreference");
                    accountCategory.addPreference(licenseTransferPreference);
                } else {
                    Log.d(LOG_TAG, "license update, remove licenseTransferPreference");
                    if (null != licenseTransferPreference) {
                        accountCategory.removePreference(licenseTransferPreference);
                    }
                }
            } else {
                if (njm.isLogin() && njm.isTranserable()) {
                    Log.d(LOG_TAG, "license update, add licenseTransferPreference");
                    accountCategory.addPreference(licenseTransferPreference);
                }else {
                    Log.d(LOG_TAG, "license update, remove licenseTransferPreference");
                    if (null != licenseTransferPreference) {
                        accountCategory.removePreference(licenseTransferPreference);
                    }
                }
            }
        }

        private void refreshPkgExpireInfo(boolean isExpired) {
            Log.d(LOG_TAG, "refreshPkgExpireInfo");

            // Everything below runs only when isLoginWithFakeAccount is true; otherwise these
            // entries stay as the XML declares them.
            if (njm.isLoginWithFakeAccount()) {
                boolean showExpireTime = isExpired;
                boolean isAutoRenew = false;
                boolean isSubscription = false;

                String expireDate = Utils.formatDateWithFullMonth(LicenseManager.getExpireDate(getContext(), njm));

                // An empty or null autoRenew leaves isAutoRenew false. Only the exact value Y
                // turns it on.
                if (!TextUtils.isEmpty(licenseInfo.autoRenew)) {
                    isAutoRenew = licenseInfo.autoRenew.equals("Y");
                }
                expireTimePreference.setSummary(expireDate);
                Log.d(LOG_TAG, "expiredate is " + expireDate);

                // For an auto-renewing license, the summary names the billing period. When isCESSP
                // is true, that summary is replaced with a status title and an activated text. The
                // expiry entry stays only if the license is expired.
                if (isAutoRenew) {
                    NetworkJobManager.SubscriptionType type = njm.getSubscription();
                    if (type == NetworkJobManager.SubscriptionType.MONTH) {
                        Log.d(LOG_TAG, "is monthly subscription");
                        subscriptionPreference.setSummary(getString(R.string.preference_monthly_subscription));
                    }
                    if (type == NetworkJobManager.SubscriptionType.YEAR) {
                        Log.d(LOG_TAG, "is yearly subscription");
                        subscriptionPreference.setSummary(getString(R.string.preference_yearly_subscription));
                    }
                    if (type == NetworkJobManager.SubscriptionType.WEEK) {
                        Log.d(LOG_TAG, "is weekly subscription");
                        subscriptionPreference.setSummary(getString(R.string.preference_weekly_subscription));
                    }
                    if (njm.isCESSP()) {
                        subscriptionPreference.setTitle(R.string.preference_status);
                        subscriptionPreference.setSummary(getString(R.string.activated));
                    }
                    isSubscription = true;
                }else if (licenseInfo.bizType.equals("T")) {
                    subscriptionPreference.setSummary(R.string.first_7_days_free);
                    subscriptionPreference.setButtonText(R.string.start_trial);
                    subscriptionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(preference.getContext(), ExtendProtection.class);
                            intent.putExtra("oot", true);
                            startActivity(intent);
                            return true;
                        }
                    });
                    showExpireTime = false;
                    isSubscription = true;
                } else {
                    // For example, autoRenew N with business type F ends here: showExpireTime is
                    // true and isSubscription is false. The expiry date stays and the subscription
                    // entry is removed.
                    showExpireTime = true;
                }

                if (!showExpireTime) {
                    accountCategory.removePreference(expireTimePreference);
                }
                if (!isSubscription) {
                    accountCategory.removePreference(subscriptionPreference);
                }
            }
        }

        /**
         * Parses the stored sku JSON to decide what the key entry shows. Every path that does not
         * return early reaches the final removePreference, including a JSON parse failure.
         */
        private void refreshAKAccount(boolean isExpired) {
            Log.d(LOG_TAG, "refreshAKAccount");

            NetworkJobManager.LicenseInformation licenseInfo = this.licenseInfo;
            String sku = PreferenceHelper.getInstance(getContext()).getSku();
            try {
                JSONObject json;

                json = new JSONObject(sku);
                NetworkJobManager. skuObject object = new NetworkJobManager.skuObject(json);

                // Channels outside this list, with a key type other than BK, take this branch.
                // Without CESSP, only channel G reveals the link to store subscriptions, and the
                // key entry is then removed.
                if (!object.channel_id.equals("R")
                        && !object.channel_id.equals("X")
                        && !object.channel_id.equals("POSA_EPAY")
                        && !object.channel_id.equals("DR")
                        && !object.channel_id.equals("CONNEXT")
                        && !object.key_type.equals("BK")) {
                    if (!njm.isCESSP()) {
                        if (TextUtils.equals(object.channel_id, "G")) {
                            googleSubsPreference.setVisible(true);
                            googleSubsPreference.setOnPreferenceClickListener(preference -> {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                                // The store intent is started only when the resolution check
                                // passes. Otherwise the tap does nothing but still counts as
                                // handled.
                                if (Utils.isIntentResolved(requireContext(), intent)) {
                                    startActivity(intent);
                                }

                                return true;
                            });
                        }
                    } else  if (!TextUtils.isEmpty(licenseInfo.key)) {
                        ak = licenseInfo.key;
                        Log.d(LOG_TAG, "AK is set");
                        akPreference.setTitle(getString(R.string.preference_ak_title));
                        akPreference.setSummary(ak);
                        return;
                    }

                }else if (!TextUtils.isEmpty(licenseInfo.key)){
                    ak = licenseInfo.key;
                    Log.d(LOG_TAG, "SN is set");
                    akPreference.setTitle(getString(R.string.preference_ak_titanium_title));
                    akPreference.setSummary(ak);
                    return;
                }

            } catch (JSONException e) {
                accountCategory.removePreference(akPreference);
            }
            accountCategory.removePreference(akPreference);
        }

        /**
         * Forwards to the host activity only while the fragment is attached, so calls made after
         * detach do nothing.
         */
        private void showDialog(int id) {
            if (null != getActivity()) {
                getActivity().showDialog(id);
            }
        }

        private void finish() {
            if (null != getActivity()) {
                getActivity().finish();
            }
        }
    }

}
