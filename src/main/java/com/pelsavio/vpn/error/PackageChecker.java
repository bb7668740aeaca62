/*
 * Decides whether the VPN feature can be offered on this device and provides related device
 * checks. isVPNComponentsExist is the entry point: it checks the API level, looks for a VPN
 * consent activity on releases below API 21, and then runs checks on external storage, a device
 * block list, the current user and a stored detection result, stopping at the first one that
 * fails. The block list is a static list seeded in code and merged with entries loaded through
 * YamatoGlobal, and it is matched against the MANUFACTURER-MODEL string from getMyDeviceInfo.
 * Other helpers compare a root CA with the user CA store, read a production marker file, and
 * report screen, process and permission state.
 */
package com.pelsavio.vpn.error;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.global.YamatoGlobal;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PermissionUtils;

import java.io.File;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.strongswan.android.logic.TrustedCertificateManager;

/**
 * Package checker
 *
 */
public class PackageChecker {
    private static final String TAG = "PackageChecker";

    // MANUFACTURER-MODEL of devices that don't support the VPN function
    private static ArrayList<String> blockDeviceList = new ArrayList<String>() {{
        // Entries are matched, ignoring case, against getMyDeviceInfo(false). The list is static
        // and shared, so entries added by updateBlockDeviceList remain for the life of the
        // process.
        add("KYOCERA-WX04K");
        add("KYOCERA-KYL22");
        add("KYOCERA-KYY22");
        add("asus-ME371MG");
        add("Sony-D2005");
        add("Sony-ST26i-16");
        add("samsung-SCL24");
    }};

    /**
     * Check the VPN mondule exist
     *
     * @return true: VPN fucntion can be enabled
     */
    public static boolean isVPNComponentsExist(Context context) {
        Log.d(TAG, "API SDK VERSION " + Build.VERSION.SDK_INT);
        boolean isClassExist = true;

        // VpnService was added in API 14, so older releases are rejected before any other check
        // runs.
        if (Build.VERSION.SDK_INT < 14) {
            Log.d(TAG, "API SDK VERSION " + Build.VERSION.SDK_INT + " < 14");

            return false;
        } else if (Build.VERSION.SDK_INT < 21) {
            try {
                Package.getPackage("com.android.vpndialogs");

                // prepare returns null when the app already holds VPN consent, which leaves
                // isClassExist true. Otherwise the consent intent is resolved and its package's
                // activities are searched for a name containing ConfirmDialog. From API 21 on this
                // probe is skipped.
                Intent i = VpnService.prepare(context);
                if (i != null) {
                    List<ResolveInfo> confirmDialogActivityList = getAppActivities(context, i);

                    isClassExist = isActivityExist(confirmDialogActivityList,
                            "ConfirmDialog");
                }
            } catch (Exception e) {
                e.printStackTrace();
                isClassExist = false;
            }
        }
        Log.i(TAG, "Class: VPN related class is eixisting ("
                + String.valueOf(isClassExist) + ")");

        boolean isVpnComponentsAvaiable = isClassExist;
        // The && chain short-circuits, so later checks, including the file read for the block
        // list, run only if the earlier ones pass.
        if (isClassExist) {
            //check the external storage is exist
            isVpnComponentsAvaiable = isExternalStorageAvailable(context)
                    //check the device against the block list
                    && !isDeviceNotSupport(context)
                    // check the current user is supported
                    && !isUserNotSupport(context)
                    // check the saved detection result
                    && isDeviceSupportAfterDetection(context);
        }
        return isVpnComponentsAvaiable;
    }


    /**
     * check current device info is in block list
     *
     * @param context context
     * @return true : not support, false : support
     */
    private static boolean isDeviceNotSupport(Context context) {
        boolean isInBlockListAndNotSupport = false;
        String myDeviceInfo = "";
        String myBlockDeviceInfo = "";
        try {
            myDeviceInfo = getMyDeviceInfo(false);
            Log.d(TAG, "current device info : " + myDeviceInfo);

            updateBlockDeviceList(context);

            // The loop does not stop at a match, so the last matching entry is the one logged.
            // Example: Build values Sony and D2005 give "Sony-D2005", which matches a seeded
            // entry.
            for (String blockDevice : blockDeviceList) {
                //find in block list
                if (blockDevice.equalsIgnoreCase(myDeviceInfo)) {
                    myBlockDeviceInfo = blockDevice;
                    isInBlockListAndNotSupport = true;
                }
            }
            if (isInBlockListAndNotSupport) {
                Log.e(TAG, "this device MANUFACTURER and "
                        + "BRAND is in the blocking device list :" + myBlockDeviceInfo);
            }
        } catch (Exception ex) {
            // Any exception, including one from loading the list, leaves the result false, so the
            // device is treated as supported.
            ex.printStackTrace();
        }
        return isInBlockListAndNotSupport;
    }

