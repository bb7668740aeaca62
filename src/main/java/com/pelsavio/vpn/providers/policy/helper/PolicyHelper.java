/*
 * Lazily creates a singleton that builds a default list of app policies, each marking a fixed
 * package as bypass by the uid the package manager reports for it. The context is static and
 * replaced on every getInstance call, so the list uses whichever context was passed last.
 */
package com.pelsavio.vpn.providers.policy.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.providers.policy.PolicyParser;
import com.pelsavio.vpn.utils.Log;

import java.util.ArrayList;

public class PolicyHelper {
	private final static String TAG = "PolicyYamato";
	private static PolicyHelper helper = null;
	private static Context ctx = null;
	
	public static PolicyHelper getInstance(final Context context) {
		ctx = context;
		
		if (helper == null) {
			helper = new PolicyHelper();
		}
		
		return helper;
	}
	
	private ArrayList<PolicyItem> getDefaultPolicyList() {
		ArrayList<PolicyItem> list = new ArrayList<PolicyItem>();

		PackageManager pm = ctx.getApplicationContext()
				.getPackageManager();
		
		// Both lookups share one try block, so if the first package is not installed the second is
		// never added and the list comes back empty; if only the second is missing, the list holds
		// one item.
		try {
			
			ApplicationInfo info = pm.getApplicationInfo("com.whatsapp", 0);
			Log.d(TAG, "whatsapp uid:" + info.uid);
			
			list.add(new PolicyItem(PolicyItem.TYPE_E.AppPolicy.toString(),
					"DirectPass", PolicyParser.ENUM_POLICY.bypass.ordinal(),
					"com.whatsapp"
					,info.uid));
					
			ApplicationInfo info1 = pm.getApplicationInfo("com.linkedin.android", 0);
			Log.d(TAG, "linkedin uid:" + info1.uid);
			
			list.add(new PolicyItem(PolicyItem.TYPE_E.AppPolicy.toString(),
					"DirectPass", PolicyParser.ENUM_POLICY.bypass.ordinal(),
					"com.linkedin.android"
					,info1.uid));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "whatsapp: " + e.toString());
		}
		return list;
	}
	
	public void updateDefalut() {
	}
	
}
