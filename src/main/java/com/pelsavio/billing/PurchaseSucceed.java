package com.pelsavio.billing;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

/**
 * Shown instead of the purchase page: to a holder of an unexpired full license, which is active,
 * and when in-app purchase is blocked for this license (NetworkJobManager.blockShowIAP4ExpireUser),
 * which is renewed where it came from. Either way this page points to the account portal.
 */
public class PurchaseSucceed extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_unavailable);
        if (!NetworkJobManager.getInstance(this).blockShowIAP4ExpireUser()) {
            ((TextView) findViewById(R.id.tv_purchase_title)).setText(R.string.purchase_active_title);
            ((TextView) findViewById(R.id.tv_purchase_message)).setText(R.string.purchase_active_message);
        }

        String lang = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());
        String url = getString(R.string.url_myaccount, PreferenceHelper.getInstance(this).pid(), lang);
        findViewById(R.id.btn_my_account).setOnClickListener(v -> Utils.openURL(this, Html.fromHtml(url).toString()));
        findViewById(R.id.btn_ok).setOnClickListener(v -> finish());
    }
}
