/*
 * Every constructor runs init, which underlines the text and adds one click listener; the listener
 * reads mSupportURL only when tapped, so the URL can be set or replaced after inflation.
 */
package com.pelsavio.ikb;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.Utils;

/**
 * Underlined "need help" link in error dialogs. A tap opens the support (IKB) page set with
 * setSupportURL in the browser.
 */
public class SupportDetailLink extends AppCompatTextView {
    private static final String LOG_TAG = LogInformation.makeLogTag(SupportDetailLink.class);
    private String mSupportURL;

    public SupportDetailLink(Context context) {
        super(context);
        init();
    }

    public SupportDetailLink(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SupportDetailLink(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // ORs in the underline flag so the paint flags already set on the view are kept.
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        setOnClickListener(v -> {
            // A tap before any URL is set, or after it is set to null, does nothing.
            if (mSupportURL != null) {
                Log.d(LOG_TAG, "open support url: " + mSupportURL);
                Utils.openURL(getContext(), mSupportURL);
            }
        });
    }

    public void setSupportURL(String url) {
        mSupportURL = url;
    }

    /**
     * Sets the visible link text from a string resource together with the page it opens.
     */
    public void setSupportURL(int textResId, String url) {
        setText(textResId);
        setSupportURL(url);
    }
}
