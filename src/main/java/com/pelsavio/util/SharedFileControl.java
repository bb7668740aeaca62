/*
 * Keeps the app's persistent settings in one private SharedPreferences file, named by
 * SHARE_PREFERENCE, and exposes each setting as a static getter and setter keyed by the string
 * constants below. setContext must run before any other accessor, because every method except
 * getPermissionGroupByPermissionInfo uses mSharedPreferences without a null check. Most setters
 * write with commit, which blocks until the file is saved. setEasyAccessToken, setAskAutoVPNDialog
 * and getPurchaseShowCount use apply instead, which returns at once and saves in the background.
 * The password is the one value passed through AesEncryption with the shared Key, both before
 * storing and after reading, so a stored password must be read back under the Key that was current
 * when it was written.
 */
package com.pelsavio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.encrypt.AesEncryption;

import javax.crypto.BadPaddingException;

/**
 * All members are static and the constructor is private, so the class keeps process-wide state in
 * s_Context, mSharedPreferences and Key instead of per-instance state.
 */
public class SharedFileControl {
	private static final String LOG_TAG = LogInformation.makeLogTag(SharedFileControl.class);
	/**
	 * Application context set by setContext; getPassword hands it to Utils.clearKeys and
	 * getPermissionGroupByPermissionInfo uses it to reach the PackageManager.
	 */
	private static Context s_Context = null;
	
	/**
	 * Name of the single preferences file opened by setContext; every key declared below, and
	 * every permission flag written by setAppliedPermission, lives in that one file.
	 */
	public static final String SHARE_PREFERENCE = "share_preference";
	public static final String LOCATE = "LOCATE";
	public static final String MESSAGE_SHOW = "MESSAGE";
	/**
	 * Passed to AesEncryption by both setPassword and getPassword; setKey replaces it for every
	 * later call.
	 */
	private static String Key = "REPLACE_WITH_ENCRYPTION_KEY";
	public static final String Account = "Account";
	public static final String Password = "Password";
	public static final String CREDENTIAL_LIST = "credential_list";
	public static final String LAST_VERSION = "last_version";
	public static final String MANUALLY_ON_VPN_TIMES = "manually_on_vpn_times";

	public static final String APP_LAUNCH_TIMES = "app_launch_times";
	public static final String PURCHASE_SHOW_TIMES = "purchase_show_times";
	private static String kGDPRShown = "gdpr_shown";
	private static String kGDPRNotifyExpireNeedShow = "gdpr_notify_expire_need_show";
	private static String kGDPRNotifySurveyNeedShow = "gdpr_notify_survey_need_show";
	public static final String HELP_IMPROVE_TMMS = "help_improve_tmms";
	public static final String FIRST_LOG_ON_TIME = "first_log_on_time";
	public static final String GA_DAILY_TASK_SUCCESS_TIME = "ga_daily_task_success_time";
	public static final String NEVER_SHOW_RATE_RECOMMEND = "never_show_rate_recommend";
	public static final String SHOW_RATING_BAR = "show_rating_bar";
	public static final String CLOSE_RATING_BAR_TIMES = "close_rating_bar_times";

	public static final String SKIP_CROSS_PROMOTION_DIALOG_COUNT = "skip_cross_promotion_count";
	public static final String SHOW_CROSS_PROMOTION_DIALOG_TIME = "show_cross_promotion_dialog_time";
	public static final String SHOW_CROSS_PROMOTION_NEVER_POPUP = "show_cross_promotion_never_popup";

	public static final String SHOW_RATING_DIALOG			= "show_rating_dialog";
	public static final String CLOSE_RATING_DIALOG_TIMES	= "close_rating_dialog_times";

	public static final String NEED_SHOW_EXPIRED 		= "need_show_expired";
	public static final String NEED_SHOW_EXPIRE_SOON 	= "need_show_expire_soon";

	public static final String IAP_COMPLETED_PREFIX = "iap_completed_";
	public static final String IAP_QUERY_RESULT		= "iap_query_result";

