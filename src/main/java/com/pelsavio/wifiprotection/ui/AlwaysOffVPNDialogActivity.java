/*
 * Shows a no-title dialog about the Wi-Fi network named in the launching intent and asks whether
 * to stop protecting it. Yes moves the network from the untrusted SSID list to the trusted one
 * through SSIDManager. It also clears the stored last-first-connect SSID and starts
 * TMPWPMainActivity with extras describing the network. No only closes the dialog. The network
 * fields are read once in onCreate, so the title and the hand-off intent use the same values.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.R;

public class AlwaysOffVPNDialogActivity extends Activity {

    private TextView      tvTtile;
    private TextView      tvDesc;
    private Button        btnYes;
    private Button        btnNo;

    private String        bssid;
    private String        ssid;
    private int           auth;

    private static final String LOG_TAG = LogInformation.makeLogTag(AlwaysOffVPNDialogActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.always_off_vpn_dialog);

        Intent intent = getIntent();
        // These three extras identify the network. auth falls back to -1 when no auth type was
        // supplied, and turnOffVPN writes the same keys back out.
        bssid = intent.getStringExtra("WIFI_DETAIL_STATE_BSSID");
        ssid = intent.getStringExtra("WIFI_DETAIL_STATE_SSID");
        auth = intent.getIntExtra("WIFI_DETAIL_AUTH_TYPE", -1);

        SharedFileControl.setContext(getApplicationContext());
        initView();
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
        tvDesc = findViewById(R.id.tv_desc);
        btnYes = findViewById(R.id.btn_yes);
        btnNo = findViewById(R.id.btn_no);

        tvTtile.setText(getString(R.string.wifi_detect_always_off_dialog_title, ssid));
        tvDesc.setText(getDecoratedString());
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored SSID is reset to an empty string only on Yes; No leaves it unchanged.
                PreferenceHelper.getInstance(getApplicationContext()).setLastFirstConnectSSIDForNotification("");

                SSIDManager.WiFiInfoObject wifiInfo = new SSIDManager.WiFiInfoObject();
                wifiInfo.ssid = ssid;
                wifiInfo.bssid = bssid;
                wifiInfo.authType = auth;

                SSIDManager ssidManager = new SSIDManager(getApplicationContext());

                // Both list operations are keyed by SSID. Deleting the untrusted entry first keeps
                // the network from sitting in both lists, and the trusted entry is added only when
                // absent.
                if (ssidManager.isSSIDExistInUntrustList(wifiInfo))
                    ssidManager.deleteUntrustSSIDWifiObj(wifiInfo.ssid);

                if (!ssidManager.isSSIDExistInTrustList(wifiInfo)) {
                    ssidManager.addTrustSSID(wifiInfo);
                }

                turnOffVPN();
                finish();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Bolds the first occurrence of each of two phrases inside the description, with the end index
     * exclusive. For example, an 8-character phrase found at index 20 is bolded over 20 to 28.
     * Each phrase must occur in the description, because indexOf returns -1 otherwise and setSpan
     * rejects a negative start.
     */
    private SpannableStringBuilder getDecoratedString() {
        String source1_1 = getString(R.string.wifi_detect_always_off_dialog_desc);
        String target1_1 = getString(R.string.wifi_detect_always_off_dialog_desc_high_light1);

        SpannableStringBuilder span1 = new SpannableStringBuilder(source1_1);
        int start1 = source1_1.indexOf(target1_1);
        int end1 = start1 + target1_1.length();

        span1.setSpan(new StyleSpan(Typeface.BOLD), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String target1_2 = getString(R.string.wifi_detect_always_off_dialog_desc_high_light2);
        int start1_2 = source1_1.indexOf(target1_2);
        int end1_2 = start1_2 + target1_2.length();

        span1.setSpan(new StyleSpan(Typeface.BOLD), start1_2, end1_2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span1;
    }

    private void turnOffVPN() {

        Context mContext = getApplicationContext();
        Intent intent = new Intent(mContext, TMPWPMainActivity.class);

        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK. REORDER_TO_FRONT
        // brings an existing main activity instance forward instead of creating another.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // PublicWifiDialogActivity sends IS_TURN_ON_VPN true and omits IS_ADD_BSSID, so these two
        // flags are what set this request apart.
        intent.putExtra("IS_TURN_ON_VPN", false);
        intent.putExtra("IS_ADD_BSSID", true);
        intent.putExtra("WIFI_DETAIL_STATE_BSSID", bssid);
        intent.putExtra("WIFI_DETAIL_STATE_SSID", ssid);
        intent.putExtra("WIFI_DETAIL_AUTH_TYPE", auth);

        mContext.startActivity(intent);
    }
}
