package com.pelsavio.cobranding;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.Utils;

/**
 * Brand images by file name: "ico_tm_logo_1.png" is the drawable resource "ico_tm_logo_1" of the
 * brand the app is built for.
 */
public class CoBrandingManager {
    private static final String LOG_TAG = LogInformation.makeLogTag(CoBrandingManager.class);
    private static CoBrandingManager instance;

    private final Context mContext;

    private CoBrandingManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized CoBrandingManager getInstance(Context context) {
        if (instance == null) {
            instance = new CoBrandingManager(context);
        }
        return instance;
    }

    /**
     * Returns null when the brand has no such image.
     */
    public Drawable getDrawable(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        int resId = Utils.getDrawableResource(mContext, name);
        if (resId == 0) {
            Log.e(LOG_TAG, "no brand image " + fileName);
            return null;
        }
        return ContextCompat.getDrawable(mContext, resId);
    }
}
