/*
 * Keeps the app's account, license, survey, gateway and feature-flag state in one private
 * SharedPreferences file, reached through a process-wide singleton. Getters return a chosen
 * default for each key when nothing is stored, and several lazily compute a value and write it
 * back. getInstance must run before anything else, because it also fills the static context used
 * by locale, uid, pid, vid, getManualGateway and the decrypt path. License fields are written
 * through AesEncryption in setLicenseStatus and read back through getDecrptString.
 * fetchRemoteConfig pulls Firebase Remote Config values and stores several of them through this
 * class's own setters.
 */
package com.pelsavio.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.tmmssuite.encrypt.AesEncryption;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.ServerListHelper;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;

import net.openid.appauth.AuthState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods synchronize on the single instance, but a few do not, including
 * setHighlightNewFeature, the SafetyNet token, tutorial, migration, auth-state, phone, UTM,
 * custom-id, print-token and recommended-server accessors. Those methods rely only on
 * SharedPreferences' own thread handling.
 */
public class PreferenceHelper {

    private static final String TAG = "PreferenceHelper";
    /**
     * Assigned once in the constructor, and every read and write in the class goes through it.
     * Most setters use commit, which writes to disk synchronously. Those that use apply return
     * before the write reaches disk.
     */
    private SharedPreferences prefs = null;

    private static PreferenceHelper mInstance = null;
    /**
     * Passed as the first argument to every AesEncryption call in this class, on both the write
     * path in setLicenseStatus and the read path in getDecrptString.
     */
    private static final String encryptionSalt = "com.trend.tmms";
    /**
     * Preference key for the print-token flag, which fetchRemoteConfig fills from the TOKEN_PRINT
     * remote value.
     */
    private static final String FULL_TK = "FullTk";
    private static final String KEY_PHONE = "PHONE";
    public static final String HAS_SEEN_NEW_TUTORIAL = "HAS_SEEN_NEW_TUTORIAL";
    public static final String FLAG_IS_MIGRATION = "FLAG_IS_MIGRATION";

    public static final String USER_ALLOW_FGS_KEY = "USER_ALLOW_FGS";

    /**
     * fetchRemoteConfig looks these names up in Firebase Remote Config. The TTL name is also used
     * directly as the preference key in setMavenWiFiAPITTL, and setIntroEnable and
     * setGreenTagEnable write literal keys with the same text as the intro and non-JP green-tag
     * names.
     */
    public static final String REMOTE_CONFIG_PREDICT_KEY = "Prediction_Result";
    public static final String REMOTE_CONFIG_INTRO_IS_ENABLE = "INTRO_IS_ENABLE";
    public static final String REMOTE_CONFIG_GREEN_TAG_ENABLE_KEY = "GREEN_TAG_ENABLE";
    public static final String REMOTE_CONFIG_GREEN_TAG_ENABLE_JP_KEY = "GREEN_TAG_ENABLE_JP";
    public static final String REMOTE_CONFIG_RESTRICT_REGION = "RESTRICT_REGION";
    public static final String REMOTE_CONFIG_MAVEN_WIFI_API_TTL_KEY = "MAVEN_WIFI_API_TTL";
    public static final String REMOTE_CONFIG_TOKEN_PRINT = "TOKEN_PRINT";

    /**
     * fetchRemoteConfig forwards these link and period values to InAppSurveyManager; they are not
     * stored in this class's preferences.
     */
    public static final String REMOTE_CONFIG_FIREBASE_LINK_PREMIUM_KEY = "FIREBASE_LINK_PREMIUM";
    public static final String REMOTE_CONFIG_FIREBASE_LINK_FREE_KEY = "FIREBASE_LINK_FREE";
    public static final String REMOTE_CONFIG_FIREBASE_URL_PERIOD_DAYS_KEY = "FIREBASE_URL_PERIOD_DAYS";

    public static final String REMOTE_CONFIG_FIREBASE_LINK_PREMIUM_BETA_KEY = "FIREBASE_LINK_PREMIUM_BETA";
    public static final String REMOTE_CONFIG_FIREBASE_LINK_FREE_BETA_KEY = "FIREBASE_LINK_FREE_BETA";
    public static final String REMOTE_CONFIG_FIREBASE_URL_PERIOD_DAYS_BETA_KEY = "FIREBASE_URL_PERIOD_DAYS_BETA";
    

    /**
     * Set only on the first getInstance call, to the application context, so holding it statically
     * does not keep an activity alive. It is null until then, and methods that touch it fail if
     * the instance was obtained some other way.
     */
    private static Context context;

    //Synchronously
    public static synchronized PreferenceHelper getInstance(Context ctx) {
        // Only the first call creates the instance. Later calls ignore their ctx argument and
        // return the existing object, and the synchronized modifier stops two threads from both
        // seeing null.
        if (mInstance == null) {
            mInstance = new PreferenceHelper(ctx.getApplicationContext());
            // Assigned in the same guarded block as the instance, so context is never null once
            // getInstance has returned.
            context = ctx.getApplicationContext();
        }
        return mInstance;
    }

    private PreferenceHelper(Context ctx) {
        prefs = ctx.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
    }

