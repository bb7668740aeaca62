/*
 * Shows a narrowed, no-title dialog asking whether the Wi-Fi network named in the launching intent
 * should be treated as public and protected. Yes moves the network's SSID from the trusted list to
 * the untrusted one through SSIDManager. It also clears the stored last-first-connect SSID and
 * starts TMPWPMainActivity with IS_TURN_ON_VPN true; No only closes the dialog. A learn-more
 * section switches between a collapsed wrapper and an expanded one. Telemetry events under
 * first_time_wifi_connection record the page view and each button tap.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.R;

public class PublicWifiDialogActivity extends Activity {

    private TextView      tvTtile;
    private Button        btnYes;
    private Button        btnNo;

    private String        bssid;
    private String        ssid;
    private int           auth;

    private ImageView     ivExpand;
    private ImageView     ivCollapse;

    private TextView      tvLearnMore;
    private TextView      tvLearnMoreTitle;
    private TextView      tvLearnMoreDesc1;
    private TextView      tvLearnMoreDesc2;
    private RelativeLayout rlLearnMoreWrapper;
    private RelativeLayout rlLearnMoreExpandedWrapper;

    private static final String TAG = LogInformation.makeLogTag(PublicWifiDialogActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.public_wifi_dialog);

        Intent intent = getIntent();
        bssid = intent.getStringExtra("WIFI_DETAIL_STATE_BSSID");
        ssid = intent.getStringExtra("WIFI_DETAIL_STATE_SSID");
        // auth defaults to -1 when the extra is absent. All three values are copied into both the
        // SSIDManager entry and the main-activity intent.
        auth = intent.getIntExtra("WIFI_DETAIL_AUTH_TYPE", -1);

        SharedFileControl.setContext(getApplicationContext());
        initView();

        // Sent from onCreate after the views are set up, so each creation of the activity,
        // including recreation, sends another page-view event.
        new TelemetryCollector.ParamBuilder(this, "first_time_wifi_connection", "page_view").setBasicInfo().send();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        tvTtile = findViewById(R.id.tv_title);
        btnYes = findViewById(R.id.btn_yes);
        btnNo = findViewById(R.id.btn_no);

        tvLearnMore = findViewById(R.id.tv_learn_more);
        rlLearnMoreWrapper = findViewById(R.id.rl_learn_more_wrapper);
        rlLearnMoreExpandedWrapper = findViewById(R.id.rl_learn_more_expanded_wrapper);

        tvLearnMoreTitle = findViewById(R.id.tv_learn_more_title);
        tvLearnMoreDesc1 = findViewById(R.id.tv_learn_more_desc1);
        tvLearnMoreDesc2 = findViewById(R.id.tv_learn_more_desc2);

        tvTtile.setText(getString(R.string.wifi_detect_public_wifi_dialog_desc, ssid));
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only Yes clears the stored SSID; No leaves it as it was.
                PreferenceHelper.getInstance(getApplicationContext()).setLastFirstConnectSSIDForNotification("");

                SSIDManager.WiFiInfoObject wifiInfo = new SSIDManager.WiFiInfoObject();
                wifiInfo.ssid = ssid;
                wifiInfo.bssid = bssid;
                wifiInfo.authType = auth;

                SSIDManager ssidManager = new SSIDManager(getApplicationContext());

                // This is the reverse of the always-off dialog. The trusted entry is removed and
                // the untrusted entry is added, both by SSID. The check stops a repeated Yes
                // from adding a duplicate.
                if (ssidManager.isSSIDExistInTrustList(wifiInfo))
                    ssidManager.deleteTrustWifiObj(wifiInfo.ssid);

                if (!ssidManager.isSSIDExistInUntrustList(wifiInfo)) {
                    ssidManager.addUntrustSSID(wifiInfo);
                }

                // The main-activity request is issued before the tap event is sent and the dialog
                // finishes.
                turnOnVPN();

                new TelemetryCollector.ParamBuilder(view.getContext(), "first_time_wifi_connection", "tap_yes").setBasicInfo().send();

                finish();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TelemetryCollector.ParamBuilder(view.getContext(), "first_time_wifi_connection", "tap_no").setBasicInfo().send();

                finish();
            }
        });

        // Source and highlight are the same resource, so indexOf returns 0 and the semibold span
        // covers the whole learn-more text.
        tvLearnMore.setText(getSemiboldString(R.string.wifi_detect_public_wifi_dialog_learn_more,
                R.string.wifi_detect_public_wifi_dialog_learn_more));

        ivExpand = findViewById(R.id.iv_expand);
        ivExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two wrappers stay mutually exclusive: expand hides the collapsed row and
                // shows the details, and collapse does the reverse.
                rlLearnMoreWrapper.setVisibility(View.GONE);
                rlLearnMoreExpandedWrapper.setVisibility(View.VISIBLE);
            }
        });

        ivCollapse = findViewById(R.id.iv_collapse);
        ivCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlLearnMoreWrapper.setVisibility(View.VISIBLE);
                rlLearnMoreExpandedWrapper.setVisibility(View.GONE);
            }
        });

        tvLearnMoreDesc1.setText(getBulletString(R.string.wifi_detect_public_wifi_dialog_learn_more_desc1));
        tvLearnMoreDesc2.setText(getBulletString(R.string.wifi_detect_public_wifi_dialog_learn_more_desc2));

        // Sets the dialog width to 80 percent of the screen width, truncated to whole pixels; a
        // 1080 px screen gives 864 px. Only the width is changed.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = (int) (displayMetrics.widthPixels * 0.8);
        getWindow().setAttributes(layoutParams);
    }

    private void turnOnVPN() {

        Context mContext = getApplicationContext();
        Intent intent = new Intent(mContext, TMPWPMainActivity.class);

        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK. REORDER_TO_FRONT
        // brings an existing main activity instance forward instead of creating another. Unlike
        // the always-off dialog, no IS_ADD_BSSID extra is sent.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("IS_TURN_ON_VPN", true);
        intent.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
        intent.putExtra("WIFI_DETAIL_STATE_SSID", ssid);
        intent.putExtra("WIFI_DETAIL_AUTH_TYPE", auth);

        mContext.startActivity(intent);
    }

    /**
     * Weight 600 goes through the TypefaceSpan constructor that takes a Typeface, and
     * Typeface.create with a weight, both available from API 28. Older versions fall back to bold.
     * The second resource's text must occur in the first's, because indexOf returns -1 otherwise.
     */
    private SpannableStringBuilder getSemiboldString(int res, int res2) {
        String source1_1 = getString(res);
        String target1_1 = getString(res2);

        SpannableStringBuilder span1 = new SpannableStringBuilder(source1_1);
        int start1 = source1_1.indexOf(target1_1);
        int end1 = start1 + target1_1.length();

        if (Build.VERSION.SDK_INT >= 28) {
            span1.setSpan(new TypefaceSpan(Typeface.create(Typeface.DEFAULT, 600, false)),
                    start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else {
            span1.setSpan(new StyleSpan(Typeface.BOLD), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return span1;
    }

    /**
     * Source and target are the same string, so start is 0 and end is the full length. The whole
     * paragraph gets one bullet with a 32 px gap before the text.
     */
    private SpannableStringBuilder getBulletString(int res) {
        String source1_1 = getString(res);
        String target1_1 = getString(res);

        SpannableStringBuilder span1 = new SpannableStringBuilder(source1_1);
        int start1 = source1_1.indexOf(target1_1);
        int end1 = start1 + target1_1.length();

        span1.setSpan(new BulletSpan(32), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span1;
    }
}
