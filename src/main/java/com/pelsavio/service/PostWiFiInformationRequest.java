/*
 * Builds the JSON body for posting scanned Wi-Fi networks and handles the reply. genRequestString
 * reads the pending networks from the temporary list in SharedFileControl, merges them into the
 * posted list, and sends them along with a persistent per-install UUID. processResponseBody clears
 * the temporary list only when the reply contains "OK", and it always deletes the job.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.us.R;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostWiFiInformationRequest extends HTTPPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(PostWiFiInformationRequest.class);

    public PostWiFiInformationRequest(Boolean isAlarmWakeUp,String strpostURL) {
    	  // The alarm flag is passed through as given and also negated for the second argument.
    	  super(isAlarmWakeUp,
    			  !isAlarmWakeUp,
                  true,
                  "com.pelsavio.start.PostWiFiInformationRequest",
                  "com.pelsavio.PostWiFiInformationRequest.succ", null,
                  ServiceConfig.HTTP_MAVEN_SERVER +"/api/v1/scan/wifi",
                  strpostURL
                  );
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {

            //heads for Maven
            requestBuilder.addHeader("Authorization", "Bearer " + Global.get(AppKeys.KeyAppContext).getString(R.string.maven_api_key));

            JSONArray wifiArray = new JSONArray();
            JSONObject jobjPosted = new JSONObject();

            // Both stored lists are JSON objects keyed by BSSID, and an empty string means none
            // yet.
            if(!SharedFileControl.getWiFiPostedList().equals("")){
                jobjPosted = new JSONObject(SharedFileControl.getWiFiPostedList());
            }

            JSONObject jobjTemp = new JSONObject();
            if(!SharedFileControl.getWiFiTempSavePostList().equals("")){
                jobjTemp = new JSONObject(SharedFileControl.getWiFiTempSavePostList());
            }

            Iterator<String> itr = jobjTemp.keys();

            // Each entry must have ssid, IsPassword, AuthType, IsSSLbump and meta. A missing key
            // makes getString or getJSONObject throw JSONException, which aborts the whole request
            // body.
            while(itr.hasNext()){
                String strBssid = itr.next();
                JSONObject jobjTempContent = jobjTemp.getJSONObject(strBssid);
                String strSsid = jobjTempContent.getString("ssid");
                String strIsPasscode = jobjTempContent.getString("IsPassword");
                String strAuthType = jobjTempContent.getString("AuthType");
                String strIsSslbump = jobjTempContent.getString("IsSSLbump");
                JSONObject jobjmeta = jobjTempContent.getJSONObject("meta");

                // Putting under the same BSSID overwrites any earlier posted entry for that
                // network.
                jobjPosted.put(strBssid, jobjTempContent);

                JSONObject jobjWifi = new JSONObject();
                JSONObject jobjScan = new JSONObject();

                // Empty values are left out of scan. For example, IsPassword "true" with AuthType
                // and IsSSLbump both "" gives scan {"IsPassword":"true"}.
                if(!strIsPasscode.equals("")){
                    jobjScan.put("IsPassword", strIsPasscode);
                }
                if(!strAuthType.equals("")){
                    jobjScan.put("AuthType", strAuthType);
                }
                if(!strIsSslbump.equals("")){
                    jobjScan.put("IsSSLbump", strIsSslbump);
                }

                jobjWifi.put("ssid", strSsid);
                // The key is sent as is: key "aa:bb" gives "aa:bb".
                jobjWifi.put("bssid", strBssid);
                jobjWifi.put("scan", jobjScan);
                jobjWifi.put("meta", jobjmeta);

                wifiArray.put(jobjWifi);
            }

            // The posted list is saved while the body is built, before any reply arrives, so until
            // an OK reply clears the temporary list the same networks sit in both lists.
            SharedFileControl.setWiFiPostedList(jobjPosted.toString());
            // Created only once and then reused: a random UUID with dashes removed and
            // upper-cased, giving 32 hex characters.
            if(SharedFileControl.getWiFiPostUID().equals("")){
                String uuid = UUID.randomUUID().toString().replaceAll("-", "");
                SharedFileControl.setWiFiPostUID(uuid.toUpperCase());
            }
            String currentAppUid = SharedFileControl.getWiFiPostUID();

            JSONObject jobj = new JSONObject();
            jobj.put("wifi", wifiArray);
            jobj.put("uuid", currentAppUid);

            Log.d("PostWiFiInformationRequest", jobj.toString());
            return jobj.toString();
    }

	@Override
	protected String processResponseBody(String line)
			throws ResponseDecodingException, ServiceErrorException {

		Log.d("PostWiFiInformationResponse" , line);
    	// This is a substring test, so any reply body containing "OK" clears the temporary list.
    	if(line.contains("OK")){
    		Log.d("PostWiFiInformationResponse ok, erase temp");
    		SharedFileControl.setWiFiTempSavePostList("");
    	}

		// The job is removed whatever the reply says, so a failed post is not retried from this
		// job.
		serviceDelegate.jobStore.deleteJob(jobID);

		return "";
	}

}
