/*
 * Decides whether each in-app survey rule should show its survey now. Every B rule reads its rule
 * dictionary, returns false if kSurveyRulePopupAlready is set, and then tests its own condition:
 * license state, elapsed time, open count, trial state or purchase flag. On success it sets
 * kSurveyRulePopupNeedShow, saves the dictionary through PreferenceHelper, sends any pending
 * feedback URL and moves the PMAC survey timer forward to at least now. Progress that must outlast
 * a call is kept in the NETWORK_PREF shared preferences and written with commit. FirebaseRule1
 * follows the same pattern with the separate Firebase dictionary and timer.
 */
package com.pelsavio.Inappsurvey;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.license.LicenseManager;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppSurveyRule {
    /**
     * Tag used by every Log.e call in the B rules and A1; FirebaseRule1 logs without it.
     */
    private final static String LOG_TAG = LogInformation.makeLogTag(InAppSurveyRule.class);

    /**
     * Returns true when the Firebase survey should show, meaning it has not popped up yet and the
     * Firebase timer check passes, and in that case persists kSurveyRuleFirebasePopupNeedShow =
     * true. Any exception, including a missing dictionary key or a null timer reaching
     * compareOneDay, is logged and turned into false.
     */
    public static Boolean FirebaseRule1(){
        try {
            PreferenceHelper prefhelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));
            JSONObject tempDict = prefhelper.getFirebaseSurveyRuleDic();
            boolean pAlready = tempDict.getBoolean("kSurveyRuleFirebasePopupAlready");
            if(pAlready == true)
            {
                return false;
            }

            // Only a non-null timer with a non-zero time counts as set; the timer is read again
            // because both checks need it.
            if (InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypeFirebase)!= null && InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypeFirebase).getTime()!= 0)
            {
                boolean isKSurveyRuleFirebasePopupNeedShow = tempDict.getBoolean("kSurveyRuleFirebasePopupNeedShow");

                if(isKSurveyRuleFirebasePopupNeedShow){
                    // JSONObject.put changes tempDict itself and returns it, so tempDictFirebase
                    // is the same object and the later save at the end of the method also carries
                    // this flag.
                    JSONObject tempDictFirebase = tempDict.put("kSurveyFirebaseTriggerDateNeedUpdate", false);
                    prefhelper.setFirebaseSurveyRuleDic(tempDictFirebase);
                }
            }

            Date aTriggerTime = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypeFirebase);

            Log.d("FirebaseRule1 "+ String.valueOf(aTriggerTime) );
            Date now = Calendar.getInstance().getTime();

            // A result of -1 from compareOneDay for now against the trigger time means the survey
            // is not shown yet and nothing is written.
            if (InAppSurveyManager.compareOneDay(now, aTriggerTime) == -1) {
                return false;
            }
            JSONObject tempDictFirebase = tempDict.put("kSurveyRuleFirebasePopupNeedShow", true);
            prefhelper.setFirebaseSurveyRuleDic(tempDictFirebase);

        } catch (Exception e) {
            Log.d("FirebaseRule1 with exception "+ String.valueOf(e) );
            e.printStackTrace();

            return false;
        }
        return true;
    }

    //B1 full license
    public static Boolean B1(JSONObject aSurveyDic){
        Log.e(LOG_TAG, "B1");
        try {

            String aPopupPeriod = aSurveyDic.getString("kSurveyRuleDelay");
            String aFullLicenseDuration = aSurveyDic.getString("kSurveyRuleDuration");
            // The value is read but not kept, so a missing kSurveyRuleTime key still makes the
            // method return false through the JSONException catch.
            aSurveyDic.getString("kSurveyRuleTime");
            boolean pAlready = aSurveyDic.getBoolean("kSurveyRulePopupAlready");
            NetworkJobManager aNetworkJobManager = NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext));
            PreferenceHelper prefhelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));
            final SharedPreferences prefs = Global.get(AppKeys.KeyAppContext).getSharedPreferences(
                    "NETWORK_PREF", Context.MODE_PRIVATE);
            if(pAlready)
            {
                Log.e(LOG_TAG, "SurveyRulePopupAlready");
                return false;
            }
            if(aNetworkJobManager.isUnexpiredFullLicense() == false)
            {
                Log.e(LOG_TAG, "no FullLicense");
                return false;
            }
            // Dates are stored as text in this format and parsed back, so stored times keep whole
            // seconds only.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Survey_R1_Day30 is written once, on the first call that has a full license, and
            // later calls reuse it. Example: duration "30" on a first call at 2024 style time T
            // stores T plus 30 days.
            if(!prefs.contains("Survey_R1_Day30"))
            {
                String dateString = sdf.format(new Date());
                Calendar c = Calendar.getInstance();
                try {
                    // Formatting and parsing the current time again drops its milliseconds before
                    // the days are added.
                    c.setTime(sdf.parse(dateString));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                c.add(Calendar.DATE, Integer.valueOf(aFullLicenseDuration));
                dateString = sdf.format(c.getTime());
                prefs.edit().putString("Survey_R1_Day30", dateString).commit();
                Log.e(LOG_TAG, "put duration");
            }
            String DurationString = "";
            Boolean Durationbefore = false;
            // If the stored text cannot be parsed, Durationbefore stays false and the rule returns
            // false.
            DurationString = prefs.getString("Survey_R1_Day30","");
            try {
                Date startDate = sdf.parse(DurationString);
                Date now = new Date();
                if ( now.after(startDate) ){
                    Durationbefore = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(!Durationbefore)
            {
                Log.e(LOG_TAG, "B1 duration too before");
                return false;
            }
            Log.e(LOG_TAG, "B1 duration ok");
            // The trigger date is only created after the duration has passed. Example: delay "48"
            // stores the moment of that call plus 48 hours, so the survey can show two days after
            // the license duration has ended.
            if(!prefs.contains("SurveyTriggerDate"))
            {
                String dateString = sdf.format(new Date());
                Calendar c = Calendar.getInstance();
                try {
                    c.setTime(sdf.parse(dateString));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                c.add(Calendar.HOUR, Integer.valueOf(aPopupPeriod));
                dateString = sdf.format(c.getTime());

                //schedule a notification at the trigger time
                Long triggerTime = c.getTimeInMillis();
                // Schedules the reminder notification for that same moment. This happens only
                // once, together with writing SurveyTriggerDate.
                SurveyNotificationPublisher.setInappSurveyNotification(Global.get(AppKeys.KeyAppContext), triggerTime);

                prefs.edit().putString("SurveyTriggerDate", dateString).commit();
                Log.e(LOG_TAG, "put SURVEY_TRIGGER_DATE");
            }
            String TriggerDateString = "";
            Boolean TriggerDatebefore = false;
            TriggerDateString = prefs.getString("SurveyTriggerDate","");
            try {
                Date startDate = sdf.parse(TriggerDateString);
                Date now = new Date();
                if ( now.after(startDate) ){
                    TriggerDatebefore = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(!TriggerDatebefore)
            {
                Log.e(LOG_TAG, "B1 kSurveyTriggerDate time too before");
                return false;
            }

            // Marking the dictionary is what shows the survey; this method returns true but does
            // not show anything itself.
            aSurveyDic.put("kSurveyRulePopupNeedShow", true);

            prefhelper.setSurveyRuleDic(aSurveyDic);
            Log.e(LOG_TAG, "show survey");
            // A pending feedback URL is sent once and then cleared, so it is not sent again on the
            // next successful rule.
            if (!SharedFileControl.getFeedbackViewUrl().equals(""))
            {
                NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).sendResponseUrl
                        (SharedFileControl.getFeedbackViewUrl());
                SharedFileControl.setFeedbackViewUrl("");
            }
            //change trigger time
            Date aPMACTime = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC);
            Date now = Calendar.getInstance().getTime();
            // The PMAC timer can only move later. Example: timer 10:00 and now 12:00 give 12:00,
            // while a timer of 15:00 stays 15:00. This step reads the timer with no null check.
            long maxtime= Math.max(aPMACTime.getTime() , now.getTime());
            aPMACTime = new Date(maxtime) ;
            InAppSurveyManager.setTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, aPMACTime);
        }catch (JSONException e){
            return false;
        }
        return true;
    }


    //B2 license expired after the first check
    public static Boolean B2(JSONObject aSurveyDic){
        Log.e(LOG_TAG, "B2");
        try {

            Boolean Enterfirsttime = aSurveyDic.getBoolean("kSurveyRuleEnterRuleFirstTime");
            boolean pAlready = aSurveyDic.getBoolean("kSurveyRulePopupAlready");
            final SharedPreferences prefs = Global.get(AppKeys.KeyAppContext).getSharedPreferences(
                    "NETWORK_PREF", Context.MODE_PRIVATE);
            PreferenceHelper prefhelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));
            if(pAlready)
            {
                Log.e(LOG_TAG, "SurveyRulePopupAlready");
                return false;
            }
            // The first evaluation records the license state at that moment and clears the
            // first-time flag. Because the flag is saved, the state is captured only once.
            if(Enterfirsttime)
            {
                boolean IsExpiredLicense = LicenseManager.isExpired(Global.get(AppKeys.KeyAppContext));
                prefs.edit().putBoolean("SurveyRuleIsExpired_B2", IsExpiredLicense).commit();
                aSurveyDic.put("kSurveyRuleEnterRuleFirstTime", false);
                prefhelper.setSurveyRuleDic(aSurveyDic);
            }
            // A missing key defaults to true, so unless a recorded unexpired state exists, the
            // rule never fires.
            if(prefs.getBoolean("SurveyRuleIsExpired_B2", true) == true)
            {
                return false;
            }
            if(LicenseManager.isExpired(Global.get(AppKeys.KeyAppContext)))
            {
                aSurveyDic.put("kSurveyRulePopupNeedShow", true);
                prefhelper.setSurveyRuleDic(aSurveyDic);
                Log.e(LOG_TAG, "show survey");
                if (!SharedFileControl.getFeedbackViewUrl().equals(""))
                {
                    NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).sendResponseUrl
                            (SharedFileControl.getFeedbackViewUrl());
                    SharedFileControl.setFeedbackViewUrl("");
                }
                //change trigger time
                Date aPMACTime = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC);
                Date now = Calendar.getInstance().getTime();
                long maxtime= Math.max(aPMACTime.getTime() , now.getTime());
                aPMACTime = new Date(maxtime) ;
                InAppSurveyManager.setTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, aPMACTime);
                return true;
            }
        }catch (JSONException e){
            return false;
        }

        return false;
    }


    //B3 days since expiry
    public static Boolean B3(JSONObject aSurveyDic){
        Log.e(LOG_TAG, "B3");
        try {
            String duration = aSurveyDic.getString("kSurveyRuleDelay");
            boolean pAlready = aSurveyDic.getBoolean("kSurveyRulePopupAlready");
            NetworkJobManager aNetworkJobManager = NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext));
            PreferenceHelper prefhelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));
            final Integer Duration = Integer.parseInt(duration);

            if(pAlready)
            {
                Log.e(LOG_TAG, "SurveyRulePopupAlready");
                return false;
            }
            if(LicenseManager.isExpired(Global.get(AppKeys.KeyAppContext)) == false)
            {
                Log.e(LOG_TAG, "not expired");
                return false;
            }
            Date expiredDate = LicenseManager.getExpireDate(Global.get(AppKeys.KeyAppContext), aNetworkJobManager);
            Long expiredDaytime = new Date().getTime();
            // Whole days since expiry, rounded down. Example: 3.5 days gives 3.
            Long days = (expiredDaytime - expiredDate.getTime()) / 1000 / 86400;
            // The delay is in hours and Duration / 24 uses integer division. Example: "72" needs 3
            // days, while "30" needs only 1. Any delay under 24 needs 0 days, so the survey shows
            // as soon as the license is found expired.
            if(days >= Duration / 24)
            {
                aSurveyDic.put("kSurveyRulePopupNeedShow", true);
                prefhelper.setSurveyRuleDic(aSurveyDic);
                Log.e(LOG_TAG, "show survey");
                if (!SharedFileControl.getFeedbackViewUrl().equals(""))
                {
                    NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).sendResponseUrl
                            (SharedFileControl.getFeedbackViewUrl());
                    SharedFileControl.setFeedbackViewUrl("");
                }
                Date aPMACTime = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC);
                Date now = Calendar.getInstance().getTime();
                long maxtime= Math.max(aPMACTime.getTime() , now.getTime());
                aPMACTime = new Date(maxtime) ;
                InAppSurveyManager.setTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, aPMACTime);
                return true;
            }

        }catch (JSONException e){
            return false;
        }
        Log.e(LOG_TAG, "time not yet");
        return false;
    }

    //B4 app open count
    public static Boolean B4(JSONObject aSurveyDic){
        Log.e(LOG_TAG, "B4");
        try {
            String aFullLicenseDuration = aSurveyDic.getString("kSurveyRuleDuration");
            String tempTime = aSurveyDic.getString("kSurveyRuleTime");
            boolean pAlready = aSurveyDic.getBoolean("kSurveyRulePopupAlready");
            Boolean Enterfirsttime = aSurveyDic.getBoolean("kSurveyRuleEnterRuleFirstTime");
            NetworkJobManager aNetworkJobManager = NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext));
            final SharedPreferences prefs = Global.get(AppKeys.KeyAppContext).getSharedPreferences(
                    "NETWORK_PREF", Context.MODE_PRIVATE);
            PreferenceHelper prefhelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));
            if(pAlready)
            {
                Log.e(LOG_TAG, "SurveyRulePopupAlready");
                return false;
            }
            if(!aNetworkJobManager.isUnexpiredFullLicense())
            {
                Log.e(LOG_TAG,"no isFullLicense");
                return false;
            }

            // The first evaluation resets the counter, stamps the start time and clears the
            // first-time flag, so that call also counts as 1 below.
            if(Enterfirsttime) {
                Log.e(LOG_TAG,"SurveyRuleEnterRuleFirstTime");
                prefs.edit().putInt("SurveyRuleOpenAPPTims_B4", 0).commit();
                Date now = new Date();
                Long beginTimeDate = now.getTime();
                prefs.edit().putLong("SurveyRuleBeginDate_B4", beginTimeDate).commit();
                aSurveyDic.put("kSurveyRuleEnterRuleFirstTime", false);
                prefhelper.setSurveyRuleDic(aSurveyDic);
            }
            // A start time of 0, which is the default when the key is missing, puts the window in
            // the past, so the rule returns false.
            long beginDate = prefs.getLong("SurveyRuleBeginDate_B4", 0);
            // duration is given in hours
            Long aTargetDate = beginDate + Long.parseLong(aFullLicenseDuration) * (long) 1000*60*60;
            Log.e(LOG_TAG,"beginDate" + String.valueOf(beginDate));
            Log.e(LOG_TAG,"TargetDate" +String.valueOf(aTargetDate));
            Date now = new Date();
            Long nowDate = now.getTime();
            // After the window closes, the counter is no longer raised and the rule keeps
            // returning false.
            if(nowDate > aTargetDate){
                Log.e(LOG_TAG,"time not match");
                return false;
            }
            int aAppCount = prefs.getInt("SurveyRuleOpenAPPTims_B4", 0);
            aAppCount += 1;
            final Integer Count = Integer.parseInt(tempTime);
            Log.e(LOG_TAG,"count" +String.valueOf(aAppCount));
            // Example: time "5" and duration "168" show the survey on the fifth call within seven
            // days. The triggering count is not saved because the method returns before the write
            // below.
            if(aAppCount >= Count){
                aSurveyDic.put("kSurveyRulePopupNeedShow", true);
                prefhelper.setSurveyRuleDic(aSurveyDic);
                Log.e(LOG_TAG, "show survey");
                if (!SharedFileControl.getFeedbackViewUrl().equals(""))
                {
                    NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).sendResponseUrl
                            (SharedFileControl.getFeedbackViewUrl());
                    SharedFileControl.setFeedbackViewUrl("");
                }
                Date aPMACTime = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC);
                Date now1 = Calendar.getInstance().getTime();
                long maxtime= Math.max(aPMACTime.getTime() , now1.getTime());
                aPMACTime = new Date(maxtime) ;
                InAppSurveyManager.setTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, aPMACTime);
                return true;
            }
            prefs.edit().putInt("SurveyRuleOpenAPPTims_B4", aAppCount).commit();
            Log.e(LOG_TAG,"count not yet");
        }catch (JSONException e){
            Log.e(LOG_TAG, e.toString());
            return false;
        }
        return false;
    }


    //B5 trial license
    public static Boolean B5(JSONObject aSurveyDic){
        Log.e(LOG_TAG, "B5");
        try {
            boolean pAlready = aSurveyDic.getBoolean("kSurveyRulePopupAlready");
            NetworkJobManager aNetworkJobManager = NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext));
            PreferenceHelper prefhelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));
            if(pAlready)
            {
                Log.e(LOG_TAG, "SurveyRulePopupAlready");
                return false;
            }
            if(aNetworkJobManager.isTrial()) {
                aSurveyDic.put("kSurveyRulePopupNeedShow", true);
                prefhelper.setSurveyRuleDic(aSurveyDic);
                Log.e(LOG_TAG, "show survey");
                if (!SharedFileControl.getFeedbackViewUrl().equals(""))
                {
                    NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).sendResponseUrl
                            (SharedFileControl.getFeedbackViewUrl());
                    SharedFileControl.setFeedbackViewUrl("");
                }
                Date aPMACTime = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC);
                Date now = Calendar.getInstance().getTime();
                long maxtime= Math.max(aPMACTime.getTime() , now.getTime());
                aPMACTime = new Date(maxtime) ;
                InAppSurveyManager.setTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, aPMACTime);
                return  true;
            }
        }catch (JSONException e){
            return false;
        }
        return false;
    }


    //B6 in-app purchase
    public static Boolean B6(JSONObject aSurveyDic){
        Log.e(LOG_TAG, "B6");
        try {
            boolean pAlready = aSurveyDic.getBoolean("kSurveyRulePopupAlready");
            Boolean Enterfirsttime = aSurveyDic.getBoolean("kSurveyRuleEnterRuleFirstTime");
            PreferenceHelper prefhelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));
            final SharedPreferences prefs = Global.get(AppKeys.KeyAppContext).getSharedPreferences(
                    "NETWORK_PREF", Context.MODE_PRIVATE);
            // This reset happens before the kSurveyRulePopupAlready check, so the first evaluation
            // always clears the purchase flag. This method only ever writes false to that key.
            if (Enterfirsttime) {
                prefs.edit().putBoolean("SurveyRuleBuyIAP_B6", false).commit();
                aSurveyDic.put("kSurveyRuleEnterRuleFirstTime", false);
                prefhelper.setSurveyRuleDic(aSurveyDic);
            }
            if (pAlready) {
                Log.e(LOG_TAG, "SurveyRulePopupAlready");
                return false;
            }
            if (prefs.getBoolean("SurveyRuleBuyIAP_B6", false))
            {
                aSurveyDic.put("kSurveyRulePopupNeedShow", true);
                prefhelper.setSurveyRuleDic(aSurveyDic);
                Log.e(LOG_TAG, "show survey");
                if (!SharedFileControl.getFeedbackViewUrl().equals("")) {
                    NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).sendResponseUrl
                            (SharedFileControl.getFeedbackViewUrl());
                    SharedFileControl.setFeedbackViewUrl("");
                }
                //change trigger time
                Date aPMACTime = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC);
                Date now = Calendar.getInstance().getTime();
                long maxtime = Math.max(aPMACTime.getTime(), now.getTime());
                aPMACTime = new Date(maxtime);
                InAppSurveyManager.setTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, aPMACTime);
                return true;
            }
        }catch (JSONException e){
            return false;
        }

        return false;
    }


    //A1 logs the given message
    public static Boolean A1(String msg){
        Log.e(LOG_TAG, "wwwwwww");
        Log.e(LOG_TAG, msg);
        return true;
    }
}