    private static void updateBlockDeviceList(Context context) {
        //update block list
        ArrayList<PolicyItem> blockDeviceLists = YamatoGlobal.getDeviceBlockListFromFile(context);
        if (blockDeviceLists != null) {
            for (PolicyItem aBlockDeviceList : blockDeviceLists) {
                Log.d(TAG, "block device: " + aBlockDeviceList.getItem());
                if (!blockDeviceList.contains(aBlockDeviceList.getItem())) {
                    blockDeviceList.add(aBlockDeviceList.getItem());
                }
            }
        } else {
            Log.e(TAG, "block device list is null ");
        }
    }

    /**
     * after detection, this mobile is support or not support VPN function
     * false -> this mobile not support VPN function
     * true -> this mobile support VPN function
     *
     * @param context context
     * @return boolean
     */
    private static boolean isDeviceSupportAfterDetection(Context context) {
        boolean isDeviceSupport = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // With the empty default, a device that has no stored detection never matches the current
        // version string.
        String preModule = prefs.getString("IS_SUPPORT_VPN_MODULE_KEY", "");

        String currentModule = VersionInfo.getFullVerString();
        Log.d(TAG, "preModule : " + preModule + " currentModule : " + currentModule);

        // Reports unsupported only when the stored version equals the current full version and the
        // stored result is 2. The same result 2 saved under an older version gives true, so a new
        // version turns the VPN back on.
        if (!(currentModule.equals(preModule))
                || prefs.getInt("IS_SUPPORT_VPN_RESULT_KEY", 0)
                != 2) {
            isDeviceSupport = true;
        }
        Log.d(TAG, "isDeviceSupportAfterDetection ? " + isDeviceSupport);
        return isDeviceSupport;
    }

