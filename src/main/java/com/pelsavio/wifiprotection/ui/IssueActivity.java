/*
 * Shows a Wi-Fi check result passed in through the launch intent. It lists report rows with status
 * icons, shows a headline counting the rows that have a nonzero icon, and offers to add the
 * network to the always-on list. onCreate reads the "wifi" extra once and builds the views, then
 * showIssueReport fills the list from the "vpnOn" and "report" extras. onStart runs
 * showGetProtectionOrNot again, so the always-on state is re-read each time the screen becomes
 * visible. Both show methods first check location service and permission; without them, the report
 * and add controls are hidden and a hint is shown instead. A mobile connection gets its own hint
 * in place of the list.
 */
package com.pelsavio.wifiprotection.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelsavio.SettingPage.WiFiListTrustOrUnTrust;
import com.pelsavio.billing.PurchaseSucceed;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.service.WiFiDetection.WiFiIssueReportData;
import com.pelsavio.uicomponent.NormalClickableSpan;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Permission;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.event.SetAlwaysOnEvent;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class IssueActivity extends ToolbarActivity {
	
    /**
     * Holds a row's two child views so a recycled row can skip findViewById; getView stores it as
     * the row view's tag.
     */
    static private class ViewHolder{
    	TextView detail;
    	ImageView icon;
    	public ViewHolder(TextView detail, ImageView icon)
    	{
    		this.detail = detail;
    		this.icon = icon;
    	}
    }

		
    /**
     * Adapter over the report rows. Each row's icon code (0 to 3), together with the VPN flag
     * given at construction, decides the drawable and which message the row shows.
     */
    private static class WiFiDetectListAdapter extends BaseAdapter {
        protected List<WiFiIssueReportData> WiFiDetectList;
        protected LayoutInflater myInflater;
        /**
         * Set once in the constructor and read by getView for every row.
         */
        private boolean isVpnON;

        public WiFiDetectListAdapter( Context context, ArrayList<WiFiIssueReportData> detectList, boolean vpnON) {
            super();
            myInflater = LayoutInflater.from(context);
            WiFiDetectList = detectList;
            isVpnON =vpnON;
        }

        /**
         * Counts rows whose icon code is not 0; showIssueReport uses this as the issue count for
         * the headline. For rows with icons [0, 1, 3] it returns 2.
         */
        private int getIssueCount() {
        	int count=0;
            for (int i=0; i < WiFiDetectList.size(); i++) {
            	if(WiFiDetectList.get(i).getIcon() != 0) {
            		count++;
            	}
            }
            return count;
        }
        
        @Override
        public int getCount() {
        	return WiFiDetectList.size();
        }

        @Override
        public Object getItem(int position) {
            return WiFiDetectList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
        	ViewHolder holder;
            // Inflates only when no recycled view is offered; otherwise it reuses the holder
            // attached to the recycled view's tag.
            if (v == null) {
                v = myInflater.inflate(R.layout.detect_list_item, null);  
                holder = new ViewHolder((TextView) v.findViewById(R.id.detect_detail_list_content),
                		(ImageView) v.findViewById(R.id.detect_detail_list_icon));
                v.setTag(holder);
            } else {
            	holder = (ViewHolder) v.getTag();
            }
        	WiFiIssueReportData wiFiIssueReportData = WiFiDetectList.get(position);
            int iconNum = wiFiIssueReportData.getIcon();
            // With the VPN on, every row gets the check icon. Rows with a nonzero icon code switch
            // to their VPN-on message, while rows with code 0 keep the plain message.
            if(isVpnON) {
            	holder.icon.setImageResource(R.drawable.ico_item_check);
             	if(iconNum == 0) {
            		holder.detail.setText(wiFiIssueReportData.getMessage()); 
            	} else {
            		holder.detail.setText(wiFiIssueReportData.getVpnOnMessage()); 
            	}
            } else {
            	// With the VPN off, code 0 shows the check icon, and codes 1, 2 and 3 show the
            	// exclamation, unknown and risk icons.
            	if(iconNum == 0) {
            		holder.icon.setImageResource(R.drawable.ico_item_check);
            	} else if(iconNum == 1) {
            		holder.icon.setImageResource(R.drawable.ico_item_exclamation);
            	} else if(iconNum == 2) {
            		holder.icon.setImageResource(R.drawable.ico_item_unknown);
            	} else if(iconNum == 3){
            		holder.icon.setImageResource(R.drawable.ico_item_risk);
            	} 
            	holder.detail.setText(wiFiIssueReportData.getMessage()); 
            }
            return v;
        }
    }

    private WiFiDetectListAdapter adapter;
    private TextView mIssueFoundText = null;
    private ListView mWifiDetectList = null;
    private TextView mHintTitle;
    private TextView mHintOperate;
    private ViewGroup mHintTop;
    private TextView mTextMixedMode;
    private Button mAddToUntrustList = null;
    private TextView mAlreadyAdd = null;
    private TextView mMobileTextHint = null;
    /**
     * Used by showGetProtectionOrNot to look up whether the current SSID is already in the
     * always-on list.
     */
    private SSIDManager ssidManager ;
    /**
     * Network described by the "wifi" extra; null is treated as the no-Wi-Fi case by both show
     * methods.
     */
    private SSIDManager.WiFiInfoObject wifiInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ssidManager =  new SSIDManager(this);
        wifiInfo = getIntent().getParcelableExtra("wifi");
        // The layout must be set before initViews, because findViewById needs the inflated views,
        // and showIssueReport then relies on the views initViews found.
        setContentView(R.layout.issue_fragment);
        initToolbar(R.id.toolbar);
        initViews();
        showIssueReport(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only at creation, so the always-on label reflects changes made
        // in the Wi-Fi list screen opened from its link.
        showGetProtectionOrNot();
    }

    private void initViews() {
        mHintTop = (ViewGroup) findViewById(R.id.main_hint);
        mHintTitle = (TextView)findViewById(R.id.hint_title);
        mHintOperate = (TextView)findViewById(R.id.hint_operate);
        // Only made visible when permission is missing (see showIssueReport); opens the permission
        // guide and finishes this screen.
        mHintOperate.setOnClickListener(view -> {
            Intent permissionGuide = new Intent(IssueActivity.this, TMPWPPermissionActivity.class);
            startActivityForResult(permissionGuide,283);
            finish();
        });
        mWifiDetectList = (ListView)findViewById(R.id.wifi_detect_list);
        mIssueFoundText = (TextView) findViewById(R.id.issue_founds);
        mTextMixedMode = (TextView) findViewById(R.id.label_mix_mode);
        // The tip is formatted with a knowledge-base link built from the stored pid and the mapped
        // app language, then parsed from HTML into spans; the movement method set next is what
        // lets that link respond to taps.
        mTextMixedMode.setText(Html.fromHtml(getString(R.string.mix_mode_tip,
                getString(R.string.mixed_mode_kb_link, PreferenceHelper.getInstance(getApplicationContext()).pid(), LangMapping.getMapLang(IssueActivity.this)))));
        mTextMixedMode.setMovementMethod(LinkMovementMethod.getInstance());
        mAddToUntrustList = (Button) findViewById(R.id.add_untrust_list);
        // Without an unexpired full license, this opens PurchaseSucceed (expired false) or
        // ExtendProtection (expired true), as blockShowIAP4ExpireUser decides. With such a
        // license, it posts a SetAlwaysOnEvent set to true instead. Every path reports
        // EV_Issue_GetProtection with the trial and expired flags, then finishes.
        mAddToUntrustList.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("trial",NetworkJobManager.getInstance(v.getContext()).isTrial());
            if(!LicenseManager.isUnexpiredFullLicense(IssueActivity.this)){
                if(NetworkJobManager.getInstance(IssueActivity.this).blockShowIAP4ExpireUser()){
                    Intent intent = new Intent(IssueActivity.this, PurchaseSucceed.class);
                    startActivity(intent);
                    bundle.putBoolean("expired",false);
                }else {
                    Intent purchase = new Intent(IssueActivity.this, ExtendProtection.class);
                    startActivity(purchase);
                    bundle.putBoolean("expired",true);
                }
            }else {
                EventBus.getDefault().post(new SetAlwaysOnEvent().setIsAlwaysOn(true));
                bundle.putBoolean("expired",false);
            }
            EventHelper.getInstanse().sendEvent("EV_Issue_GetProtection",bundle);
            finish();
        });
        mAlreadyAdd = (TextView) findViewById(R.id.already_added);
        // Needed so the clickable span that getAddString puts into this label reacts to taps.
        mAlreadyAdd.setMovementMethod(LinkMovementMethod.getInstance());
        mMobileTextHint = (TextView) findViewById(R.id.text_mobile_hint);
    }

    private void showIssueReport(Intent i) {
        // Defaults to false when the extra is missing.
        boolean isVpnON =i.getBooleanExtra("vpnOn",false);
        boolean canShowReport = Permission.checkLocationServiceAndLocationPermission(this);
        // The report needs both a network and location service plus permission; otherwise the else
        // branch shows a hint title instead.
        if(wifiInfo != null && canShowReport){
            if(wifiInfo.isMobile()) {
                mIssueFoundText.setVisibility(View.INVISIBLE); // keep UI layout
                mWifiDetectList.setVisibility(View.INVISIBLE);
                mMobileTextHint.setVisibility(View.VISIBLE);
            } else {
                // Built from the "report" extra with the same VPN flag that picks the headline
                // wording below.
                adapter = new WiFiDetectListAdapter(this,
                        i.getParcelableArrayListExtra("report"),isVpnON );
                mWifiDetectList.setAdapter(adapter);
                int issue_count = adapter.getIssueCount();
                // More than one issue uses the plural string with the count, exactly one uses the
                // singular string, and zero uses the not-found string; with the VPN on, the first
                // two switch to the protecting-against wording. Icons [0, 1, 3] give a count of 2
                // and so the plural string.
                if(issue_count > 1) {
                	if(isVpnON){
                		mIssueFoundText.setText(getString(R.string.protecting_against_more_issues, issue_count));
                	}else{
                		mIssueFoundText.setText(getString(R.string.wifi_detect_title_more, issue_count));
                	}

                } else if(issue_count == 1) {
                	if(isVpnON){
                		mIssueFoundText.setText(R.string.protecting_against_one_issue);
                	}else{
                		mIssueFoundText.setText(R.string.wifi_detect_title_one);
                	}
                } else {
                    mIssueFoundText.setText(R.string.wifi_detect_status_not_found);
                }
                mIssueFoundText.setVisibility(View.VISIBLE);
                mWifiDetectList.setVisibility(View.VISIBLE);
                mMobileTextHint.setVisibility(View.INVISIBLE);
                // auth type 56 is shown with the mixed-mode tip
                if(wifiInfo!=null&& wifiInfo.authType == 56) {
                    mTextMixedMode.setVisibility(View.VISIBLE);
                }else{
                    mTextMixedMode.setVisibility(View.GONE);
                }
            }
            // The top hint is hidden whether the list or the mobile hint was shown.
            mHintTop.setVisibility(View.GONE);
        } else {
            mIssueFoundText.setVisibility(View.INVISIBLE);
            mWifiDetectList.setVisibility(View.INVISIBLE);
            mMobileTextHint.setVisibility(View.INVISIBLE);
            mHintTop.setVisibility(View.VISIBLE);
            // If both conditions fail, the null network takes precedence; only the
            // missing-permission case reveals the operate link.
            if(wifiInfo == null) {
                mHintTitle.setText(R.string.no_wifi_title);
            } else if(!canShowReport) {
                mHintTitle.setText(R.string.permissions_required);
                mHintOperate.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showGetProtectionOrNot() {
        boolean canShowReport = Permission.checkLocationServiceAndLocationPermission(this);
        if (canShowReport){
            // When the SSID is already in the always-on list, this shows the "added" label and
            // hides the button with INVISIBLE, which keeps its layout space.
            if (wifiInfo != null &&ssidManager.isSSIDExistInAlwaysOnList(wifiInfo.ssid)){
                mAlreadyAdd.setVisibility(View.VISIBLE);
                mAlreadyAdd.setText(getAddString(true));
                mAddToUntrustList.setVisibility(View.INVISIBLE);
            }else {
                // When the SSID is not yet added, the label and button share one visibility, which
                // is gone for a missing network or a mobile connection.
                mAlreadyAdd.setVisibility((wifiInfo == null || wifiInfo.isMobile()) ? View.GONE : View.VISIBLE);
                mAlreadyAdd.setText(getAddString(false));
                mAddToUntrustList.setVisibility(mAlreadyAdd.getVisibility());
            }
        }else {
            // Without location service and permission, neither control is shown.
            mAlreadyAdd.setVisibility(View.GONE);
            mAddToUntrustList.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the HTML string into text whose links open the trusted/untrusted Wi-Fi list screen
     * rather than a URL.
     */
    private CharSequence getAddString(boolean isAdded) {
        String str = getString(isAdded ? R.string.wifi_detect_added_to_always_on : R.string.wifi_detect_will_add_to_always_on);
        // Wraps the parsed result in a SpannableString so spans can be added and removed.
        SpannableString spannableString = new SpannableString(Html.fromHtml(str));

        // Replace each URL span with one that opens the trusted/untrusted Wi-Fi list
        int end = spannableString.length();
        // The spans are collected into an array first, so replacing them inside the loop does not
        // change what is being iterated.
        URLSpan[] urlSpans = spannableString.getSpans(0, end, URLSpan.class);
        for (URLSpan urlSpan: urlSpans) {
            // The bounds are read while the URL span is still attached; after removal they can no
            // longer be queried.
            int start = spannableString.getSpanStart(urlSpan);
            int urlEnd = spannableString.getSpanEnd(urlSpan);

            NormalClickableSpan span = new NormalClickableSpan(ContextCompat.getColor(this, R.color.uniform_link)) {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(IssueActivity.this, WiFiListTrustOrUnTrust.class);
                    startActivity(intent);
                }
            };
            // The new span covers the same range, and EXCLUSIVE_EXCLUSIVE keeps it from growing
            // over text inserted at either edge. Removing the URLSpan leaves only the custom click
            // handler on that text.
            spannableString.setSpan(span, start, urlEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.removeSpan(urlSpan);
        }

        return spannableString;
    }

    /**
     * Launch helper. The keys "wifi", "vpnOn" and "report" must match those read in onCreate and
     * showIssueReport.
     */
    public static void start(Context context, SSIDManager.WiFiInfoObject wiFiInfoObject,
                             boolean isVPNOn, ArrayList<WiFiIssueReportData> report) {
        Intent intent = new Intent(context, IssueActivity.class);
        intent.putExtra("wifi", wiFiInfoObject);
        intent.putExtra("vpnOn", isVPNOn);
        intent.putParcelableArrayListExtra("report",report);
        context.startActivity(intent);
    }
}
