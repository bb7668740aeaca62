package com.pelsavio.SettingPage;

import android.os.Bundle;

import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.wifiprotection.us.R;

/**
 * The signed-in account: its email as the title, with sign-out and delete-account
 * (AccountControlFragment). It is an AccountActivity, so it closes and restarts the app on sign-out
 * as the account screen does, and the fragment's delete-account item reaches showWebView().
 */
public class AccountMgmtActivity extends AccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(NetworkJobManager.getInstance(this).getAccount());
    }

    /**
     * AccountControlFragment is a framework preference fragment, so it goes through the framework
     * fragment manager.
     */
    @Override
    protected void showFragment() {
        getFragmentManager().beginTransaction().replace(R.id.fragment, new AccountControlFragment())
                .commitAllowingStateLoss();
    }
}
