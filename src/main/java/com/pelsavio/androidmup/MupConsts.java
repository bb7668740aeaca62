/*
 * Holds the shared constants of this package: intent action strings, numeric request and error
 * codes, push command names, and the string keys that name fields in the init-info JSON and in the
 * account and license maps. Utility copies JSON fields into maps under these exact keys, so each
 * key must equal its JSON tag character for character. MupProductRemoteService writes
 * "PackageName", "SDK_VERSION", "AppVersion" and "VID" as literals, so renaming PKG_NAME,
 * SDK_VERSION, APP_VERSION or VID here does not change those JSON keys.
 */
package com.pelsavio.androidmup;

public class MupConsts {

    // Sign-in action and request code
    public static final String START_SIGNIN_ACTION = "pelsavio.intent.action.MUP_SIGN_IN";
    public static final int START_SIGN = 25001;
    public static final int SIGN_IN_SUCCESS = 200;

    // Binding action
    public static final String BIND_MUP_AGENT_ACTION = "pelsavio.intent.action.MUP_AGENT_REMOTE_SERVICE";

    // Pairing error code
    public static final int ERROR_MUP_REMOTE_EXCEPTION = 72001;
    public static final int ERROR_MUP_PAIRING_FAILED = 72002;
    public static final int ERROR_MUP_REACTIVATION = 72007;
    public static final int ERROR_PRODUCT_STILL_NOT_ACTIVATED = 72014;

    // Push commands
    public static final String CMD_MUP_UNINSTALLED = "MUP_UNINSTALLED";
    public static final String CMD_CHANGE_TO_MUP = "CHANGE_TO_MUP";
    public static final String CMD_SEND_ACCOUNT_INFO = "SEND_ACCOUNT_INFO";
    public static final String CMD_SEND_STATUS_INFO = "SEND_STATUS_INFO";

    // Initial keys
    public static final String GUID = "GUID";
    public static final String ACCOUNT = "Account";
    public static final String HASHED_PWD = "HashedPwd";
    public static final String APP_VERSION = "AppVersion";
    public static final String VID = "VID";
    public static final String PID = "PID";
    public static final String PRODUCT_VERSION = "ProductVersion";
    public static final String PKG_NAME = "PackageName";
    public static final String SDK_VERSION = "SDK_VERSION";
    public static final String PROJECT_CODE = "ProjectCode";
    public static final String PACKAGE_KEY = "PackageKey";

    // Keys from json tag
    public static final String HIDDEN_SN = "HiddenSN";
    public static final String REMAIN_DAYS = "RemainingDays";
    public static final String EXPIRE_DATE = "ExpirationDate";
    public static final String NEXT_GET_LICENSE = "NextGetLicenseCountDown";
    public static final String AUTO_RENEW = "AutoRenew";
    public static final String NEXT_RENEW_AUTHKEY = "NextRenewAuthKeyCountDown";
    public static final String AUTH_KEY = "AuthKey";
    public static final String ACCOUNT_TYPE = "AccountType";
    public static final String PACKAGE_VERSION = "PackageVersion";

    public static final String RETURN_CODE = "ReturnCode";
    public static final String JB_DEVICE_INFO = "JBDeviceInfo";
    public static final String ACCOUNT_ID = "AccountID";

    // Global Package Name
    public static final String[] MUP_GLOBAL_PKGS = {
            "com.pelsavio.muplauncher", "com.pelsavio.muplauncher.beta" };

    // JP Package Name
    public static final String[] MUP_JP_PKGS = {
            "com.pelsavio.muplauncher.jp", "com.pelsavio.muplauncher.jp.beta" };

}
