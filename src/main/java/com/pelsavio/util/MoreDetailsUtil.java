/*
 * Builds a help-page URL by filling a string-resource template with a target, a page id and the
 * LangMapping code for the device locale, then opens it with a browsable VIEW intent. The
 * overloads without a target use SERVICE, and both open methods go through the same URL builder.
 */
package com.pelsavio.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelsavio.wifiprotection.us.R;

public class MoreDetailsUtil {
    public static final String FunID_MARS1 = "MARS1";
    public static final String FunID_WRS1 = "WRS1";//WRS page id
    public static final String FUNID_PRIVACY_POLICY = "PrivacyPolicy";//PrivacyPolicy page id
    public static final String FUNID_WIFI_CHECKER = "WIFICHECKER";//WIFICHECKER page id
    public static final String FUNID_IAPHELP = "IAPhelp";
    public static final String FUNID_VPN = "VPN";//VPN page id
    public static final String FUNID_VPN1 = "VPN1";//VPN page id


    /**
     * Values meant for the target argument of the builders and open methods.
     */
    public static final String TARGET_EULA = "EULA";
    public static final String TARGET_VOAiKB = "VOAiKB";
    public static final String TARGET_IAPTips = "IAPTips";
    public static final String TARGET_FULL = "Full";

    private static final String TARGET = "SERVICE";

    /**
     * The template's format specifiers receive target, funId and the mapped language in that
     * order. Example: target EULA, funId VPN and device locale en_GB fill in EULA, VPN and EN-US.
     */
    public static String geneMoreDetailsUrl(Context context, String target, String funId) {
        String localeStr = LangMapping.getMapLang(context.getResources().getConfiguration().locale.toString());

        String formatedUrl = context.getString(R.string.url_ikb);
        if (formatedUrl != null) {
            formatedUrl = String.format(formatedUrl, target, funId, localeStr);
        }
        // Callers get an empty string rather than null.
        if (formatedUrl == null) {
            formatedUrl = "";
        }

        Log.d("more detail formatted url:" + formatedUrl);

        return formatedUrl;
    }

    //open IKB page
    public static void openMoreDetailsPage(Context context, String target, String funId) {
        // If no installed app can handle the intent, startActivity throws
        // ActivityNotFoundException, and it is not caught here.
        Intent showURLIntent = new Intent("android.intent.action.VIEW");
        showURLIntent.addCategory("android.intent.category.BROWSABLE");
        String url = geneMoreDetailsUrl(context, target, funId);
        showURLIntent.setData(Uri.parse(url));

        context.startActivity(showURLIntent);
    }

    public static void openMoreDetailsPage(Context context, String funId) {
        Intent showURLIntent = new Intent("android.intent.action.VIEW");
        showURLIntent.addCategory("android.intent.category.BROWSABLE");
        String url = geneMoreDetailsUrl(context, funId);
        showURLIntent.setData(Uri.parse(url));

        context.startActivity(showURLIntent);
    }

    /**
     * Behaves like the three-argument builder with the target fixed to SERVICE.
     */
    public static String geneMoreDetailsUrl(Context context, String funId) {
        return geneMoreDetailsUrl(context, TARGET, funId);
    }


}
