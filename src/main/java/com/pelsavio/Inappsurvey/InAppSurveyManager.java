/*
 * Decides which of two survey sources, Firebase or PMAC, may show a survey, and keeps each
 * source's trigger date moving forward. Static setters store link JSON and an interval string, and
 * processFirebaseInterval turns that string into the day counts used by checkExpire and
 * extendTimerIfNeed. Each source has a trigger date stored through TMPWPPrefUtils, where epoch 0
 * means off. updateSurveyFrom caches the source whose date passed first, and doInAppSurveyRuleInit
 * reads that cache, so updateSurveyFrom must run first. goInappSurveyManager parses a PMAC message
 * into a rule dictionary kept in PreferenceHelper and hands it to InAppSurveyRule; performPmacRule
 * replays the stored rule until its popup has been shown.
 */
package com.pelsavio.Inappsurvey;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.service.PmacMessageReceiver;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppSurveyManager {

    private final static String LOG_TAG = LogInformation.makeLogTag(InAppSurveyManager.class);


    /**
     * Each link holds JSON object text that maps a bundle key ("nabu" or "jp") to a URL, which
     * getUrlByBundle resolves. getFirebaseUrl picks premium or free by bizType, and the beta
     * variant when the is_beta resource is "1".
     */
    private static String firebaseLinkPremium = "";
    private static String firebaseLinkFree = "";
    private static String firebaseLinkPremiumBeta = "FIREBASE_LINK_PREMIUM_BETA";
    private static String firebaseLinkFreeBeta = "FIREBASE_LINK_FREE_BETA";
    /**
     * These are raw "a:b:c:d;e:f:g:h" strings that processFirebaseInterval parses. The beta string
     * replaces the normal one when is_beta is "1".
     */
    private static String firebaseInterval = "";
    private static String firebaseIntervalBeta = "";
    /**
     * Non-premium day counts, which stay at these defaults until processFirebaseInterval parses a
     * first group. The show-up interval sets how long after its trigger date a survey expires. On
     * expiry, checkExpire moves the Firebase trigger out by the intermediate interval the first
     * time and by the annual interval the next time.
     */
    public static int firebaseInterval1stInterval = 90;
    public static int firebaseIntervalAnnualInterval = 360;
    public static int firebaseIntervalIntermediateInterval = 90;
    public static int firebaseIntervalTooltipsShowupInterval = 14;

    /**
     * Premium day counts, filled from the second ';' group. In this class they are only written,
     * by processFirebaseInterval.
     */
    public static int firebaseInterval1stIntervalPremium = 90;
    public static int firebaseIntervalAnnualIntervalPremium = 360;
    public static int firebaseIntervalIntermediateIntervalPremium = 90;
    public static int firebaseIntervalTooltipsShowupIntervalPremium = 14;

    /**
     * Cached answer from updateSurveyFrom, read by getCurrentSurveyType and doInAppSurveyRuleInit;
     * it stays SurveyTypeNone until the first update.
     */
    private static SurveyFrom surveyFrom = SurveyFrom.SurveyTypeNone;


    /**
     * When true, time units shrink: a day becomes one minute, and a month becomes one day (see
     * getDateAfterDays and getDateAfterMonths).
     */
    private static boolean DEBUG_INAPP_SURVEY = false;

    /**
     * Null or empty input is ignored, so the previous value is kept. The link and interval setters
     * below follow the same rule.
     */
    public static void setFirebaseInterval(String interval) {
        Log.d("setFirebaseInterval : "+ interval);
        if (interval != null && interval.length() != 0) {
            firebaseInterval = interval;
        }
    }

    /**
     * Stored apart from firebaseInterval; processFirebaseInterval reads it instead when the
     * is_beta resource is "1".
     */
    public static void setFirebaseIntervalBeta(String interval) {
        Log.d("setFirebaseInterval : "+ interval);
        if (interval != null && interval.length() != 0) {
            firebaseIntervalBeta = interval;
        }
    }

    public static void setFirebaseLinkPremium(String link) {
        Log.d("setFirebaseLinkPremium : "+ link);
        if (link != null && link.length() != 0) {
            firebaseLinkPremium = link;
        }
    }

    public static void setFirebaseLinkFree(String link) {
        Log.d("setFirebaseLinkFree : "+ link);
        if (link != null && link.length() != 0) {
            firebaseLinkFree = link;
        }
    }

    public static void setFirebaseLinkPremiumBeta(String link) {
        Log.d("setFirebaseLinkPremiumBeta : "+ link);
        if (link != null && link.length() != 0) {
            firebaseLinkPremiumBeta = link;
        }
    }

    public static void setFirebaseLinkFreeBeta(String link) {
        Log.d("setFirebaseLinkFreeBeta : "+ link);
        if (link != null && link.length() != 0) {
            firebaseLinkFreeBeta = link;
        }
    }

    /**
     * Splits the chosen interval string on ';' into groups and each group on ':' into four
     * integers. For example, "90:360:90:14;60:360:30:7" sets the non-premium fields to 90, 360, 90
     * and 14, and the premium fields to 60, 360, 30 and 7.
     */
    public static void processFirebaseInterval() {
        String tmp = "";
        if(!Global.get(AppKeys.KeyAppContext).getString(R.string.is_beta).equals("1")) {
            tmp = firebaseInterval;
        } else {
            tmp = firebaseIntervalBeta;
        }
        // This if has no braces, so it guards the whole try. A null or empty string leaves every
        // interval field untouched.
        if (tmp != null && !tmp.isEmpty())
        try {
            String[] array = tmp.split(";");
            if (array.length > 0) {
                String[] a1 = array[0].split(":");
                // Fields are assigned one at a time. A group with fewer than four parts, or with a
                // non-number, updates the fields before the failure and then lands in the silent
                // catch, leaving the later fields at their old values.
                firebaseInterval1stInterval = Integer.valueOf(a1[0]);
                firebaseIntervalAnnualInterval = Integer.valueOf(a1[1]);
                firebaseIntervalIntermediateInterval = Integer.valueOf(a1[2]);
                firebaseIntervalTooltipsShowupInterval = Integer.valueOf(a1[3]);
            }
            // A missing second group leaves the premium fields at their current values.
            if (array.length > 1) {
                String[] a2 = array[1].split(":");
                firebaseInterval1stIntervalPremium = Integer.valueOf(a2[0]);
                firebaseIntervalAnnualIntervalPremium = Integer.valueOf(a2[1]);
                firebaseIntervalIntermediateIntervalPremium = Integer.valueOf(a2[2]);
                firebaseIntervalTooltipsShowupIntervalPremium = Integer.valueOf(a2[3]);
            }
        }catch (Exception e) {

        }
    }

    /**
     * Picks one of four stored link strings by license bizType and beta build, then resolves it to
     * a single URL with getUrlByBundle. The result is null when the chosen text is not a JSON
     * object or has no usable key.
     */
    public static String getFirebaseUrl() {
        PreferenceHelper mPreferenceHelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));

        // A bizType of "F", compared without regard to case, selects the premium links; any other
        // bizType selects the free ones.
        boolean isPremium = mPreferenceHelper.licenseStatus().bizType.equalsIgnoreCase("F");
        String url = firebaseLinkPremium;
        if (isPremium) {
            if(!Global.get(AppKeys.KeyAppContext).getString(R.string.is_beta).equals("1")) {
                url = firebaseLinkPremium;
            } else {
                url = firebaseLinkPremiumBeta;
            }
        } else{
            if(!Global.get(AppKeys.KeyAppContext).getString(R.string.is_beta).equals("1")) {
                url = firebaseLinkFree;
            } else {
                url = firebaseLinkFreeBeta;
            }
        }

        Log.d("getFirebaseUrl original url= : " , url);
        // Replaces the JSON text with the URL for this build's bundle key.
        url = getUrlByBundle(url);

        return url;
    }

    /**
     * Parses url as a JSON object and returns the value under "jp" when the consumer release type
     * is 1, otherwise under "nabu". For example, {"nabu":"X","jp":"Y"} gives "Y" for release type
     * 1, while {"nabu":"X"} gives "X" for any type. It returns null for null input or when parsing
     * fails.
     */
    private static String getUrlByBundle(String url) {
        Log.d("getUrlByBundle url="+url);
        String preFix = "nabu";
        if (GlobalConstraints.getConsumerReleaseType() == 1) {
            preFix = "jp";
        }
        if (url != null) {
            try {
                JSONObject jsonObj = new JSONObject(url);
                Log.d("getUrlByBundle jsonObj="+jsonObj);
                // The null default makes a missing key detectable, so the lookup can fall back to
                // "nabu".
                String res = jsonObj.optString(preFix, null);
                if (res == null) {
                    Log.d("No mapping build use nabu by default");
                    // getString throws when "nabu" is also missing; the catch below then returns
                    // null.
                    res = jsonObj.getString("nabu");
                }
                Log.d("getUrlByBundle = "+res);
                return res;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the cached value without recomputing, so it can be stale until updateSurveyFrom runs
     * again.
     */
    public static SurveyFrom getCurrentSurveyType() {
        Log.d("getCurrentSurveyType : " + surveyFrom);
        return  surveyFrom;
    }

    /**
     * Compares the two stored trigger dates with now and picks the source whose date passed
     * earlier. If only one date is set and it has passed, that source wins; if every set date is
     * still in the future, the result is None. For example, Firebase 10 days ago and PMAC 3 days
     * ago matches case 3, giving Firebase. The cases are mutually exclusive under strict ordering,
     * so their order does not change the result.
     */
    public static void updateSurveyFrom() {
        Date now = Calendar.getInstance().getTime();
        Date firebaseTime = getTimer(SurveyFrom.SurveyTypeFirebase);
        Date pmacTime = getTimer(SurveyFrom.SurveyTypePMAC);
        Log.d("updateSurveyFrom now = " + now);
        Log.d("updateSurveyFrom fb = " + firebaseTime);
        Log.d("updateSurveyFrom pmac = " + pmacTime);
        SurveyFrom sf = SurveyFrom.SurveyTypeNone;
        // Cases 1 and 2 cover a source that is alone: the other date is null or epoch 0.
        if ((pmacTime == null || pmacTime.getTime() == 0) && ascending(firebaseTime, now)) {
            Log.d("updateSurveyFrom match 1");
            sf = SurveyFrom.SurveyTypeFirebase;
        }
        if ((firebaseTime == null || firebaseTime.getTime() == 0) && ascending(pmacTime, now)) {
            Log.d("updateSurveyFrom match 2");
            sf = SurveyFrom.SurveyTypePMAC;
        }
        // Cases 3 to 6 cover two set dates where at least one has passed; the source whose date
        // comes first wins.
        if (ascending(firebaseTime, pmacTime) && ascending(pmacTime, now)) {
            Log.d("updateSurveyFrom match 3");
            sf = SurveyFrom.SurveyTypeFirebase;
        }
        if (ascending(firebaseTime, now) && ascending(now, pmacTime)) {
            Log.d("updateSurveyFrom match 4");
            sf = SurveyFrom.SurveyTypeFirebase;
        }
        if (ascending(pmacTime, firebaseTime) && ascending(firebaseTime, now)) {
            Log.d("updateSurveyFrom match 5");
            sf = SurveyFrom.SurveyTypePMAC;
        }
        if (ascending(pmacTime, now) && ascending(now, firebaseTime)) {
            Log.d("updateSurveyFrom match 6");
            sf = SurveyFrom.SurveyTypePMAC;
        }
        // Cases 7 and 8 cover both dates in the future. Equal Firebase and PMAC dates match no
        // case, because ascending is strict, so they also end as None.
        if (ascending(now, firebaseTime) && ascending(firebaseTime, pmacTime)) {
            Log.d("updateSurveyFrom match 7");
            sf = SurveyFrom.SurveyTypeNone;
        }
        if (ascending(now, pmacTime) && ascending(pmacTime, firebaseTime)) {
            Log.d("updateSurveyFrom match 8");
            sf = SurveyFrom.SurveyTypeNone;
        }
        surveyFrom = sf;
        if (surveyFrom == SurveyFrom.SurveyTypePMAC) {
            Log.d("[Survey] updateSurveyFrom: SurveyTypePMAC");
        } else if (surveyFrom == SurveyFrom.SurveyTypeFirebase) {
            Log.d("[Survey] updateSurveyFrom: SurveyTypeFirebase");
        } else {
            Log.d("[Survey] updateSurveyFrom: SurveyTypeNone");
        }
    }

    /**
     * Reads the persisted trigger date for the source; SurveyTypeNone returns null.
     */
    public static Date getTimer(SurveyFrom fromType) {
        if (SurveyFrom.SurveyTypeFirebase == fromType) {
            Log.d("getTimer SurveyTypeFirebase : " + TMPWPPrefUtils.getSurveyFirebaseTriggerDate(Global.get(AppKeys.KeyAppContext)) );
            return TMPWPPrefUtils.getSurveyFirebaseTriggerDate(Global.get(AppKeys.KeyAppContext));
        } else if (SurveyFrom.SurveyTypePMAC == fromType) {
            Log.d("getTimer SurveyTypePMAC : " + TMPWPPrefUtils.getSurveyPmacTriggerDate(Global.get(AppKeys.KeyAppContext)) );
            return TMPWPPrefUtils.getSurveyPmacTriggerDate(Global.get(AppKeys.KeyAppContext));
        } else {
            return null;
        }
    }

    /**
     * Persists the trigger date for the source. SurveyTypeNone is ignored, and passing new Date(0)
     * marks the source as off.
     */
    public static void setTimer(SurveyFrom fromType, Date date) {
        if (SurveyFrom.SurveyTypeFirebase == fromType) {
            TMPWPPrefUtils.saveSurveyFirebaseTriggerDate(Global.get(AppKeys.KeyAppContext), date);
            Log.d("[Survey] setTimer for firebase on date="+date);
        } else if (SurveyFrom.SurveyTypePMAC == fromType) {
            TMPWPPrefUtils.saveSurveyPmacTriggerDate(Global.get(AppKeys.KeyAppContext), date);
            Log.d("[Survey] setTimer for pmac on date="+date);
        }
    }

    /**
     * Parses a PMAC message URL into rule fields, stores them as the current rule and runs the
     * matching InAppSurveyRule. message and message.url must be non-null, because only
     * JSONException is caught. A message whose SurveyRuleID equals the stored rule's ID is
     * ignored, so a repeated delivery does not reset progress.
     */
    public static void goInappSurveyManager(Context mContext, PmacMessageReceiver.PmacMessage message) {
        Log.d(LOG_TAG, "goInappSurveyManager");

        PreferenceHelper mPreferenceHelper = PreferenceHelper.getInstance(mContext);

        String url = message.url;
        // replace removes every occurrence of "?id=", not only the first.
        String LastPath = url.replace("?id=" , "");
        String ServerUrl = "";
        String SurveyRuleID = "";
        String Delay = "";
        String Time = "";
        String Duration = "";

        // For example, "?id=SERVER#SurveyRuleID=B2#Delay=3" becomes the parts "SERVER",
        // "SurveyRuleID=B2" and "Delay=3".
        String[] data = LastPath.split("#");

        JSONObject queryStringMap = new JSONObject();
        try {
            for(String value : data) {
                // Splitting happens before URL decoding, so an encoded '=' or '#' stays inside a
                // key or value.
                String[] tmpArray = value.split("=");

                // a part without "=" is the survey server url
                if (value.contains("=") == false) {
                    String url_temp;
                    try {
                        url_temp = URLDecoder.decode(tmpArray[tmpArray.length-1], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        url_temp = tmpArray[tmpArray.length-1];
                    }
                    queryStringMap.put("url", url_temp);
                } else
                {
                    String tmpKey, tmpValue;
                    try {
                        tmpKey = URLDecoder.decode(tmpArray[0], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        tmpKey = tmpArray[0];
                    }
                    try {
                        // The value is the last piece, so "k=a=b" stores key "k" with value "b". A
                        // repeated key overwrites the earlier value.
                        tmpValue = URLDecoder.decode(tmpArray[tmpArray.length-1], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        tmpValue = tmpArray[tmpArray.length - 1];
                    }
                    queryStringMap.put(tmpKey, tmpValue);
                }
            }
            Log.d(LOG_TAG, "queryStringMap:" + queryStringMap.toString());
            // Fields absent from the message keep their empty-string defaults and are stored that
            // way in ruleDic.
            if (queryStringMap.has("SurveyRuleID")) {
                SurveyRuleID = queryStringMap.getString("SurveyRuleID");
                Log.d(LOG_TAG, "SurveyRuleID:" + SurveyRuleID);
            }

            if (queryStringMap.has("Delay")) {
                Delay = queryStringMap.getString("Delay");
                Log.d(LOG_TAG, "Delay:" + Delay);
            }

            if (queryStringMap.has("Duration")) {
                Duration = queryStringMap.getString("Duration");
                Log.d(LOG_TAG, "Duration:" + Duration);
            }

            if (queryStringMap.has("Time")) {
                Time = queryStringMap.getString("Time");
                Log.d(LOG_TAG, "Time:" + Time);
            }

            if (queryStringMap.has("url")) {
                ServerUrl = queryStringMap.getString("url");
                Log.d(LOG_TAG, "ServerUrl:" + ServerUrl);
            }

            // An identical rule ID returns before any preference is cleared or rewritten.
            if (mPreferenceHelper.getSurveyRuleDic() != null) {
                JSONObject tmpSurveyDict = mPreferenceHelper.getSurveyRuleDic();
                if (tmpSurveyDict != null && tmpSurveyDict.has("kSurveyRuleID") && tmpSurveyDict.getString("kSurveyRuleID").equals(SurveyRuleID)) {
                    return;
                }
            }
            // Clears the per-rule progress keys so a new rule starts fresh; each remove is
            // committed on its own.
            SharedPreferences NetConn_Preferences = Global.get(AppKeys.KeyAppContext).getSharedPreferences("NETWORK_PREF", 0);
            NetConn_Preferences.edit().remove("Survey_R1_Day30").commit();
            NetConn_Preferences.edit().remove("SurveyRuleIsExpired_B2").commit();
            NetConn_Preferences.edit().remove("SurveyRuleOpenAPPTims_B4").commit();
            NetConn_Preferences.edit().remove("SurveyRuleBeginDate_B4").commit();
            NetConn_Preferences.edit().remove("SurveyRuleBuyIAP_B6").commit();
            NetConn_Preferences.edit().remove("SurveyTriggerDate").commit();

            // A new rule starts with both popup flags false and the first-time flag true;
            // InAppSurveyRule and performPmacRule read these keys later.
            JSONObject ruleDic = new JSONObject();
            ruleDic.put("kSurveyRuleID", SurveyRuleID);
            ruleDic.put("kSurveyRuleTime", Time);
            ruleDic.put("kSurveyRuleDuration", Duration);
            ruleDic.put("kSurveyRuleDelay", Delay);
            ruleDic.put("kSurveyRuleUrl", ServerUrl);
            ruleDic.put("kSurveyRulePopupAlready", false);
            ruleDic.put("kSurveyRulePopupNeedShow", false);
            ruleDic.put("kSurveyRuleEnterRuleFirstTime", true);

            mPreferenceHelper.setSurveyRuleDic(ruleDic);

            // Clears the do-later flag so an earlier postponement does not carry over to the new
            // rule.
            TMPWPPrefUtils.saveSurveyNeedDoLater(Global.get(AppKeys.KeyAppContext), false);

            // An ID outside B1 to B6 is still saved, and the old keys are still cleared, but no
            // rule runs and no event is sent.
            if (SurveyRuleID.equals("B1")) {
                InAppSurveyRule.B1(ruleDic);
                EventHelper.getInstanse().sendSurveyEvent("SurveyTargets");

            } else if (SurveyRuleID.equals("B2")) {
                InAppSurveyRule.B2(ruleDic);
                EventHelper.getInstanse().sendSurveyEvent("SurveyTargets");
            } else if (SurveyRuleID.equals("B3")) {
                InAppSurveyRule.B3(ruleDic);
                EventHelper.getInstanse().sendSurveyEvent("SurveyTargets");
            } else if (SurveyRuleID.equals("B4")) {
                InAppSurveyRule.B4(ruleDic);
                EventHelper.getInstanse().sendSurveyEvent("SurveyTargets");
            } else if (SurveyRuleID.equals("B5")) {
                InAppSurveyRule.B5(ruleDic);
                EventHelper.getInstanse().sendSurveyEvent("SurveyTargets");
            } else if (SurveyRuleID.equals("B6")) {
                InAppSurveyRule.B6(ruleDic);
                EventHelper.getInstanse().sendSurveyEvent("SurveyTargets");
            }
        } catch (JSONException je) {
            // Any state changed before the failure, such as cleared keys or a saved ruleDic, stays
            // changed.
            Log.e(LOG_TAG, je.toString());
        }
    }

    /**
     * When Firebase is the current source, its rule gets the first chance, and the PMAC rule runs
     * only if Firebase did not fire; any other source goes straight to PMAC. The result depends on
     * updateSurveyFrom having refreshed surveyFrom beforehand.
     */
    public static void doInAppSurveyRuleInit(Context context) {
        Log.d(LOG_TAG, "doInAppSurveyRuleInit");

        if (SurveyFrom.SurveyTypeFirebase == getCurrentSurveyType()) {
            if (!performFirebaseRule()) { //show firebase first
                performPmacRule(context);
            }
        } else {
            performPmacRule(context);
        }
    }

    /**
     * Replays the stored PMAC rule through InAppSurveyRule while kSurveyRulePopupAlready is false.
     * Nothing happens when no rule is stored.
     */
    private static void performPmacRule(Context context) {
        PreferenceHelper mPreferenceHelper = PreferenceHelper.getInstance(context);
        try {
            if (mPreferenceHelper.getSurveyRuleDic() != null) {
                JSONObject tmpSurveyDict = mPreferenceHelper.getSurveyRuleDic();
                // getBoolean and getString throw when a key is missing; the empty catch below then
                // skips the rule silently.
                if (tmpSurveyDict != null && tmpSurveyDict.getBoolean("kSurveyRulePopupAlready") == false) {
                    String SurveyRuleID = tmpSurveyDict.getString("kSurveyRuleID");
                    Log.d(LOG_TAG, "SURVEY_RULE_POPUP_ALREADY false");
                    if (SurveyRuleID.equals("B1")) {
                        InAppSurveyRule.B1(tmpSurveyDict);
                    } else if (SurveyRuleID.equals("B2")) {
                        InAppSurveyRule.B2(tmpSurveyDict);
                    } else if (SurveyRuleID.equals("B3")) {
                        InAppSurveyRule.B3(tmpSurveyDict);
                    } else if (SurveyRuleID.equals("B4")) {
                        InAppSurveyRule.B4(tmpSurveyDict);
                    } else if (SurveyRuleID.equals("B5")) {
                        InAppSurveyRule.B5(tmpSurveyDict);
                    } else if (SurveyRuleID.equals("B6")) {
                        InAppSurveyRule.B6(tmpSurveyDict);
                    }
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Fires FirebaseRule1 and returns true only when getFirebaseUrl resolves to a non-empty URL
     * and the Firebase rule dictionary says its popup has not been shown. Any exception, such as a
     * missing dictionary or key, returns false so the caller falls back to PMAC.
     */
    private static boolean performFirebaseRule() {
        String url = InAppSurveyManager.getFirebaseUrl();
        Log.d("performFirebaseRule "+url);
        Log.d("performFirebaseRule fireDate "+getTimer(SurveyFrom.SurveyTypeFirebase));
        try {
            if (url != null && url.length() != 0 && !url.isEmpty() &&
                    !PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).getFirebaseSurveyRuleDic().getBoolean("kSurveyRuleFirebasePopupAlready")) {
                InAppSurveyRule.FirebaseRule1();
                return true;
            }
        } catch (Exception e) {
            Log.d("performFirebaseRule with exception "+e);
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * True only when both dates are non-null, neither is epoch 0, and slow is strictly after fast.
     * Unset dates therefore never count as ordered, and equal dates return false.
     */
    private static boolean ascending(Date fast, Date slow) {
        if (fast == null || slow == null || fast.getTime() == 0 || slow.getTime() == 0) {
            return false;
        }
        if (slow.after(fast)) {
            return true;
        }
        return false;
    }

    //
    // -1: date1 < date2
    //  0: date1 == date2
    //  1: date1 > date2
    //
    public static int compareOneDay(Date date1, Date date2) {
        // Compares full millisecond instants, not calendar days. A null date1 throws, and
        // Date.compareTo also throws on a null argument.
        return date1.compareTo(date2);
    }

    public static void checkExpire() {
        // The stored dates are passed to getDateAfterDays, whose Calendar.setTime call needs a
        // non-null date, so both getTimer results must be non-null at this point.
        Date firebaseTime = getTimer(SurveyFrom.SurveyTypeFirebase);
        // firebase check expire time
        Date firebasExpire = InAppSurveyManager.getDateAfterDays(firebaseTime, firebaseIntervalTooltipsShowupInterval);
        Date pmacTime = getTimer(SurveyFrom.SurveyTypePMAC);
        // PMAC expiry uses the same show-up interval as Firebase.
        Date pmacExpire = InAppSurveyManager.getDateAfterDays(pmacTime,firebaseIntervalTooltipsShowupInterval);

        Date now = Calendar.getInstance().getTime();
        // Compares against 1, so the Firebase branch runs only once now is strictly later than
        // trigger plus the show-up interval. For example, a trigger 20 days ago with a 14-day
        // interval expired 6 days ago.
        if (firebaseTime != null && firebaseTime.getTime() > 0 && compareOneDay(now, firebasExpire) == 1) {
            int cnt = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).getFirebaseExpiredCount();
            // The expired count alternates: at 0 it becomes 1 and the trigger moves to now plus
            // the intermediate interval (90 days by default); at 1 it resets to 0 and the trigger
            // moves to now plus the annual interval (360 days). Any other count skips the
            // extension.
            if (cnt == 0) {
                PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).setFirebaseExpiredCount(++cnt);
                InAppSurveyManager.extendTimerWithDay(SurveyFrom.SurveyTypeFirebase, firebaseIntervalIntermediateInterval);
                Log.d("[Survey] extendTimer for firebase due to expired 1st time days="+ firebaseIntervalIntermediateInterval);
            } else
            if (cnt == 1) {
                // Resetting to 0 makes the next expiry use the intermediate interval again.
                PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).setFirebaseExpiredCount(0);
                InAppSurveyManager.extendTimerWithDay(SurveyFrom.SurveyTypeFirebase, firebaseIntervalAnnualInterval);
                Log.d("[Survey] extendTimer for firebase due to expired 2nd time days="+ firebaseIntervalAnnualInterval);
            }
            // allow the firebase survey to pop up again
            PreferenceHelper mPreferenceHelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));
            // The popup flag is cleared even when no extension happened.
            JSONObject firebaseDit = mPreferenceHelper.getFirebaseSurveyRuleDic();
            try {
                TMPWPPrefUtils.saveSurveyNeedDoLater(Global.get(AppKeys.KeyAppContext), false);
                firebaseDit.put("kSurveyRuleFirebasePopupAlready", false);
                mPreferenceHelper.setFirebaseSurveyRuleDic(firebaseDit);
            } catch (Exception e){
                //do nothing
            }

        }

        // An expired PMAC trigger moves to now plus 12 months, which is 360 days because
        // getDateAfterMonths counts 30 days per month. Clearing the do-later flag first drops any
        // pending postponement.
        if (pmacTime != null && pmacTime.getTime() > 0 && compareOneDay(now, pmacExpire) == 1) {
            TMPWPPrefUtils.saveSurveyNeedDoLater(Global.get(AppKeys.KeyAppContext), false);
            InAppSurveyManager.extendTimerWithMonth(SurveyFrom.SurveyTypePMAC, 12);

        }
        // Logs unset dates as skipped, matching the guards above.
        if (pmacTime != null && pmacTime.getTime() != 0) {
            Log.d("[Survey] checkExpire pmac="+pmacTime+ " expired on="+pmacExpire);
        }
        if (firebaseTime != null && firebaseTime.getTime() != 0) {
            Log.d("[Survey] checkExpire fb="+ firebaseTime + " expired on="+firebasExpire);
        }
        Log.d("[Survey] checkExpire now="+now);
    }

    /**
     * A license with bizType "F" gets dt as its Firebase trigger only when no trigger is set yet,
     * so an existing schedule is never overwritten. Any other bizType sets epoch 0, which turns
     * Firebase off: ascending ignores it, checkExpire skips it and the extend methods return
     * early.
     */
    public static void setSurveyFirebaseTime(Date dt) {
        Log.d("setSurveyFirebaseTime "+dt);
        String bizType = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).licenseStatus().bizType;
        Log.d("setSurveyFirebaseTime bizType = "+bizType);
        if (bizType.equalsIgnoreCase("F")) {
            if (getTimer(SurveyFrom.SurveyTypeFirebase) == null || getTimer(SurveyFrom.SurveyTypeFirebase).getTime() == 0) {
                InAppSurveyManager.setTimer(SurveyFrom.SurveyTypeFirebase, dt);
            }
        } else {
            InAppSurveyManager.setTimer(SurveyFrom.SurveyTypeFirebase, new Date(0));

        }
    }

    /**
     * Treats a month as 30 days; in debug mode a month becomes one day, which is 86,400 seconds.
     * For example, 3 months becomes 90 days.
     */
    public static Date getDateAfterMonths(Date dt, int months) {
        Date ret = null;
        if (DEBUG_INAPP_SURVEY) {
            ret = getDateAfterSecs(dt, months*24*60*60); //day
        } else {
            ret = getDateAfterDays(dt, months*30);
        }
        return ret;
    }

    /**
     * Converts days to minutes (days times 1440); in debug mode a day becomes 60 seconds. The
     * seconds count is an int, so days must stay under about 24,855 for days times 86,400 to fit.
     */
    public static Date getDateAfterDays(Date dt, int days) {
        if (DEBUG_INAPP_SURVEY) {
            return getDateAfterSecs(dt,days*60); //min
        } else {
            return getDateAfterMins(dt,days*24*60);
        }
    }

    /**
     * Converts minutes to seconds, so mins must stay under about 35.7 million for mins times 60 to
     * fit an int.
     */
    public static Date getDateAfterMins(Date dt, int mins) {
        Date ret = null;

        ret = getDateAfterSecs(dt, mins*60);

        return ret;
    }

    /**
     * Adds secs to dt through Calendar. dt must be non-null, and a negative secs moves the date
     * back.
     */
    public static Date getDateAfterSecs(Date dt, int secs) {
        Date ret = null;
        Calendar now = Calendar.getInstance();
        now.setTime(dt);
        now.add(Calendar.SECOND, secs);
        ret = now.getTime();
        return ret;
    }

    /**
     * Sets the source's trigger to now plus days. It does not add to the old trigger date, so the
     * new date is the same no matter how far in the past the old one was. The stored date must be
     * non-null, because its getTime is called.
     */
    public static void extendTimerWithDay(SurveyFrom fromType, int days) {
        if (SurveyFrom.SurveyTypeFirebase.equals(fromType)) {
            // Epoch 0 marks the source as off, so the method returns without re-enabling it.
            if (getTimer(SurveyFrom.SurveyTypeFirebase).getTime() == 0) {
                Log.d("[Survey] extendTimer for fb = "+ 0 + ", skip this");
                return;
            }

            Date now = Calendar.getInstance().getTime();
            Date expire = InAppSurveyManager.getDateAfterDays(now, days);
            InAppSurveyManager.setTimer(SurveyFrom.SurveyTypeFirebase, expire);
            Log.d("[Survey] extendTimer for firebase "+days+" days on "+getTimer(SurveyFrom.SurveyTypeFirebase));
        } else if (SurveyFrom.SurveyTypePMAC == fromType) {
            if (getTimer(SurveyFrom.SurveyTypePMAC).getTime() == 0) {
                Log.d("[Survey] extendTimer for pmac = "+ 0 + ", skip this");
                return;
            }
            Date now = Calendar.getInstance().getTime();
            Date expire = InAppSurveyManager.getDateAfterDays(now, days);
            InAppSurveyManager.setTimer(SurveyFrom.SurveyTypePMAC, expire);
            Log.d("[Survey] extendTimer for pmac "+days+" days on "+getTimer(SurveyFrom.SurveyTypePMAC));
        }
    }

    /**
     * Same as extendTimerWithDay, but the new trigger is now plus months, at 30 days per month.
     */
    public static void extendTimerWithMonth(SurveyFrom fromType, int months) {
        if (SurveyFrom.SurveyTypeFirebase.equals(fromType)) {
            if (getTimer(SurveyFrom.SurveyTypeFirebase).getTime() == 0) {
                Log.d("[Survey] extendTimer for fb = "+ 0 + ", skip this");
                return;
            }
            Date now = Calendar.getInstance().getTime();

            Date expire = InAppSurveyManager.getDateAfterMonths(now, months);

            InAppSurveyManager.setTimer(SurveyFrom.SurveyTypeFirebase, expire);
            Log.d("[Survey] extendTimer for firebase "+months+" months on "+getTimer(SurveyFrom.SurveyTypeFirebase));
        } else if (SurveyFrom.SurveyTypePMAC == fromType) {
            if (getTimer(SurveyFrom.SurveyTypePMAC).getTime() == 0) {
                Log.d("[Survey] extendTimer for pmac = "+ 0 + ", skip this");
                return;
            }
            Date now = Calendar.getInstance().getTime();
            Date expire = InAppSurveyManager.getDateAfterMonths(now, months);
            InAppSurveyManager.setTimer(SurveyFrom.SurveyTypePMAC, expire);
            Log.d("[Survey] extendTimer for pmac "+months+" months on "+getTimer(SurveyFrom.SurveyTypePMAC));
        }

    }

    /**
     * Keeps the two sources from falling due close together, based on the cached current source.
     * When Firebase is current, a PMAC trigger due within 3 months is pushed to now plus 90 days.
     * When PMAC is current, a Firebase trigger due within the intermediate interval is pushed to
     * now plus that many days.
     */
    public static void extendTimerIfNeed() {
        Log.d("[Survey] extendTimerIfNeed");
        Date firebaseTime = getTimer(SurveyFrom.SurveyTypeFirebase);
        Date pmacTime = getTimer(SurveyFrom.SurveyTypePMAC);
        Date now = Calendar.getInstance().getTime();
        int intermediate = firebaseIntervalIntermediateInterval;

        if (SurveyFrom.SurveyTypeFirebase.equals(InAppSurveyManager.getCurrentSurveyType())) {
            // For example, with a PMAC trigger 40 days ahead, now plus 90 days is later, so the
            // check returns true and PMAC moves to now plus 90 days. A trigger already in the past
            // also counts as within.
            boolean withInfirebase = isWithInMonths(now, pmacTime, 3); // 3 month
            if (withInfirebase) {
                extendTimerWithMonth(SurveyFrom.SurveyTypePMAC, 3); // extend pmac 3 month
                Log.d("[Survey] extendTimerIfNeed for PMAC due to Firebase within " + 3 + " months");
            }
        }

        if (SurveyFrom.SurveyTypePMAC.equals(InAppSurveyManager.getCurrentSurveyType())) {
            // A Firebase trigger at epoch 0 counts as within, but extendTimerWithDay then skips
            // it, so a disabled source stays off.
            boolean withpamc = isWithInDays(now, firebaseTime, intermediate);
            if (withpamc) {
                extendTimerWithDay(SurveyFrom.SurveyTypeFirebase, intermediate);
                Log.d("[Survey] extendTimerIfNeed for Firebase due to PMAC within " + intermediate + " days");
            }
        }
    }

    /**
     * True when now plus months is strictly later than from, which includes any from in the past.
     * from must be non-null.
     */
    private static boolean isWithInMonths(Date now, Date from, int months) {
        Date ext = getDateAfterMonths(now, months);
        int cmp = compareOneDay(ext,from);
        if (cmp == 1) {
            return true;
        }
        return  false;
    }

    /**
     * True when now plus days is strictly later than from. In debug mode the window is a fixed 2
     * months, which the debug units make 2 days, and the days argument is ignored.
     */
    private  static boolean isWithInDays(Date now, Date from, int days) {
        Date ext;
        if (DEBUG_INAPP_SURVEY) {
            ext = getDateAfterMonths(now, 2);
        } else {
            ext = getDateAfterDays(now, days);
        }

        int cmp = compareOneDay(ext,from);
        if (cmp == 1) {
            return true;
        }
        return  false;
    }

    /**
     * The sources updateSurveyFrom can choose; SurveyTypeNone means no trigger date is due yet.
     */
    public enum SurveyFrom {
        SurveyTypeFirebase,
        SurveyTypePMAC,
        SurveyTypeNone
    }
}
