/*
 * Watches package-removal broadcasts and reports to the host app when a MUP package has been
 * uninstalled. Package updates are ignored. The removed package name is checked against the list
 * for the current product version, and a match sends "MUP_UNINSTALLED" to the MupInterface
 * registered in MupAgent.init.
 */
package com.pelsavio.androidmup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.pelsavio.vpn.utils.Log;

public class AppUninstallReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // detect if MUP launcher uninstall
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // An update sends a removal broadcast with EXTRA_REPLACING true, and the package stays
            // on the device, so it must not count as an uninstall.
            boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // app replacing will cause package removed, which we should ignore
            if (isReplacing) {
                Log.d("For app replacing, ignore it.");
                return;
            }
            
            // The intent data is a "package:" URI, and its scheme-specific part is the bare
            // package name.
            String removedPkgName = intent.getData().getSchemeSpecificPart();
            
            String[] MUP_PKGS = null;
            // Product version "0" uses the global package list and "1" uses the JP list. Any other
            // value leaves the list null.
            if ("0".equals(MupAgent.getProductVersion())) {
            	MUP_PKGS = MupConsts.MUP_GLOBAL_PKGS;
            } else if("1".equals(MupAgent.getProductVersion())) {
            	MUP_PKGS = MupConsts.MUP_JP_PKGS;
            }
            
            // no MUP packages for an unknown product version
			if (MUP_PKGS == null) {
				Log.e("SDK init error, product version is wrong value "
						+ MupAgent.getProductVersion());
				return;
			}
            
            // The command goes out at most once per broadcast, because the loop stops at the first
            // matching package.
            for (String pkgName : MUP_PKGS) {
                if(pkgName.equals(removedPkgName)) {
                    Log.d("detect MUP Launcher uninstalled " + removedPkgName);
                    MupProductRemoteService.getMupInterface().handleCommand("MUP_UNINSTALLED");
                    break;
                }
            }
        }
    }
}