    /**
     * Every removal is batched into one editor and committed once, so the account and license keys
     * disappear together. After this call the license getters return "", and pid and vid fall back
     * to their resource defaults. AUTH_KEY, ORIGINAL_ACCOUNT, ENCRYPT_PASSWORD and AUTH_STATE are
     * not touched.
     */
    public synchronized void clearUserAccountLicense() {
        SharedPreferences.Editor deleteEditor = prefs.edit();
        deleteEditor.remove("VID");
        deleteEditor.remove("LICENSE_STATUS");
        deleteEditor.remove("BIZ_TYPE");
        deleteEditor.remove("EXPIREDATE");
        deleteEditor.remove("AUTORENEW");
        deleteEditor.remove("LICENSE_ID");
        deleteEditor.remove("LICENSE_KEY");
        deleteEditor.remove("REMAINING_DAYS");
        deleteEditor.remove("EXPIRY_TIMEZONE");
        deleteEditor.remove("REF_KEY");
        deleteEditor.remove("PID");
        deleteEditor.remove("Sku");
        deleteEditor.remove("CONSUMER_ACCOUNT_ID");
        deleteEditor.remove("FinishRegister");
        deleteEditor.remove("ActivateCodeType");
        deleteEditor.remove("isSetupAccountCompleted");
        deleteEditor.remove("OriginalJson");
        deleteEditor.remove("PURCHASETRANSACTIONID");
        deleteEditor.commit();
    }

    public synchronized void  setCacheFakeCaptiveResult(Set<String> input) {
        Log.d("setCacheFakeCaptiveResult : " + input);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the caller's set. Readers should not modify the set that getStringSet hands back.
        editor.putStringSet("CACHE_FAKE_CAPTIVE_RESULT", input).commit();
    }

    public synchronized Set<String> getCacheFakeCaptiveResult() {
        // When nothing is stored, each call returns a fresh empty HashSet, so callers never
        // receive null.
        return prefs.getStringSet("CACHE_FAKE_CAPTIVE_RESULT", new HashSet<String>());
    }

    public synchronized void setIsFirstTimeFetchRC(boolean input) {
        Log.d("IsFirstTimeFetchRC : " + input);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_FIRST_TIME_FETCH_RC", input).commit();
    }

    public synchronized boolean getIsFirstTimeFetchRC() {
        // Defaults to true, so the first successful remote-config fetch is reported as initial
        // until fetchRemoteConfig clears the flag.
        return prefs.getBoolean("IS_FIRST_TIME_FETCH_RC", true);
    }

    public synchronized void setUserAllowFGS(boolean input) {
        Log.d("setUserAllowFGS", USER_ALLOW_FGS_KEY + " : " + input);
        SharedPreferences.Editor editor = prefs.edit();
        // Uses apply, so the value is visible to readers at once but reaches disk asynchronously.
        editor.putBoolean(USER_ALLOW_FGS_KEY, input).apply();
    }

    public synchronized boolean getUserAllowFGS() {
        return prefs.getBoolean(USER_ALLOW_FGS_KEY, false);
    }

    public synchronized void setMavenWiFiAPITTL(long mavenWiFiAPITTL) {
        Log.d("MavenWiFiAPITTL : " + mavenWiFiAPITTL);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored under the same string that names the remote-config parameter.
        editor.putLong(REMOTE_CONFIG_MAVEN_WIFI_API_TTL_KEY, mavenWiFiAPITTL).commit();
    }

    public synchronized void setIntroEnable(boolean introEnable) {
        Log.d("IntroEnable : " + introEnable);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("INTRO_IS_ENABLE", introEnable).apply();
        // Also records the current app version, which is what isIntroEnable actually reads.
        setVersion(VersionInfo.getVersionNo());
    }

    public synchronized boolean isIntroEnable() {
        // The result comes only from the stored VERSION string, not from INTRO_IS_ENABLE. For
        // example, "" gives true, "6.0" gives false, and "5.9" gives true.
        String cacheVer = version();
        return (TextUtils.isEmpty(cacheVer) || !"6.0".equals(cacheVer));
    }

    public synchronized boolean highlightNewFeature() {
        // Defaults to true until setHighlightNewFeature(false) is called.
        return prefs.getBoolean("HIGHLIGHT_NEW", true);
    }

