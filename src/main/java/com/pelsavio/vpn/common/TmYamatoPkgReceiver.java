/*
 * Reacts to package-replaced broadcasts by disabling the matching product in the VPN database and
 * asking for a reload. onReceive stores the context and returns early when PackageChecker reports
 * VPN components missing or when the intent or action is null. It then takes the package name from
 * the intent data and passes it to disableProduct.
 */
package com.pelsavio.vpn.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.utils.Log;

import java.util.ArrayList;
import com.pelsavio.wifiprotection.ui.VersionInfo;

public class TmYamatoPkgReceiver extends BroadcastReceiver {

	private static final String TAG = "YamatoPkgRecv";
	private Context mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		if(!PackageChecker.isVPNComponentsExist(context)){
			return;
		}
				
		if (intent == null)  return;
		
		String action = intent.getAction();
		if(action == null) return;

		if(action.equals(Intent.ACTION_PACKAGE_REPLACED)){
			// The data string has the form package:<name>; stripping the prefix leaves the bare
			// name that is compared with stored product names.
			String pkgName = intent.getDataString().replace("package:", "").trim();
			Log.e(TAG, "pkg removed or update : " + pkgName);
			disableProduct(pkgName);
		}
	}
	
	/**
	 * Relies on mContext having been set by onReceive. Only a product row that is enabled and
	 * whose name equals pkgName is disabled and broadcast; a missing, disabled or unknown product
	 * changes nothing.
	 */
	public void disableProduct(String pkgName){
		boolean found = false;
		VpnSqliteAdapter database = VpnSqliteAdapter.getInstance(mContext); 		
		if(database == null){
			Log.e(TAG, "VpnSqliteAdapter is null");
			return;
		}
		
		ArrayList<VpnSqliteAdapter.ProductInfo> product_list = database.getProductList();
		if(product_list != null){
			for(VpnSqliteAdapter.ProductInfo info : product_list){
				if(info != null && info.productName != null && info.productName.equals(pkgName) && (info.isEnable == true)){
					found = true;
					break;
				}
			}
		}
		
		if(found == true){			
			database.setEnableProduct2DB(pkgName, false, VersionInfo.getFullVerString());
			
			Intent intent = new Intent();
			intent.setAction("com.pelsavio.vpn.nginx.RELOAD");
			intent.putExtra("KEY_PRODUCT_PKG", pkgName);
			mContext.sendBroadcast(intent);
		}	
	}

}
