package com.pelsavio.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts with a custom layout. The text goes into the layout's android:id/message view.
 * Usage: ToastUtils.make().setDurationIsLong(true).show(layout, text).
 */
public class ToastUtils {
    private static Context sAppContext = null;

    private boolean mIsLong = false;

    public static void init(Application application) {
        sAppContext = application.getApplicationContext();
    }

    public static ToastUtils make() {
        return new ToastUtils();
    }

    public ToastUtils setDurationIsLong(boolean isLong) {
        mIsLong = isLong;
        return this;
    }

    /**
     * Shown on the main thread, from the top activity when there is one.
     */
    public void show(View layout, CharSequence text) {
        new Handler(Looper.getMainLooper()).post(() -> {
            TextView message = layout.findViewById(android.R.id.message);
            if (message != null) {
                message.setText(text);
            }
            Activity top = UtilsActivityLifecycleImpl.INSTANCE.getTopActivity();
            Toast toast = new Toast(top != null ? top : sAppContext);
            toast.setView(layout);
            toast.setDuration(mIsLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.show();
        });
    }
}
