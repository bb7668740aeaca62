/*
 * Started service that watches connectivity broadcasts for its own lifetime: onCreate registers a
 * receiver and caches the active network, and onDestroy unregisters it. Each connectivity
 * broadcast re-reads the active network and, when it is connected, passes its type to
 * notifyNetworkChange. The other public methods are standalone queries that read connectivity or
 * network interfaces themselves rather than the cached state.
 */
package com.pelsavio.vpn.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.widget.Toast;

import com.pelsavio.vpn.utils.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class TmNetworkStateService extends Service {
	private static final String TAG = "NetworkState";
	
	private NetworkStateChangeReceiver recv;
	private ConnectivityManager mConnMgmt;
	private NetworkInfo mActiveNetwork;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so the service is used only through start requests.
		return null;
	}

	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");
		super.onCreate();
		recv = new NetworkStateChangeReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(recv, filter);
		
		mConnMgmt = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		mActiveNetwork = mConnMgmt.getActiveNetworkInfo();
	}

	public boolean isOnline() { 
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Connecting counts as online here, unlike updateVPNAddress, which needs a fully connected
	    // network.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	    	Log.e(TAG, "isOnline:true");
	        return true;
	    }
	    Log.e(TAG, "isOnline:false");
	    return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// service.
		unregisterReceiver(recv);

		cleanNetworkState();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void updateVPNAddress() {
		mActiveNetwork = mConnMgmt.getActiveNetworkInfo();
		// A null result means there is no active network, so a disconnect triggers no
		// notification.
		if (mActiveNetwork != null && mActiveNetwork.isConnected()) {
			Log.d(TAG, "need to update vpn client ip");
			notifyNetworkChange(mActiveNetwork.getType());
		}
	}
	
	public void checkNetworkStatus() {
		ConnectivityManager connManager = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		NetworkInfo mobileNetwork = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Wi-Fi is checked first, so a device with both networks available reports Wi-Fi; the
		// mobile info is null-checked before use.
		if (mWifi.isAvailable()) {
			Toast.makeText(this, "Wifi", Toast.LENGTH_LONG).show();

		} else if (mobileNetwork != null && mobileNetwork.isAvailable()) {
			Toast.makeText(this, "Mobile 3G ", Toast.LENGTH_LONG).show();

		} else {
			Toast.makeText(this, "No Network ", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns the first non-loopback IPv4 address other than one fixed excluded address; ip keeps
	 * the last address seen, so when the excluded one is the only candidate it is still returned,
	 * and with no candidate the result is the empty string.
	 */
	public String getLocalIpAddress() {
	    // Sets a process-wide system property, not one scoped to this call.
	    System.setProperty("java.net.preferIPv4Stack" , "true");
		String ip = "";
		try {
	        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	        while (en.hasMoreElements()) {
	            NetworkInterface intf = en.nextElement();
	            Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
	            while (enumIpAddr.hasMoreElements()) {
	            	InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()
	                		&& inetAddress instanceof Inet4Address) {
	                	ip = inetAddress.getHostAddress();
						Log.d(TAG, "get ipv4 network address : " + ip);
	                	if (ip.equals("192.168.9.9")) {
	                		continue;
	                	}
	                	
	                	return ip;
	                }
	            }
	        }
	    } catch (SocketException ex) {
	    	Log.e(TAG, ex.toString());
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return ip;
	}
	
	private void cleanNetworkState() {
	}

	private void notifyNetworkChange(int type) {
	}

	
	
	private final class NetworkStateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			// Guards against a null intent or action before comparing, and ignores any action
			// other than the connectivity change.
			if ((i != null) && (i.getAction() != null)) {
				String action = i.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					Log.i(TAG, "NetworkStateChangeReceiver action:" + action);
					updateVPNAddress();
				}
			}
		}
	}
}
