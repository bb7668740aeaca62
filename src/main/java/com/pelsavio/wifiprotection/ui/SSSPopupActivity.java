/*
 * Shows a one-button popup, sends a view event and a telemetry page view when created, and records
 * in shared storage that the popup has appeared. The caller's "isPremium" extra, false when
 * absent, only decides whether the highlight image switches to its gold form. Pressing OK sends a
 * click event and telemetry, then closes the popup.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.wifiprotection.us.R;

public class SSSPopupActivity extends Activity {
    private static final String TAG = LogInformation.makeLogTag(SSSPopupActivity.class);
    private Button btnOK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssspopup);

        // Gives SharedFileControl the application context before the popup flag is written at the
        // end of onCreate.
        SharedFileControl.setContext(getApplicationContext());
        boolean isPremium = getIntent().getBooleanExtra("isPremium", false);
        Log.d(TAG, "sss license isPremium: " + isPremium);

        // Both branches call initView, and the flag is passed through unchanged.
        if (isPremium) {
            initView(this, true);
        } else {
            initView(this, false);
        }
        Bundle params = new Bundle();
        params.putString("name", "SSSPopupViewShow");
        // The event carries the flag as the text "true" or "false".
        params.putString("isPremium", String.valueOf(isPremium));
        EventHelper.getInstanse().sendEvent("EV_SSS_Popup", params);

        new TelemetryCollector.ParamBuilder(SSSPopupActivity.this,
                "PageView",
                "SSSPopUp")
                .setBasicInfo()
                .addAdditionalInfo("Source", "sss")
                .addAdditionalInfo("isSSSLicense", "true")
                .send();

        // Written after the event and telemetry have been sent, each time onCreate runs.
        SharedFileControl.setSSSPopupOccurred(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Wires the OK button to send its event and telemetry and then finish; the context argument is
     * used only by the telemetry builder.
     */
    private void initView(final Context context, boolean isPremium) {
        btnOK = findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("name", "SSSPopupViewClickOK");
                EventHelper.getInstanse().sendEvent("EV_SSS_Popup", params);

                new TelemetryCollector.ParamBuilder(context,
                        "ClickSSSMsgOK",
                        "SSSPopUp")
                        .setBasicInfo()
                        .addAdditionalInfo("Source", "sss")
                        .addAdditionalInfo("isSSSLicense", "true")
                        .send();

                finish();
            }
        });

        ImageView imageView = findViewById(R.id.highlight_sss_boy);
        // When not premium, the image keeps whatever the layout defines.
        if (isPremium) {
            imageView.setImageResource(R.drawable.btn_sss_boy_gold_28);
        }
    }
}
