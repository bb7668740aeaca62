/*
 * Keeps a list of app and domain policies and pushes a filtered copy of it to CharonVpnService
 * whenever the list changes. updateList replaces the list, resolving each app package to a UID and
 * each domain to one address. A package receiver, registered by initialize and removed by
 * uninitialize, then patches UIDs as apps are installed or removed. List changes and the
 * initialized flag are guarded by the lock on TmVpnPolicyManager.class, and updateList does
 * nothing until initialize has run.
 */
package com.pelsavio.vpn.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.utils.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.strongswan.android.logic.CharonVpnService;

public class TmVpnPolicyManager {
    private final static String TAG = "PolicyManager";

    private Context context;
    private PackageChangeReceiver recv;
    /**
     * App items hold their UID, or -1 while the package is not installed; domain items hold a
     * resolved address in place of the name.
     */
    private final List<PolicyItem> mPolicyList = new ArrayList<PolicyItem>();
    /**
     * Static, so it is shared by all instances: after one instance has registered, initialize on
     * any other instance returns without registering its own receiver.
     */
    private static boolean initialized = false;

    private enum UpdateType {
        APP_POLICY, DOMAIN, ALL
    }

    public TmVpnPolicyManager(Context context) {
        this.context = context;
        recv = new PackageChangeReceiver();
    }

    private void printItem(PolicyItem i) {
        Log.i(TAG, "PolicyItem:" + i);
    }

    /**
     * On an install, every app item whose name equals the name reported for the UID receives that
     * UID. On a removal, every item holding the UID goes back to -1 but stays listed, ready for a
     * reinstall. The full list is pushed again even when nothing matched.
     */
    private void updateSingleItem(String name, int uid, String action) {
        Log.i(TAG, "updateSingleItem package name:" + name + ", uid:" + uid);
        synchronized(TmVpnPolicyManager.class) {
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                for (PolicyItem i : mPolicyList) {
                    if (name.equals(i.getItem())) {
                        printItem(i);
                        i.setUID(uid);
                    }
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                for (PolicyItem i : mPolicyList) {
                    if (uid == i.getUID()) {
                        printItem(i);
                        i.setUID(-1);
                    }
                }
            }

            updatePolicyToVpn(UpdateType.ALL);
        }
    }

    /**
     * Builds a new list rather than passing mPolicyList, so only items that carry a UID or address
     * reach the service. Example with ALL: app A with UID 10123, app B with UID -1 and one domain
     * item yield a pushed list of A and the domain; B waits until its package is installed.
     * Callers hold the class lock.
     */
    private void updatePolicyToVpn(UpdateType type) {
        ArrayList<PolicyItem> appPolicyList = new ArrayList<PolicyItem>();
        boolean needApp, needDomain;
        needApp = (type == UpdateType.APP_POLICY) || (type == UpdateType.ALL);
        needDomain = (type == UpdateType.DOMAIN) || (type == UpdateType.ALL);
        for (PolicyItem item : mPolicyList) {
            Log.d(TAG, ">>> Group:" + item.getGroup() + "  Item:" + item.getItem() + " Policy:" + item.getPolicy()+" UID:"+item.getUID());
	
            if (needApp && item.getType().equals(PolicyItem.TYPE_E.AppPolicy.toString())){
                if (item.getUID() != -1) {
                    appPolicyList.add(item);
                }
            } else if (needDomain && item.getType().equals(PolicyItem.TYPE_E.Domain.toString()))  {
                appPolicyList.add(item);
            }
        }

        Log.i(TAG, "UpdateList as following: ");
        for (PolicyItem item : appPolicyList) {
            printItem(item);
        }

        CharonVpnService.updatePolicy(appPolicyList);
    }

    /**
     * Function for initialize policy manager resources
     */
    public void initialize() {
        synchronized(TmVpnPolicyManager.class) {
            if (initialized) return;
            Log.i(TAG, "initialize");
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: data URI, and a filter without that scheme would
            // not match them.
            filter.addDataScheme("package");
            context.registerReceiver(recv, filter);
            initialized = true;
        }
    }

