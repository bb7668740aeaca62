/*
 * Answers account, login and license questions from stored preferences, and turns caller requests
 * into queued background jobs. Most start, query and create methods pack a positional JobArguments
 * array, usually UI flag, sub-action name, JSON payload and job id. runJob records it in JobStore
 * and hands an Intent to NetworkCommunicationService, and the caller gets the random job id to
 * match later results. getInstance must run before any instance method, because it sets the static
 * prefs, jobStore and context those methods read. invokeMavenV2 instead calls an API Gateway
 * client directly on an IO thread, and the nested serializable classes carry job arguments and
 * parsed license, SKU and seat records.
 */
package com.pelsavio.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.regions.Regions;
import com.android.billingclient.api.ProductDetails;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.model.maven.LicenseRequestModelV2;
import com.pelsavio.model.maven.LicenseResponseModelV2;
import com.pelsavio.model.maven.LicenseUpdateModelV2;
import com.pelsavio.mavenserver.clientsdk.MavenslsClient;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.wifiprotection.us.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import j$.util.DesugarTimeZone;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供給外部呼叫必要的API
 */
public class NetworkJobManager {
	/**
	 * Besides tagging logs, this string is the lock that getBackoffMs and resetBackoffMs share, so
	 * the backoff value is read and advanced atomically.
	 */
	public static final String TAG = ServiceConfig.makeLogTag(NetworkJobManager.class);
	/**
	 * Singleton and its collaborators are static and stay null until the first getInstance call;
	 * every instance method dereferences prefs, jobStore or context.
	 */
	private static NetworkJobManager mInstance = null;
	private static Context context = null;
	private static JobStore jobStore = null;
	private static PreferenceHelper prefs = null;
	/**
	 * Current retry delay in milliseconds; 0 means no delay has been handed out since the last
	 * reset.
	 */
	private static long backoffMs = 0;
	public static final String SN_SSS_S_CHANNEL_SKU_ID = "JP-SSS";
	public static final String SN_SSS_P_CHANNEL_SKU_ID = "JP-SSSP";

	/**
	 * Wall-clock time of the last startRegisterToFCM call that passed the 60-second throttle; 0
	 * lets the first call through.
	 */
	private Long lastCallTime = 0L;
	
	/**
	 * Result of getActivateCodeType, decoded from the stored activate code type string.
	 */
	public enum ActivateCodeType{
        NONE,
        AK,
        GK
    }
	/**
	 * Chooses the suffix genJobID appends: PUSH adds "_PUSH", UI adds "_UI", BACKGROUND adds
	 * nothing.
	 */
	public enum JobTrigType{
		PUSH,
		UI,
		BACKGROUND
	}
	
	/**
	 * Result of getSubscription, decoded from the stored subscription plan ID.
	 */
	public enum SubscriptionType{
		NONE,
		MONTH,
		YEAR,
		WEEK,
	}

	/**
	 * Each call advances the delay, so call it once per retry: 0 becomes 120000 ms, then 240000,
	 * 480000, 960000, 1920000, and the next doubling (3840000) is capped at 3600000 ms, where it
	 * stays.
	 */
	public static long getBackoffMs() {
		synchronized(TAG) {
			if(backoffMs == 0)backoffMs = 120000L;
			else backoffMs = Math.min(backoffMs*2, 3600000L);
			return backoffMs;
		}	
	}
	
	/**
	 * After a reset the next getBackoffMs call starts again from 120000 ms.
	 */
	public static void resetBackoffMs() {
		synchronized(TAG) {
			backoffMs = 0;
		}
	}
	
	/**
	 * 提供初始化
	 */
	public static synchronized NetworkJobManager getInstance(Context context){
		// Only the first call creates the instance and binds JobStore and PreferenceHelper to the
		// context it receives. Every call, including later ones, replaces the stored context with
		// that context's application context.
		if(mInstance == null){
			mInstance = new NetworkJobManager();
			jobStore = JobStore.getInstance(context);
			prefs = PreferenceHelper.getInstance(context);
		}
		NetworkJobManager.context = context.getApplicationContext();
		return mInstance;
	}
	
	public String getDeviceName(){
		return prefs.displayName();
	}
	
	public void setDeviceName(String dname){
		prefs.setDisplayName(dname);
	}
	
	/**
	 * 設定使用者account
	 * @param account
	 */
	public void setAccount(String account){
		prefs.setAccount(account);
	}
	
	/**
	 * 取得使用者account
	 * @return accont
	 */
	public String getAccount(){
		return prefs.account();
	}


	public void setPrefillEmail(String email){
		prefs.setPreEmail(email);
	}
	
	public String prefillEmail(){
		return prefs.preEmail();
	}

    public boolean hasPreEmail(){
    	return prefs.hasPreEmail();
	}

	/**
	 * 取得product id
	 */
	public String pid(){
		return prefs.pid();
	}
	
	/**
	 * 取得vendor id
	 */
	public String vid(){
		return prefs.vid();
	}
	
	/**
	 * 取得consumerAccountID
	 */
	public String getConsumerAccountID(){
		return prefs.getConsumerAccountID();
	}
	
	/**
	 * True only when no registration ID is stored (the stored value equals "") and the user is
	 * signed in, with a real account or the generated one from startFakeSignIn.
	 */
	public boolean isNeedToRegisterGCM(){
		synchronized (prefs) {
			return (prefs.gcmRegistrationID().equals("") && (isLogin() || isLoginWithFakeAccount())); 
		}
	}
	
	/**
	 * A null or empty stored license status counts as not signed in; any other value counts as
	 * signed in.
	 */
	public boolean isLogin4Eariler(){
		return !TextUtils.isEmpty(prefs.licenseStatus("LICENSE_STATUS").licenseStatus);
	}

	public String getInAppPurchaseValue(){
		return prefs.inAppPurchase();
	}
	
