/*
 * Runs process-wide start-up in the application's onCreate and keeps a few static flags that other
 * code reads and writes. Start-up first wires shared storage and file logging, then, when the
 * stored version differs from the running one, runs the JP-build migration check and resets rating
 * and feature-highlight state. It chains a crash handler in front of the previous default,
 * installs an RxJava error handler, records launch events, and on the first launch reads
 * install-referrer parameters before sending first-launch telemetry. It ends by initialising
 * helper singletons and MupAgent with product, vid and version values.
 */
package com.pelsavio.wifiprotection.application;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.androidmup.MupAgent;
import com.pelsavio.androidmup.MupConsts;
import com.pelsavio.autofeedback.FileLoggingTree;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.JobIdManager;
import com.pelsavio.util.Log;
import com.pelsavio.util.LottieUtil;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.util.ToastUtils;
import com.pelsavio.util.Utils;
import com.pelsavio.util.UtilsActivityLifecycleImpl;
import com.pelsavio.vpn.mup.MupInterfaceImpl;
import com.pelsavio.wifiprotection.ui.VersionInfo;

import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import j$.time.ZoneId;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import net.time4j.android.ApplicationStarter;

import timber.log.Timber;

public class TMPWPApplication extends BaseApplication{

    private final String TAG = TMPWPApplication.class.getSimpleName();

    /**
     * Integer.MAX_VALUE means no method has been chosen; isTMPWPMainManually turns true once any
     * smaller value is stored.
     */
    public static int VPN_METHOD = Integer.MAX_VALUE;
    public static boolean isTrail = true;
    public static Set<String> supportRegionCode = new LinkedHashSet<>();

    public static boolean isTMPWPMainInForeground = false;
    /**
     * Rating footer bar shown flag; RatingFooterFragment clears it when the bar goes away.
     */
    public static boolean isRatingBarShowAlready = false;
    public static String PAUSED_SSID = null;
    private PreferenceHelper mPreHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because the SharedFileControl calls below need a context.
        SharedFileControl.setContext(getApplicationContext());
        mPreHelper = PreferenceHelper.getInstance(getApplicationContext());

        // Planted before later steps log, so their Timber output also reaches this tree.
        Timber.plant(new FileLoggingTree(getApplicationContext()));

        String ver = VersionInfo.getFullVerString();
        String lastVer = SharedFileControl.getLastVersion();
        // A null or different stored version, as after an install or update, runs this block once;
        // equal versions skip it until the next version change.
        if (!ver.equals(lastVer)) {
            // The migration check gets the old stored version, so it has to run before
            // setLastVersion overwrites it.
            if (GlobalConstraints.isJPBuild())
                migrationCheckByVersion(ver, lastVer);

            SharedFileControl.setLastVersion(ver);
            // Rating counters and flags restart for every new version, so rating prompts can
            // appear again after each update.
            SharedFileControl.setManuallyOnVPNTimes(0);
            SharedFileControl.setCloseRatingBarTimes(0);
            SharedFileControl.setShowRatingBar(true);
            SharedFileControl.setShowRatingDialog(true);
            SharedFileControl.setCloseRatingDialogTimes(0);
            PreferenceHelper.getInstance(TMPWPApplication.this).setHighlightNewFeature(true);
        }

        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is kept and called after logging, so the platform's own
        // crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(defaultHandler));

        RxJavaPlugins.setErrorHandler(throwable -> {
            // RxJava wraps errors that had nowhere to go in UndeliverableException; the cause is
            // unwrapped so the checks below test the real error.
            if (throwable instanceof UndeliverableException) {
                throwable = throwable.getCause();
            }
            // Network, interruption and AWS client errors are dropped without logging.
            if ((throwable instanceof IOException) || (throwable instanceof InterruptedException)
                    || (throwable instanceof AmazonClientException)) {
                // ignored
                return;
            }
            // These are passed to the current thread's handler, which for threads without their
            // own handler normally reaches the default handler set above.
            if ((throwable instanceof NullPointerException) || (throwable instanceof IllegalArgumentException)
                    || (throwable instanceof IllegalStateException)) {
                // forwarded to the thread's uncaught exception handler
                Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
                if (handler != null) {
                    handler.uncaughtException(Thread.currentThread(), throwable);
                }
                return;
            }
            // Any other error is only logged and does not end the process.
            com.pelsavio.util.Log.e("RxJavaPlugins", "Undeliverable exception received, not sure what to do", throwable);
        });

        InAppSurveyManager.checkExpire();
        ApplicationStarter.initialize(this, true);

