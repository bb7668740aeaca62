/*
 * Holds fixed version strings; getFullVerString joins the version and build numbers into
 * "6.0.1419", leaving out the fix build number.
 */
package com.pelsavio.wifiprotection.ui;

public class VersionInfo {
    public static final String VERSION_NO = "6.0";
    public static final String BUILD_NO = "1419";
    public static final String FIX_BUILD_NO = "2";
    public static String getFullVerString(){
        return VERSION_NO+"."+BUILD_NO;
    }

    public static String getVersionNo() {
        return VERSION_NO;
    }
}
