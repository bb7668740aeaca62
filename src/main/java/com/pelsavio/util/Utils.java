/*
 * Stateless static helpers for network and device queries, locale-based link building, license
 * preference cleanup, expiry and date conversion, regex validation, HMAC-SHA1 and MD5 digests,
 * notification builder filling, opening URLs, and a background upload of captive Wi-Fi details.
 * Several helpers read the application context from Global under AppKeys.KeyAppContext, so that
 * entry must be set before they run. The public pattern strings are regular expressions in the
 * form isDataValidate accepts. isDataValidate uses find(), so only patterns anchored with ^ and $
 * constrain the whole input.
 */
package com.pelsavio.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.pelsavio.mainui.DummyActivity;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.tmmssuite.encrypt.AesEncryption;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import j$.util.DesugarTimeZone;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.time4j.PlainDate;
import net.time4j.format.DisplayMode;
import net.time4j.format.expert.ChronoFormatter;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Utils {
    private static final String TAG = "Utils";
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    /**
     * Anchored, 8 to 50 characters, each a letter, digit or one of the listed symbols. The
     * quadruple backslash becomes a regex escape for a literal backslash. Example: "abc12345"
     * matches, while "abc 1234" fails on the space.
     */
    public static final String PASSWORD_PATTERN = "^[a-zA-Z0-9~!\\\\@#$%+|()\\^*_\\-=\\[\\]{};:,./?]{8,50}$";
    /**
     * Only lookaheads, so it consumes nothing: it requires a lower-case letter, an upper-case
     * letter, a digit, a non-alphanumeric character and at least 8 characters, with no upper
     * bound. Example: "Abcdef1!" passes, while "abcdef1!" fails for lack of an upper-case letter.
     */
    public static final String STRONG_PASSWORD_PATTERN = "(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[^A-Za-z0-9])(?=.{8,})";
    public static final String NAME_PATTERN = "^[^<>&]*$";  //Don't allow <>& characters//
    /**
     * Digits only, 3 to 15 of them; a leading + or any separator fails.
     */
    public static final String PHONE_PATTERN = "^[0-9]{3,15}$";
    /**
     * 86,400,000 ms, computed in int arithmetic, which fits, and then widened to long.
     */
    public static final long DAY_INTERVAL = 24 * 60 * 60 * 1000;


    public static String getCountryCodeFromSimCard(Context context) {
        String countryCode = "";
        // Yields an empty string when there is no telephony service or the SIM reports no country.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); // Sim country code
        if (manager != null) {
            String tmp = manager.getSimCountryIso();
            // Upper-casing with a fixed English locale keeps the ISO code stable under locales
            // with special case rules.
            if (tmp != null) countryCode = tmp.toUpperCase(Locale.ENGLISH);
        }
        return countryCode;
    }

    public static String getMoreToolLink() {
        Context mContext = Global.get(AppKeys.KeyAppContext);
        String locale = mContext.getResources().getConfiguration().locale.toString();
        // A JP build always wins; otherwise the first of AU, NZ, MY, SG found anywhere in the
        // locale string decides, else EN-US. Example: "en_AU" gives "EN-AU", and "ms_MY" gives
        // "EN-MY".
        String localeCode = GlobalConstraints.isJPBuild() ? "JA-JP" :
            (locale != null && locale.contains("AU") ? "EN-AU" : (
                (locale != null && locale.contains("NZ") ? "EN-NZ" : (
                    (locale != null && locale.contains("MY") ? "EN-MY" : (
                        (locale != null && locale.contains("SG") ? "EN-SG" : (
                            "EN-US"
                        ))
                    ))
                ))
            ))
        ;
        // The more_tools_url resource is a format string filled in order with the stored pid, the
        // fixed "TMPWP" and the locale code.
        return String.format(mContext.getResources().getString(R.string.more_tools_url), PreferenceHelper.getInstance(mContext).pid(), "TMPWP", localeCode);
    }

    public static void requestPortraitForPhoneOnly(Activity activity){
        // If the device is a tablet, we will show both PORTRAIT and LANDSCAPE screens
        // If the device is a phone, we will only show PORTRAIT screen
        if (activity.getResources().getBoolean(R.bool.portrait_only)){
            Log.d("The device is not a tablet, only show the PORTRAIT screen");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    /**
     * A tablet is a device whose resources do not lock the app to portrait (R.bool.portrait_only,
     * the switch requestPortraitForPhoneOnly follows).
     */
    public static boolean isTablet(Context context) {
        return !context.getResources().getBoolean(R.bool.portrait_only);
    }

    /**
     * The size of the image as the ImageView draws it (intrinsic size times the image matrix
     * scale), as (height, width): the callers take first as the vertical and second as the
     * horizontal extent. (0, 0) when the view has no drawable.
     */
    public static Pair<Integer, Integer> getDrawableSize(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return Pair.create(0, 0);
        }
        float[] values = new float[9];
        // The image matrix has nine values; only the two scale entries are used, so translation
        // and skew do not affect the size. Example: a 100x50 drawable at scale 2 gives width 200
        // and height 100, returned as (100, 200).
        imageView.getImageMatrix().getValues(values);
        int width = Math.round(drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
        int height = Math.round(drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
        return Pair.create(height, width);
    }

    /**
     * Checks whether the active network has validated internet access.
     */
    public static boolean isNetAvailable(Context ctx) {
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) return false;

        // From Android 6.0 on, both INTERNET and VALIDATED must be present, so a captive-portal
        // network that has not passed validation reads as false. Older versions only check that
        // the active network is connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connManager.getActiveNetwork();
            if (null != activeNetwork) {
                NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(
                    activeNetwork);
                if (null != networkCapabilities) {
                    result = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            }
        } else {
            @SuppressWarnings("deprecation")
            NetworkInfo net = connManager.getActiveNetworkInfo();
            if (net != null) {
                result = net.isConnected();
            }
        }
        Log.d("TMMS Utils", "Netowrk status is " + result);
        return result;
    }

    public static void clearKeys(Context ctx) {
        Log.d("clear keys!");

        if (ctx == null) {
            Log.e("context is null");
            return;
        }

        // Only the listed keys are removed from the NETWORK_PREF file; every other entry in it is
        // kept.
        SharedPreferences prefs = ctx
                .getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.remove("EXPIREDATE");
        edit.remove("LICENSE_STATUS");
        edit.remove("BIZ_TYPE");

        edit.remove("AUTORENEW");
        edit.remove("ENCRYPT_PASSWORD");
        edit.remove("SUPERKEY");
        edit.remove("AUTH_KEY");
        edit.remove("GCM_REGISTRATION_ID");
        // commit writes synchronously, so the keys are already gone when this method returns.
        edit.commit();
    }




    public static boolean isExpired(String epdate) {
        // A null or empty date counts as not expired.
        if (TextUtils.isEmpty(epdate))
            return false;

        long current_time = (new Date()).getTime();
        boolean bIsExpired = false;
        try {
            // expired time is in seconds.
            long expired_time = Long.parseLong(epdate) * 1000;
            // A time exactly equal to now is not yet expired.
            if (expired_time - current_time < 0) {
                bIsExpired = true;
            }

        } catch (Exception e) {
        }

        return bIsExpired;
    }

    public static boolean isEulaAccept(Context context) {
        PreferenceHelper helper = PreferenceHelper.getInstance(context);
        return helper.getEulaAccepted();
    }

    // Removes JavaScript interfaces that some system WebViews inject by default.
    public static void removeJavaScriptInterface(WebView webView) {
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    public static boolean isDataValidate(String content, String rules) {
        boolean bValidate = false;

        // Null or empty content or rules always give false, even when the pattern itself would
        // accept an empty string, as NAME_PATTERN does.
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(rules)) {
            // The rules are compiled on every call; a malformed pattern throws
            // PatternSyntaxException out of this method.
            Pattern p = Pattern.compile(rules); // compile the regular pattern
            Matcher m = p.matcher(content); // decide if the input strong match
                                            // the pattern
            bValidate = m.find();
        }

        return bValidate;
    }

    public static Date TransfreExpireDate(String expireDate, String mEffectIniztID) {
        Calendar calendar;

        // Uses the given zone id when one is present, otherwise GMT.
        if (!TextUtils.isEmpty(mEffectIniztID)) {
            calendar = Calendar.getInstance(DesugarTimeZone.getTimeZone(mEffectIniztID), Locale.US);
        } else {
            calendar = Calendar.getInstance(DesugarTimeZone.getTimeZone("GMT"), Locale.US);
        }

        try {
            // Here the value is taken as milliseconds, unlike isExpired, which takes seconds. A
            // non-numeric or null string throws NumberFormatException and falls back to the epoch.
            calendar.setTimeInMillis(Long.valueOf(expireDate));

        } catch (NumberFormatException n) {
            calendar.setTimeInMillis(0);
        }

        Date dateExpire = calendar.getTime();
        return dateExpire;

    }

    public static NotificationCompat.Builder wrapLatestEventInfo(NotificationCompat.Builder nfBuilder, String title, String content, PendingIntent intent) {
        // The content intent is always replaced, while title and text are set only when non-null,
        // so earlier values survive a null. The same builder is returned for chaining.
        nfBuilder.setContentIntent(intent);

        if (title != null) {
            nfBuilder.setContentTitle(title);
        }

        if (content != null) {
            nfBuilder.setContentText(content);
        }
        return nfBuilder;
    }

    private static String calculateRFC2104HMAC(byte[] key,byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        mac.init(new SecretKeySpec(key, HMAC_SHA1_ALGORITHM));
        // The raw SHA-1 MAC is 20 bytes; it is returned as a Base64 string.
        byte[] rawHmac = mac.doFinal(data);
        return Base64.encode(rawHmac);
    }

    public static String calculateRFC2104HMAC(String key, String data) {
        String signature = "";
        try {
            // The key bytes use the platform default charset, while the data is encoded as UTF-8.
            // Either checked exception leaves the empty-string result; a null key or data still
            // throws NullPointerException.
            signature =  calculateRFC2104HMAC(key.getBytes(), data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        } catch (GeneralSecurityException e){
        }
        return signature;
    }

    public static void showSoftInput(View v){
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // The platform default charset decides the bytes that are hashed.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x",messageDigest[i])) ;
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {

            Log.d( "md5 failed :" + e);
            e.printStackTrace();
        }
        Log.d( "md5 is empty");
        // This is reached only when MD5 is unavailable.
        return "";
    }

    public static float convertDpToPixel(float dp, Context context){
        float density = getDensity(context);
        // The result is not rounded. Example: 16 dp at density 2.0 gives 32.0 px.
        return dp * density;
    }

    public static float convertPixelToDp(float px, Context context){
        float density = getDensity(context);
        return px / density;
    }

    public static float getDensity(Context context){
        return context.getResources().getDisplayMetrics().density;
    }

    public static void feedbackCaptiveWiFiToFunctionsWithNetworkInterface(String captiveHtml, String ssid, String bssid, boolean captiveDetectResult) {
        Log.d("feedbackCaptiveWiFiToFunctionsWithNetworkInterface");
        Activity activity;
        // Prefers the main activity, otherwise DummyActivity; with neither alive, the feedback is
        // silently dropped.
        if (TMPWPMainActivity.getInstance() != null) {
            activity = TMPWPMainActivity.getInstance();
        } else {
            activity = DummyActivity.getInstance();
        }
        if (activity == null) {
            return;
        }
        // The activity's UI thread only starts a worker thread; the blocking HTTP call runs on
        // that worker, never on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OkHttpClient client = new OkHttpClient();
                            Request.Builder builder = new Request.Builder();
                            builder.url(Global.get(AppKeys.KeyAppContext).getString(R.string.cloud_functions_captive_wifi_url));

                            Map<String, Object> reqMap = new HashMap<>();
                            reqMap.put("ssid", ssid);
                            reqMap.put("bssid", bssid);
                            reqMap.put("captiveHtml", captiveHtml);
                            // The boolean is sent as the string "1" or "0".
                            reqMap.put("captiveDetectResult", captiveDetectResult ? "1" : "0");
                            JSONObject reqBody = new JSONObject(reqMap);
                            String MIME = "application/json";
                            builder.addHeader("Content-Type", String.format(MIME));

                            // make request entity from request body
                            RequestBody body = RequestBody.create(MediaType.parse(MIME + "; charset=utf-8"), reqBody.toString());
                            Log.d("feedbackCaptiveWiFiToFunctionsWithNetworkInterface reqString : " + reqBody.toString());
                            builder.post(body);
                            // The bearer token is produced by decrypting the
                            // encrypted_functions_key string resource with TmEncrypt.
                            builder.addHeader("Authorization", String.format("Bearer %s", TmEncrypt.decryptStr(Global.get(AppKeys.KeyAppContext).getString(R.string.encrypted_functions_key))));

                            // The synchronous call blocks the worker until a reply arrives. The
                            // reply is only logged and closed, and every exception is caught and
                            // logged, so no caller learns the outcome.
                            Response resp = client.newCall(builder.build()).execute();
                            Log.d("feedbackCaptiveWiFiToFunctionsWithNetworkInterface response : " + resp.toString());
                            resp.close();
                        } catch (Exception e) {
                            Log.d("feedbackCaptiveWiFiToFunctionsWithNetworkInterface error : " + e.toString());
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        });
    }

    public static void openURL(Context context, String url) {
        // PDF links are wrapped in the Google Docs viewer so they open in a browser page. A null
        // url throws here, outside the try.
        if (url.endsWith(".pdf")) {
            url = "https://docs.google.com/gview?embedded=true&url=" + url;
        }
        try {
            Log.d(TAG, "Try to open with chrome: " + url);
            Intent i0 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i0.setPackage("com.android.chrome");
            i0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Throws when Chrome is absent, which moves control to the fallback below. NEW_TASK is
            // required because the context need not be an Activity.
            context.startActivity(i0);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The fallback uses the default handler when one resolves; otherwise it shows a
            // chooser titled "Browse".
            if (Utils.isIntentResolved(context, i1)) {
                context.startActivity(i1);
            } else {
                Intent chooser = Intent.createChooser(i1, "Browse");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            }
        }
    }

    public static String getStringWithProductName(Context context, int resId) {
        // The resource must be a format string; the app name fills its first argument.
        return context.getString(resId, context.getString(R.string.app_name));
    }

    public static String formatDateWithFullMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        PlainDate plainDate = PlainDate.of(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        return ChronoFormatter.ofDateStyle(DisplayMode.MEDIUM, Locale.getDefault())
                .format(plainDate);
    }

    public static String dumpBundle2String(Bundle bundle) {
        if (null == bundle) {
            // A null bundle gives "empty", while an empty bundle gives "".
            return "empty";
        }
        StringBuilder builder = new StringBuilder();
        for (String key : bundle.keySet()) {
            builder.append("k: ").append(key).append(", v: ").append(bundle.get(key)).append("\n");
        }
        return builder.toString();
    }

    public static String runningType2String(int type) {
        switch (type) {
            case 1: return "IPSec";
            case 2: return "OVPN";
            case 3: return "WG";
            default: return "Unknown";
        }
    }

    public static int getAppScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null == wm) {
            // -1 signals that no window manager was available; otherwise the width of the default
            // display in pixels is returned.
            return -1;
        }
        Point pt = new Point();
        wm.getDefaultDisplay().getSize(pt);
        return pt.x;
    }

    public static int getNavBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform defines no such dimension, which is reported
        // as zero height.
        if (resourceId != 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    public static boolean isDebuggable(Context context) {
        // Any non-empty tc_environment string counts as debuggable.
        return !TextUtils.isEmpty(context.getString(R.string.tc_environment));
    }

    public static String getUtmSource(Context context) {
        return PreferenceHelper.getInstance(context).getUtmSource();
    }

    public static String formatAccessToken(Context context, String token) {
        // The token is masked only when the build is not debuggable, the token is non-empty and
        // printToken is off. Example: "abcdefghijk" becomes "abcdefgh***", and "abc" becomes
        // "abc***".
        if (!Utils.isDebuggable(context) &&
                (!TextUtils.isEmpty(token) && !PreferenceHelper.getInstance(context).printToken())) {
            return token.substring(0, Math.min(token.length(), 8)) + "***";
        }
        // In every other case, including an empty token, the token is encrypted with AesEncryption
        // instead of being masked.
        return AesEncryption.encrypt("com.trend.pwp", token);
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static <T> List<T> parseJsonToList(String jsonString, Class<T> clz) {
        // Generic types are erased at run time, so Gson needs an explicit List<clz> type to build
        // elements of the right class.
        Type type = new ParameterizedTypeImpl(clz);
        Gson gson = new Gson();
        return gson.fromJson(jsonString, type);
    }

    /**
     * Describes List<clazz>: List is the raw type, clazz is the only type argument, and there is
     * no owner type.
     */
    private static class ParameterizedTypeImpl implements ParameterizedType {
        Class<?> clazz;

        public ParameterizedTypeImpl(Class<?> clz) {
            super();
            clazz = clz;
        }

        public Type[] getActualTypeArguments() {
            return new Type[] {
                    clazz
            };
        }

        public Type getRawType() {
            return List.class;
        }

        public Type getOwnerType() {
            return null;
        }
    }

    public static int getDrawableResource(Context context, String resourceName) {
        if (!TextUtils.isEmpty(resourceName)) {
            Resources resources = context.getResources();
            // Both an empty name and an unknown name give 0.
            return resources.getIdentifier(resourceName, "drawable", context.getPackageName());
        }

        return 0;
    }

    public static int updatePendingIntentFlag(int flags, int targetVersionOfBehaviorChange) {
        // From Android 12 on, every PendingIntent must declare mutability, so FLAG_IMMUTABLE is
        // ORed in. Example: FLAG_UPDATE_CURRENT gains FLAG_IMMUTABLE there; below Android 12 the
        // flags come back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return flags;
    }

    public static int updatePendingIntentFlag(int flags) {
        return updatePendingIntentFlag(flags, PendingIntent.FLAG_IMMUTABLE);
    }


    // detect whether the intent can be resolved by the system
    // return true if an activity exists that matches the given intent
    public static boolean isIntentResolved(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY considers only activities with CATEGORY_DEFAULT, the same set
        // startActivity would use.
        return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static void startServiceWrapper(Context context, Intent serviceIntent) {
        try {
            context.startService(serviceIntent);
        } catch (Exception e) {
            // Any exception here, such as the IllegalStateException thrown for background service
            // starts, is only logged; the caller gets no signal.
            Log.d("Start service failed. " + e.getMessage());
        }
    }

    // get string from string xml file by key
    public static String getStringResourceByKey(Context context, String key) {
        int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (resId != 0){
            return context.getString(resId);
        }
        Log.d(TAG, "getStringResourceByKey: " + key + " not found");
        return "";
    }

    public static String genEventNameBySentence(String sentence, int maxLength) {
        // Strips everything except ASCII letters, digits and spaces, then splits on single spaces.
        String[] arr = sentence.replaceAll("[^a-zA-Z0-9 ]", "").split(" ");
        StringBuilder builder = new StringBuilder();
        for (String s : arr) {
            // consecutive or leading spaces leave empty words
            if (s.isEmpty()) continue;
            builder.append((s.substring(0, 1).toUpperCase() + s.substring(1)));
        }
        // Each word's first letter is upper-cased and the words are joined, then cut to maxLength.
        // Example: "Hello, wifi world!" with maxLength 10 gives "HelloWifiWorld", cut to
        // "HelloWifiW".
        return builder.toString().substring(0, Math.min(builder.length(), maxLength));
    }

    public static Integer getMainVersion(String currentVersion) {
        Integer result = null;
        if ((null != currentVersion) && (!currentVersion.isEmpty())) {
            // Only digits at the very start count. Example: "5.2.1" gives 5, while "v5" gives
            // null.
            Pattern pattern = Pattern.compile("^(\\d+)");
            Matcher matcher = pattern.matcher(currentVersion);
            if (matcher.find()) {
                try {
                    // A digit run too large for an int lands in the catch and leaves null.
                    result = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException e) {

                }
            }
        }
        return result;
    }

    public static String getNotifyTitle() {
        // The title resource is a format string filled with the app name.
        return String.format(
            Global.get(AppKeys.KeyAppContext).getString(R.string.foreground_service_notification_title),
            Global.get(AppKeys.KeyAppContext).getString(R.string.app_name)
        );
    }

    public static String getNotifyContent() {
        return Global.get(AppKeys.KeyAppContext).getString(R.string.foreground_service_notification_content);
    }

    public static String getNotifyPermsName() {
        return Global.get(AppKeys.KeyAppContext).getString(R.string.notify_tmpwp_service);
    }

    public final static String NOTIFY_TITLE = "NOTIFY_TITLE";
    public final static String NOTIFY_CONTENT = "NOTIFY_CONTENT";
    public final static String NOTIFY_PERMS_NAME = "NOTIFY_PERMS_NAME";


    public enum NotificationType {
        NOTIFICATION,
        INFO,
        CAUTION
    }

}
