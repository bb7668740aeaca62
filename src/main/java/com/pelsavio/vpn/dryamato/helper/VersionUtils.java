/*
 * Decides whether a product should take VPN ownership by comparing its dotted version number with
 * the owner's version stored in VpnSqliteAdapter. getInstance stores the given context in a static
 * field that both instance methods use for the database lookup, so it must be called before either
 * of them.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;

import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.utils.Log;

/**
 * 1. 目前VPN的擁有者
 * 2. 要不要搶奪VPN
 */
public class VersionUtils {
    private static final String TAG = "VersionUtils";
    private static Context ctx;
    private static VersionUtils utils;




    /**
     * The shared context is replaced on every call, even when the single instance already exists.
     */
    public static VersionUtils getInstance(Context ctx) {
        VersionUtils.ctx = ctx;
        if (utils == null) {
            utils = new VersionUtils();
        }

        return utils;
    }


    public boolean isNeed2ExchangeOwner(String currProductVersion) {
        boolean ret = false;

        VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(ctx);
        VpnSqliteAdapter.ProductInfo ownerInfo = adapter.getVPNOwner();
        adapter.getTopVersionProduct();

        Log.d(TAG, "##### owner version: " + ownerInfo.version + " , currProductVersion:" + currProductVersion);

        return ret;
    }

    //用搶奪的產品與現在owner作比較
    public boolean compareVpnOwner(String currPkg, String currentProductVersion) {
        boolean isGreater = false;
        //check db
        VpnSqliteAdapter adapter = VpnSqliteAdapter.getInstance(ctx);
        VpnSqliteAdapter.ProductInfo info = adapter.getVPNOwner();
        // With no recorded owner, the product is never reported as newer.
        if (info == null) {
            return isGreater;
        }
        String currentOwnerVersion = info.version;
        String [] ownArray = currentOwnerVersion.split("\\.");
        String [] currArray = currentProductVersion.split("\\.");

        // The loop runs over the longer version, and missing parts of the shorter one count as 0.
        // For example, "1.2" against owner "1.2.0" compares 1=1, 2=2, 0=0, so the result is false.
        int size = ownArray.length>=currArray.length? ownArray.length:currArray.length;

        // Parts are compared left to right, and the first unequal pair decides. For example, owner
        // "2.1.5" and current "2.3": part 0 is equal, then 3>1, so the result is true.
        for(int i=0; i<size; i++) {
            //比較版本號(以.分開)
            int currPart = i<currArray.length? Integer.parseInt(currArray[i]) : 0;
            // Integer.parseInt throws NumberFormatException for a non-numeric part such as "3a".
            // Nothing here catches it, so it reaches the caller.
            int ownPart = i<ownArray.length? Integer.parseInt(ownArray[i]) : 0;
            if (currPart>ownPart) {
                //目前狀態要被搶
                isGreater=true;
                break;
            }
            // a lower leading part means the current version is older
            if (currPart<ownPart) {
                break;
            }
        }

        Log.d(TAG, "owner enabled: ["+info.isEnable+ "] owner version:[" + currentOwnerVersion + "] owner pkg:[" + info.productName + "] curr pkg:[" + currPkg + "], currentProductVersion :" + currentProductVersion + " isGreater:" + isGreater);
        return isGreater;
    }
}
