/*
 * Shows a blocking screen whose title, body, link and button are chosen by a version-control type
 * passed in the launching intent under the extra "VersionControlType". onCreate sets the layout
 * and action bar, then initCommonErrorDesc reads that extra, fills the views for the matching type
 * string, and wires one button handler that branches on the same type. The back key is swallowed,
 * so the button, or the link on the app_eos page, is the only way forward.
 */
package com.pelsavio.mainui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.service.VersionControl;
import com.pelsavio.util.LangMapping;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

public class VersionControlBlockActivity extends CustomActionBar {

    Button mButton;
    TextView mErrorBody;
    TextView mErrorLink;
    TextView mErrorTitle;
    /**
     * Read from the intent in initCommonErrorDesc and used again by the click handler. The intent
     * must carry the extra, or this stays null and the first type check throws.
     */
    VersionControl.VersionControlType VC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_page);
        // textviewTitle is inherited from CustomActionBar and shows the app name on every block
        // page.
        textviewTitle.setText(getString(R.string.app_name));
        // Hiding the up arrow leaves no way to navigate away from the block.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        initCommonErrorDesc();
    }

    private void initCommonErrorDesc(){
        Intent intent = getIntent();
        VC = (VersionControl.VersionControlType) intent.getSerializableExtra("VersionControlType");
        mButton = findViewById(R.id.actionBtn);
        mErrorBody = findViewById(R.id.block_body);
        mErrorLink = findViewById(R.id.block_link);
        // Without a movement method, links inside the link TextView's text would not respond to
        // taps.
        mErrorLink.setMovementMethod(LinkMovementMethod.getInstance());
        mErrorTitle = findViewById(R.id.block_title);
        // Computed once and final so the app_eos click listener can capture it; the mapped locale
        // is substituted into the learn-more URL template.
        final String mapLocal = LangMapping.getMapLang(this
                .getApplicationContext().getResources().getConfiguration().locale
                .toString());
        // The checks are separate ifs, but equals matches exact strings, so at most one branch
        // runs; an unknown type leaves the layout's default texts and visibilities.
        if(VC.type.equals("force_upgrade")){
            mErrorTitle.setText(R.string.force_upgrade_title);
            mErrorBody.setText(R.string.force_upgrade_body);
            mButton.setVisibility(View.VISIBLE);
            mButton.setText(R.string.force_upgrade_btn_name);
            mErrorLink.setVisibility(View.GONE);
        }
        if(VC.type.equals("app_eos_with_alternative_app")){
            mErrorTitle.setText(R.string.app_eos_with_alternative_app_title);
            mErrorBody.setText(getString(R.string.app_eos_with_alternative_app_body, getString(R.string.product_name)));
            mButton.setVisibility(View.VISIBLE);
            mButton.setText(R.string.app_eos_with_alternative_app_btn_name);
            mErrorLink.setVisibility(View.GONE);
        }
        if(VC.type.equals("server_in_maintenance")){
            mErrorTitle.setText(getString(R.string.server_in_maintenance_title, getString(R.string.product_name)));
            mErrorBody.setText(R.string.server_in_maintenance_body);
            mErrorLink.setVisibility(View.GONE);
            mButton.setVisibility(View.VISIBLE);
            mButton.setText(R.string.server_in_maintenance_btn_name);
        }
        // The button is not touched here, so its layout defaults stay, and the click handler has
        // no branch for this type, so a tap does nothing.
        if(VC.type.equals("cannot_support_new_os_upgraded")){
            mErrorTitle.setText(getString(R.string.cannot_support_new_os_upgraded_title, getString(R.string.product_name)));
            mErrorBody.setText(getString(R.string.cannot_support_new_os_upgraded_body, getString(R.string.product_name)));
            mErrorLink.setVisibility(View.GONE);
        }
        // Unlike the other types, the link is left visible and becomes the only action that opens
        // something.
        if(VC.type.equals("app_eos")){
            mErrorTitle.setText(getString(R.string.app_eos_title, getString(R.string.product_name)));
            mErrorBody.setText(getString(R.string.app_eos_body, getString(R.string.product_name)));
            mErrorLink.setText(R.string.app_eos_link_name);
            mErrorLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // String.format fills the URL template with mapLocal, so the learn-more page
                    // opens in the mapped language.
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format(getString(R.string.version_control_learn_more_url), mapLocal))));
                }
            });
        }
        // One listener serves every type; only maintenance, force upgrade and alternative-app
        // types react.
        mButton.setOnClickListener( view -> {
            if(VC.type.equals("server_in_maintenance")){
                // finish() only schedules closing, so the following startActivity still runs and
                // the main screen replaces this one.
                finish();
                startActivity(new Intent(this, TMPWPMainActivity.class));
            } else if(VC.type.equals("force_upgrade") || VC.type.equals("app_eos_with_alternative_app")){
                // A server-supplied URL wins; a null or empty one falls back to the store listing
                // for this installed package name.
                if (!TextUtils.isEmpty(VC.url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(VC.url)));
                } else {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse(
                            "https://play.google.com/store/apps/details?id="
                                    + getApplicationContext().getPackageName()));
                    // BROWSABLE lets a browser handle the https link when no store app claims it.
                    marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(marketIntent);
                }
            }
        });
    }
    /**
     * Returning without calling super keeps the back key from closing the block screen.
     */
    @Override
    public void onBackPressed() {
        return;
    }
}
