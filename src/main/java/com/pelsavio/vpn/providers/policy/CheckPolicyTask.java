/*
 * Keeps the app's policy list current from a whitelist at YamatoGlobal.getPolicyUrl, with all work
 * done on one HandlerThread. START sets up the policy manager and sends CONTINUE_CHECK;
 * regularUpdate then downloads, checks the body's signature, parses it and queues the next check
 * six hours later. FORCE_UPDATE parses the last cached whitelist again without any network access.
 * STOP quits the thread, clears the handler and the cache, and uninitializes the policy manager.
 * The cache and the If-Modified-Since value are only touched by handler messages, so they are read
 * and written on that single thread.
 */
package com.pelsavio.vpn.providers.policy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelsavio.vpn.common.TmVpnPolicyManager;
import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.global.YamatoGlobal;
import com.pelsavio.vpn.providers.policy.helper.PolicyHelper;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.vpn.utils.TMHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckPolicyTask {

	private static final String TAG = "CheckPolicyTask";
	private HandlerThread ht;
	private Handler handler;
	static final int START = 0;
	static final int CONTINUE_CHECK = 1;
	static final int STOP = 2;
	static final int FORCE_UPDATE = 3;
	private static CheckPolicyTask task = null;
	private Context context = null;
	/**
	 * The Last-Modified header of the previous response, sent back as If-Modified-Since on the
	 * next fetch. It starts empty.
	 */
	private String httpReqHeaderifModifySince = "";
	/**
	 * Resolved once, in the constructor, and passed to every parser.
	 */
	private String systemBrowserPackageName = "";
    /**
     * The last JSON accepted by updatePolicyList. While it is empty, parseResultAndUpdatePolicy
     * returns at once.
     */
    private String whitelistResult = "";

    private TmVpnPolicyManager mPolicyManager = null;

	/**
	 * The constructor queries the package manager immediately, because getSystemBrowserPackageName
	 * needs the context.
	 */
	public CheckPolicyTask(Context context) {
		this.context = context;
		mPolicyManager =new TmVpnPolicyManager(this.context);
		systemBrowserPackageName = getSystemBrowserPackageName();
	}

	/**
	 * clean does not reset this field, so a stopped task is reused by the next getInstance and
	 * startCheck.
	 */
	public static CheckPolicyTask getInstance(Context context) {
		if (task == null) {
			task = new CheckPolicyTask(context);
		}

		return task;
	}

	/**
	 * After STOP has run, clean has nulled the handler, so later calls do nothing.
	 */
	public void stopCheck() {
		if (handler == null)
			return;

		handler.removeMessages(CONTINUE_CHECK);
		handler.sendEmptyMessage(STOP);
	}

	private void clean() {
	    Log.d(TAG, "clean the ht and handler");
		ht = null;
		
		handler = null;

		whitelistResult = "";
	}
	
	/**
	 * Any earlier looper is quit first. The new handler replaces the old one, so earlier delayed
	 * messages are not delivered through it.
	 */
	public void startCheck() {

	    Log.d(TAG, "[startCheck] startCheck!");

		if (ht != null) {
			ht.quit();
			ht = null;
		}
		
		ht = new HandlerThread(TAG);
		ht.start();

		handler = new Handler(ht.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "[startCheck] msg.what:"+msg.what);
				switch (msg.what) {
				// The policy manager is initialized before the first fetch, so updateList has a
				// ready receiver.
				case START:
					initPolicyReceiver();
					sendEmptyMessage(CONTINUE_CHECK);
					break;

				case CONTINUE_CHECK:
					regularUpdate();
					break;

				// clean nulls the handler here, which also stops regularUpdate and forceUpdate
				// from queuing more work.
				case STOP:
					ht.quit();
					clean();
					uninitPolicyReceiver();
					break;
									
				case FORCE_UPDATE:
					parseResultAndUpdatePolicy();
					break;
				}
			}
		};

		handler.sendEmptyMessage(START);
	}
	
	private void initPolicyReceiver() {
		mPolicyManager.initialize();
	}

	private void uninitPolicyReceiver() {
		mPolicyManager.uninitialize();
	}

	/**
	 * Blocks the handler thread for the whole fetch: a 5000 ms sleep plus up to a 30000 ms HTTP
	 * timeout.
	 */
	private void regularUpdate() {
 
		updatePolicyList(YamatoGlobal.getPolicyUrl());
		if (handler != null) {
			// 21600000 ms is six hours. The null check skips rescheduling once clean has run.
			handler.sendEmptyMessageDelayed(CONTINUE_CHECK,
					21600000L);
			Log.d(TAG, "do regular update - delay : " + 21600000);
		}
	}
	
	/**
	 * Only the cached whitelistResult is parsed again; nothing is downloaded.
	 */
	public void forceUpdate() {
		if (handler == null) return;

		Log.d(TAG, "do force update");
		handler.sendEmptyMessage(FORCE_UPDATE);		
	}
	
	/**
	 * Resolves ACTION_VIEW for the policy URL and picks the first system app whose package name
	 * contains "browser". Returns "" if there is no match or an exception occurs.
	 */
	public String getSystemBrowserPackageName() {
		String PkgName = "";
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(YamatoGlobal.getPolicyUrl()));
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> rinfos = pm.queryIntentActivities(i, 0);
			for (int j = 0; j < rinfos.size(); j++) {
				ApplicationInfo appinfo = rinfos.get(j).activityInfo.applicationInfo;
				// A bitmask test: FLAG_SYSTEM must be set in the app's flags.
				if ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
						&& appinfo.packageName.contains("browser")) {
					// a system browser handling http urls
					PkgName = appinfo.packageName;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "get system browser package name " + PkgName);
		return PkgName;
	}
	
	private void parseResultAndUpdatePolicy() {
		Log.d(TAG, "parseResultAndUpdatePolicy");

		if (whitelistResult.length() == 0 ) {
		    Log.d(TAG, "[parseResultAndUpdatePolicy] white list is empty");
		    return;
		}

        PolicyParser parser = new PolicyParser();
        String policyVersion = "";
        parser.setSysteBrowserPackageName(systemBrowserPackageName);
        ArrayList<PolicyItem> policyList = parser.parsePolicyList(context, whitelistResult, false);
        policyVersion = parser.parsePolicyVersion(whitelistResult);

        // Example: saved "999" and new "1000001": the saved one is shorter, so the list is
        // accepted. Saved "1000002" and new "1000001": equal length and compareTo > 0, so the list
        // is ignored. An equal version compares to 0 and is applied again.
        String pv = PreferenceUtils.getPolicyVersion(context);
        // Versions are compared as digit strings, first by length and then character by character.
        // An unparsable Version yields "", which any non-empty
        // saved version rejects. With a null saved version, every list is accepted.
        if (pv != null && (pv.length() > policyVersion.length()
                || (pv.length() == policyVersion.length() && pv.compareTo(policyVersion) > 0))) {
            Log.w(TAG, "[parseResultAndUpdatePolicy] this version: " + policyVersion + ", is older than the version we have saved: " + pv + ". Ignore this policy list!");
            return;
        }

        Log.d(TAG, "[parseResultAndUpdatePolicy] policy version:" + policyVersion + ", policyList:" + policyList);
        // The version is stored in preferences and in YamatoGlobal before the list is applied,
        // even when the parsed list is empty.
        PreferenceUtils.setPolicyVersion(context, policyVersion);

        YamatoGlobal.writePolicyListVersion(context, policyVersion);
        // An empty parse falls back to the persisted list. If that is also empty, the policy
        // manager keeps whatever list it had.
        if (policyList != null  && policyList.size() > 0) {

            mPolicyManager.updateList(policyList);
            PolicyPersistanceHelper.getInstance(context).savePolicy(policyList);
        } else {
            PolicyPersistanceHelper persistHelper = PolicyPersistanceHelper.getInstance(context);
            if (persistHelper !=null && persistHelper.getPolicy() != null && persistHelper.getPolicy().size() > 0) {
                mPolicyManager.updateList(persistHelper.getPolicy());
            }
        }

        // Runs after both branches, whether or not a new list was applied.
        PolicyHelper.getInstance(context).updateDefalut();
	}

	/**
	 * A null result, which comes from any fetch exception, returns early. whitelistResult then
	 * stays as it was and nothing is parsed.
	 */
	private void updatePolicyList(String policyUrl) {
		Log.d(TAG, "updatePolicyList");
		TMHttpClient.ResponseData result = getPolicyResult(policyUrl);
		if (result == null) return;
		
		Log.d(TAG, "result:"+result.message);

        // An empty body is replaced by the built-in default JSON before the signature check. If
        // that check fails, the else branch assigns the same default, so either way the default is
        // used.
        if (result.message == null || result.message.length() == 0) {
            Log.e(TAG, "whitelist get from server failed, use default");
            result.message =    "{\"Domain\": {}," +
                "\"AppPolicy\": {" +
                "\"Global\": {" +
                "\"com.whatsapp\": {\"action\": \"bypass\"}, " +
                "\"com.google.android.youtube\": {\"action\": \"bypass\"}, " +
                "\"com.facebook.orca\": {\"action\": \"bypass\"}, " +
                "\"jp.naver.line.android\": {\"action\": \"bypass\"}}, " +
                "\"DirectPass\": {" +
                "\"com.android.chrome\" : { \"action\": \"proxy\" }," +
                "\"com.android.browser\" : { \"action\": \"proxy\" }" +
                "}," +

                "\"TMMS\": {" +
                "\"com.android.vending\" : { \"action\": \"proxy\" }," +
                "\"com.android.providers.media\" : { \"action\": \"proxy\" }" +
                "}," +

                "\"Ehime\": {" +
                "\"tv.abema\" : { \"action\": \"bypass\" }," +
                "\"jp.nicovideo.android\" : { \"action\": \"bypass\" }, " +
                "\"jp.co.granks.clipbox4Gp\" : { \"action\": \"bypass\" }," +
                "\"jp.co.nttdocomo.videostoresc\" : { \"action\": \"bypass\" }," +
                "\"jp.co.yahoo.gyao.android.app\" : { \"action\": \"bypass\" }," +
                "\"com.linecorp.linelive\" : { \"action\": \"bypass\" }," +
                "\"jp.hamitv.hamiand1\" : { \"action\": \"bypass\" }," +
                "\"jp.linecorp.linemusic.android\" : { \"action\": \"bypass\" }," +
                "\"com.mobirocket.musictubee2\" : { \"action\": \"bypass\" }" +
                "}" +
                "}," +
                "\"NextCheck\": 86400," +
                "\"Version\": 1000001" +
                "}";
		}


		// The signature comes from the x-amz-meta-sign response header and is null when the header
		// is absent. It is handed to the policy manager together with the body.
		final String resultKey = result.responseHeaders.get("x-amz-meta-sign");
		com.pelsavio.vpn.utils.Log.d(TAG, "resultKey:"+resultKey);
		// A body that fails validation is swapped for the default JSON with Version 1000001.
		// Example: with "1000005" saved, that default is older and is rejected, so the list
		// already applied stays in place.
		if ( isValidResult(result.message, resultKey)) {
            Log.d(TAG, "cloud policy");
            whitelistResult = result.message;
		} else {

            Log.d(TAG, "default policy");
            whitelistResult =   "{\"Domain\": {}," +
                                "\"AppPolicy\": {" +
                                "\"Global\": {" +
                                    "\"com.whatsapp\": {\"action\": \"bypass\"}, " +
                                    "\"com.google.android.youtube\": {\"action\": \"bypass\"}, " +
                                    "\"com.facebook.orca\": {\"action\": \"bypass\"}, " +
                                    "\"jp.naver.line.android\": {\"action\": \"bypass\"}}, " +
                                "\"DirectPass\": {" +
                                "\"com.android.chrome\" : { \"action\": \"proxy\" }," +
                                            "\"com.android.browser\" : { \"action\": \"proxy\" }" +
                                        "}," +

                                "\"TMMS\": {" +
                                            "\"com.android.vending\" : { \"action\": \"proxy\" }," +

                                            "\"com.android.providers.media\" : { \"action\": \"proxy\" }" +
                                        "}," +

                                "\"Ehime\": {" +
                                    "\"tv.abema\" : { \"action\": \"bypass\" }," +
                                    "\"jp.nicovideo.android\" : { \"action\": \"bypass\" }, " +
                                    "\"jp.co.granks.clipbox4Gp\" : { \"action\": \"bypass\" }," +
                                    "\"jp.co.nttdocomo.videostoresc\" : { \"action\": \"bypass\" }," +
                                    "\"jp.co.yahoo.gyao.android.app\" : { \"action\": \"bypass\" }," +
                                    "\"com.linecorp.linelive\" : { \"action\": \"bypass\" }," +
                                    "\"jp.hamitv.hamiand1\" : { \"action\": \"bypass\" }," +
                                    "\"jp.linecorp.linemusic.android\" : { \"action\": \"bypass\" }," +
                                    "\"com.mobirocket.musictubee2\" : { \"action\": \"bypass\" }" +
                                    "}" +
                                    "}," +
                                "\"NextCheck\": 86400," +
                                "\"Version\": 1000001" +
                                "}";
		}

		// Parsed directly on this thread, the same path FORCE_UPDATE takes.
		parseResultAndUpdatePolicy();
	}

	/**
	 * A timestamp query parameter makes each request URL different. Any exception, including a
	 * null response from httpGet, makes this return null.
	 */
	private TMHttpClient.ResponseData getPolicyResult(String policyUrl) {
		TMHttpClient.ResponseData res = null;

		try {
			Thread.sleep(5000L);
			policyUrl = policyUrl + "?t=" + System.currentTimeMillis(); // it will force pull data from server
			HashMap<String, String> headerKVs = new HashMap<String, String>();
			headerKVs.put("If-Modified-Since", httpReqHeaderifModifySince);
			res = TMHttpClient.httpGet(policyUrl, headerKVs, 30000);
			// Stored for the next request. A missing header leaves the value null.
			httpReqHeaderifModifySince = res.responseHeaders
					.get("Last-Modified");
			Log.i(TAG, " Header [Last-Modified:" + httpReqHeaderifModifySince + "]");
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The check itself is done by TmVpnPolicyManager.validateList.
	 */
	private boolean isValidResult(String resultData, String signText) {
	    return mPolicyManager.validateList(resultData, signText);
	}
}
