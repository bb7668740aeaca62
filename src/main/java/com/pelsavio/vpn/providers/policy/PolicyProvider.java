/*
 * Adapts a policy-check task to the provider interface: initialize gets the shared CheckPolicyTask
 * for the context and starts checking, deinitialize stops it and update forces a refresh, so
 * initialize must run before either.
 */
package com.pelsavio.vpn.providers.policy;

import android.content.Context;

import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.providers.IProvider;
import com.pelsavio.vpn.utils.Log;

public class PolicyProvider implements IProvider<PolicyItem> {
	private static final String TAG = "PolicyProvider";
	private CheckPolicyTask task;

	@Override
	public void initialize(Context ctx) {
		Log.e(TAG, "init");
		task = CheckPolicyTask.getInstance(ctx);
		task.startCheck();
	}

	@Override
	public void deinitialize() {
		task.stopCheck();
	}

	@Override
	public PolicyItem getData() {
		return null;
	}

	@Override
	public void update() {
		task.forceUpdate();
	}
	
	public void test() {
		Log.e(TAG, "test");
	}

}