	public static final String FIRST_SET_PERMISSION					= "first_set_permission";
	public static final String NEED_SHOW_PERMISSION_PAGE			= "need_show_permission_page";
	public static final String SYSTEM_PERMISSION_NEVER_ASK_AGAIN	= "system_permission_never_ask_again";
	public static final String LAST_LOCATION_SERVICE_PERMISSION		= "last_location_service_permission";
	public static final String LAST_APP_LOCATION_PERMISSION			= "last_app_location_permission";
	public static final String LAST_VPN_PERMISSION					= "last_vpn_permission";

	private static final String TMMS_ENTER_SYS_SETTING				= "tmms_enter_sys_setting";

	public static final String AUTO_FEEDBACK_CACHE_JSON				= "auto_feedback_cache_json";

	private static final String EASY_ACCESS_TOKEN = "easy_access_token";
	private static final String EASY_ACTIVATION = "easy_activation";

	public static final String FEEDBACK_CLICK_URL = "feedback_click_url";
	public static final String FEEDBACK_VIEW_URL = "feedback_view_url";
	public static final String WIFI_POST_UID = "wifi_post_uid";
	public static final String LAST_UPDATE_SUCCESS_TIME = "last_update_success_time";
	public static final String WIFI_POSTED_LIST = "wifi_posted_list";
	public static final String WIFI_TEMP_SAVE_POST_LIST = "wifi_temp_save_post_list";

	private static final String ASK_AUTO_VPN			= "ASK_AUTO_VPN";

	public static final String AUTO_SWITCH_REGION		= "auto_switch_region";
	public static final String SHOW_SWITCH_REGION		= "show_switch_region";
	public static final String ORIGINAL_SELECTED_REGION = "original_selected_region";
	public static final String NEED_HIGHLIGHT_AUTO_REGION = "need_highlight_auto_region";

	private static final String LICENSE_IN_USE = "LICENSE_IN_USE";
	public static final String IS_SCANNING = "is_scanning";

	private static final String SSS_POPUP_OCCURRED = "SSS_POPUP_OCCURRED";
	
	public static final String NEED_SHOW_PERMISSION_ASK_AGAIN_MAIN_UI = "need_show_permission_ask_again_main_ui";
	
	/**
	 * Stored by name() in setLicenseInUse and rebuilt with valueOf in getLicenseInUse, so renaming
	 * or removing a constant makes a previously stored name fail to resolve.
	 */
	public enum LICENSE_PACKAGE {
		UNKNOWN,
		TRIAL,
		PWP,
		SSS_S,
		SSS_P
	}
	
	/**
	 * Opened once by setContext and shared by every accessor; it stays null until then, so any
	 * getter or setter called earlier throws NullPointerException.
	 */
	private static SharedPreferences mSharedPreferences = null;
	
	/**
	 * The static field keeps the application context, not the passed one, so a passed Activity is
	 * not retained by it. Calling again reopens the same named file, and Context.MODE_PRIVATE
	 * limits access to this app's user ID.
	 */
	public static void setContext(Context context) {
		s_Context = context.getApplicationContext();
		mSharedPreferences = s_Context.getSharedPreferences(SHARE_PREFERENCE, Context.MODE_PRIVATE);
	}
	
	/**
	 * Affects only later encrypt and decrypt calls; a password already stored stays encrypted
	 * under whatever Key was current when setPassword ran.
	 */
	public static void setKey(String key) {
		Key = key;
	}
	/**
	 * The boxed Long is unboxed for putLong, so passing null throws NullPointerException; the same
	 * holds for setGaDailyTaskSuccessTime.
	 */
	public static void setFirstLogTime( Long first_log_time){
		mSharedPreferences.edit()
		.putLong(FIRST_LOG_ON_TIME, first_log_time).commit();
	}
	/**
	 * Returns -1 when nothing has been stored, letting callers tell an unset value from a stored
	 * time; getGaDailyTaskSuccessTime uses the same -1 default.
	 */
	public static long getFirstLogTime() {
		return mSharedPreferences.getLong(FIRST_LOG_ON_TIME, -1);
	}

