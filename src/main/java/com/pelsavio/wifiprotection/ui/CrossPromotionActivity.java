package com.pelsavio.wifiprotection.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.wifiprotection.us.R;

/**
 * Shows the web page given in the "go_to_url" extra (promotion, more tools, renewal pages) with
 * the app's toolbar. Subclasses may supply the URL another way by overriding getGoToUrl.
 */
public class CrossPromotionActivity extends ToolbarActivity {
    private static final String TAG = LogInformation.makeLogTag(CrossPromotionActivity.class);

    public static final String GoToUrlKey = "go_to_url";

    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_survey_layout);
        initToolbar(R.id.toolbar);

        mWebView = findViewById(R.id.inAppWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());

        String url = getGoToUrl();
        Log.d(TAG, "load " + url);
        if (url != null && !url.isEmpty()) {
            mWebView.loadUrl(url);
        } else {
            finish();
        }
    }

    /**
     * The page to show; the "go_to_url" extra, or null without one.
     */
    protected String getGoToUrl() {
        return getIntent().getStringExtra(GoToUrlKey);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
