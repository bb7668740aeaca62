/*
 * Sends device registration and product-type updates to the server's certificate-authenticated
 * endpoints through YamatoBaseSSLRequest. One shared instance keeps the most recent Context, which
 * is used to find the PKCS12 file path and the device ID. Both requests run on the calling thread
 * and discard the response.
 */
package com.pelsavio.vpn.demo.interfaces.impl;

import android.content.Context;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class YamatoSSLClientAuthRequest {

    private static final String TAG = YamatoSSLClientAuthRequest.class.getSimpleName();
    private static Context context = null;
    private static YamatoSSLClientAuthRequest authRequest = null;

    /**
     * Each call replaces the stored Context, even when the instance already exists, so later
     * requests use the Context passed last.
     */
    public static YamatoSSLClientAuthRequest getInstance(Context context) {

        YamatoSSLClientAuthRequest.context = context;

        if (authRequest == null) {
            authRequest = new YamatoSSLClientAuthRequest();
        }
        return authRequest;
    }

    /**
     * The certificate file path comes from YamatoCertManager. The value named p12FileUrl is passed
     * in the password position of doPostRequest.
     */
    public void register(final String token, final String p12FileUrl, final String serviceDomain, final String productType) {
        String crtFileName = YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE);
        Log.d(TAG, "p12 path:" + crtFileName);

        YamatoBaseSSLRequest baseSSLRequest = new YamatoBaseSSLRequest();
        String currentDomain = YamatoCertManager.getCurrentUseVpnDomain(serviceDomain);
        String endPoint = currentDomain + YamatoBaseSSLRequest.API_REGISTER_PATH;

        ArrayList<Map<String,String>> arrayList = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", DrYamatoTaskImpl.getDeviceID(context));
        params.put("productType",productType);
        try {
            // Only the token is URL-encoded; deviceId and productType go into the body as given.
            params.put("token", URLEncoder.encode(token,"utf-8"));

            arrayList.add(params);
            Log.d(TAG, "register-->endpoint:" + endPoint + " params:" + params.toString());
            baseSSLRequest.doPostRequest(endPoint, arrayList, crtFileName, p12FileUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }

    public void updateProductType(ArrayList<String> productTypes,final String vpnDomain,final String p12FileUrl) {
        Log.d(TAG,"updateProductType");
        String crtFileName = YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE);
        Log.d(TAG, "p12 path:" + crtFileName);
        YamatoBaseSSLRequest baseSSLRequest = new YamatoBaseSSLRequest();
        String currentDomain = YamatoCertManager.getCurrentUseVpnDomain(vpnDomain);
        String endPoint = currentDomain + YamatoBaseSSLRequest.API_UPDATE_PATH;
        ArrayList<Map<String,String>> arrayList = getProductTypesParsmList(productTypes);

        Log.d(TAG, "updateProductType endPoint: "+endPoint);
        Map<String, String> deviceId = new HashMap<>();
        deviceId.put("deviceId", DrYamatoTaskImpl.getDeviceID(context));
        // Example: types [a, b] give the body productType=a&productType=b&deviceId=<id>. The
        // device ID comes last because its map is added after the type maps.
        arrayList.add(deviceId);

        Log.d(TAG, "update-->endpoint:" + endPoint + " params:" + deviceId.toString());
        baseSSLRequest.doPostRequest(endPoint, arrayList, crtFileName, p12FileUrl);

    }

    /**
     * Puts each product type in its own map because one HashMap can't hold the repeated
     * productType key. An empty list gives an empty result.
     */
    public ArrayList<Map<String,String>> getProductTypesParsmList(ArrayList<String> productTypes) {
        ArrayList<Map<String, String>> arrayList = new ArrayList<Map<String, String>>();
        Map<String, String> productMaps;

        for (String productType : productTypes) {
            productMaps = new HashMap<>();
            productMaps.put("productType",productType);

            Log.d(TAG, "productType:" + productType);
            arrayList.add(productMaps);
        }
        return arrayList;
    }


}
