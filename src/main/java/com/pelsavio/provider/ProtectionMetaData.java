package com.pelsavio.provider;

import android.net.Uri;

/**
 * URI of the protection state in the app's own provider (SsoProvider): one row with column
 * "ProtectionEnable", the TmEncrypt-encoded "1" or "0" that TMPWPWiFiService writes when the VPN
 * goes up or down, for sister apps to read.
 */
public class ProtectionMetaData {
    public static final Uri CONTENT_URI = Uri.parse("content://" + SsoTokenMetaData.AUTHORITY + "/protection");
}