        // The flag is cleared before the referrer callback arrives, so the referrer lookup runs on
        // one launch only, even if the connection fails.
        if (mPreHelper.getLaunchFirstTime()) {
            sendAppLaunchEvent(true);
            mPreHelper.setLaunchFirstTime(false);

            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only OK reads parameters; any other response code goes straight to
                    // endConnection and still sends first-launch telemetry.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                String referrerUrl = response.getInstallReferrer();

                                if (Utils.isDebuggable(TMPWPApplication.this)) {
                                    com.pelsavio.util.Log.d("InstallReferrerClient", "url: " + referrerUrl);
                                }

                                Uri uri = Uri.parse("app://" + getPackageName() + "?" + referrerUrl);
                                String token = uri.getQueryParameter("access_token");
                                if (!TextUtils.isEmpty(token)) {
                                    com.pelsavio.util.Log.d("InstallReferrerClient"
                                            , "token: " + Utils.formatAccessToken(getApplicationContext(), token));
                                    SharedFileControl.setEasyAccessToken(token);
                                }
                                String customId = uri.getQueryParameter("custom_id");
                                if (!TextUtils.isEmpty(customId)) {
                                    mPreHelper.setCustomId(customId);
                                }

                                String utmSource = uri.getQueryParameter("utm_source");
                                // Unlike the token and custom id, this is stored even when absent,
                                // in which case null is passed to the setter.
                                mPreHelper.setUtmSource(utmSource);
                            } catch (RemoteException e) {
                                com.pelsavio.util.Log.d("InstallReferrerClient", "getInstallReferrer: " + e.getMessage());
                            }
                            break;
                    }
                    // Runs for every response code so the connection is always released.
                    referrerClient.endConnection();

                    new TelemetryCollector.ParamBuilder(getApplicationContext(), "app", "first_launch")
                            .setBasicInfo()
                            .addAdditionalInfo("Source", Utils.getUtmSource(getApplicationContext()))
                            .send();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } else {
            sendAppLaunchEvent(false);
        }

        Bundle bundle = new Bundle();
        bundle.putString("model", android.os.Build.MODEL);
        EventHelper.getInstanse().sendEvent("EV_DeviceModel", bundle);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("NETWORK_PREF", MODE_PRIVATE);
        // Counts every process start, since onCreate runs once per process; commit writes
        // synchronously, so the count is saved before start-up continues.
        int openTim = sharedPreferences.getInt("SurveyRuleOpenAPPTims_B4", 0) + 1;
        sharedPreferences.edit().putInt("SurveyRuleOpenAPPTims_B4", openTim).commit();

        TelemetryCollector.getInstance(this);

        LottieUtil.init(this);
        ToastUtils.init(this);
        JobIdManager.init(this);
        UtilsActivityLifecycleImpl.INSTANCE.init(this);

        HashMap<String, String> mupInitInfo = new HashMap<>();
        // JP builds report product version "1", others "0".
        mupInitInfo.put(MupConsts.PRODUCT_VERSION, GlobalConstraints.isJPBuild() ? "1" : "0");
        mupInitInfo.put(MupConsts.VID, mPreHelper.vid());
        mupInitInfo.put(MupConsts.APP_VERSION, ver);
        MupAgent.init(this, mupInitInfo, new MupInterfaceImpl(this));
    }

    private void sendAppLaunchEvent(boolean firstTime) {
        Bundle bundle = new Bundle();
        bundle.putString("firstTime", firstTime ? "true" : "false");
        bundle.putString("Timezone", ZoneId.systemDefault().getId());
        EventHelper.getInstanse().sendEvent("EV_AppLaunch", bundle);
    }

    // This function set EULA not accepted for migration from JP version 4.x to 6.x
    private void migrationCheckByVersion(String nowVer, String lastVer) {
        // Example: main versions 6 now and 4 before clear EULA acceptance and mark the migration;
        // 6 after 5, or 5 after 4, change nothing; a null previous main version counts as old.
        Integer nowMainVer = Utils.getMainVersion(nowVer);
        Integer lastMainVer = Utils.getMainVersion(lastVer);

        Log.d(TAG, String.format("nowMainVer %d lastMainVer %d", nowMainVer, lastMainVer));

        if (nowMainVer != null && nowMainVer >= 6 && (lastMainVer == null || lastMainVer <= 4)) {
            mPreHelper.setEulaAccepted(false); // now is 6.x, last is 4.x
            mPreHelper.setMigrationFromJP();
        }
    }

    private static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultHandler;

        public ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
            this.defaultHandler = defaultHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Logs the thread's id, name and full stack, then waits 500 ms before delegating.
            Log.e("AppUncaughtCrash", "TID: " + thread.getId() + " name:" + thread.getName(), ex);
            Log.e("AppUncaughtCrash", "Stack:" + android.util.Log.getStackTraceString(ex));
            SystemClock.sleep(500);
            // When the saved handler is itself an ExceptionHandler the chain stops here, so the
            // crash is logged but not passed on.
            if (defaultHandler instanceof ExceptionHandler) return;
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    public static boolean isTMPWPMainManually() {
        return (VPN_METHOD < Integer.MAX_VALUE);
    }
}