	/**
	 * Plan "3" maps to MONTH, "4" to YEAR and "8" to WEEK; any other value, null included, gives
	 * NONE.
	 */
	public SubscriptionType getSubscription() {
		String planId = prefs.subscriptionPlanID();
		if("3".equals(planId)) {
			return SubscriptionType.MONTH;
		} else if("4".equals(planId)) {
			return SubscriptionType.YEAR;
		} else if("8".equals(planId)) {
			return SubscriptionType.WEEK;
		} else {
			return SubscriptionType.NONE;
		}
	}

	/**
	 * Needs a license status, a non-empty consumer account ID and a finished registration, all
	 * three.
	 */
	public boolean isLogin(){
		synchronized (this) {
			return isLogin4Eariler() && !prefs.getConsumerAccountID().equals("") && prefs.isFinishRegister();
		}
	}
	
	/**
	 * Drops isLogin's consumer account ID check, so every state where isLogin is true also makes
	 * this true, but not the reverse.
	 */
	public boolean isLoginWithFakeAccount() {
		synchronized (this) {
			return isLogin4Eariler() && prefs.isFinishRegister();
		}
	}
	
	public void setFinishRegister(boolean isFinishRegister) {
		prefs.setFinishRegister(isFinishRegister);
	}

	/**
	 * The stored transfer flag counts only while isLogin holds.
	 */
	public boolean isTranserable(){
		synchronized (this) {
			return prefs.isTranserable() && isLogin();
		}
	}

	/**
	 * The stored auto-find-seat flag counts only while isLogin holds.
	 */
	public boolean isAutoFindSeat(){
		synchronized (this) {
			return prefs.isAutoFindSeat() && isLogin();
		}
	}
	
	/**
	 * Combines isTrial with LicenseManager's expiry check; a trial license gives false whatever
	 * its expiry.
	 */
	public boolean isUnexpiredFullLicense() {
		synchronized (this) {
			return !isTrial() && !LicenseManager.isExpired(context);
		}
	}
	
	/**
	 * A missing or empty biz type counts as a trial, and otherwise only "T" does, so a stored "F"
	 * gives false.
	 */
	public boolean isTrial(){
		synchronized (this) {
			String type = prefs.licenseStatus("BIZ_TYPE").bizType;			
			if (TextUtils.isEmpty(type)) {
				return true;
			}
			return "T".equals(type);
		}
	}

	/**
	 * Full means any license that is not a trial, expired or not; isUnexpiredFullLicense adds the
	 * expiry check.
	 */
	public boolean isFullLicense() {
		return !isTrial();
	}

	/**
	 * The stored key type of the license SKU: "AK" and "GK" map to their values, anything else to
	 * NONE.
	 */
	public ActivateCodeType getActivateCodeType() {
		// String comparison is exact and case-sensitive, so "ak" or null gives NONE.
		String type = prefs.activateCodeType();
		if ("AK".equals(type)) {
			return ActivateCodeType.AK;
		} else if ("GK".equals(type)) {
			return ActivateCodeType.GK;
		}
		return ActivateCodeType.NONE;
	}

	/**
	 * Channel IDs for which isShowRenew may return true; membership is an exact, case-sensitive
	 * match.
	 */
	private static final Set<String> showRenewChannels = new ArraySet<>(Arrays.asList("A", "G", "M", "R", "X", "POSA_EPAY"));
	/**
	 * Parses the stored SKU JSON each call. It returns true only when the channel is in
	 * showRenewChannels, license_type is "F", the caller says the license is not transferable and
	 * the business flag is set. For example channel "G", type "F", false, true gives true.
	 * Unparsable JSON gives false.
	 */
	public boolean isShowRenew(boolean isTranserable, boolean isNeedToShowRenewBusiness){
		boolean rcbool = false;
		try {
			String s = PreferenceHelper.getInstance(context).getSku();
			JSONObject json = new JSONObject(s);
			skuObject sku = new skuObject(json);
			if (showRenewChannels.contains(sku.channel_id)) {
				if (sku.license_type.equals("F") && !isTranserable && isNeedToShowRenewBusiness) {
					rcbool = true;
				}
			}
		} catch (JSONException e) {
		}
		return rcbool;
	}
	
	/**
	 * True when the stored SKU has channel "DR" or key type "BK"; either alone is enough.
	 * Unparsable JSON falls through to false.
	 */
	public boolean blockShowIAP4ExpireUser() {
		boolean rcbool = false;
		try {
			String s = PreferenceHelper.getInstance(context).getSku();
			JSONObject json = new JSONObject(s);
			skuObject sku = new skuObject(json);
			if (TextUtils.equals("DR", sku.channel_id)
					|| TextUtils.equals("BK", sku.key_type)) {
				rcbool = true;
			}
		} catch (JSONException e) {
		}
		return rcbool;
	}
	