	public static void setGaDailyTaskSuccessTime(Long successTime){
		mSharedPreferences.edit()
				.putLong(GA_DAILY_TASK_SUCCESS_TIME, successTime).commit();
	}
	public static long getGaDailyTaskSuccessTime() {
		return mSharedPreferences.getLong(GA_DAILY_TASK_SUCCESS_TIME, -1);
	}
	/**
	 * Private so the class cannot be instantiated; every member is reached statically.
	 */
	private SharedFileControl() {
		
	}
	
	public static void setLocate(boolean isLocate) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(LOCATE, isLocate);
		editor.commit();
	}
	
	public static String getMessage() {
		return mSharedPreferences.getString(MESSAGE_SHOW,  null);
	}
	
	public static void setMessage(String str) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(MESSAGE_SHOW, str);
		editor.commit();
	}
	
	public static String getAccount() {
		return mSharedPreferences.getString(Account,  null);
	}
	
	public static void setAccount(String str) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(Account, str);
		editor.commit();
	}
	
	/**
	 * Reads the stored ciphertext and decrypts it with the current Key. When decryption throws
	 * BadPaddingException, the stack trace is printed, Utils.clearKeys is called with the
	 * application context, and the empty string is returned. A caller therefore gets "" rather
	 * than that exception, for example for a value stored under a different Key.
	 */
	public static String getPassword() {
		String strPwd = mSharedPreferences.getString(Password,  null);
		String decodePwd;
		try {
			decodePwd = AesEncryption.decrypt(Key, strPwd);
		} catch (BadPaddingException e) {
			e.printStackTrace();
			Utils.clearKeys(s_Context); 
			decodePwd = "";
		}  
		return decodePwd;
	}
	
	/**
	 * Stores only the AesEncryption output under the Password key; getPassword must use the same
	 * Key to read it back.
	 */
	public static void setPassword(String pwd) {
		String encodePwd = AesEncryption.encrypt(Key, pwd);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(Password, encodePwd);
		editor.commit();
	}

	public static void setNeverShowRateRecommend(boolean showOrNot){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(NEVER_SHOW_RATE_RECOMMEND, showOrNot);
		editor.commit();
	}


	/**
	 * Defaults to 1 rather than 0 when nothing is stored, unlike the other counters in this class.
	 */
	public static int getManuallyOnVPNTimes() {
		return mSharedPreferences.getInt(MANUALLY_ON_VPN_TIMES, 1);
	}

	public static void setManuallyOnVPNTimes(int times) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(MANUALLY_ON_VPN_TIMES, times);
		editor.commit();
	}

	/**
	 * Returns the empty string rather than null before the first setLastVersion, so callers can
	 * compare it without a null check.
	 */
	public static String getLastVersion() {
		return mSharedPreferences.getString(LAST_VERSION,  "");
	}

	public static void setLastVersion(String version) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(LAST_VERSION, version);
		editor.commit();
	}

	public static boolean getShowRatingBar() {
		return mSharedPreferences.getBoolean(SHOW_RATING_BAR,true);
	}

	public static void setShowRatingBar(boolean isShowRatingBar) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(SHOW_RATING_BAR, isShowRatingBar);
		editor.commit();
	}
	public static int getCloseRatingBarTimes(){
		return mSharedPreferences.getInt(CLOSE_RATING_BAR_TIMES,0);
	}

	public static void setCloseRatingBarTimes(int times){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(CLOSE_RATING_BAR_TIMES, times);
		editor.commit();	
	}

	public static int getSkipCrossPromotionCount() {
		return mSharedPreferences.getInt(SKIP_CROSS_PROMOTION_DIALOG_COUNT,0);
	}

	public static void setSkipCrossPromotionCount(int count) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(SKIP_CROSS_PROMOTION_DIALOG_COUNT, count);
		editor.commit();
	}

	/**
	 * Defaults to Long.MAX_VALUE when unset. For example, a current time of 1000 minus
	 * Long.MAX_VALUE is negative, so an elapsed-time check against the default stays below any
	 * positive threshold until a real time is stored.
	 */
	public static long getShowCrossPromotionTime() {
		return mSharedPreferences.getLong(SHOW_CROSS_PROMOTION_DIALOG_TIME,Long.MAX_VALUE);
	}

	public static void setShowCrossPromotionTime(long time) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putLong(SHOW_CROSS_PROMOTION_DIALOG_TIME, time);
		editor.commit();
	}
	/**
	 * Returns a boxed Boolean, but the value is never null because getBoolean supplies false as
	 * the default.
	 */
	public static Boolean getShowCrossPromotionNeverPopup() {
		return mSharedPreferences.getBoolean(SHOW_CROSS_PROMOTION_NEVER_POPUP,false);
	}

	public static void setShowCrossPromotionNeverPopup(boolean never) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(SHOW_CROSS_PROMOTION_NEVER_POPUP, never);
		editor.commit();
	}

	public static boolean getShowRatingDialog() {
		return mSharedPreferences.getBoolean(SHOW_RATING_DIALOG,true);
	}

	public static void setShowRatingDialog(boolean isShowRatingDialog) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(SHOW_RATING_DIALOG, isShowRatingDialog);
		editor.commit();
	}

	public static int getCloseRatingDialogTimes(){
		return mSharedPreferences.getInt(CLOSE_RATING_DIALOG_TIMES,0);
	}

	public static void setCloseRatingDialogTimes(int times){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(CLOSE_RATING_DIALOG_TIMES, times);
		editor.commit();
	}

	public static int getAppLaunchTimes() {
		return mSharedPreferences.getInt(APP_LAUNCH_TIMES, 0);
	}

	public static void setAppLaunchTimes(int times) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(APP_LAUNCH_TIMES, times);
		editor.commit();

	}

	// Returns the stored count and increments it for the next call
	public static int getPurchaseShowCount() {
		// Example: with nothing stored, the first call returns 0 and stores 1; the second call
		// returns 1 and stores 2.
		int purchaseShowCount = mSharedPreferences.getInt(PURCHASE_SHOW_TIMES, 0);
		// apply updates the in-memory values at once and writes the file later, so an immediate
		// next call already sees the incremented count.
		mSharedPreferences.edit().putInt(PURCHASE_SHOW_TIMES, purchaseShowCount+1).apply();
		return purchaseShowCount;
	}

	public static void setGDPRNotifyExpireNeedShow(boolean isShown) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(kGDPRNotifyExpireNeedShow, isShown);
		editor.commit();
	}

	/**
	 * Both GDPR notify flags default to true, so each notice counts as pending until its setter
	 * stores false.
	 */
	public static boolean isGDPRNotifyExpireNeedShow() {
		return mSharedPreferences.getBoolean(kGDPRNotifyExpireNeedShow, true);
	}

	public static void setkGDPRNotifySurveyNeedShow(boolean isShown) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(kGDPRNotifySurveyNeedShow, isShown);
		editor.commit();
	}
	public static boolean iskGDPRNotifySurveyNeedShow() {
		return mSharedPreferences.getBoolean(kGDPRNotifySurveyNeedShow, true);
	}

	public static boolean getHelpImproveTMPWP(){
		return mSharedPreferences.getBoolean(HELP_IMPROVE_TMMS,false);
	}

	public static void setHelpImproveTMPWP(boolean isHelp){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(HELP_IMPROVE_TMMS, isHelp);
		editor.commit();
	}

	/**
	 * Both expiry flags default to true, so each expiry notice counts as pending until its setter
	 * stores false.
	 */
	public static boolean getNeedShowExpired() {
		return mSharedPreferences.getBoolean(NEED_SHOW_EXPIRED, true);
	}
	public static void setNeedShowExpired(boolean isNeedShow) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(NEED_SHOW_EXPIRED, isNeedShow);
		editor.commit();
	}
	public static boolean getNeedShowExpireSoon() {
		return mSharedPreferences.getBoolean(NEED_SHOW_EXPIRE_SOON, true);
	}
	public static void setNeedShowExpireSoon(boolean isNeedShow) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(NEED_SHOW_EXPIRE_SOON, isNeedShow);
		editor.commit();
	}

	/**
	 * Each SKU gets its own boolean key, formed by prefixing IAP_COMPLETED_PREFIX. For sku "gold"
	 * the key is "iap_completed_gold", and a null sku yields "iap_completed_null" through string
	 * concatenation. SKUs never set read as false.
	 */
	public static boolean isIapCompleted(String sku) {
		return mSharedPreferences.getBoolean(IAP_COMPLETED_PREFIX+sku, false);
	}
	public static void setIapCompleted(String sku, boolean isCompleted) {
		mSharedPreferences.edit().putBoolean(IAP_COMPLETED_PREFIX+sku, isCompleted).commit();
	}

	/**
	 * Defaults to false until setIsIapQueryResult stores a value.
	 */
	public static boolean isIapQueryResult() {
		return mSharedPreferences.getBoolean(IAP_QUERY_RESULT, false);
	}
	public static void setIsIapQueryResult(boolean isSuccess) {
		mSharedPreferences.edit().putBoolean(IAP_QUERY_RESULT, isSuccess).commit();
	}

	public static void setLastLocationServicePermission(boolean permission) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(LAST_LOCATION_SERVICE_PERMISSION, permission);
		editor.commit();
	}

	/**
	 * Defaults to true, while getLastVPNPermission defaults to false and
	 * getLastAppLocationPermission to 0.
	 */
	public static boolean getLastLocationServicePermission() {
		return mSharedPreferences.getBoolean(LAST_LOCATION_SERVICE_PERMISSION, true);
	}

	public static void setLastAppLocationPermission(int permission) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(LAST_APP_LOCATION_PERMISSION, permission);
		editor.commit();
	}

	/**
	 * Stored as an int rather than a boolean, so whatever encoding the caller passes is kept as
	 * is; 0 is returned when unset.
	 */
	public static int getLastAppLocationPermission() {
		return mSharedPreferences.getInt(LAST_APP_LOCATION_PERMISSION, 0);
	}

	public static void setLastVPNPermission(boolean permission) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(LAST_VPN_PERMISSION, permission);
		editor.commit();
	}

	public static boolean getLastVPNPermission() {
		return mSharedPreferences.getBoolean(LAST_VPN_PERMISSION, false);
	}

	public static void setNeedShowPermissionPage(boolean isNeedShow){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(NEED_SHOW_PERMISSION_PAGE, isNeedShow);
		editor.commit();
	}
	
	/**
	 * Reads true until setFirstSetPermission stores false, so the first read on a fresh install
	 * reports a first-time setup.
	 */
	public static boolean firstSetPermission(){
		return mSharedPreferences.getBoolean(FIRST_SET_PERMISSION, true);
	}
	
	public static void setFirstSetPermission(boolean isFirst){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(FIRST_SET_PERMISSION, isFirst);
		editor.commit();
	}
	
	/**
	 * Defaults to false until setSystemNeverAskPermissionAgain stores true.
	 */
	public static boolean getSystemNeverAskPermissionAgain(){
		return mSharedPreferences.getBoolean(SYSTEM_PERMISSION_NEVER_ASK_AGAIN, false);
	}
	
	public static void setSystemNeverAskPermissionAgain(boolean neverAsk){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(SYSTEM_PERMISSION_NEVER_ASK_AGAIN, neverAsk);
		editor.commit();
	}

	// Maps a permission to its permission group, falling back to the permission itself
	public static String getPermissionGroupByPermissionInfo(String permission) {

		// Without setContext there is no PackageManager to ask, so the permission name itself is
		// returned unchanged.
		if (s_Context == null) {
			return permission;
		}

		PackageManager pm = s_Context.getPackageManager();

		try {
			// getPermissionInfo throws PackageManager.NameNotFoundException for a name the system
			// does not know. The catch below swallows that and any other exception, so the method
			// falls through to returning the permission.
			PermissionInfo pmIfo = pm.getPermissionInfo(permission, 0);
			// A null or empty group means the permission belongs to no group, so the fallback
			// below is used instead.
			if (pmIfo != null && !TextUtils.isEmpty(pmIfo.group)) {
				return pmIfo.group;
			}
		} catch (Exception e) {

		}

		// Example: a permission with no group, or an unknown name, comes back as the same string
		// that was passed in.
		return permission;
	}
	
	/**
	 * Records the permission's group, or the permission itself when it has none, as a true flag
	 * keyed by that name. Permissions that share a group therefore share one flag.
	 */
	public static void setAppliedPermission( String permission ) {
		permission = getPermissionGroupByPermissionInfo(permission);

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(permission, true);
		editor.commit();
	}

	public static void setTMMSEnterSysSetting(boolean enable) {
		mSharedPreferences.edit().putBoolean(TMMS_ENTER_SYS_SETTING, enable).commit();
	}
	
	/**
	 * Stored as one string under CREDENTIAL_LIST, so any list structure is encoded by the caller;
	 * getCredentiaList returns null when unset.
	 */
	public static void setCredentiaList(String list) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(CREDENTIAL_LIST, list);
		editor.commit();
	}
	
	public static String getCredentiaList() {
		return mSharedPreferences.getString(CREDENTIAL_LIST, null);
	}
	public static void setAutoFeedbackCacheJson(String cacheJson) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(AUTO_FEEDBACK_CACHE_JSON, cacheJson);
		editor.commit();
	}
	public static String getAutoFeedbackCacheJson() {
		return mSharedPreferences.getString(AUTO_FEEDBACK_CACHE_JSON, null);
	}

	/**
	 * Uses apply, so the token is saved in the background and can be lost if the process dies
	 * before the write completes; the getter returns null when unset.
	 */
	public static void setEasyAccessToken(String value) {
		mSharedPreferences.edit().putString(EASY_ACCESS_TOKEN, value).apply();
	}

	public static String getEasyAccessToken() {
		return mSharedPreferences.getString(EASY_ACCESS_TOKEN, null);
	}

	public static void setEasyActivation(String value) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(EASY_ACTIVATION, value);
		editor.commit();
	}

	public static String getEasyActivation() {
		return mSharedPreferences.getString(EASY_ACTIVATION, null);
	}

	public static void setFeedbackClickUrl(String value) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(FEEDBACK_CLICK_URL, value);
		editor.commit();
	}

	/**
	 * The feedback URL and WiFi string getters default to the empty string, not null, unlike the
	 * credential and token getters.
	 */
	public static String getFeedbackClickUrl() {
		return mSharedPreferences.getString(FEEDBACK_CLICK_URL, "");
	}
	
	public static void setFeedbackViewUrl(String value) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(FEEDBACK_VIEW_URL, value);
		editor.commit();
	}
	
	public static String getFeedbackViewUrl() {
		return mSharedPreferences.getString(FEEDBACK_VIEW_URL, "");
	}

	public static void setWiFiPostUID(String value) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(WIFI_POST_UID, value);
		editor.commit();
	}

	public static String getWiFiPostUID() {
		return mSharedPreferences.getString(WIFI_POST_UID, "");
	}

	/**
	 * Defaults to 0 when no update time is stored, so an elapsed-time check against it treats the
	 * whole current time value as elapsed.
	 */
	public static long getLastWiFiUpdateTime() {
		return mSharedPreferences.getLong(LAST_UPDATE_SUCCESS_TIME, 0);
	}
	public static void setLastWiFiUpdateTime(long value) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putLong(LAST_UPDATE_SUCCESS_TIME, value);
		editor.commit();
	}

	public static void setWiFiPostedList(String list) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(WIFI_POSTED_LIST, list);
		editor.commit();
	}

	public static String getWiFiPostedList() {
		return mSharedPreferences.getString(WIFI_POSTED_LIST, "");
	}


	public static void setWiFiTempSavePostList(String list) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(WIFI_TEMP_SAVE_POST_LIST, list);
		editor.commit();
	}

	public static String getWiFiTempSavePostList() {
		return mSharedPreferences.getString(WIFI_TEMP_SAVE_POST_LIST, "");
	}


	/**
	 * True by default, so the auto-VPN question stays enabled until setAskAutoVPNDialog stores
	 * false; that setter uses apply rather than commit.
	 */
	public static boolean askAutoVPNDialog() {
		return mSharedPreferences.getBoolean(ASK_AUTO_VPN,true);
	}

	public static void setAskAutoVPNDialog(boolean showAskAutoVPNDialog) {
		mSharedPreferences.edit().putBoolean(ASK_AUTO_VPN, showAskAutoVPNDialog).apply();
	}
	
	public static boolean getAutoSwitchRegion() {
		return mSharedPreferences.getBoolean(AUTO_SWITCH_REGION,false);
	}

	public static void setAutoSwitchRegion(boolean switchTmss) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(AUTO_SWITCH_REGION, switchTmss);
		editor.commit();
	}

	public static boolean getShowSwitchRegion() {
		// Each read and write of the region settings is logged at debug level, including the
		// region string passed to setOriginalSelectedRegion.
		Boolean bRet = mSharedPreferences.getBoolean(SHOW_SWITCH_REGION, false);
		Log.d(LOG_TAG,"getShowSwitchRegion " + bRet);
		return bRet;
	}

	public static void setShowSwitchRegion(boolean switchTmss) {
		Log.d(LOG_TAG,"setShowSwitchRegion " + switchTmss);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(SHOW_SWITCH_REGION, switchTmss);
		editor.commit();
	}

	public static String getOriginalSelectedRegion() {
		String region = mSharedPreferences.getString(ORIGINAL_SELECTED_REGION, "");
		Log.d(LOG_TAG,"getShowSwitchRegion " + region);
		return region;
	}

	public static void setOriginalSelectedRegion(String region) {
		Log.d(LOG_TAG,"setOriginalSelectedRegion " + region);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(ORIGINAL_SELECTED_REGION, region);
		editor.commit();
	}
	
	public static boolean getNeedHighlightAutoRegion() {
		// Defaults to true, unlike getAutoSwitchRegion and getShowSwitchRegion, which default to
		// false.
		Boolean bRet = mSharedPreferences.getBoolean(NEED_HIGHLIGHT_AUTO_REGION, true);
		Log.d(LOG_TAG,"getNeedHighlightAutoRegion " + bRet);
		return bRet;
	}

	public static void setNeedHighlightAutoRegion(boolean needHighlightAutoRegion) {
		Log.d(LOG_TAG,"setNeedHighlightAutoRegion " + needHighlightAutoRegion);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(NEED_HIGHLIGHT_AUTO_REGION, needHighlightAutoRegion);
		editor.commit();
	}

	/**
	 * Stores the enum constant's name, then logs it; a null aPack throws NullPointerException at
	 * name() before anything is written.
	 */
	public static void setLicenseInUse(LICENSE_PACKAGE aPack) {
		mSharedPreferences.edit().putString(LICENSE_IN_USE, aPack.name()).commit();
		Log.d(LOG_TAG,"License in use set: " + aPack.name());
	}

	public static LICENSE_PACKAGE getLicenseInUse() {
		// Falls back to UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if
		// the stored string matches no constant, for instance after a constant is renamed, so the
		// stored names and the enum must stay in step.
		LICENSE_PACKAGE lipe = LICENSE_PACKAGE.valueOf(mSharedPreferences.getString(LICENSE_IN_USE, LICENSE_PACKAGE.UNKNOWN.name()));
		Log.d(LOG_TAG,"License in use retrieved: " + lipe);
		return lipe;
	}

	public static void setSSSPopupOccurred(boolean status) {
		mSharedPreferences.edit().putBoolean(SSS_POPUP_OCCURRED, status).commit();
		Log.d(LOG_TAG,"SSS popup occurred set: " + status);
	}

	/**
	 * False until setSSSPopupOccurred stores true; each call logs the value it read.
	 */
	public static boolean hasSSSPopupOccurred() {
		boolean bOcurred = mSharedPreferences.getBoolean(SSS_POPUP_OCCURRED, false);
		Log.d(LOG_TAG,"SSS popup occurred retrieved: " + bOcurred);
		return bOcurred;
	}
}
