package com.pelsavio.SettingPage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.cobranding.CoBrandingManager;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import j$.time.Year;

public class AboutPageActivity extends ToolbarActivity {
    private TextView tv_product_version, tv_copyright, tv_open_ssl;
    private boolean isBeta = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventHelper.getInstanse().sendScreenName(this, "About");
        Bundle bundle = new Bundle();
        EventHelper.getInstanse().sendEvent("EV_Screen_About", bundle);
        setContentView(R.layout.about_page);
        initToolbar(R.id.toolbar);


        ImageView tcLogo = (ImageView) findViewById(R.id.ico_tm_logo);
        // The logo drawable is looked up from the co-branding manager by file name rather than
        // from app resources.
        tcLogo.setBackgroundDrawable(CoBrandingManager.getInstance(getApplicationContext()).getDrawable("ico_tm_logo_1.png"));

        // A non-empty test environment marks the build as beta
        String versionString = getString(R.string.product_version) + VersionInfo.getFullVerString() + (TextUtils.isEmpty(getString(R.string.tc_environment)) ? "" : ".b");

        tv_product_version = (TextView) findViewById(R.id.tv_product_version);
        tv_product_version.setText(versionString);

        // Copyright shows the current year
        tv_copyright = (TextView) findViewById(R.id.tv_copyright);
        tv_copyright.setText(String.format(getString(R.string.copyright_text_dynamic),String.valueOf(Year.now().getValue())));

        // The locale string, for example en_US, goes through LangMapping before it is placed in
        // the URLs.
        String lang = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());
        String pid = PreferenceHelper.getInstance(this).pid();
        // pid and lang fill the format string's placeholders in that order; the same pair feeds
        // the JP EULA URL and the privacy URL.
        String gdprUrl = this.getString(R.string.url_gdpr_data_collection_about_page, pid, lang);

        TextView tv_dataCollection = (TextView) findViewById(R.id.tv_data_collection);
        tv_dataCollection.setMovementMethod(LinkMovementMethod.getInstance());
        tv_dataCollection.setOnClickListener(v -> {
            Utils.openURL(this, gdprUrl);
        });

        TextView tv_open_eula = (TextView) findViewById(R.id.tv_open_eula);
        TextView tv_open_privacy = (TextView) findViewById(R.id.tv_open_privacy);
        tv_open_eula.setMovementMethod(LinkMovementMethod.getInstance());
        tv_open_privacy.setMovementMethod(LinkMovementMethod.getInstance());

        String eulaUrl;

        // Only JP builds format the EULA URL with pid and lang; other builds use a fixed PDF URL
        // that takes neither.
        if (GlobalConstraints.isJPBuild()) {
            eulaUrl = getString(R.string.url_eula, pid, lang);
        } else {
            eulaUrl = getString(R.string.eula_pdf_url);
        }

        String eulaPrivacyUrl = getString(R.string.url_eula_privacy, pid, lang);

        tv_open_eula.setOnClickListener(v -> {
            Utils.openURL(this, eulaUrl);
        });
        tv_open_privacy.setOnClickListener(v -> {
            Utils.openURL(this, eulaPrivacyUrl);
        });


        tv_open_ssl = (TextView) findViewById(R.id.tv_open_ssl);
        tv_open_ssl.setMovementMethod(LinkMovementMethod.getInstance());
        tv_open_ssl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = AboutPageActivity.this;
                Intent intent = new Intent(AboutPageActivity.this, ThirdPartyLicenseActivity.class);
                // The app's package name is added as the intent's category.
                intent.addCategory(context.getPackageName());
                context.startActivity(intent);
            }
        });
        ImageView tmLogo = (ImageView) findViewById(R.id.iv_tm_logo);
        tmLogo.setBackgroundResource(R.drawable.img_about_pwp_android);
    }
}
