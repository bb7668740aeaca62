/*
 * Turns JSON text into two plain holders: a product record with a URL and an enabled flag, and a
 * server, locale and GUID triple read from a nested NginxConfig object. Both parsers catch every
 * exception and still return a holder, so malformed text or a missing key gives defaults rather
 * than an error.
 */
package com.pelsavio.vpn.utils;

import com.pelsavio.vpn.common.data.VPNProductInfo;

import org.json.JSONObject;

public class VpnInfoParser {

    public static VPNProductInfo getVpnInfo(String vpn_info) {
        VPNProductInfo vPNProductInfo = new VPNProductInfo();
        try {
            JSONObject jobj = new JSONObject(vpn_info);
            String url = null;
            boolean enable = false;
            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // leaves url null and enable false.
            if (!jobj.isNull("DIRECTPASS_URL")) {
                url = jobj.getString("DIRECTPASS_URL");
            }
            if (!jobj.isNull("PRODUCT_ENABLED")) {
                enable = jobj.getBoolean("PRODUCT_ENABLED");
            }
            // Fields are set only after both reads succeed, so a PRODUCT_ENABLED that is not a
            // boolean leaves the holder exactly as its constructor made it.
            vPNProductInfo.URL = url;
            vPNProductInfo.isEnabled = enable;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vPNProductInfo;
    }

    public static class DynamicDirectPassInfo {
        public String serverURL;
        public String locale;
        public String guid;
    }

    public static DynamicDirectPassInfo getDirectPassInfo(String direct_pass_info) {
        DynamicDirectPassInfo dynamicDirectPassInfo = new DynamicDirectPassInfo();
        try {
            JSONObject jobj = new JSONObject(direct_pass_info);
            JSONObject nginxConfig = null;

            String server = null;
            String locale = null;
            String guid = null;

            if (!jobj.isNull("NginxConfig")) {
                nginxConfig = jobj.getJSONObject("NginxConfig");
            }

            if (nginxConfig != null) {
                if (!nginxConfig.isNull("SERVER_URL")) {
                    server = nginxConfig.getString("SERVER_URL");
                }
                if (!nginxConfig.isNull("LOCALE")) {
                    locale = nginxConfig.getString("LOCALE");
                }
                if (!nginxConfig.isNull("GUID")) {
                    guid = nginxConfig.getString("GUID");
                }
            }
            // An NginxConfig that is not an object throws before these assignments, so all three
            // fields stay null; with no NginxConfig key they are null as well.
            dynamicDirectPassInfo.serverURL = server;
            dynamicDirectPassInfo.locale = locale;
            dynamicDirectPassInfo.guid = guid;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dynamicDirectPassInfo;
    }

}
