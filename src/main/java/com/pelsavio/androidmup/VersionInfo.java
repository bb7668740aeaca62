/*
 * Joins VERSION_NO and BUILD_NO with a dot, giving "1.0.0.1015".
 */
package com.pelsavio.androidmup;

public class VersionInfo {
    public static final String VERSION_NO = "1.0.0";
    public static final String BUILD_NO = "1015";

    public static String getFullVerString() {
        return VERSION_NO + "." + BUILD_NO;
    }
}
