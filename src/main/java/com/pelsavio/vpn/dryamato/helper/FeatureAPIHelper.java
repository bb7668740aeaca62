/*
 * Reports the host's product types to the backend's feature update endpoint and tells whether the
 * backend accepted them. updateFeatures builds one parameter map from the device id, the
 * comma-joined product types and any extra parameters. It posts that map in a client-certificate
 * request using the shared p12 file. It then hands the response text to parseFeatureResponse and
 * returns its verdict.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.cloud.utils.YamatoVpnTaskImpl;
import com.pelsavio.vpn.demo.interfaces.impl.YamatoBaseSSLRequest;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureAPIHelper extends YamatoBackendHelper {
	private final static String TAG = FeatureAPIHelper.class.getSimpleName();

	public FeatureAPIHelper(Context context) {
		super(context);
	}
	
	/**
	 * API 1.0: feature update.
	 * Posts the device id and the host's product types to the yamato backend.
	 * 
	 * @param productTypeList host support product type
	 * @param extraParams (optional) support:OSType, BJVersion, MAC.
	 * @param pwd p12 file password
	 * @param gateway gateway
	 * @return true if success. otherwise, false.
	 */
	public boolean updateFeatures(ArrayList<String> productTypeList, HashMap<String, String> extraParams, String pwd, String gateway) {
		Log.d(TAG, "updateFeatures( obj, ***, " + gateway + ")");
		boolean success = false;
		try {
			StringBuilder sb = new StringBuilder();
			String productType = "";
			if(productTypeList != null && productTypeList.size() > 0) {
				for(String type: productTypeList) {
					Log.d(TAG,"type:"+type);
					sb.append(type + ",");
				}
				// Each type was appended with a trailing comma, so the last character is cut:
				// ["a", "b"] gives "a,b". The size check above keeps this from running on an empty
				// builder, and a null or empty list leaves productType as the empty string.
				productType = sb.replace(sb.length()-1,sb.length(),"").toString().trim();
			}else{
				Log.d(TAG,"productList is null or size < 0  ");
			}
				
			String p12FileName = YamatoCertManager.getShareFileName(
						context, YamatoCertManager.CERT_TYPE.P12_FILE);

			YamatoBaseSSLRequest request = new YamatoBaseSSLRequest();
			String serverUrl = YamatoCertManager.getCurrentUseVpnDomain(
					gateway) + "/1.0/feature/update";
			ArrayList<Map<String, String>> attributes = new ArrayList<Map<String, String>>();
			Map<String, String> map = new HashMap<String, String>();
			// Prefers the device id stored in preferences and falls back to YamatoVpnTaskImpl only
			// when none is stored.
			String deviceId = (PreferenceUtils.getCurrentDeviceId(context) == null) ? YamatoVpnTaskImpl.getDeviceID(context) : PreferenceUtils.getCurrentDeviceId(context);


			Log.d(TAG,"deviceId:"+deviceId+" productType:"+productType);

			map.put("deviceId", deviceId);
            map.put("productTypes",productType);
			// Extra parameters go in last, so a key named deviceId or productTypes in them
			// replaces the value set above.
			if (extraParams != null) {
				map.putAll(extraParams);
			}
			attributes.add(map);
			String result = request.doPostRequest(serverUrl, attributes, p12FileName, pwd);
			success = parseFeatureResponse(result);
	
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;

	}

	private boolean parseFeatureResponse(String result) {
		boolean success = false;
		try {
			JSONObject jsonResult = new JSONObject(result);
			String returnCode = null;
			if (jsonResult.has("ReturnCode"))
				returnCode = jsonResult.getString("ReturnCode");
			// Success needs the exact code UPDATE200; a missing ReturnCode, another code or
			// unparsable JSON all give false.
			if (returnCode != null && returnCode.equals("UPDATE200")) {
				success = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	
}
