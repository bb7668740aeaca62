/*
 * Listens for the package policy broadcast that DataUsageService sends when a package passes its
 * quota and, for policy type 2, turns it into one block rule for that package and uid, handed to
 * CharonVpnService.updatePolicy. The receiver lives from onCreate to onDestroy, and other policy
 * types are ignored. readType and readQuota read the same "DATA" preferences as DataUsageService.
 */
package com.pelsavio.vpn.demo.datausage;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.providers.policy.PolicyParser;
import com.pelsavio.vpn.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.strongswan.android.logic.CharonVpnService;

public class PackagePolicyService extends Service {
    private static final String data = "DATA";

    private SharedPreferences settings;

    Handler mHandler = null;
    static final int START = 0;
    static final int LOOPER = 1;
    private PackagePolicyReceiver policyReceiver;

    @Override
    public void onCreate() {
        Log.d("MAPPER", "start PackagePolicyService");
        super.onCreate();

        policyReceiver = new PackagePolicyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PackageDataUsageInfo.ACTION_PACKAGE_POLICY);
        // Not exported, matching the sender, which addresses its intent to this app's package.
        ContextCompat.registerReceiver(this, policyReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(policyReceiver);
    }

    private class PackagePolicyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equals(PackageDataUsageInfo.ACTION_PACKAGE_POLICY)) {
                Log.d("MAPPER", "recv");
                String pkgName = intent.getStringExtra(PackageDataUsageInfo.KEY_TRAFFIC_PACKAGE);
                // Missing type or uid read as -1; a missing type ends handling below.
                int type = intent.getIntExtra(PackageDataUsageInfo.KEY_PACKAGE_POLICY_TYPE, -1);
                int guid = intent.getIntExtra(PackageDataUsageInfo.KEY_TRAFFIC_PKG_UID, -1);
                Log.d("MAPPER", "PackagePolicyReceiver recv pkg:" + pkgName + " policy:" + type);


                if ((type == -1)) {
                    return;
                } else if (type == 2) {
                    // over quota: block the package
                    List<PolicyItem> rules = new ArrayList<PolicyItem>();
                    PolicyItem mPolicyItem = new PolicyItem(PolicyItem.TYPE_E.AppPolicy.toString(), "Global", PolicyParser.ENUM_POLICY.block.ordinal(), pkgName, guid);
                    rules.add(mPolicyItem);
                    CharonVpnService.updatePolicy(rules);
                }
            }

        }

    }


    /**
     * Alert type stored under the package name plus "_type", or 0 when unset.
     */
    public int readType(String pkg) {
        settings = getSharedPreferences(data,
                Context.MODE_PRIVATE);

        return settings.getInt(pkg + "_type", 0);
    }

    /**
     * Quota stored under the package name itself, or 0 when unset.
     */
    public long readQuota(String pkg) {
        settings = getSharedPreferences(data,
                Context.MODE_PRIVATE);

        return settings.getLong(pkg, 0);
    }
}
