/*
 * Holds the current account's auth key, account ID and PID as mutable statics, which
 * CheckMupAccountTask overwrites after each successful lookup.
 */
package com.pelsavio.vpn.mup;

public class MUPAccount {
    public static String authKey = "X-YAMATO-AUTHKEY";
    public static String accountID = "X-YAMATO-ACCOUNTID";
    public static String pID = "X-YAMATO-PID";
    public static String locale = "X-YAMATO-LOCALE";
    public static String deviceGUID = "X-YAMATO-GUID";
}