    public void setHighlightNewFeature(boolean highlight) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("HIGHLIGHT_NEW", highlight).apply();
    }

    public synchronized void setGreenTagEnable(boolean greenTagEnable) {
        Log.d("GreenTagEnable : " + greenTagEnable);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("GREEN_TAG_ENABLE", greenTagEnable).commit();
    }

    public synchronized boolean isGreenTagEnable(){
        return prefs.getBoolean("GREEN_TAG_ENABLE", false);
    }

    public synchronized void setIsFCMRegister(boolean isFCMRegister) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_FCM_REGISTER", isFCMRegister).commit();
    }

    public synchronized boolean isFCMRegister() {
        return prefs.getBoolean("IS_FCM_REGISTER", false);
    }

    public synchronized String gcmRegistrationID() {
        return prefs.getString("GCM_REGISTRATION_ID", "");
    }

    public synchronized void setGcmRegistrationID(String gcmRegistrationID) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GCM_REGISTRATION_ID", gcmRegistrationID).commit();
    }
    public synchronized String transferDeviceName() {
        return prefs.getString("transferDeviceName", "");
    }

    public synchronized void setTransferDeviceName(String displayname) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("transferDeviceName", displayname).commit();
    }

    public synchronized void setGcmRegistrationIDWithPidCheck(String gcmRegistrationID, String pid) {
        // Writes only when the given pid equals the stored PID, or equals the resource default
        // when no PID is stored. pid must not be null, because equals is called on it.
        if (!pid.equals(pid())) return;
        setGcmRegistrationID(gcmRegistrationID);
    }

    public synchronized String getLastRegisteredFcmToken() {
        return prefs.getString("LAST_REGISTERED_FCM_TOKEN", "");
    }

    public synchronized void setLastRegisteredFcmToken(String gcmRegistrationID) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LAST_REGISTERED_FCM_TOKEN", gcmRegistrationID).commit();
    }

    public synchronized long getLastTmpnRegistrationTime() {
        return prefs.getLong("LAST_TMPN_REGISTRATION_TIME", 0L);
    }

    public synchronized void setLastTmpnRegistrationTime(long gcmLastTmpnRegistrationTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LAST_TMPN_REGISTRATION_TIME", gcmLastTmpnRegistrationTime).commit();
    }

    public synchronized void setConsumerAccountID(String consumerAccountID) {
        // A null value is ignored and leaves the old account ID in place, but an empty string is
        // stored.
        if(consumerAccountID == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CONSUMER_ACCOUNT_ID", consumerAccountID).commit();
    }

    public synchronized String getConsumerAccountID() {
        return prefs.getString("CONSUMER_ACCOUNT_ID", "");
    }

    public synchronized String authKey() {
        return prefs.getString("AUTH_KEY", "");
    }

    public synchronized void setAuthKey(String authKey) {
        // A null value is ignored, so this setter cannot clear AUTH_KEY.
        if(authKey == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AUTH_KEY", authKey).commit();
    }

    public synchronized String account() {
        return prefs.getString("ORIGINAL_ACCOUNT", "");
    }

    public synchronized void setAccount(String originalAccount) {
        if(originalAccount == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ORIGINAL_ACCOUNT", originalAccount).commit();
    }

    public synchronized String password() {
        // Read through the decrypt path, so a missing value comes back as "". No setter for
        // ENCRYPT_PASSWORD appears in this class.
        return getDecrptString("ENCRYPT_PASSWORD");
    }

    // Values are stored AES-encrypted; a value that fails to decrypt clears the keys
    private synchronized String getDecrptString(String key) {
        String pw = prefs.getString(key, "");
        // Returns early when the key is absent or empty, so the decryptor is never called on an
        // empty input.
        if (pw.equals("")) {
            return "";
        }
        try {
            pw = AesEncryption.decrypt(encryptionSalt, pw);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            // Uses the static context, so this path requires that getInstance has already run.
            Utils.clearKeys(context.getApplicationContext());
            pw = "";
        }
        // A null result from decrypt is mapped to "", so callers can always call String methods on
        // the result.
        return (pw == null) ? "" : pw;
    }

    public synchronized String locale() {
        // Reads the current configuration locale, such as "en_US", passes its string form to
        // LangMapping.getMapLang, and returns that result unchanged.
        Locale curLocale = context.getResources().getConfiguration().locale;
        String curLocalText = curLocale.toString();
        String mappedLang = LangMapping.getMapLang(curLocalText);
        curLocalText = mappedLang;
        return curLocalText;
    }

    public synchronized String model() {
        String model = prefs.getString("MODEL", "");
        // On the first read, the device's Build.MODEL is cached under MODEL. setModel skips empty
        // values, so an empty model name is never persisted.
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            setModel(model);
        }
        return model;
    }

    public synchronized void setModel(String model) {
        if(TextUtils.isEmpty(model)) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MODEL", model).commit();
    }

    public synchronized String displayName() {
        String displayName = prefs.getString("DisplayName", "");
        // Falls back to model(), which itself may fall back to Build.MODEL. The chosen name is
        // persisted, so later calls return the same value.
        if (TextUtils.isEmpty(displayName)) {
            displayName = model();
            setDisplayName(displayName);
        }
        return displayName;
    }

    public synchronized void setDisplayName(String displayName) {
        if(TextUtils.isEmpty(displayName)) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("DisplayName", displayName).commit();
    }

    public synchronized String activateCodeType() {
        return prefs.getString("ActivateCodeType", "");
    }

    public synchronized void setActivateCodeType(String activatecodetype) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ActivateCodeType", activatecodetype).commit();
    }

    public synchronized String uid() {
        // Delegates to GUIDGenerate on every call; nothing is stored in these preferences here.
        return GUIDGenerate.guidGenerate(context.getApplicationContext());
    }

    public synchronized NetworkJobManager.LicenseInformation licenseStatus() {

        // Each of the nine fields is decrypted separately, and any missing field becomes "". The
        // argument order must match the positional parameters of the LicenseInformation
        // constructor.
        return new NetworkJobManager.LicenseInformation(
                getDecrptString("LICENSE_ID"),
                getDecrptString("LICENSE_KEY"),
                getDecrptString("LICENSE_STATUS"),
                getDecrptString("BIZ_TYPE"),
                getDecrptString("EXPIREDATE"),
                getDecrptString("AUTORENEW"),
                getDecrptString("REMAINING_DAYS"),
                getDecrptString("EXPIRY_TIMEZONE"),
                getDecrptString("REF_KEY")
        );
    }

    public synchronized NetworkJobManager.LicenseInformation licenseStatus(String... paramNames) {
        // The names passed in are raw preference keys such as "BIZ_TYPE", each mapped to its
        // decrypted value. Passing no names gives an empty map.
        Map<String, String> dic = new ArrayMap<String, String>(paramNames.length);
        for (String p : paramNames) {
            dic.put(p, getDecrptString(p));
        }
        return new NetworkJobManager.LicenseInformation(dic);
    }

    public synchronized String licenseStatusAutoRenew() {
        return getDecrptString("AUTORENEW");
    }

    public synchronized String licenseStatusRemainDays() {
        String remainDays = getDecrptString("REMAINING_DAYS");
        // An absent or empty value is reported as "0" so callers can parse it as a number.
        remainDays = TextUtils.isEmpty(remainDays) ? "0" : remainDays;
        return remainDays;
    }

    public synchronized void setLicenseStatus(NetworkJobManager.LicenseInformation licenseStatus) {
        // The old business type must be read before the writes below overwrite BIZ_TYPE, because
        // the survey update depends on comparing old with new.
        String oldBizType = licenseStatus().bizType;
        String newBizType = licenseStatus.bizType;
        // Each field is encrypted with the class salt and committed in its own edit. The keys
        // match those read by licenseStatus() and removed by clearUserAccountLicense.
        prefs.edit().putString("LICENSE_STATUS", AesEncryption.encrypt(encryptionSalt, licenseStatus.licenseStatus)).commit();
        prefs.edit().putString("BIZ_TYPE", AesEncryption.encrypt(encryptionSalt, licenseStatus.bizType)).commit();
        prefs.edit().putString("EXPIREDATE", AesEncryption.encrypt(encryptionSalt, licenseStatus.expireDate)).commit();
        prefs.edit().putString("AUTORENEW", AesEncryption.encrypt(encryptionSalt, licenseStatus.autoRenew)).commit();
        prefs.edit().putString("LICENSE_ID", AesEncryption.encrypt(encryptionSalt, licenseStatus.licenseID)).commit();
        prefs.edit().putString("LICENSE_KEY", AesEncryption.encrypt(encryptionSalt, licenseStatus.key)).commit();
        prefs.edit().putString("REMAINING_DAYS", AesEncryption.encrypt(encryptionSalt, licenseStatus.remainingDays)).commit();
        prefs.edit().putString("EXPIRY_TIMEZONE", AesEncryption.encrypt(encryptionSalt, licenseStatus.expiryTimezone)).commit();
        prefs.edit().putString("REF_KEY", AesEncryption.encrypt(encryptionSalt, licenseStatus.refKey)).commit();


        // A new business type of "T" (in any case) stops here, after storing the fields but before
        // any survey update. newBizType must not be null, because equalsIgnoreCase is called on
        // it.
        if (newBizType.equalsIgnoreCase("T")) {
            return;
        }
        try {
            // The survey trigger is raised only on a real change that ignores case. For example,
            // old "A" and new "B" trigger it, while "a" and "A" do not.
            if (oldBizType != null && newBizType != null && oldBizType.equalsIgnoreCase(newBizType) == false) {
                Log.d("observeValueForKeyPath value changed. Trigger Date Need Update");
                // Gets the survey rule JSON, which is created with defaults when absent, sets the
                // need-update flag, and writes the JSON back before asking LicenseManager to
                // refresh.
                JSONObject object = getFirebaseSurveyRuleDic();
                object.put("kSurveyFirebaseTriggerDateNeedUpdate", true);
                setFirebaseSurveyRuleDic(object);
                Log.d("SURVEY_TRIGGER_DATE_NEED_UPDATE =" + getFirebaseSurveyRuleDic().get("kSurveyFirebaseTriggerDateNeedUpdate"));
                LicenseManager.forceUpdateLicensePremiumFromTime();
            }
            // A null old business type is treated as a change and takes the same update path.
            if (oldBizType == null) {
                Log.d("observeValueForKeyPath value changed. NULL Trigger Date Need Update");
                JSONObject object = getFirebaseSurveyRuleDic();
                object.put("kSurveyFirebaseTriggerDateNeedUpdate", true);
                setFirebaseSurveyRuleDic(object);
                Log.d("SURVEY_TRIGGER_DATE_NEED_UPDATE =" + getFirebaseSurveyRuleDic().get("kSurveyFirebaseTriggerDateNeedUpdate"));
                LicenseManager.forceUpdateLicensePremiumFromTime();
            }
        } catch (Exception e) {
            Log.d("setLicenseStatus with exception " + e.toString());
            e.printStackTrace();
        }
    }

    public synchronized void setFirebaseExpiredCount(int count) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("kSurveyFirebaseExpiredCount", count).commit();
    }

    public synchronized int getFirebaseExpiredCount() {
        // Defaults to 0 when no count has been stored.
        return prefs.getInt("kSurveyFirebaseExpiredCount", 0);
    }

    public synchronized void setVersion(String version) {
        SharedPreferences.Editor editor = prefs.edit();
        // Uses apply. isIntroEnable reads this value back right away from the in-memory copy.
        editor.putString("VERSION", version).apply();
    }

    public synchronized String version() {
        return prefs.getString("VERSION", "");
    }

    public synchronized void setEOS(boolean EOS) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("EOSKEY", EOS).commit();
    }

    public synchronized boolean isEOS() {
        return prefs.getBoolean("EOSKEY", false);
    }

    public synchronized void setEOL(boolean EOL) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("EOLKEY", EOL).commit();
    }

    public synchronized boolean isEOL() {
        return prefs.getBoolean("EOLKEY", false);
    }

    public synchronized void setIsTranserable(boolean Transferable) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isTransferable", Transferable).commit();
    }

    public synchronized boolean isTranserable() {
        return prefs.getBoolean("isTransferable", false);
    }


    public synchronized void setIsAutoFindSeat(boolean isAutoFindSeat) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAutoFindSeat", isAutoFindSeat).commit();
    }

    public synchronized boolean isAutoFindSeat() {
        return prefs.getBoolean("isAutoFindSeat", false);
    }

    public synchronized void setHaveAvalibleSeat(boolean haveAvalibleSeat) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("HaveAvalibleSeat", haveAvalibleSeat).commit();
    }

    public synchronized boolean HaveAvalibleSeat() {
        return prefs.getBoolean("HaveAvalibleSeat", false);
    }

    public synchronized void setTransferLicenseCount(int count) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("TransferLicenseCount", count).commit();
    }

    public synchronized int getTransferLicenseCount() {
        return prefs.getInt("TransferLicenseCount", 0);
    }

    public synchronized void setLastPopupName(String pname) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastPopupName", pname).commit();
    }

    public synchronized String lastPopupName(){
        return prefs.getString("LastPopupName", "");
    }

    public synchronized void setLastPopupDate(String pdate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastPopupDate", pdate).commit();
    }

    public synchronized String lastPopupDate(){
        return prefs.getString("LastPopupDate", "");
    }

    public synchronized void setPreEmail(String preEmail) {
        // Rejects null, empty and any value without "@". For example, "user" is ignored while
        // "a@b" is stored, so an earlier valid email is never overwritten by junk.
        if(preEmail == null || preEmail.equals("") || !preEmail.contains("@")) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PreFillEmail", preEmail).commit();
    }

    public synchronized String preEmail(){
        return prefs.getString("PreFillEmail", "");
    }

    public synchronized String getMbrEmail(){
        return prefs.getString("MbrEmail", "");
    }

    public synchronized void setEulaAccepted(boolean isEulaAccepted) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("EulaAccepted", isEulaAccepted).commit();
    }

    public synchronized boolean getEulaAccepted(){
        return prefs.getBoolean("EulaAccepted", false);
    }

    public synchronized void setSafetyNetSkip(boolean skip) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SafetyNetSkip", skip).commit();
    }

    public synchronized boolean getSafetyNetSkip(){
        return prefs.getBoolean("SafetyNetSkip", false);
    }

    public void setSafetyNetToken(String token) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SafetyNetToken", token).apply();
    }

    public String getSafetyNetToken() {
        // Unlike most string getters here, this one defaults to null, so callers must check for
        // null.
        return prefs.getString("SafetyNetToken", null);
    }

    public synchronized void clearSafetyNetPreferences() {
        // Removes only the token; the SafetyNetSkip flag stays as it was.
        prefs.edit().remove("SafetyNetToken").commit();
    }

    public void setHasSeenNewTutorial(){
        prefs.edit().putBoolean(HAS_SEEN_NEW_TUTORIAL, true).commit();
    }

    public Boolean getHasSeenNewTutorial(){
        return prefs.getBoolean(HAS_SEEN_NEW_TUTORIAL, false);
    }

    public void setMigrationFromJP() {
        prefs.edit().putBoolean(FLAG_IS_MIGRATION, true).commit();
    }

    public Boolean isMigrationFromJP(){
        return prefs.getBoolean(FLAG_IS_MIGRATION, false);
    }

    public synchronized void setHaveFakeSignIn(boolean HaveFakeSignIn) {
        SharedPreferences.Editor editor = prefs.edit();
        // The getter and setter share this literal key, so it must stay the same in both places or
        // the stored flag becomes unreadable.
        editor.putBoolean("HaveFakeSingIn", HaveFakeSignIn).commit();
    }

    public synchronized boolean getHaveFakeSignIn() {
        return prefs.getBoolean("HaveFakeSingIn", false);
    }

    // true when a prefill email is stored and matches the current account
    public synchronized boolean hasPreEmail() {
        return hasPreEmailWithAccount(account());
    }

    public synchronized boolean hasPreEmailWithAccount(String login_email) {
        // getString with a non-null default returns "" when the key is absent, so the empty check
        // covers the unset case.
        String p_email = prefs.getString("PreFillEmail", "");
        if(p_email == null || p_email.equals("")) return false;
        if(login_email.compareToIgnoreCase(p_email) != 0) {
            Log.d("preference", "prefill email not same with actual account");
            return false;
        }
        return true;
    }

    public synchronized void setFinishRegister(boolean isFinishRegister){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FinishRegister", isFinishRegister).commit();
    }

    public synchronized boolean isFinishRegister(){
        return prefs.getBoolean("FinishRegister", false);
    }

    public synchronized String inAppPurchase(){
        // Defaults to "1" when the key has never been written.
        return prefs.getString("InAppPurchase", "1");
    }

    public synchronized boolean isOpenHelpInWebview(){
        return prefs.getBoolean("OpenHscMethodControl", true);
    }

    public synchronized void setPID(String pid){
        if(TextUtils.isEmpty(pid)) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PID", pid).commit();
    }

    public synchronized String pid(){
        // Falls back to the PID resource string when nothing is stored. setPID ignores empty
        // input, so only clearUserAccountLicense brings the default back.
        return prefs.getString("PID", context.getString(R.string.url_parameter_PID_value));
    }

    public synchronized void setVID(String vid){
        if(TextUtils.isEmpty(vid)) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("VID", vid).commit();
    }

    public synchronized String vid(){
        // Same fallback rule as pid, using the VID resource string.
        return prefs.getString("VID", context.getString(R.string.url_parameter_VID_value));
    }

    public synchronized void setSku(String sku){
        if(TextUtils.isEmpty(sku)) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Sku", sku).commit();
    }

    public synchronized String getSku(){
        return prefs.getString("Sku", "");
    }

    public synchronized void setSubscriptionPlanID(String planID) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SubscriptionPlanID", planID).commit();
    }

    public synchronized String subscriptionPlanID() {
        // Defaults to null rather than "", so callers must handle a missing plan.
        return prefs.getString("SubscriptionPlanID", null);
    }

    /**
     * Both fields start at zero, which is also what lastJobCallInfo returns for a job that was
     * never recorded.
     */
    public static class LastJobCallInfo {
        public long lastJobCallTime = 0;
        public int lastJobCallTimes = 0;
    }

    public synchronized void setLastJobCallInfo(String jobName, long time, int times) {
        // Keys are built from the job name. For example, "sync" gives "sync_time" and
        // "sync_times", and both are written in one commit so they stay paired.
        prefs.edit()
                .putLong(jobName + "_time", time)
                .putInt(jobName + "_times", times)
                .commit();
    }

    public synchronized LastJobCallInfo lastJobCallInfo(String jobName) {
        LastJobCallInfo info = new LastJobCallInfo();
        info.lastJobCallTime = prefs.getLong(jobName + "_time", 0);
        info.lastJobCallTimes = prefs.getInt(jobName + "_times", 0);
        return info;
    }

    public synchronized void setupAccountCompeted(boolean isCompleted) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSetupAccountCompleted", isCompleted).commit();
    }

    public synchronized boolean isSetupAccountCompleted() {
        // Defaults to true, so an install that never set this flag is treated as completed.
        return prefs.getBoolean("isSetupAccountCompleted", true);
    }

    public synchronized void setPurchaseTransactionID(String transactionID) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PURCHASETRANSACTIONID", transactionID).commit();
    }

    public synchronized String getPurchaseTransactionID(){
        return prefs.getString("PURCHASETRANSACTIONID", "");
    }

    public synchronized void setOriginalJson(String originalJson) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("OriginalJson", originalJson).commit();
    }

    public synchronized String getOriginalJson(){
        return prefs.getString("OriginalJson", "");
    }

	public synchronized void setLastExpireDate(String lastExpireDate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastExpireDate", lastExpireDate).commit();
    }

    public synchronized String getLastExpireDate() {
        return prefs.getString("lastExpireDate", "");
    }

    public synchronized void setReplaceDeviceId(String input) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ReplaceDeviceId", input).commit();
    }

    public synchronized String getReplaceDeviceId() {
        return prefs.getString("ReplaceDeviceId", "");
    }

    public synchronized void setReplacePID(String input) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ReplacePID", input).commit();
    }

    public synchronized String getReplacePID() {
        return prefs.getString("ReplacePID", "");
    }

    public synchronized void setLastSecureSSIDForNotification(String secureSSIDForNotification) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastSecureNotificationSSID",
                secureSSIDForNotification)
                .commit();
    }

    public synchronized String getLastSecureSSIDForNotification() {
        return prefs.getString(
                "LastSecureNotificationSSID", ""
        );
    }

    public synchronized void setLastFirstConnectSSIDForNotification(String firstConnectSSIDForNotification) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastFirstConnectNotificationSSID",
                firstConnectSSIDForNotification)
                .commit();
    }

    public synchronized void setExpireSoonNotificationValue(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ExpireSoonNotificationValue",
                value).commit();
    }

    public synchronized void setExpireSoonNotificationType(int type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ExpireSoonNotificationType",
                type).commit();
    }

    public synchronized int getExpireSoonNotificationType() {
        return prefs.getInt("ExpireSoonNotificationType",
                0);
    }

    public synchronized void setSurveyRuleDic(JSONObject input) {
        // input must not be null. The object is stored as its JSON text.
        String jsonString = input.toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("kInAppSurveyRuleDic", jsonString).commit();
    }

    public synchronized JSONObject getSurveyRuleDic() {
        JSONObject jsonObject = null;
        try {
            String jsonString = prefs.getString("kInAppSurveyRuleDic", "");
            // An absent key yields "", which the JSONObject constructor rejects, so this method
            // returns null when no rules are stored.
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

    public synchronized void setRestrictRegionDic(JSONObject input) {
        String jsonString = input.toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("kRestrictRegionDic", jsonString).commit();
    }

    public synchronized JSONObject getRestrictRegionDic() {
        JSONObject jsonObject = null;
        try {
            // An absent key gives null, which is returned as-is before any parsing.
            String jsonString = prefs.getString("kRestrictRegionDic", null);
            if (jsonString == "" || jsonString == null) {
                return null;
            }
            jsonObject = new JSONObject(jsonString);

        } catch (Exception e) {
            return null;
        }
        return jsonObject;
    }

    public synchronized void setFirebaseSurveyRuleDic(JSONObject input) {
        String jsonString = input.toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("kInAppFirebaseSurveyRuleDic", jsonString).commit();
    }

    public synchronized JSONObject getFirebaseSurveyRuleDic() {
        JSONObject jsonObject = null;
        try {
            String jsonString = prefs.getString("kInAppFirebaseSurveyRuleDic", "");
            Log.d("getFirebaseSurveyRuleDic jsonString = " + jsonString);
            // Unlike getSurveyRuleDic, a missing or unparsable value is replaced with a default
            // rule set of six entries instead of returning null.
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            Log.d("getFirebaseSurveyRuleDic create new FirebaseSurveyRuleDic");
            JSONObject dic = new JSONObject();
            try {
                dic.put("kSurveyRuleID", "FirebaseRule1");
                dic.put("kSurveyRulePopupAlready", false);
                dic.put("kSurveyRulePopupNeedShow", false);
                dic.put("kSurveyRuleEnterRuleFirstTime", true);
                dic.put("kSurveyRuleFirebasePopupAlready", false);
                dic.put("kSurveyRuleFirebasePopupNeedShow", true);
                // The default is persisted immediately, so the next read and setLicenseStatus's
                // need-update flag both work on the same stored object. null is returned only if
                // building the default fails.
                setFirebaseSurveyRuleDic(dic);
                return dic;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
        return jsonObject;
    }

    public synchronized void setLicenseChange(boolean b){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("LICENSE_CHANGE", b).commit();
    }

    public synchronized boolean getLicenseChange(){
        return prefs.getBoolean("LICENSE_CHANGE", false);
    }

    public synchronized void setLaunchFirstTime(boolean isFirst){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("LAUNCH_FIRSTTIME", isFirst).commit();
    }

    public synchronized boolean getLaunchFirstTime(){
        // Defaults to true until setLaunchFirstTime(false) is called.
        return prefs.getBoolean("LAUNCH_FIRSTTIME", true);
    }

    public synchronized void setLastWiFiDetectionResult(String ssid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastWiFiDetectResult",
                ssid).commit();
    }

    public synchronized String getLastWiFiDetectionResult() {
        return prefs.getString("LastWiFiDetectResult",
                "");
    }

    public synchronized void setIsUSNewUser(boolean isNewUser) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("US_NEW_USER",
                isNewUser).commit();
    }

    public synchronized void setIsInstallCheckDone(boolean isInstallCheckDone) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PWP_INSTALL_CHECK_DONE",
                isInstallCheckDone).commit();
    }

    public synchronized boolean getIsInstallCheckDone() {
        return prefs.getBoolean("PWP_INSTALL_CHECK_DONE",
                false);
    }

    public synchronized void setDCDataset(Set<String> dcSet) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("PWP_DATACENTER_LIST",
                dcSet).commit();
    }

    public synchronized Set<String> getDCDataset() {
        // When no list has been synced, this returns the key set of ServerListHelper.mDcNameMap
        // directly.
        return prefs.getStringSet("PWP_DATACENTER_LIST",
                ServerListHelper.mDcNameMap.keySet());
    }

    public synchronized void setDCListSyncTime(long syncTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("PWP_DATACENTER_SYNC_TIME",
                syncTime).commit();
    }

    public synchronized long getDCListSyncTime() {
        return prefs.getLong("PWP_DATACENTER_SYNC_TIME",
                0);
    }

    public synchronized String getManualGateway() {
        String gw = prefs.getString("PWP_MANUAL_GATEWAY",
                "");

        // When no gateway is stored, one is derived from the locale string (not the mapped
        // language). A JP build always gets "jp". Otherwise the upper-cased locale is checked in
        // order and the first substring match wins: "en_GB" gives "uk", "zh_TW" gives "tw",
        // "ms_MY" gives "sg", and an unmatched locale such as "fr_FR" gives "uswest".
        if (TextUtils.isEmpty(gw)) {
            String mapLang = context.getResources().getConfiguration().locale.toString();

            if (GlobalConstraints.isJPBuild()) {
                gw = "jp";
            } else if (mapLang.toUpperCase().contains("AU")) {
                gw = "au";
            } else if (mapLang.toUpperCase().contains("NZ")) {
                gw = "nz";
            } else if (mapLang.toUpperCase().contains("SG") || mapLang.toUpperCase().contains("MY")) {
                gw = "sg";
            } else if (mapLang.toUpperCase().contains("US")) {
                gw = "uswest";
            } else if (mapLang.toUpperCase().contains("GB")) {
                gw = "uk";
            } else if (mapLang.toUpperCase().contains("JP")) {
                gw = "jp";
            } else if (mapLang.toUpperCase().contains("CA")) {
                gw = "case";
            } else if (mapLang.toUpperCase().contains("TW")) {
                gw = "tw";
            } else {
                gw = "uswest";
            }
            // Persisting the derived gateway means later locale changes do not affect it unless
            // setManualGateway is called again.
            setManualGateway(gw);
        }

        return gw;
    }

    public synchronized void setManualGateway(String gateway) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PWP_MANUAL_GATEWAY",
                gateway).commit();
    }

    public String getLastRecommendServer() {
        // Defaults to "uswest" when no recommendation has been saved.
        return prefs.getString(
                "LAST_RECOMMEND_GATEWAY",
                "uswest"
        );
    }

    public void setLastRecommendServer(String server) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(
                "LAST_RECOMMEND_GATEWAY",
                server
        ).apply();
    }

    public String getUtmSource() {
        return prefs.getString("UTM_SOURCE", "");
    }

    public void setUtmSource(String utmSource) {
        Log.d(TAG, "setUtmSource: " + utmSource);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UTM_SOURCE", utmSource).apply();
    }

    public String getCustomId() {
        // Defaults to the text of an empty JSON object, so callers can parse the result without a
        // null check.
        return prefs.getString("CUSTOM_ID", "{}");
    }

    public void setCustomId(String customId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CUSTOM_ID", customId).apply();
    }

    public boolean printToken() {
        return prefs.getBoolean(FULL_TK, false);
    }

    public void setPrintToken(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FULL_TK, value).apply();
    }

    public AuthState getAuthState() {
        String stateJson = prefs.getString("AUTH_STATE", null);
        // With no stored state, a fresh AuthState is returned, so callers never receive null.
        if (stateJson == null) {
            return new AuthState();
        }
        try {
            return AuthState.jsonDeserialize(stateJson);
        } catch (JSONException ex) {
            Log.w(TAG, "Failed to deserialize stored auth state - discarding");
            return new AuthState();
        }
    }

    public void writeState(AuthState state) {
        SharedPreferences.Editor editor = prefs.edit();
        // Passing null removes the stored state instead of writing it.
        if (state == null) {
            editor.remove("AUTH_STATE");
        } else {
            editor.putString("AUTH_STATE", state.jsonSerializeString());
        }
        // Unlike the other setters, a failed commit throws an exception, so callers learn that the
        // auth state was not saved.
        if (!editor.commit()) {
            throw new IllegalStateException("Failed to write state to shared prefs");
        }
    }

    public void setPhone(String phone) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_PHONE, phone).apply();
    }

    public String getPhone() {
        return prefs.getString(KEY_PHONE, "");
    }

    public String getLoginAccountToast() {
        String phone = getPhone();
        // A stored phone number takes priority. An empty phone falls back to ORIGINAL_ACCOUNT,
        // which may itself be "".
        if (!TextUtils.isEmpty(phone)) return phone;
        return account();
    }

    public void fetchRemoteConfig() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Registers the in-app XML defaults, so the getters below return those values for any
        // parameter the server does not supply.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // activate is chained with continueWithTask, so it runs whenever fetch completes, and the
        // listener's isSuccessful reflects the activate task.
        firebaseRemoteConfig.fetch()
                .continueWithTask(task -> firebaseRemoteConfig.activate())
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.e("remote config get success");

                        // The survey links and period strings go to InAppSurveyManager.
                        // processFirebaseInterval runs only after both interval setters in this
                        // block.
                        InAppSurveyManager.setFirebaseLinkPremium(firebaseRemoteConfig.getString(REMOTE_CONFIG_FIREBASE_LINK_PREMIUM_KEY));
                        InAppSurveyManager.setFirebaseLinkFree(firebaseRemoteConfig.getString(REMOTE_CONFIG_FIREBASE_LINK_FREE_KEY));

                        InAppSurveyManager.setFirebaseLinkPremiumBeta(firebaseRemoteConfig.getString(REMOTE_CONFIG_FIREBASE_LINK_PREMIUM_BETA_KEY));
                        InAppSurveyManager.setFirebaseLinkFreeBeta(firebaseRemoteConfig.getString(REMOTE_CONFIG_FIREBASE_LINK_FREE_BETA_KEY));

                        InAppSurveyManager.setFirebaseInterval(firebaseRemoteConfig.getString(REMOTE_CONFIG_FIREBASE_URL_PERIOD_DAYS_KEY));
                        InAppSurveyManager.setFirebaseIntervalBeta(firebaseRemoteConfig.getString(REMOTE_CONFIG_FIREBASE_URL_PERIOD_DAYS_BETA_KEY));
                        InAppSurveyManager.processFirebaseInterval();

                        // A JP build reads the JP green-tag parameter and other builds read the
                        // general one; both results are stored under the same GREEN_TAG_ENABLE
                        // key.
                        if (GlobalConstraints.isJPBuild()) {
                            setGreenTagEnable(firebaseRemoteConfig.getBoolean(PreferenceHelper.REMOTE_CONFIG_GREEN_TAG_ENABLE_JP_KEY));
                        } else {
                            setGreenTagEnable(firebaseRemoteConfig.getBoolean(PreferenceHelper.REMOTE_CONFIG_GREEN_TAG_ENABLE_KEY));
                        }

                        setMavenWiFiAPITTL(firebaseRemoteConfig.getLong(PreferenceHelper.REMOTE_CONFIG_MAVEN_WIFI_API_TTL_KEY));

                        // This flag is not stored; when it is true, the only effect is an
                        // analytics event with an empty bundle.
                        boolean enableC3dejMachineLearningVersion = firebaseRemoteConfig.getBoolean(REMOTE_CONFIG_PREDICT_KEY);
                        if (enableC3dejMachineLearningVersion) {
                            EventHelper.getInstanse().sendEvent("EV_Prediction_Result", new Bundle());
                        }
                        // setIntroEnable also records the current version, which changes what
                        // isIntroEnable returns.
                        setIntroEnable(firebaseRemoteConfig.getBoolean(REMOTE_CONFIG_INTRO_IS_ENABLE));

                        setPrintToken(firebaseRemoteConfig.getBoolean(REMOTE_CONFIG_TOKEN_PRINT));

                        String restrictRegion = firebaseRemoteConfig.getString(REMOTE_CONFIG_RESTRICT_REGION);
                        Log.d("PreferenceHelper", "RESTRICT_REGION: " + restrictRegion);
                        try {
                            // Invalid or empty RESTRICT_REGION text throws JSONException, which is
                            // logged, and the previously stored region JSON stays unchanged.
                            JSONObject jsonObject = new JSONObject(restrictRegion);
                            setRestrictRegionDic(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The bundle carries both green-tag values whatever the build, plus the
                        // intro flag.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(REMOTE_CONFIG_INTRO_IS_ENABLE, firebaseRemoteConfig.getBoolean(REMOTE_CONFIG_INTRO_IS_ENABLE));
                        bundle.putBoolean(REMOTE_CONFIG_GREEN_TAG_ENABLE_KEY, firebaseRemoteConfig.getBoolean(REMOTE_CONFIG_GREEN_TAG_ENABLE_KEY));
                        bundle.putBoolean(REMOTE_CONFIG_GREEN_TAG_ENABLE_JP_KEY, firebaseRemoteConfig.getBoolean(REMOTE_CONFIG_GREEN_TAG_ENABLE_JP_KEY));
                        // The first successful fetch sends the Initial event and clears the flag,
                        // and later fetches send Ongoing. A failed fetch leaves the flag set, so
                        // the next success still counts as initial.
                        if (getIsFirstTimeFetchRC()) {
                            EventHelper.getInstanse().sendEvent("EV_RemoteConfigSettings_Initial", bundle);
                            setIsFirstTimeFetchRC(false);
                        } else {
                            EventHelper.getInstanse().sendEvent("EV_RemoteConfigSettings_Ongoing", bundle);
                        }

                    } else {
                        // On failure only a log line is written; no stored value changes.
                        Log.e("remote config get fail");
                    }
                });
    }
}
