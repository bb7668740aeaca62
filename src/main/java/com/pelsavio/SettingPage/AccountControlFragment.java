/*
 * Account control settings screen that loads its entries from XML and opens either a sign-out
 * confirmation dialog or the host activity's delete-account web view when tapped. It also listens
 * for a logout-success broadcast. The receiver is registered in onCreate and unregistered in
 * onDestroy, so those two steps must stay paired over the fragment's lifetime.
 */
package com.pelsavio.SettingPage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.wifiprotection.R;

public class AccountControlFragment extends PreferenceFragment {
    private final String TAG = AccountControlFragment.class.getSimpleName();

    /**
     * On logout success, starts SettingsActivity with CLEAR_TOP, which finishes any activities
     * above an existing SettingsActivity in the task and takes the user off this account screen.
     */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.pelsavio.wifiprotection.logout.success", intent.getAction())) {
                Intent settingIntent = new Intent(context, SettingsActivity.class);
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(settingIntent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.account_control_preferences);

        Preference signoutPreference = findPreference("signout_preference");
        Preference deleteAccountPreference = findPreference("delete_account_preference");

        if (signoutPreference != null) {
            // commitAllowingStateLoss lets the dialog be added even after the host's state has
            // been saved, where a plain commit would throw.
            signoutPreference.setOnPreferenceClickListener((preference) -> {
                getFragmentManager().beginTransaction()
                        .add(SignOutConfirmDialog.newInstance(), "signout")
                        .commitAllowingStateLoss();
                return true;
            });
        }

        if (deleteAccountPreference != null) {
            deleteAccountPreference.setOnPreferenceClickListener((preference) -> {
                showDeleteAccountPage();
                return true;
            });
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.wifiprotection.logout.success");
        filter.addCategory(getActivity().getPackageName());
        BroadcastReceiverHelper.registerReceiverCompat(getActivity(), logoutReceiver, filter, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so the receiver does not outlive the fragment.
        getActivity().unregisterReceiver(logoutReceiver);
    }

    private void showDeleteAccountPage() {
        if (getActivity() != null) {
            // The host must be an AccountActivity, because any other activity makes this cast
            // throw ClassCastException.
            AccountActivity activity = (AccountActivity) getActivity();
            activity.showWebView();
        }
    }
}
