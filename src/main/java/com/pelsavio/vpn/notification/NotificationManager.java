/*
 * Tells listeners that the proxy is in use, by a broadcast carrying this app's package name. It
 * also reports the first enabled product from the product list kept in VpnSqliteAdapter.
 */
package com.pelsavio.vpn.notification;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.ProxyUtils;

import java.util.ArrayList;

public class NotificationManager {

	private static final String TAG = "Notify";
	
	public static void sendProxyEnabledNotification(Context context) {
		
		String pkgName = context.getPackageName();
		Log.d(TAG, "notifyUIProxyUsed, pkgName: " + pkgName);
		Intent intent = new Intent();
		// Hotspot takes priority: while the Wi-Fi access point is on, the PROXY_USED action is
		// never sent.
		if (ProxyUtils.isWifiAPEnable(context)){
			intent.setAction("com.pelsavio.vpn.HOTSPOT_USED");
		}else {
			intent.setAction("com.pelsavio.vpn.PROXY_USED");
		}
		intent.putExtra("KEY_PRODUCT_PKG", pkgName);
		context.sendBroadcast(intent);
	}
	
	public static String getEnabledProduct(Context context) {
		ArrayList<VpnSqliteAdapter.ProductInfo> products = VpnSqliteAdapter.getInstance(context).getProductList();
		if (products != null) {
			for (VpnSqliteAdapter.ProductInfo prod : products) {
				if (prod.isEnable) {
					return prod.productName;
				}
			}
		}
		
		// An empty string covers a null list, an empty list and a list with no enabled product.
		return "";
	}
}
