package com.pelsavio.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.pelsavio.wifiprotection.us.R;

/**
 * One app-wide "please wait" dialog. Showing it again replaces the dialog that is up.
 */
public class ProgressDialogUtil {
    private static final String TAG = LogInformation.makeLogTag(ProgressDialogUtil.class);

    private static ProgressDialog sDialog = null;

    /**
     * context must be an Activity, since the dialog is a window of it.
     */
    public static void showProgressDlg(Context context) {
        showProgressDlg(context, context.getString(R.string.wait));
    }

    public static synchronized void showProgressDlg(Context context, String message) {
        dismissProgressDlg();
        sDialog = new ProgressDialog(context);
        sDialog.setMessage(message);
        sDialog.setIndeterminate(true);
        sDialog.setCancelable(false);
        sDialog.show();
        Log.d(TAG, "showProgressDlg: " + message);
    }

    public static synchronized void dismissProgressDlg() {
        if (sDialog != null) {
            if (sDialog.isShowing()) {
                sDialog.dismiss();
            }
            sDialog = null;
        }
    }
}