	/**
	 * Never returns null: on a parse failure it returns a skuObject whose string fields are all ""
	 * except pids, which is null.
	 */
	public skuObject getSku(){
		String s = PreferenceHelper.getInstance(context).getSku();
		try {
			JSONObject json = new JSONObject(s);
			return new skuObject(json);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new skuObject();
	}
	
	public void setIsTranserable(boolean isTranserable){
		prefs.setIsTranserable(isTranserable);
	}
	
	public LicenseInformation getLicenseStatus(){
		return prefs.licenseStatus();
	}
	
	public LicenseInformation getLicenseStatus(String ... strings){
		return prefs.licenseStatus(strings);
	}
	
	public String getRemainDays(){
		return prefs.licenseStatusRemainDays();
	}
	
	/**
	 * The string returned here is parsed as a long by invokeMavenV2, so it must hold digits there.
	 */
	public String getExpireDate(){
		return prefs.licenseStatus("EXPIREDATE").expireDate;
	}

	/**
	 * Only the exact string "Y" counts as auto-renewing; "y", "N" or null give false.
	 */
	public boolean isAutoRenew(){
		return "Y".equals(prefs.licenseStatusAutoRenew());
	}
	
	public String getBizType() {
		return prefs.licenseStatus("BIZ_TYPE").bizType;
	}
	
	/**
	 * Reads the stored SKU fresh each call and matches channel "X" exactly; any parse failure
	 * gives false.
	 */
	public boolean isCESSP() {
		try {
			String s = PreferenceHelper.getInstance(context).getSku();
			JSONObject json = new JSONObject(s);
			skuObject sku = new skuObject(json);
			return "X".equals(sku.channel_id);
		} catch (JSONException e) {
		}
		return false;
	}

	public boolean isOpenHelpInWebview(){
		return prefs.isOpenHelpInWebview();
	}

	/**
	 * 取得unique string
	 * @return
	 */
	public static String genJobID(JobTrigType type){
		// Builds six characters drawn from the 62-character alphabet below, about 5.7e10
		// combinations, then appends the trigger suffix. For example UI could give "aB3x9Q_UI",
		// while BACKGROUND gives a bare "aB3x9Q".
		Random rnd = new Random();
		int len = 6;
        StringBuilder sb = new StringBuilder(len);
        for(int i=0; i<len; i++)
            sb.append(randomStrings.charAt(rnd.nextInt(randomStrings.length())));
        String rcstr = sb.toString();
        if(type.equals(JobTrigType.PUSH)){
        	rcstr += "_PUSH";
        }
        else if(type.equals(JobTrigType.UI)){
        	rcstr += "_UI";
        }
        return rcstr;
	}
	
	/**
	 * 26 lowercase, 26 uppercase and 10 digits; genJobID indexes it with nextInt(length), so every
	 * index is in range.
	 */
	private static final String randomStrings = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	
	/**
	 * 執行背景任務
	 * @param jobargs	job 的資訊
	 * @param actionName job 的 action 名稱
	 * @param jobID
	 */
	public void runJob(JobArguments jobargs, String actionName, String jobID){
		// The action name becomes the Intent action, and the arguments ride along as the
		// Serializable extra "job_run".
		Intent intent1 = new Intent(actionName);
        intent1.putExtra("job_run", jobargs);
        jobStore.sureOpen(context);
        // For actions listed in SINGLE_JOB_SET, the store's filterJobs runs for that action before
        // the new record is written.
        if(ServiceConfig.SINGLE_JOB_SET.contains(actionName)){
        	jobStore.filterJobs(actionName);
        }
        // The job record is written with status "status_initial" before the work is enqueued, so
        // it exists by the time enqueueWork is called.
        jobStore.storeJob(jobID, actionName, "status_initial", jobargs);
        NetworkCommunicationService.enqueueWork(context, intent1);
	}
	
	/**
	 * 註冊FCM
	 * @param isUIInteraction whether in UI interaction
	 */
	public String startRegisterToFCM(boolean isUIInteraction){
		// When the previous accepted call was at most 60 seconds ago, this returns "" and
		// schedules nothing, so callers must treat "" as "skipped" rather than as a job id.
		Log.d(TAG, "[TMPN] startRegisterToFCM called from MainActivity");

		// 防止短時間內重複呼叫（60 秒內最多一次）
		synchronized (lastCallTime) {
			// Because of Math.abs, a clock moved backwards by up to 60 seconds also throttles the
			// call.
			if (Math.abs(System.currentTimeMillis() - lastCallTime) <= 60000) {
				Log.d(TAG, "[TMPN] Throttled, skipping (called < 60s ago)");
				return "";
			}
			lastCallTime = System.currentTimeMillis();
		}

		// Config strings are initialised here, before the job id is made and any job can be built.
		ServiceConfig.initString(context);
		final String jobID = genJobID(JobTrigType.UI);
        JobArguments jobargs = new JobArguments();

		// 非同步取得 FCM 註冊 token
		Log.d(TAG, "[TMPN] Fetching FCM token...");
		// The token arrives asynchronously, so the registration job is stored and enqueued later,
		// inside this listener; the job id is returned before that happens.
		FirebaseMessaging.getInstance().getToken()
			.addOnCompleteListener(task -> {
				if (task.isSuccessful() && task.getResult() != null) {
					String token = task.getResult();
					Log.d(TAG, "[TMPN] FCM token: " + token);
					// Arguments are a false flag, the token and the job id, in that order.
					jobargs.arguments = new Object[]{false, token, jobID};
					runJob(jobargs, "com.pelsavio.start.RegisterDestinationIDRequest", jobID);
					Log.d(TAG, "[TMPN] Registration job started, jobID=" + jobID);
				} else {
					Log.e(TAG, "[TMPN] Failed to get FCM token: " +
						(task.getException() != null ? task.getException().getMessage() : "unknown"));
					// 即使無法取得 token，仍執行註冊流程
					jobargs.arguments = new Object[]{false, "", jobID};
					// A failed or null token still runs the same registration job, with "" in the
					// token slot.
					runJob(jobargs, "com.pelsavio.start.RegisterDestinationIDRequest", jobID);
				}
			});
		// The backoff reset and the delete of the "registration_id_job_UI" record run right away,
		// before the token listener fires.
		resetBackoffMs();
		jobStore.deleteJob("registration_id_job_UI");
		return jobID;
	}

	/**
	 * OAUTH 流程
	 * @param isUIInteraction
	 * @param account
	 * @param password
	 * @return
	 */
	public String startCreateCredentialWithoutToken(boolean isUIInteraction, String account, String password){
		// The job runs GenerateAccessTokenRequest and carries the follow-up action
		// CreateCredentialWithoutTokenRequest as its second argument, followed by account,
		// password and job id.
		final String jobID = genJobID(JobTrigType.BACKGROUND);
		Log.d(TAG, "startGetCredential job id is "+jobID);
		JobArguments jobargs = new JobArguments();
		jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.CreateCredentialWithoutTokenRequest",
				account, password, jobID};
		runJob(jobargs, "com.pelsavio.start.GenerateAccessTokenRequest", jobID);
		return jobID;
	}

