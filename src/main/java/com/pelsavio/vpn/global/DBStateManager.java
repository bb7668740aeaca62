/*
 * Inspects packages through the Android PackageManager of the Context given at construction.
 * resetDBStateByCheckingRunningProcess reads the product rows kept by VpnSqliteAdapter and writes
 * enabled ones back as disabled when their package is in stopped state or cannot be found. The
 * other methods test for one package or list installed packages; getPackages delegates to
 * getInstalledApps, which builds PInfo records holding label, package name, version and icon.
 * Several methods log the process PSS on entry and exit.
 */
package com.pelsavio.vpn.global;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Debug;

import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class DBStateManager {
    private final static String TAG = "DBStateManager";
    private Context ctx;

    public DBStateManager(Context context) {
        ctx = context;
    }


    // Disables every enabled product whose package is stopped or no longer installed.
    public boolean resetDBStateByCheckingRunningProcess() {
        boolean bDoReset = false;

        // Skip the reset for the testing app
        if (ctx.getPackageName().equals("com.pelsavio.vpn.module")) {
            Log.d(TAG, "testing app, don't do reset db state");
            return bDoReset;
        }

        PackageManager packageManager = ctx.getPackageManager();
        // Used as a 0/1 flag: 1 means the package exists and is not stopped.
        int isRunning = 0;
        VpnSqliteAdapter sqlAdapter = VpnSqliteAdapter.getInstance(ctx);
        ArrayList<VpnSqliteAdapter.ProductInfo> productList = sqlAdapter.getProductList();
        if (null != productList && productList.size() > 0) {
            for (VpnSqliteAdapter.ProductInfo info : productList) {
                if (info.isEnable) {
                    // Reset for each product so that when getApplicationInfo throws
                    // NameNotFoundException the flag stays 0 and the product is disabled as if it
                    // were stopped.
                    isRunning = 0;
                    try {
                        // Only the FLAG_STOPPED bit is tested; any flag combination without it
                        // counts as running.
                        if ((packageManager.getApplicationInfo(info.productName, 0).flags & ApplicationInfo.FLAG_STOPPED) != ApplicationInfo.FLAG_STOPPED) {
                            isRunning = 1;
                        } else {
                            isRunning = 0;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (isRunning == 0) {
                        Log.d(TAG, "not running, set to false pkg : " + info.productName);
                        // The row keeps its stored version and only the enabled state changes;
                        // bDoReset then tells the caller at least one row was written.
                        sqlAdapter.setEnableProduct2DB(info.productName, false, info.version);
                        bDoReset = true;
                    }
                }
            }
        }

        // False when the list is null, empty, or every enabled package was found running.
        return bDoReset;
    }


    /**
     * Any exception from getApplicationInfo, not only NameNotFoundException, results in false.
     */
    public boolean isPackageInstalled(String packagename) {
        Log.d(TAG, "[DUMP Enter isPackageInstalled] Pss:" + Debug.getPss());
        PackageManager pm = ctx.getApplicationContext().getPackageManager();
        try {
            pm.getApplicationInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "[isPackageInstalled] package: " + packagename + "  is not installed.");
            Log.d(TAG, "[DUMP Leave isPackageInstalled] Pss:" + Debug.getPss());
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "[DUMP Leave isPackageInstalled] Pss:" + Debug.getPss());
            return false;
        }

        Log.d(TAG, "[isPackageInstalled] package: " + packagename + "  is installed.");
        Log.d(TAG, "[DUMP Leave isPackageInstalled] Pss:" + Debug.getPss());

        return true;
    }


    public ArrayList<PInfo> getPackages() {
        // Passing false makes getInstalledApps drop packages whose versionName is null.
        ArrayList<PInfo> apps = getInstalledApps(false);
        final int max = apps.size();
        for (int i = 0; i < max; i++) {
        }
        return apps;
    }

    public ArrayList<String> getPackageNames() {
        Log.d(TAG, "[DUMP Enter getPackageNames] Pss:" + Debug.getPss());
        ArrayList<String> pkgNameList = new ArrayList<String>();

        PackageManager pm = ctx.getPackageManager();
        // get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            // Only packages with a launch intent are kept, so packages with no launchable entry
            // are left out even if installed.
            if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                pkgNameList.add(packageInfo.packageName);
            }
        }

        Log.d(TAG, "[DUMP Leave getPackageNames] Pss:" + Debug.getPss());
        return pkgNameList;
    }


    private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<PInfo> res = new ArrayList<PInfo>();
        List<PackageInfo> packs = ctx.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // A null versionName is the only exclusion test, and it applies only when
            // getSysPackages is false.
            if (!getSysPackages && p.versionName == null) {
                continue;
            }
            try {
                PInfo newInfo = new PInfo();
                // Label and icon are loaded per package; if either throws, the whole record is
                // skipped rather than added half filled.
                newInfo.appname = p.applicationInfo.loadLabel(ctx.getPackageManager()).toString();
                newInfo.pname = p.packageName;
                newInfo.versionName = p.versionName;
                newInfo.versionCode = p.versionCode;
                newInfo.icon = p.applicationInfo.loadIcon(ctx.getPackageManager());
                res.add(newInfo);
            } catch (Exception e) {
                // Skip this package, can't get its label, icon or version info.
                Log.e(TAG, "get info falied");
            }
        }
        return res;
    }

    // Make it public, so other classes can access it
    public static class PInfo {
        public String appname = "";
        public String pname = "";
        public String versionName = "";
        public int versionCode = 0;
        public Drawable icon;
    }

}