    /**
     * check current USerManager is not support (only checked on API level >= 17)
     *
     * @param context context
     * @return true : not support
     */
    private static boolean isUserNotSupport(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (um != null) {
                // Any serial number above 0 is treated as a non-primary user; below API 17, or
                // when the service is missing, the user is allowed.
                long userSerialNumber = um.getSerialNumberForUser(android.os.Process.myUserHandle());
                Log.d(TAG, "userSerialNumber = " + userSerialNumber);
                if (userSerialNumber > 0) {
                    Log.e(TAG, "VPN only support the primary user");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * create the yamato folder on external storage if permitted
     *
     * @return always true
     */
    private static boolean isExternalStorageAvailable(Context context) {
        boolean isAvailable = false;
        // When the VPN permissions are granted, creates a yamato folder at the root of external
        // storage; an error there is only printed.
        if (PermissionUtils.isGrantedVpnRelatedPermissions(context)) {
            File Rootyamato = null;
            try {
                Rootyamato = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "yamato");

                if (!Rootyamato.exists()) {
                    Rootyamato.mkdir();//create Folder
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Rootyamato != null) {
                isAvailable = Rootyamato.exists();
            }
            isAvailable = true;
            Log.i(TAG, "is External Storage Available  (" + String.valueOf(isAvailable) + ")");
        } else {
            Log.i(TAG, " without permission, always return true");
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * get all cativities
     *
     * @param context
     * @param intent
     * @return
     */
    private static List<ResolveInfo> getAppActivities(
            Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // Queries activities for an intent limited to each package that resolves the consent
        // intent. Only the list for the last such package is kept, and null is returned when
        // nothing resolves.
        List<ResolveInfo> list_of_acts = pm.queryIntentActivities(intent, 0);
        List<ResolveInfo> activity_List = null;
        for (int i = 0; i < list_of_acts.size(); i++) {
            String packName = list_of_acts.get(i).activityInfo.packageName;
            Intent i2 = new Intent();
            i2.setPackage(packName);
            activity_List = pm.queryIntentActivities(i2, 0);
        }
        if (activity_List != null) {
            Log.i(TAG, "activity size:" + activity_List.size());
        }

        return activity_List;
    }

    /**
     * is activity class exist
     *
     * @param activity_List
     * @param keyword
     * @return
     */
    private static boolean isActivityExist(List<ResolveInfo> activity_List,
                                           String keyword) {

        if (activity_List != null) {
            for (ResolveInfo act : activity_List) {
                Log.i(TAG, "activity name:" + act.activityInfo.name);
                // Uses a substring match, so any activity whose full class name contains the
                // keyword counts.
                if (act.activityInfo.name != null && act.activityInfo.name.contains(keyword)) {
                    return true;
                }
            }
        } else {
            Log.e(TAG, "activity(" + keyword + ") is null");
            return false;
        }
        return false;
    }


    /**
     * is system cert exist
     *
     * @param rootCA
     * @return
     */
    public static boolean isTrustedCertExist(byte[] rootCA) {
        Log.d(TAG, "check is trusted yamato rootCA already exist");
        boolean isExist = false;

        try {
            // Only the user CA certificates held by the strongSwan certificate manager are
            // searched.
            Hashtable<String, X509Certificate> hashtable = TrustedCertificateManager.getInstance().getUserCACertificates(false);
            Log.d(TAG, "cert size:" + hashtable.size());
            Enumeration<X509Certificate> enumeration = hashtable.elements();
            try {
                while (enumeration.hasMoreElements()) {
                    X509Certificate cert = enumeration.nextElement();

                    // Both sides drop newlines, so the caller's PEM matches however its lines are
                    // wrapped, as long as it uses the same BEGIN and END lines that convertToPem
                    // writes. The byte array is decoded with the platform default charset.
                    String certInFile = new String(rootCA).replace("\n", "");
                    String certInCaStore = convertToPem(cert).replace("\n", "");

                    if (certInFile.equals(certInCaStore)) {
                        isExist = true;
                        break;
                    }

                } //while
            } catch (Exception ce) {
                // An encoding error stops the search and leaves isExist false, since a match would
                // already have broken out of the loop.
                ce.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isExist) {
            Log.d(TAG, "yamato rootCA already exist");
        } else {
            Log.d(TAG, "yamato rootCA not exist");
        }
        return isExist;
    }


    /**
     * convert cert to pem content
     *
     * @param cert x509 cert
     * @return pem String
     * @throws CertificateEncodingException
     */
    private static String convertToPem(X509Certificate cert) throws CertificateEncodingException {
        String prefix = "-----BEGIN CERTIFICATE-----\n";
        String suffix = "-----END CERTIFICATE-----";

        byte[] bytes = cert.getEncoded();
        // Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts on its own
        // line, as in a usual PEM file.
        byte[] base64 = Base64.encode(bytes, Base64.DEFAULT);
        return prefix + new String(base64) + suffix;
    }

    public static boolean isDeviceScreenOn(Context context) {
        PowerManager powermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powermanager.isScreenOn();
    }

    /**
     * if the charon.lvl file exists, false, if not exist, true
     *
     * @return
     */
    public static boolean isProduction() {
        // Only the existence of the marker file in external storage matters here; its contents are
        // not read.
        File productionFile = new File(Environment.getExternalStorageDirectory()
                + File.separator + "yamato"
                + File.separator + "charon.lvl");
        return !productionFile.exists();
    }

    public static boolean isAppRunning(Context context, String target) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        boolean isRunning = false;

        for (int i = 0; i < procInfos.size(); i++) {
            // Process names must match exactly, and the loop goes through every entry instead of
            // stopping at the first match.
            if (procInfos.get(i).processName.equals(target)) {
                isRunning = true;
            }
        }
        Log.e(TAG, "is " + target + " running:" + String.valueOf(isRunning));
        return isRunning;
    }


    //build devices info
    public static String getMyDeviceInfo(boolean isAppendInfo) {
        // Example: maker Sony, model D2005, API 19 and ABI armeabi-v7a give "Sony-D2005 |
        // 19-armeabi-v7a" with isAppendInfo true. With false the result is only "Sony-D2005", the
        // form the block list uses.
        String aman = Build.MANUFACTURER;
        String amodel = Build.MODEL;
        String myDeviceInfo = aman + "-" + amodel;

        if (isAppendInfo) {
            int sdkVersion = Build.VERSION.SDK_INT;
            String cpuABI = Build.CPU_ABI;
            myDeviceInfo = myDeviceInfo + " | " + sdkVersion + "-" + cpuABI;
        }

        return myDeviceInfo;
    }

    public static boolean isStoragePermissionGranted(Context context) {
        // Checks only WRITE_EXTERNAL_STORAGE through PermissionUtils.
        return PermissionUtils.checkPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