	/**
	 * The same sign-in with the client token stored for SSO, so the credential joins that token.
	 */
	public String startCreateCredentialWithToken(boolean isUIInteraction, String account, String password, String token){
		final String jobID = genJobID(JobTrigType.BACKGROUND);
		Log.d(TAG, "startGetCredential job id is "+jobID);
		JobArguments jobargs = new JobArguments();
		jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.CreateCredentialWithTokenRequest",
				account, password, token, jobID};
		runJob(jobargs, "com.pelsavio.start.GenerateAccessTokenRequest", jobID);
		return jobID;
	}

	/**
	 * 取得授權
	 * @param isUIInteraction whether in UI interaction
	 * @return
	 */
	public String startRegisterSeat(boolean isUIInteraction){
		// Runs OmegaManagerRequest with sub-action RegisterSeatRequest; the id carries the "_PUSH"
		// suffix. This and the methods below share the layout [UI flag, sub-action, optional JSON
		// payload, job id].
		final String jobID = genJobID(JobTrigType.PUSH);
        Log.d(TAG, "startRegisterSeat job id is "+jobID);
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.RegisterSeatRequest", jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}
	/**
	 * Same layout as startRegisterSeat but with no JSON payload; only the sub-action differs.
	 */
	public String startSyncAppDeviceInfo( boolean isUIInteraction){
		final String jobID = genJobID(JobTrigType.PUSH);
        Log.d(TAG, "startSyncAppDeviceInfo job id is "+jobID);
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.SyncAppDeviceInfoRequest", jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}
	
	/**
	 * The seat argument is sent as the device_id field of a JSON object; on Android a null seat
	 * removes the key, so the payload becomes "{}".
	 */
	public String SignOutFromSeatByDeviceIDRequest( boolean isUIInteraction, String seat){
		final String jobID = genJobID(JobTrigType.PUSH);
        Log.d(TAG, "SignOutFromSeatByDeviceIDRequest job id is "+jobID);
        JSONObject argJson = new JSONObject();
        try {
			argJson.put("device_id", seat);
		} catch (JSONException e) {
		}
        String jsonStr = argJson.toString();
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.SignOutFromSeatByDeviceIDRequest", jsonStr, jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}
	
	/**
	 * The consumer account ID goes in a JSON payload under "consumer_account_id"; the id has no
	 * suffix.
	 */
	public String SigninTrialLicense( boolean isUIInteraction, String caid){
		final String jobID = genJobID(JobTrigType.BACKGROUND);
        Log.d(TAG, "SigninTrialLicense job id is "+jobID);
        JSONObject argJson = new JSONObject();
        try {
        	argJson.put("consumer_account_id", caid);
		} catch (JSONException e) {}
        String jsonStr = argJson.toString();
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.SignInTrialLicenseRequest", jsonStr, jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}

	/**
	 * Wraps the license ID as {"license_id": ...} for the UseFullLicenseOnSeatRequest sub-action.
	 */
	public String UseFullLicenseOnSeatRequest( boolean isUIInteraction, String licenseID){
		final String jobID = genJobID(JobTrigType.BACKGROUND);
        Log.d(TAG, "UseFullLicenseOnSeatRequest job id is "+jobID);
        JSONObject argJson = new JSONObject();
        try {
        	argJson.put("license_id", licenseID);
		} catch (JSONException e) {}
        String jsonStr = argJson.toString();
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.UseFullLicenseOnSeatRequest", jsonStr, jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}
	/**
	 * The email argument is stored under the "consumer_account_id" key of the payload, not under
	 * "email".
	 */
	public String QueryTransferLicensesbyCAID( boolean isUIInteraction, String email){
		final String jobID = genJobID(JobTrigType.BACKGROUND);
        Log.d(TAG, "QueryTransferLicensesByCAID job id is "+jobID);
        JSONObject argJson = new JSONObject();
        try {
        	argJson.put("consumer_account_id", email);
		} catch (JSONException e) {}
        String jsonStr = argJson.toString();
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.QueryTransferLicensesByCAID", jsonStr, jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}
	
	/**
	 * Payload is {"email": ...} for the QueryAccountInfoByEmail sub-action.
	 */
	public String QueryAccountInfoByEmail( boolean isUIInteraction, String email){
		final String jobID = genJobID(JobTrigType.BACKGROUND);
        Log.d(TAG, "QueryAccountInfoByEmail job id is "+jobID);
        JSONObject argJson = new JSONObject();
        try {
        	argJson.put("email", email);
		} catch (JSONException e) {}
        String jsonStr = argJson.toString();
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.QueryAccountInfoByEmail",
        		jsonStr, jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}
	
	/**
	 * Delegates to startCredentialQuery; it and QueryCredentialFromMainUI differ only in the
	 * sub-action name.
	 */
	public String GetCredentialByClienToken( boolean isUIInteraction, String clientToken){
		return startCredentialQuery(isUIInteraction, "com.pelsavio.start.GetCredentialByClienToken", clientToken);
	}

	public String QueryCredentialFromMainUI( boolean isUIInteraction, String clientToken){
		return startCredentialQuery(isUIInteraction, "com.pelsavio.start.QueryCredentialFromMainUI", clientToken);
	}

	/**
	 * Sends the client token as a plain string argument, not wrapped in JSON, between the
	 * sub-action and the job id.
	 */
	private String startCredentialQuery( boolean isUIInteraction, String jobAction, String clientToken){
		final String jobID = genJobID(JobTrigType.BACKGROUND);
        Log.d(TAG, jobAction + " job id is "+jobID);
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, jobAction, clientToken, jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}

	/**
	 * Packs the consumer account ID and the access token together into one JSON payload.
	 */
	public String QueryAccountInfoByConsumerAccountID( boolean isUIInteraction, String caid, String gas){
		final String jobID = genJobID(JobTrigType.BACKGROUND);
        Log.d(TAG, "QueryAccountInfoByConsumerAccountID job id is "+jobID);
        JSONObject argJson = new JSONObject();
        try {
        	argJson.put("consumer_account_id", caid);
        	argJson.put("access_token", gas);
		} catch (JSONException e) {}
        String jsonStr = argJson.toString();
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.QueryAccountInfoByConsumerAccountID",
        		jsonStr, jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}

	/**
	 * All seven fields go into one JSON payload under camelCase keys such as "countryId" and
	 * "subscribeFlag"; null values are left out of the object.
	 */
	public String CreateAccount( boolean isUIInteraction, String email, String password, String firstName, String lastName,
			String phone, String countryID, String subscribeflag){
		final String jobID = genJobID(JobTrigType.BACKGROUND);
        Log.d(TAG, "CreateAccount job id is "+jobID);
        JSONObject argJson = new JSONObject();
        try {
        	argJson.put("email", email);
        	argJson.put("password", password);
        	argJson.put("firstName", firstName);
        	argJson.put("lastName", lastName);
        	argJson.put("phone", phone);
        	argJson.put("countryId", countryID);
        	argJson.put("subscribeFlag", subscribeflag);
		} catch (JSONException e) {}
        String jsonStr = argJson.toString();
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.CreateAccountRequest",
        		jsonStr, jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}

	
	/**
	 * Payload keys are "email" and "pwd" for the SignOutQueryByEmailAndPwdRequest sub-action.
	 */
	public String SignOutQueryByEmailAndPwdRequest( boolean isUIInteraction, String email, String pwd){
		final String jobID = genJobID(JobTrigType.BACKGROUND);
        Log.d(TAG, "QueryAccountInfoByEmail job id is "+jobID);
        JSONObject argJson = new JSONObject();
        try {
        	argJson.put("email", email);
        	argJson.put("pwd", pwd);
		} catch (JSONException e) {}
        String jsonStr = argJson.toString();
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.SignOutQueryByEmailAndPwdRequest",
        		jsonStr, jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}
	
	/**
	 * Builds a payload with the email type name, transfer device name and license string for the
	 * SendEmailRequest sub-action.
	 */
	public String SendEmailRequest( boolean isUIInteraction, String emailTypeName, String transferDeviceDisplayName, String licenseStr){
		final String jobID = genJobID(JobTrigType.BACKGROUND);
        Log.d(TAG, "SendEmailRequest job id is "+jobID);
        JSONObject argJson = new JSONObject();
        try {
        	argJson.put("email_type_name", emailTypeName);
        	argJson.put("transfer_device_name", transferDeviceDisplayName);
        	argJson.put("licenseString", licenseStr);
		} catch (JSONException e) {}
        String jsonStr = argJson.toString();
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.SendEmailRequest",
        		jsonStr, jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}
	/**
	 * No payload, so the array is [UI flag, sub-action, job id].
	 */
	public String GetAllSKUs( boolean isUIInteraction){
		final String jobID = genJobID(JobTrigType.BACKGROUND);
        Log.d(TAG, "GetAllSKUs job id is "+jobID);
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction,
        		"com.pelsavio.start.GetAllSKUsRequest", jobID};
		runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}
	/**
	 * Forwards the purchase JSON and transaction ID inside a JSON payload; the job id carries the
	 * "_PUSH" suffix.
	 */
	public String CreateLicenseByInAppSubscription( boolean isUIInteraction, String originalJson, String transactionID ){
        final String jobID = genJobID(JobTrigType.PUSH);
        JSONObject argJson = new JSONObject();
        try {
        	argJson.put("originalJson", originalJson);
        	argJson.put("transactionID", transactionID);
		} catch (JSONException e) {}
        String jsonStr = argJson.toString();
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, "com.pelsavio.start.CreateLicenseByInAppSubscription", jsonStr,
        		jobID};
        runJob(jobargs, "com.pelsavio.start.OmegaManagerRequest", jobID);
        return jobID;
	}

	/**
	 * 略過註冊流程
	 * @param isUIInteraction
	 * @return
	 */
	public String startFakeSignIn(boolean isUIInteraction) {
		// Derives an account from the stored uid and pid and a password from the uid, then runs
		// GetAuthKeyForDeviceTrialRequest directly. Its array layout differs from the Omega jobs:
		// [UI flag, account, password, true, job id].
		final String jobID = genJobID(JobTrigType.UI);
        Log.d(TAG, "sign in without account job id is "+jobID);
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction,
        								 ServiceUtil.genFakeAccount(prefs.uid(), prefs.pid()),
        								 ServiceUtil.genFakePassword(prefs.uid()),
        								 true,
        								 jobID};
        runJob(jobargs,
        		"com.pelsavio.start.GetAuthKeyForDeviceTrialRequest",
        		jobID);
        return jobID;
	}

	/**
	 * 取消登入
	 * @param jobID
	 */
	public void cancelLogin(String jobID) {
        // Only the JobStore record for this id is cancelled; any token fetch or enqueued work
        // already started is not touched here.
        Log.d(TAG, "Cancel login for "+jobID);
        jobStore.cancelJob(jobID);
	}

	/**
	 * Returns a fresh "_UI" id and enqueues no job.
	 */
	public String startGetTellusSession(boolean isUIInteraction) {
		return genJobID(JobTrigType.UI);
}
	
	/**
	 * 確保版本號是最新
	 * @param isUIInteraction
	 * @param ver
	 * @return 
	 */
	public String startVerionControl(boolean isUIInteraction, String ver, String account) {
		// The array is [UI flag, version, account, job id], handed to
		// GetClientAuthenticationRequest.
		String jobID = genJobID(JobTrigType.UI);
        Log.d(TAG, "startVerionControl job id is "+jobID);
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, ver, account, jobID};
		runJob(jobargs, "com.pelsavio.start.GetClientAuthenticationRequest", jobID);
        return jobID;
	}

	/**
	 * 取得廣告訊息
	 * @param isUIInteraction
	 */
	public String startGetPmacMessage(boolean isUIInteraction, String languageCode){
		// The id is returned whether or not a job was enqueued.
		String jobID = genJobID(JobTrigType.BACKGROUND);
        Log.d(TAG, "startGetPmacMessage job id is "+jobID);
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, languageCode, jobID};
        // Only a null ref key skips the job; an empty string still runs it.
        if(prefs.licenseStatus("REF_KEY").refKey != null){
        	Log.e("refKey not nil, start to get startGetPmacMessage");
        	runJob(jobargs, "com.pelsavio.start.GetPopupByDeviceV2Request", jobID);
        }else{
        	Log.e("refKey is nil, no need to get PMAC");
        }

		return jobID;
	}

	/**
	 * 傳送wifi資料
	 * @param isUIInteraction
	 * @return
	 */
	public String startPostWiFiInformation(boolean isUIInteraction){
		String jobID = genJobID(JobTrigType.BACKGROUND);
        Log.d(TAG, "startPostWiFiInformation job id is "+jobID);
        JobArguments jobargs = new JobArguments();
        jobargs.arguments = new Object[]{isUIInteraction, jobID};
		runJob(jobargs, "com.pelsavio.start.PostWiFiInformationRequest", jobID);
        return jobID;
	}

	/**
	 * 向指定 url 發送 GET 請求，不處理回應
	 * @param url
	 */
	public void sendResponseUrl(String url){
		// Fire-and-forget GET: OkHttp's builder rejects a malformed URL with
		// IllegalArgumentException here, before anything is queued.
		okhttp3.Request request = new okhttp3.Request.Builder().url(url).get().build();
		HttpJobExcuter.enqueueRequest(request, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, final Response response)
					throws IOException {
				// The response is closed without reading it so the connection is released;
				// onFailure deliberately does nothing.
				response.close();
			}
		});
	}

	/**
	 * 向 Maven V2 API 註冊或更新授權資訊
	 *
	 * @return Observable
	 */
	public Observable<Boolean> invokeMavenV2(boolean forceOverride, String source) {
		// Nothing runs until subscription. The work runs on the IO scheduler and results are
		// observed on the main thread. It emits true or false from the server's ok flag, or an
		// error. It takes the register path when forceOverride is set or a replacement device ID
		// is stored, and the update path otherwise.
		return Observable.<Boolean>create(e -> {
			// Expired licenses are reported as 0 and active ones as 1.
			int enableStatus = LicenseManager.isExpired(context)? 0 : 1;
			Log.d(TAG, "invokeMavenV2 start, enableStatus: "+enableStatus);

			String mydeviceId = prefs.uid();
			String productId = prefs.pid();
			String licenseType = getBizType();
			// A null or non-numeric expire date throws NumberFormatException here, outside the try
			// below, so it reaches the subscriber as an error and no failure event is sent.
			long dateLong = Long.parseLong(getExpireDate());

			String replaceDeviceId = prefs.getReplaceDeviceId();
			String replacePid = prefs.getReplacePID();
			// For example forceOverride false with a stored replacement ID "abc" still registers;
			// with an empty replacement ID it updates.
			Boolean register = forceOverride || !TextUtils.isEmpty(replaceDeviceId);
			String caid = prefs.getConsumerAccountID();
			String liecenseSN = getLicenseStatus().key;
			// Credentials and the client are rebuilt on every subscription from the pool ID and
			// endpoint string resources, with the region fixed to AP_NORTHEAST_1.
			CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
					context, context.getResources().getString(R.string.maven_v2_pool_id),
					Regions.AP_NORTHEAST_1);
			Log.d(TAG ,"provider finished");
			ApiClientFactory factory = new ApiClientFactory()
					.credentialsProvider(credentialsProvider)
					.endpoint(context.getResources().getString(R.string.maven_v2_endpoint));
			factory.region(Regions.AP_NORTHEAST_1.getName());
			Log.d(TAG ,"factor finished");
			final MavenslsClient api = factory.build(MavenslsClient.class);
			try {
				// Register path: a full create model including the replacement device and product
				// IDs, posted as a new license.
				if (register) {
					LicenseRequestModelV2 createModelV2 = new LicenseRequestModelV2();
					createModelV2.setAccountId(mydeviceId);
					createModelV2.setDeviceId(mydeviceId);
					createModelV2.setEnableStatus(enableStatus);
					createModelV2.setLicenseType(licenseType);
					createModelV2.setExpirationDate(dateLong);
					createModelV2.setProductId(productId);
					createModelV2.setReplaceDeviceId(replaceDeviceId);
					createModelV2.setReplacePid(replacePid);
					createModelV2.setCaid(caid);
					createModelV2.setLicense_sn(liecenseSN);

					// The register path insists on a non-blank device ID and at least one
					// datacenter; otherwise the thrown exception goes to the catch below, which
					// sends a failure event and an error.
					String[] dcs = prefs.getDCDataset().toArray(new String[0]);
					if (!checkMavenParams(mydeviceId, dcs)) {
						throw new Exception("Invalid Parameters, mydeviceId: "+mydeviceId+
								" datacenters: "+ Arrays.toString(dcs));
					}
					createModelV2.setDatacenters(dcs);
					Log.d(TAG, "invoke maven (register), model: " + createModelV2);
					LicenseResponseModelV2 response = api.apiV2VpnLicensesPost(createModelV2);
					boolean isSuccess = response.getYamatoResponse().isOk();
					Log.d(TAG, "API res JOBId: " + response.getJobId() +
							", isOK: " + isSuccess + " status: " + response.getYamatoResponse().getMessage() );
					// Clearing the replacement IDs on success means the next call without
					// forceOverride takes the update path.
					if (isSuccess) {
						prefs.setReplaceDeviceId("");
						prefs.setReplacePID("");
					}
					EventHelper.getInstanse().sendInvokeMavenV2(isSuccess, source, response.getYamatoResponse().getMessage(), register, enableStatus);
					e.onNext(isSuccess);
				} else {
					// Update path: no checkMavenParams check, so a blank device ID or an empty
					// datacenter set is sent as is.
					LicenseUpdateModelV2 updateModelV2 = new LicenseUpdateModelV2();
					updateModelV2.setAccountId(mydeviceId);
					updateModelV2.setEnableStatus(enableStatus);
					updateModelV2.setLicenseType(licenseType);
					updateModelV2.setExpirationDate(dateLong);
					// An empty datacenter set yields an empty array.
					String[] datacenters = prefs.getDCDataset().toArray(new String[0]);
					updateModelV2.setDatacenters(datacenters);
					updateModelV2.setCaid(caid);
					updateModelV2.setLicense_sn(liecenseSN);
					Log.d(TAG, "invoke maven (update), model: " + updateModelV2);
					// The product and device IDs are passed beside the model; the model carries
					// only the device ID as its account ID.
					LicenseResponseModelV2 response = api.apiV2VpnLicensesUpdate(updateModelV2, productId, mydeviceId);
					boolean isSuccess = response.getYamatoResponse().isOk();
					Log.d(TAG, "API res JOBId: " + response.getJobId() +
							", isOK: " + isSuccess + " status: " + response.getYamatoResponse().getMessage() );
					if (isSuccess) {
						prefs.setReplaceDeviceId("");
						prefs.setReplacePID("");
					}
					EventHelper.getInstanse().sendInvokeMavenV2(isSuccess, source, response.getYamatoResponse().getMessage(), register, enableStatus);
					e.onNext(isSuccess);
				}
			} catch (Exception ex) {
				Log.e(TAG, "invoke maven fail " + ex.getMessage());
				EventHelper.getInstanse().sendInvokeMavenV2(false, source, ex.getMessage(), register, enableStatus);
				if (!e.isDisposed()) {
					e.onError(ex);
				}
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Trims before the empty test, so a device ID of "  " fails, as does a zero-length datacenter
	 * array.
	 */
	private boolean checkMavenParams(String mydeviceId, String[] datacenters) {
		if (mydeviceId == null || mydeviceId.trim().isEmpty() || datacenters == null || datacenters.length == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Positional argument array whose meaning depends on the action it is sent with; Serializable
	 * so it can travel as an Intent extra.
	 */
	public static class JobArguments implements Serializable{
		private static final long serialVersionUID = -3463773357121802853L;
		public Object[] arguments;
		
	}
	
	/**
	 * Snapshot of stored license fields that PreferenceHelper returns.
	 */
	public static class LicenseInformation implements Serializable{
		private static final long serialVersionUID = 3020722752255365945L;
		public String licenseStatus;
		public String bizType;
		public String expireDate;
		public String autoRenew;
		public String licenseID = null;
		public String key = null;
		public boolean isNeedFurtherSign = false;
		public String iapOrderID = null; //iap's original order ID when this is a iap license
		/**
		 * Defaults apply only where a constructor does not set the field: remaining days "0",
		 * expiry zone "America/Los_Angeles", ref key "".
		 */
		public String remainingDays = "0";
		public String expiryTimezone = "America/Los_Angeles";
		public String refKey = "";

		/**
		 * A null or empty zone gives GMT; an unknown zone ID also resolves to GMT under
		 * TimeZone.getTimeZone.
		 */
		public TimeZone getExpiryTimeZone(){
			return TextUtils.isEmpty(expiryTimezone) ? DesugarTimeZone.getTimeZone("GMT"):
					DesugarTimeZone.getTimeZone(expiryTimezone);
		}
		/**
		 * The order ID becomes "" rather than null, unlike the map constructor, which leaves it
		 * null.
		 */
		public LicenseInformation(String status, String bizType, String expireDate, String autoRenew){
			this.licenseStatus = status;
			this.bizType = bizType;
			this.expireDate = expireDate;
			this.autoRenew = autoRenew;
			this.iapOrderID = "";
		}
		
		public LicenseInformation(String status, String bizType, String expireDate, String autoRenew, String order_id){
			this.licenseStatus = status;
			this.bizType = bizType;
			this.expireDate = expireDate;
			this.autoRenew = autoRenew;
			this.iapOrderID = order_id;
		}
		
		/**
		 * The four core fields are nulled first, so a key missing from the map leaves them null
		 * while the others keep their defaults. Unknown keys are ignored. For example a map
		 * holding only BIZ_TYPE "T" gives licenseStatus null, remainingDays "0" and refKey "".
		 */
		public LicenseInformation(Map<String,String> preLicenseInfo){
			this.licenseStatus = null;
			this.bizType = null;
			this.expireDate = null;
			this.autoRenew = null;
			for(String key : preLicenseInfo.keySet()){
				String val = preLicenseInfo.get(key);
				switch(key){
				case "LICENSE_ID":
					this.licenseID = val;
					break;
				case "LICENSE_KEY":
					this.key = val;
					break;
				case "BIZ_TYPE":
					this.bizType = val;
					break;
				case "LICENSE_STATUS":
					this.licenseStatus = val;
					break;
				case "AUTORENEW":
					this.autoRenew = val;
					break;
				case "EXPIREDATE":
					this.expireDate = val;
					break;
				case "REMAINING_DAYS":
					this.remainingDays = val;
					break;
				case "EXPIRY_TIMEZONE":
					this.expiryTimezone = val;
					break;
				case "REF_KEY":
					this.refKey = val;
				}
			}
		}
		/**
		 * Sets every field from its argument, overriding all defaults; iapOrderID stays null.
		 */
		public LicenseInformation(String licenseID,
				String key,
				String licenseStatus,
				String bizType,
				String expireDate,
				String autoRenew,
				String remaining_days,
				String expiry_timezone,
				String refKey){
			this.licenseID = licenseID;
			this.key = key;
			this.licenseStatus = licenseStatus;
			this.bizType = bizType;
			this.expireDate = expireDate;
			this.autoRenew = autoRenew;
			this.remainingDays = remaining_days;
			this.expiryTimezone = expiry_timezone;
			this.refKey = refKey;
		}
	}
	
	/**
	 * Parsed SKU record: string fields default to "", pids to null and max_seats to 0. sku_details
	 * is never filled from JSON.
	 */
	public static class skuObject implements Serializable{
        public String sku_id = "";
		public String sku_name = "";
    	public String region = "";
    	public String license_type = "";
    	public String key_type = "";
    	public String channel_id = "";
    	public String channel_sku_id = "";
    	public String license_period = "";
    	public String license_unit = "";
    	public String license_rule = "";
    	public String expiry_timezone = "";
    	public String is_auto_renew = "";
    	public String pids;
    	public int max_seats;
    	public String expiry_grace_period = "";
    	public String trial_period = "";
    	public String sell_priority = "";
    	public String is_selling = "";
    	public ProductDetails sku_details;//google billing use
    	
    	public skuObject(){}
    	
    	/**
    	 * Fields are read in order, so the first JSONException, such as a non-integer max_seats,
    	 * stops parsing there. Earlier fields keep their parsed values and later ones their
    	 * defaults.
    	 */
    	public skuObject(JSONObject newSkuObject){
    		try {
				if(newSkuObject.has("sku_id"))this.sku_id = newSkuObject.getString("sku_id");
				if(newSkuObject.has("sku_name"))this.sku_name = newSkuObject.getString("sku_name");
				if(newSkuObject.has("region"))this.region = newSkuObject.getString("region");
				if(newSkuObject.has("license_type"))this.license_type = newSkuObject.getString("license_type");
				if(newSkuObject.has("key_type"))this.key_type = newSkuObject.getString("key_type");
				if(newSkuObject.has("channel_id"))this.channel_id = newSkuObject.getString("channel_id");
				if(newSkuObject.has("channel_sku_id"))this.channel_sku_id = newSkuObject.getString("channel_sku_id");
				if(newSkuObject.has("license_period"))this.license_period = newSkuObject.getString("license_period");
				if(newSkuObject.has("license_unit"))this.license_unit = newSkuObject.getString("license_unit");
				if(newSkuObject.has("license_rule"))this.license_rule = newSkuObject.getString("license_rule");
				if(newSkuObject.has("expiry_timezone"))this.expiry_timezone = newSkuObject.getString("expiry_timezone");
				if(newSkuObject.has("is_auto_renew"))this.is_auto_renew = newSkuObject.getString("is_auto_renew");
				if(newSkuObject.has("pids"))this.pids = newSkuObject.getString("pids");
				if(newSkuObject.has("max_seats"))this.max_seats = newSkuObject.getInt("max_seats");
				if(newSkuObject.has("expiry_grace_period"))this.expiry_grace_period = newSkuObject.getString("expiry_grace_period");
				if(newSkuObject.has("trial_period"))this.trial_period = newSkuObject.getString("trial_period");
				if(newSkuObject.has("sell_priority"))this.sell_priority = newSkuObject.getString("sell_priority");
				if(newSkuObject.has("is_selling"))this.is_selling = newSkuObject.getString("is_selling");
			} catch (JSONException e) {
				Log.e("skuObject", e.getMessage());
				Log.e("skuObject", e.getLocalizedMessage());
			}
    	}
	}
	
	/**
	 * Parsed seat record; each field stays "" when its key is absent.
	 */
	public static class seatObject implements Serializable{
		private static final long serialVersionUID = 914504423707983062L;
		public String device_guid = "";
		public String pid = "";
		public String device_name = "";
		public String app_version = "";
		public String app_id = "";
		public String app_locale = "";

		/**
		 * Parsing stops at the first field that throws, so later keys keep their "" defaults.
		 */
		public seatObject(JSONObject seat){
			try {
				if(seat.has("device_guid"))this.device_guid = seat.getString("device_guid");
				if(seat.has("pid"))this.pid = seat.getString("pid");
				if(seat.has("device_name"))this.device_name = seat.getString("device_name");
				if(seat.has("app_version"))this.app_version = seat.getString("app_version");
				if(seat.has("app_id"))this.app_id = seat.getString("app_id");
				if(seat.has("app_locale"))this.app_locale = seat.getString("app_locale");
			} catch (JSONException e) {
				Log.e("seatObject", e.getMessage());
				Log.e("seatObject", e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Parsed license record. sku and used_seats stay null when absent; the other string fields
	 * default to "".
	 */
	public static class LicenseObject implements Serializable{
		public String license_id = "";
		public String key = "";
		public String ref_key = "";
		public boolean is_auto_renew = false;
		public String consumer_account_id = "";
		public String activation_date = "";
		public String expiry_date = "";
		public String expiry_timezone = "";
		public String provisioned_period = "";
		public String status = "";
		public String remaining_days = "";
		public String vid = "";
		public skuObject sku;
		public JSONArray used_seats;
		public LicenseObject(JSONObject license){
			try {
				if(license.has("license_id"))this.license_id = license.getString("license_id");
				if(license.has("key"))this.key = license.getString("key");
				// getBoolean accepts a JSON boolean or the strings "true"/"false"; anything else
				// throws and ends parsing of the remaining fields.
				if(license.has("is_auto_renew"))this.is_auto_renew = license.getBoolean("is_auto_renew");
				if(license.has("consumer_account_id"))this.consumer_account_id = license.getString("consumer_account_id");
				if(license.has("activation_date"))this.activation_date = license.getString("activation_date");
				if(license.has("expiry_date"))this.expiry_date = license.getString("expiry_date");
				if(license.has("expiry_timezone"))this.expiry_timezone = license.getString("expiry_timezone");
				if(license.has("provisioned_period"))this.provisioned_period = license.getString("provisioned_period");
				if(license.has("status"))this.status = license.getString("status");
				if(license.has("remaining_days"))this.remaining_days = license.getString("remaining_days");
				if(license.has("vid"))this.vid = license.getString("vid");
				// The nested sku is parsed with skuObject's own constructor, whose failures it
				// logs itself and do not stop this one.
				if(license.has("sku")){
					JSONObject sku = license.getJSONObject("sku");
					this.sku = new skuObject(sku);	
				}
				if(license.has("used_seats"))this.used_seats = license.getJSONArray("used_seats");
				// ref_key is read last, so an exception on any earlier field leaves it "".
				if(license.has("ref_key"))this.ref_key = license.getString("ref_key");
			} catch (JSONException e) {
				Log.e("LicenseObject", e.getMessage());
				Log.e("LicenseObject", e.getLocalizedMessage());
			}
		}
	}

}
