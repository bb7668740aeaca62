/*
 * Holds callbacks for data-saving statistics and parses a line-based text report into a SavingData
 * with original bytes, saved bytes and their ratio. The getAsync methods only store a callback.
 * HttpATSpeed's onPostExecute is where a stored total callback receives a result.
 */
package com.pelsavio.vpn.dryamato.datausage;

import android.content.Context;
import android.os.AsyncTask;

import com.pelsavio.vpn.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RequestYamatoUtils {

    private Context context;
    private static final String TAG = "RequestYamatoUtils";
    private TatalDataSavingCallback totalDataSavingCb;
    private AppsDataSavingCallback appsSavingCb;
    private static float ratio;
    private String pgURL;

    public void setPgURL(String pgURL) {
        this.pgURL = pgURL;
    }

    public RequestYamatoUtils() {

    }

    public RequestYamatoUtils(Context context) {
        this.context = context;
    }

    /**
     * Only stores cb for HttpATSpeed to call later; no request is started here.
     */
    public void getAsyncTotalDataSaving(TatalDataSavingCallback cb) {
        totalDataSavingCb = cb;
    }

    public void getAsyncAppsDataSaving(ArrayList<String> pkgNames, AppsDataSavingCallback cb) {
        appsSavingCb = cb;
    }

    public void getAsyncAppDataSaving(int index) {

    }

    /**
     * type 1 routes the result to the total-saving callback. Any other type drops the result after
     * the background step.
     */
    class HttpATSpeed extends AsyncTask<String, Void, SavingData> {

        public int type;

        private String pgUrl;

        public HttpATSpeed(int type, String pgUrl) {
            this.type = type;
            this.pgUrl = pgUrl;
        }

        @Override
        protected SavingData doInBackground(String... url) {
            return new SavingData();
        }

        @Override
        protected void onPostExecute(SavingData sd) {
            if (type == 1 && totalDataSavingCb != null) {
                totalDataSavingCb.savedData(sd);
            }
        }
    }

    /**
     * Scans every line. A line containing a key is trimmed and split on whitespace, and its second
     * token is parsed, so "image_rewrite_total_bytes_saved: 300" gives 300. A later matching line
     * overwrites an earlier one. A parse error, or a matching line with only one token, is caught
     * and ends the scan with the values read so far.
     */
    public static SavingData convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        float original = 0;
        float saved = 0;
        SavingData sd = new SavingData();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                Log.v(TAG, "read>>>> " + line);
                if (line.contains("image_rewrite_total_bytes_saved:")) {
                    String strArrays[] = line.trim().split("\\s+");
                    Log.v(TAG, "saved:" + strArrays[1]);
                    saved = Float.parseFloat(strArrays[1]);
                }

                if (line.contains("image_rewrite_total_original_bytes:")) {
                    String strArrays[] = line.trim().split("\\s+");
                    Log.v(TAG, "saved:" + strArrays[1]);
                    original = Float.parseFloat(strArrays[1]);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The caller's stream is closed here even after an error, so it cannot be reused
                // after this call.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // With original 1000 and saved 300 the ratio is (1000-300)/1000 = 0.7. If no original line
        // was read, original is 0, and the float division gives NaN or an infinity instead of
        // throwing. ratio is static, so it holds the last value computed by any caller.
        ratio = (original - saved) / original;
        Log.v(TAG, "ratio: " + ratio);
        sd.original = original;
        sd.saving = saved;
        sd.ratio = ratio;
        return sd;
    }

    /**
     * Returned by convertStreamToString, which does not set status, so status stays 0 there.
     */
    public static class SavingData {
        public float ratio;
        public float original;
        public float saving;
        public int status;
    }

    public interface TatalDataSavingCallback {
        public void savedData(SavingData data);
    }

    public interface AppsDataSavingCallback {
        public void saveData(List<SavingData> data);
    }
}
