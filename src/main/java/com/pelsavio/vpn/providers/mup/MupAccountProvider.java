/*
 * Connects MUP account polling to the provider lifecycle. initialize starts the shared
 * CheckMupAccountTask and deinitialize stops it. No policy data is supplied: getData returns null
 * and update does nothing.
 */
package com.pelsavio.vpn.providers.mup;

import android.content.Context;

import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.providers.IProvider;
import com.pelsavio.vpn.utils.Log;

public class MupAccountProvider implements IProvider<PolicyItem> {

    private static final String TAG = "MupAccountProvider";

    private CheckMupAccountTask task;

    @Override
    public void initialize(Context context) {
        Log.e(TAG, "init");
        task = CheckMupAccountTask.getInstance(context);
        task.startCheck();

    }

    @Override
    public void deinitialize() {
        // task is still null if initialize never ran.
        if (task != null) {
            task.stopCheck();
        }
    }

    @Override
    public PolicyItem getData() {
        return null;
    }

    @Override
    public void update() {

    }
}
