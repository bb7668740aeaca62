package com.pelsavio.Login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;

/**
 * The step after the launcher (Login): the EULA screen while the EULA is not accepted, otherwise
 * the main screen. It shows nothing itself and finishes at once. A restart (the app relaunched
 * after signing out) begins a fresh task.
 */
public class LandingPage extends Activity {
    private static final String LOG_TAG = "LandingPage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean needShowEula = getIntent().getBooleanExtra("need_show_eula", false);
        boolean needCustomized = getIntent().getBooleanExtra("need_customized", false);
        boolean restart = getIntent().getBooleanExtra("restart", false);
        Log.d(LOG_TAG, "need_show_eula: " + needShowEula + ", need_customized: " + needCustomized + ", restart: " + restart);

        Bundle bundle = new Bundle();
        bundle.putBoolean("need_show_eula", needShowEula);
        bundle.putBoolean("restart", restart);
        EventHelper.getInstanse().sendEvent(EventHelper.EV_LandingPage, bundle);

        Intent intent = new Intent(this, needShowEula ? EulaAgreementActivity.class : TMPWPMainActivity.class);
        if (restart) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        finish();
    }
}
