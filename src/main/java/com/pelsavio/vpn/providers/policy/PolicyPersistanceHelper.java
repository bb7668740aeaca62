package com.pelsavio.vpn.providers.policy;

import android.content.Context;

import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Keeps the last good policy list in the app files directory, so it can be restored when a
 * downloaded list is empty. getInstance must have been called before savePolicy.
 */
public class PolicyPersistanceHelper {
    private static final String TAG = "PolicyPersistanceHelper";
    private static final String POLICY_FILE = "persisted_policy";

    private static PolicyPersistanceHelper sInstance = null;
    private static Context sContext = null;

    public static synchronized PolicyPersistanceHelper getInstance(Context context) {
        sContext = context.getApplicationContext();
        if (sInstance == null) {
            sInstance = new PolicyPersistanceHelper();
        }
        return sInstance;
    }

    /**
     * Null when nothing was saved or the file cannot be read.
     */
    @SuppressWarnings("unchecked")
    public synchronized ArrayList<PolicyItem> getPolicy() {
        File file = new File(sContext.getFilesDir(), POLICY_FILE);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (ArrayList<PolicyItem>) in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "getPolicy: " + e);
            return null;
        }
    }

    public static synchronized void savePolicy(ArrayList<PolicyItem> policyList) {
        if (sContext == null || policyList == null) {
            Log.e(TAG, "savePolicy: no context or list");
            return;
        }
        File file = new File(sContext.getFilesDir(), POLICY_FILE);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(policyList);
        } catch (Exception e) {
            Log.e(TAG, "savePolicy: " + e);
        }
    }
}
