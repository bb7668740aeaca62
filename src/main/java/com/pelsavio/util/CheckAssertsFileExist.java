package com.pelsavio.util;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Tells whether a file is packed under assets/ in an APK.
 */
public class CheckAssertsFileExist {
    private static final String TAG = LogInformation.makeLogTag(CheckAssertsFileExist.class);

    /**
     * apkPath is the APK to look in (getPackageCodePath()), assetFileName a path below assets/,
     * e.g. "help_zh_CN.htm". An APK that cannot be read counts as not having the file.
     */
    public boolean checkExist(String apkPath, String assetFileName) {
        try (ZipFile apk = new ZipFile(apkPath)) {
            return apk.getEntry("assets/" + assetFileName) != null;
        } catch (IOException e) {
            Log.e(TAG, "checkExist: cannot read " + apkPath + ": " + e.getMessage());
            return false;
        }
    }
}
