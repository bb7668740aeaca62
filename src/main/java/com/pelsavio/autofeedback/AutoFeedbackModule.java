package com.pelsavio.autofeedback;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;

/**
 * Uploads the app's log file (written by FileLoggingTree) to the feedback server, tagged with the
 * trigger type ("Manual", "SSLBump", "Eula", "Account", "IPSecPort") and the device's uid, whose
 * first 8 characters the settings screen shows as the report id. Sends run one at a time on a
 * worker thread; a failed send is only logged.
 */
public class AutoFeedbackModule {
    private static final String LOG_TAG = LogInformation.makeLogTag(AutoFeedbackModule.class);
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain");
    private static AutoFeedbackModule instance;

    private final Context mContext;
    private final OkHttpClient mClient = new OkHttpClient();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private AutoFeedbackModule(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AutoFeedbackModule getInstance() {
        if (instance == null) {
            instance = new AutoFeedbackModule(Global.get(AppKeys.KeyAppContext));
        }
        return instance;
    }

    public void sendFeedbackWithType(final String type) {
        Log.d(LOG_TAG, "sendFeedbackWithType: " + type);
        mExecutor.execute(() -> send(type));
    }

    private void send(String type) {
        MultipartBody.Builder body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("type", type)
                .addFormDataPart("uid", PreferenceHelper.getInstance(mContext).uid())
                .addFormDataPart("version", VersionInfo.getFullVerString())
                .addFormDataPart("os", String.valueOf(Build.VERSION.SDK_INT))
                .addFormDataPart("model", String.valueOf(Build.MODEL));
        // The rotated file holds the older lines, so it goes first. Each file is read whole here,
        // so lines logged during the upload can't change a part's declared length.
        File[] files = {FileLoggingTree.getOldLogFile(mContext), FileLoggingTree.getLogFile(mContext)};
        try {
            for (File file : files) {
                if (file.exists()) {
                    try (BufferedSource log = Okio.buffer(Okio.source(file))) {
                        body.addFormDataPart("log", file.getName(), RequestBody.create(log.readByteArray(), TEXT_PLAIN));
                    }
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "send feedback " + type + " failed: " + e.getMessage());
            return;
        }
        Request request = new Request.Builder()
                .url(mContext.getString(R.string.auto_feedback_url))
                .post(body.build())
                .build();
        try (Response response = mClient.newCall(request).execute()) {
            Log.d(LOG_TAG, "send feedback " + type + " response: " + response.code());
            if (response.isSuccessful()) {
                Bundle bundle = new Bundle();
                bundle.putString("type", type);
                EventHelper.getInstanse().sendEvent(EventHelper.EV_AutoFeedback_SendLog, bundle);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "send feedback " + type + " failed: " + e.getMessage());
        }
    }
}
