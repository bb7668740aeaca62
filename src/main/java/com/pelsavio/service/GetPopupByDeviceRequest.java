/*
 * Asks the PMAC server whether a popup should be shown on this device and, if so, passes its
 * content on. genRequestString collects device and preference values plus four Base64-encoded
 * replacement tokens. processResponseBody checks the response code, records the popup name and
 * time, and hands the content to onSuccess. The job sets maxRetry to 5 and uses
 * PMAC_RECOVERABLE_ERROR_SET as its recoverable error set.
 */
package com.pelsavio.service;

import com.pelsavio.billing.BuyNowURLFactory;
import com.pelsavio.util.Base64;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GetPopupByDeviceRequest extends HTTPPostJob {	

	public static final String TAG = ServiceConfig.makeLogTag(GetPopupByDeviceRequest.class);
	private String transactionId = null;
	
	public GetPopupByDeviceRequest(Boolean isSync, String transactionId, String jobID) {
		
		// The error intent action is null; only start and success actions are given.
		super(isSync, !isSync, true,
				"com.pelsavio.start.GetPopupByDeviceRequest",
				"com.pelsavio.GetPopupByDeviceRequest.succ",
				null,
				ServiceConfig.PMAC_SERVER + "GetPopupByDevice", jobID);
		
		recoverableErrorSet = ServiceConfig.PMAC_RECOVERABLE_ERROR_SET;
		this.transactionId = transactionId;
		maxRetry = 5;
	}
	
	/**
	 * Reads expireDate as epoch seconds and returns the whole days left, truncated toward zero:
	 * 259200 seconds ahead gives "3", 100000 ahead gives "1" and 86400 past gives "-1". A null or
	 * empty value gives "", and a non-numeric one makes Long.valueOf throw NumberFormatException.
	 */
	private String getExpireDays()
	{
	    
	    final String expireDate = serviceDelegate.prefHelper.licenseStatus().expireDate;
	    
	    if( expireDate == null || expireDate.equals("") )
	    {
	        return "";
	    }
	    else
	    {
	        long now = System.currentTimeMillis()/1000;
	        return String.valueOf((Long.valueOf(expireDate) - now)/ (24 * 60 * 60));
	    }
	    
	}

	@Override
	protected String genRequestString() throws JSONException, ServiceErrorException {
		
		Map<String, Object> parametersMap = new HashMap<String, Object>(); 
		parametersMap.put("UniqueID", GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext()));
		parametersMap.put("PID", serviceDelegate.prefHelper.pid());
		parametersMap.put("Locale", serviceDelegate.prefHelper.locale());
		parametersMap.put("VID", serviceDelegate.prefHelper.vid());
		parametersMap.put("IsSSL", "1");
		parametersMap.put("LastPopupName", serviceDelegate.prefHelper.lastPopupName());
		parametersMap.put("LastPopupDate", serviceDelegate.prefHelper.lastPopupDate());
		parametersMap.put("CID", ServiceConfig.PMAC_CID);
		parametersMap.put("TransactionID", transactionId);
		
		Map<String, Object> productName = new HashMap<String, Object>();
		productName.put("key", "PRODUCTNAME");
		// Each token value is the Base64 of the string's bytes in the platform default charset.
		productName.put("value", Base64.encode(serviceDelegate.getString(R.string.summary_version).getBytes()));
		
		Map<String, Object> remainingDays = new HashMap<String, Object>();
		remainingDays.put("key", "REMAININGDAYS");
		remainingDays.put("value", Base64.encode(getExpireDays().getBytes()));

		Map<String, Object> buyURL = new HashMap<String, Object>();
		Map<String, Object> renewURL = new HashMap<String, Object>();
		
		String emailStr = serviceDelegate.prefHelper.account();
		String buyURLStr = BuyNowURLFactory.createBuynowURL(serviceDelegate.getApplicationContext(),
		        emailStr, serviceDelegate.prefHelper.locale(), serviceDelegate.prefHelper.authKey());
		
		// BUYURL and RENEWURL carry the same encoded URL.
		String buyURLString = Base64.encode(buyURLStr.getBytes());
		buyURL.put("key", "BUYURL");
		buyURL.put("value", buyURLString);
		renewURL.put("key", "RENEWURL");
		renewURL.put("value", buyURLString);
		
		// The four maps, each with a key and a value entry, are sent as one array under
		// TokenValueForReplacement.
		Map<String, Object>[] tokenValueForReplacement = new Map[]{productName, remainingDays, buyURL, renewURL};
		
		parametersMap.put(
		        "TokenValueForReplacement", tokenValueForReplacement);
		
		String requestString = ProtocolJsonParser.genRequest(getClass(),
				parametersMap);

		Log.d(TAG, "Get popup by device request is " + requestString);
		return requestString;
	}

	@Override
	protected String processResponseBody(String responseBodyString)
			throws ResponseDecodingException, ServiceErrorException {

		Log.d(TAG, responseBodyString);

		ProtocolJsonParser.GetPopupByDeviceResponse response = ProtocolJsonParser.parseResponse(
				ProtocolJsonParser.GetPopupByDeviceResponse.class, responseBodyString);
		String rc = response.responseCode;
		Log.d(TAG, response.toString());

		// Only "0" is success; other codes are parsed as integers for the exception, so a
		// non-numeric code throws NumberFormatException instead.
		if (!rc.equals("0")) {
			Log.e(TAG, "Get popup by device error! " + rc);
			throw new ServiceErrorException(Integer.parseInt(rc));
		}

		// No popup is delivered unless NeedPopup is true and content is present; either way the
		// job is then deleted and rc is returned.
		if (response.NeedPopup && response.PopupContent != null) {
			Log.d(TAG, "Need to send popup to UI!");
			// The name and the current time in epoch seconds are saved only when a non-empty name
			// arrives.
			if (response.PopupName != null && !response.PopupName.equals("")) {
				serviceDelegate.prefHelper.setLastPopupName(response.PopupName);
				serviceDelegate.prefHelper.setLastPopupDate(String
						.valueOf(System.currentTimeMillis() / 1000));
			}
			
			JobResult<String> result = new JobResult<String>();
			result.result = response.PopupContent;
			onSuccess(result);
		}

		Log.d(TAG, "finished getPopupByDevice");
		serviceDelegate.jobStore.deleteJob(this.jobID);
		return rc;
	}
}