    /**
     * Function for uninitialize policy manager resources
     */
    public void uninitialize() {
        synchronized(TmVpnPolicyManager.class) {
            if (!initialized) return;
            Log.i(TAG, "uninitialize");
            // recv belongs to this instance, so this has to run on the same instance whose
            // initialize registered it.
            context.unregisterReceiver(recv);
            initialized = false;
        }
    }

    private final class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    Log.i(TAG, "onReceive " + action);
                    // A removal that is part of an upgrade, marked by EXTRA_REPLACING, is ignored
                    // so that items keep their UID; the ADDED broadcast of the upgrade then sets
                    // the same UID again. A missing UID extra becomes -1.
                    if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                            || (action.equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))) {
                        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                        PackageManager pm = context.getPackageManager();
                        String name = pm.getNameForUid(uid);
                        updateSingleItem(name, uid, action);
                    }
                }
            }
        }
    }

    /**
     * Update policy list to TmVpnPolicyManager
     *
     * @param updateList list of policy item
     */
    public void updateList(ArrayList<PolicyItem> updateList) {
        Log.d(TAG, "updateList");
        for (PolicyItem pi : updateList) {
            Log.d(TAG, "[updateList] item group:" + pi.getGroup() + "Policy:" + pi.getPolicy() + " TYPE:" + pi.getType() + " UID:" + pi.getUID());
        }
        synchronized(TmVpnPolicyManager.class) {
            Log.i(TAG, "updateList initialized:" + initialized);
            if (!initialized) return;
            PackageManager pm = context.getApplicationContext().getPackageManager();
            // The list is replaced, not merged: items absent from updateList are gone after this
            // call.
            this.mPolicyList.clear();
            for (PolicyItem item : updateList) {
                if (item.getType().equals(
                        PolicyItem.TYPE_E.AppPolicy.toString())) {
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(item.getItem(), 0);
                        item.setUID(ai.uid);
                        Log.d(TAG, "item name : " + item.getItem() + ", uid : " + ai.uid);
                    } catch (PackageManager.NameNotFoundException e) {
                        // A package that is not installed stays in the list with UID -1 until the
                        // receiver sees it installed.
                        item.setUID(-1);
                    }
                    this.mPolicyList.add(item);
                } else if (item.getType().equals(
                        PolicyItem.TYPE_E.Domain.toString())) {
                    try {
                        // A blocking lookup done while holding the class lock; only the one
                        // address getByName returns is kept, in a new item that replaces the name.
                        // Names that fail to resolve, and items of any other type, are left out.
                        InetAddress addr = InetAddress.getByName(item.getItem());
                        Log.d(TAG, "item name : " + item.getItem() + ", address : " + addr.getHostAddress());
                        PolicyItem newItem = new PolicyItem(item.getType(), item.getGroup(), item.getPolicy(), addr.getHostAddress());
                        this.mPolicyList.add(newItem);
                    } catch (UnknownHostException e) {
                        Log.e(TAG, "item name : " + item.getItem() + ", lookup failed");
                    }
                }
            }
            updatePolicyToVpn(UpdateType.ALL);
        }
    }

    /**
     * validate policy list
     *
     * @param policies
     *            policy list
     * @param sign
     *            Base64 encoded signature
     * @return evaluation result
     */
    public boolean validateList(String policies, String sign) {
        // Returns false when not initialized, and false when decoding or checking throws, for
        // example on malformed Base64; only a true from validatePolicy yields true.
        boolean result = false;
        if (initialized) {
            try {
                byte[] decoded = Base64.decode(sign.getBytes("utf-8"), Base64.DEFAULT);
                result = CharonVpnService.validatePolicy(policies.getBytes("utf-8"), decoded);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "validateList initialized:" + initialized + " result:" + result);
        return result;
    }

    public void appendNUpdateList(ArrayList<PolicyItem> updateList) {
    }

    static ArrayList<String> adBlockAppList = new ArrayList<String>();
    static {
        adBlockAppList.add("flipboard.app");
    }

}
