/*
 * Turns certain VPN broadcasts into an AlertActivity launch, mapping each action to a TYPE string
 * that the alert shows as its title. The alert opens only when the broadcast's KEY_PRODUCT_PKG
 * extra equals this app's package name.
 */
package com.pelsavio.vpn.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.vpn.utils.Log;

public class YamatoReceiver extends BroadcastReceiver {

    private static final String TAG = "YamatoRecv";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

    	String action = intent.getAction();   
        Intent activity = new Intent(ctx, AlertActivity.class);
        // A new-task flag is required to start an activity from a receiver context, which is not
        // an activity.
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();
        
        String pkgName = intent.getStringExtra("KEY_PRODUCT_PKG");
        Log.d(TAG, "receive action:" + action);        
        if (action.equals("com.pelsavio.vpn.PROXY_USED")) {
        	Log.e(TAG, "pkg: (" + pkgName + ") need to "
                	+ "BROADCAST_PROXY_USED");
        	b.putString("TYPE", "PROXY");        	
        } else if (action.equals("com.pelsavio.vpn.HOTSPOT_USED")) {
        	Log.e(TAG, "pkg: (" + pkgName + ") need to "
                	+ "BROADCAST_HOTSPOT_USED");
        	b.putString("TYPE", "HOTSPOT");
        } else if (action.equals("com.pelsavio.vpn.ui.VPN_DISCONNECTED")) {
        	// The dialog is skipped only when protection is on and the network type differs from
        	// the insecure type; missing extras default to true and that type, so a bare broadcast
        	// shows it. For example, flag false with type 1 still shows it.
        	boolean popup_dialog = intent.getBooleanExtra(
        			"KEY_IS_PROTECT_INSECURE_WIFI_ENABLED", true);
        	// network type 3 is the insecure wifi type
        	int network_type = intent.getIntExtra("KEY_NETWORK_TYPE", 3);
        	if (popup_dialog
        			&& network_type != 3) {
        		Log.d(TAG, "it's not insecure wifi, don't need popup reconnect dialog");
        		return;
        	}
        	
        	Log.e(TAG, "pkg: (" + pkgName + ") manual "
                	+ "BROADCAST_UI_VPN_DISCONNECTED");
        	b.putString("TYPE", "DISCONNECT");
        } else if (action.equals("com.pelsavio.vpn.ui.REBOOT")) {
        	Log.e(TAG, "pkg: (" + pkgName + ") need to "
                	+ "BROADCAST_UI_VPN_REBOOT");
        	b.putString("TYPE", "REBOOT");
        }
        
        // An action matching none of the branches above still launches the alert here, with no
        // TYPE.
        if (ctx.getApplicationContext().getPackageName().equals(pkgName)) {
        	activity.putExtras(b);
        	ctx.startActivity(activity);
        }
    }
}
