/*
 * Renders the dashboard footer that shows license state: an expiry or activation line, an optional
 * warning icon, and either a purchase button or a try-more link. On every resume, refreshViews
 * uses NetworkJobManager's CESSP and auto-renew flags to decide whether the footer is visible.
 * setNonCESSPLicenseInfo then sets the text, colors, button and background from the trial,
 * expiry-window, SKU channel and expiry state. The static StartFooter flag is set when views are
 * bound and cleared in onDestroy, and while it is set no further footer layout is inflated. The
 * host must be TMPWPMainActivity, whose MyOnClickListener handles the purchase button.
 */
package com.pelsavio.wifiprotection.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelsavio.license.LicenseManager;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFooterFragment extends Fragment{

	private TMPWPMainActivity mParentActivity = null;
	private Context mContext = null;
	private static final String LOG_TAG = LogInformation.makeLogTag(DashboardFooterFragment.class);
	/**
	 * Shared by all instances. It is true from initViews until onDestroy, and while it is true
	 * onCreate skips retaining and onCreateView returns no view.
	 */
	public static boolean StartFooter = false;

	private RelativeLayout mllFooter;

	private TextView mtvExpireDate = null;
	private Button mbtnExtendLicense = null;
	private TextView mtvTryMore = null;
    private ImageView expireStatusIcon = null;
    
    private NetworkJobManager mnjm = null;

    @Override
    public void onAttach(Context context) {
    	super.onAttach(context);
    	mContext = context;
    	
    	// The cast makes TMPWPMainActivity the required host; any other activity fails here with a
    	// ClassCastException.
    	mParentActivity = (TMPWPMainActivity)context;
    	
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a footer created while no other is bound asks to be retained across configuration
		// changes.
		if (!StartFooter) {
			setRetainInstance(true);
		}

        mnjm = NetworkJobManager.getInstance(requireContext());
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
   		Log.d(LOG_TAG, "onDestroy()");
   		StartFooter = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView()");
		// Returning null inflates nothing, so onViewCreated, and with it initViews, does not run
		// for this instance.
		if(!StartFooter) {
			return inflater.inflate(R.layout.dashboard_footer, container, false);
		}else         	
			return null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		
   		Log.d(LOG_TAG, "onResume()");
   				
		refreshViews();
	}
	
	private void initViews(View view) {
		
		// The flag is set before any lookups, so a later onCreateView already sees a footer in
		// place.
		StartFooter = true;
		
		expireStatusIcon = (ImageView)view.findViewById(R.id.expire_status_icon);
       	mbtnExtendLicense = (Button)view.findViewById(R.id.btn_extend_license);
       	mtvTryMore = (TextView)view.findViewById(R.id.tv_try_more);
       	
       	// setFlags replaces all of the paint's flags with underline alone.
       	mtvTryMore.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
       	mtvTryMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                final Intent intent = new Intent();
                intent.setClass(mContext, CrossPromotionActivity.class);

                String uri = Utils.getMoreToolLink();
                intent.putExtra("go_to_url", uri);
                startActivity(intent);
			}
		});
       	
       	// The link starts hidden; setNonCESSPLicenseInfo decides later whether to show it.
       	mtvTryMore.setVisibility(View.GONE);
       	
       	mllFooter = view.findViewById(R.id.ll_footer);
       	mllFooter.setBackgroundResource(R.drawable.img_bg_footer2);
       	
       	mtvExpireDate = (TextView) view.findViewById(R.id.tv_expire_date);
       	
    	mbtnExtendLicense.setText(R.string.activate);
		
		mbtnExtendLicense.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
				params.putString("name", "TapPurchasePageBtn");
				EventHelper.getInstanse().sendEvent("EV_Main_UI", params);

				// MyOnClickListener is an inner class of the host. It is built on mParentActivity
				// with argument 1 and invoked directly with the clicked view.
				mParentActivity.new MyOnClickListener(1).onClick(v);					
			}
		});
	}
	
	void refreshViews() 	 {
		// Does nothing unless the fragment is attached. Auto-renew hides the whole footer view and
		// returns in both branches. Without auto-renew, the CESSP branch fills in the license info
		// without changing visibility, while the other branch first makes the view visible.
		if((isAdded() && !isDetached ())) {
			if (NetworkJobManager.getInstance(mContext).isCESSP()) {
				if (NetworkJobManager.getInstance(mContext).isAutoRenew()) {
					if(getView()!=null)
						getView().setVisibility(View.GONE);
                    Log.d(LOG_TAG, "remove the footer fragment");
					return;
				}
				 
				setNonCESSPLicenseInfo();
			}else {
				if (NetworkJobManager.getInstance(mContext).isAutoRenew()) {
					if(getView()!=null)
						getView().setVisibility(View.GONE);
                    Log.d(LOG_TAG, "remove the footer fragment");
					return;
				}
				
				if(getView()!=null)
					getView().setVisibility(View.VISIBLE);
                Log.d(LOG_TAG, "show the footer fragment");
			}
			setNonCESSPLicenseInfo();
		}
	}
	
	/**
	 * Shows the icon, then fades it in while moving the date text; both views must already be
	 * bound by initViews.
	 */
	void setExpireAnimation() {
		showExpireStatusIcon();
		
		Animation aniIcon  =  AnimationUtils.loadAnimation(mContext.getApplicationContext(), 
           R.anim.expire_status_icon_fadein);
		expireStatusIcon.startAnimation(aniIcon);

		Animation aniText  = AnimationUtils.loadAnimation(mContext.getApplicationContext(), 
	       R.anim.expire_status_text_move);				       
		mtvExpireDate.startAnimation(aniText);
	}
	
	void showExpireStatusIcon() {
		expireStatusIcon.setVisibility(View.VISIBLE);							
		
		// Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating.
		// At density 2.0, 10 dp gives 20.5, so 20 px of left padding, and 4 dp gives 8.5, so 8 px
		// of bottom padding.
		final float scale = getResources().getDisplayMetrics().density;
	     int l = (int) (10 * scale + 0.5f);
	     int b = (int) (4 * scale + 0.5f);
	    	 
		mtvExpireDate.setPadding(l, 0, 0, b);
	}
	
	private void setNonCESSPLicenseInfo() {
        // within3Days feeds the trial warning and within0Days the paid-license warning; the two
        // are combined at the warning-window test below.
        boolean within3Days = TMPWPMainActivity.ExpireDateCaluculator.expireWithin3Days(mContext);
        boolean within0Days = TMPWPMainActivity.ExpireDateCaluculator.expireWithin0Days(mContext);

        NetworkJobManager njm = NetworkJobManager.getInstance(mContext);
        String bizType = njm.getLicenseStatus("BIZ_TYPE").bizType;
        boolean inTrialPeriod = njm.isTrial();
        boolean isAutoRenew = njm.isAutoRenew();
        boolean isExpired = LicenseManager.isExpired(mContext);

        // Returns before touching any view when initViews has not run, as for an instance whose
        // onCreateView returned null.
        if(mtvExpireDate == null)
            return;

        Log.d(LOG_TAG,String.valueOf(mnjm.isTrial()));
        Log.d(LOG_TAG,String.valueOf(within3Days));
        Log.d(LOG_TAG,String.valueOf(within0Days));
        Log.d(LOG_TAG,"licenseStatus.bizType: "+bizType);
        

        // An empty biz type shows the server-unavailable message in grey with no button, and the
        // try-more link keeps whatever visibility it had.
        if(TextUtils.isEmpty(bizType)) {
            mtvExpireDate.setTextColor
                    (getResources().getColor(R.color.dashboard_txt_grey));
            mtvExpireDate.setText(getResources().getString(R.string.server_unavailable_title));
            mbtnExtendLicense.setVisibility(View.GONE);
        }else {
       
            // Defaults for a known license: the blue purchase button is shown and the link hidden.
            // Trial users see buy now and others see renew now, and the steps below may override
            // these choices.
            mtvTryMore.setVisibility(View.GONE);
            mbtnExtendLicense.setVisibility(View.VISIBLE);
            mbtnExtendLicense.setBackgroundResource(R.drawable.bg_btn_blue);
            mbtnExtendLicense.setTextColor(getResources().getColor(R.color.dashboard_txt_white));
      
            
            if (inTrialPeriod) {
                Log.d(LOG_TAG, "isTrial, btnEntend.setText(buy_now_l)");
                mbtnExtendLicense.setText(R.string.buy_now_l);
            }else {
                Log.d(LOG_TAG, "is not Trial, btnEntend.setText(renew_now_l)");
                mbtnExtendLicense.setText(R.string.renew_now_l);
            }
            
            try {       	            	        	            		
				// The SKU is stored as JSON. The DR and CONNEXT channels hide the purchase button,
				// and they show the link with the alternate background only while the license is
				// not expired. A JSONException skips this step and keeps the defaults above.
				String strSKU = PreferenceHelper.getInstance(mContext).getSku();
        		JSONObject jsonobjSKU=new JSONObject(strSKU); 
        		NetworkJobManager.skuObject skuobj = new NetworkJobManager.skuObject(jsonobjSKU);
        		
        		if(skuobj.channel_id.equalsIgnoreCase("DR") ||
        			skuobj.channel_id.equalsIgnoreCase("CONNEXT")) {
					mbtnExtendLicense.setVisibility(View.GONE);
        			if (!LicenseManager.isExpired(mContext)) {
            			mtvTryMore.setVisibility(View.VISIBLE);
    					             			
                    	mllFooter.setBackgroundResource(R.drawable.img_bg_footer);
					}            		        			
        		}
            }catch(JSONException e) {}	
			
			// For CESSP, an unexpired license swaps the button for the link. Otherwise, trial,
			// expired and expiring-today licenses keep the button, and every other license gets
			// the link and the alternate background.
			if(NetworkJobManager.getInstance(mContext).isCESSP()) {
				if(LicenseManager.isExpired(mContext) == false) {
        			mbtnExtendLicense.setVisibility(View.GONE);
        			mtvTryMore.setVisibility(View.VISIBLE);
                	
                	mllFooter.setBackgroundResource(R.drawable.img_bg_footer);
				}    	
			}else if(inTrialPeriod == true || isExpired == true || within0Days == true) {
									
				
			}else {
            	mbtnExtendLicense.setVisibility(View.GONE);
    			mtvTryMore.setVisibility(View.VISIBLE);
    			
            	mllFooter.setBackgroundResource(R.drawable.img_bg_footer);
			}
			            	
            // The warning window is a trial ending within 3 days, or a paid license within its
            // 0-day window. A trial 2 days from expiry enters it; a paid license 2 days out does
            // not. Inside it, JP builds and non-full licenses get orange expire-soon text and the
            // purchase listener, while the rest get grey text and the link.
            if ((inTrialPeriod && within3Days) || (!inTrialPeriod && within0Days)) {
                if( GlobalConstraints.isJPBuild() || !mnjm.isFullLicense()) {
                	
                	// The icon is shown here only while the expire-soon flag is false.
                	if(SharedFileControl.getNeedShowExpireSoon() == false) {
                		showExpireStatusIcon();
                	}
                	Log.d(LOG_TAG, "showExpireStatusIcon");
                             
                    mtvExpireDate.setTextColor
                            (getResources().getColor(R.color.dashboard_txt_ar_orange));

                    Date expireDate = LicenseManager.getExpireDate(mContext, mnjm);
                    java.text.DateFormat df = DateFormat.getMediumDateFormat(mContext);
                    String strExpiryDate = df.format(expireDate);
                    mtvExpireDate.setText(
                    		String.format(getResources().getString(R.string.expire_soon), strExpiryDate));                    

                    // Replaces the listener set in initViews with one that does the same event
                    // logging and host call.
                    mbtnExtendLicense.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Bundle params = new Bundle();
							params.putString("name", "TapPurchasePageBtn");
							EventHelper.getInstanse().sendEvent("EV_Main_UI", params);
							
							mParentActivity.new MyOnClickListener(1).onClick(v);
						}
					});
                } else {
                    mtvExpireDate.setTextColor
                            (getResources().getColor(R.color.dashboard_txt_grey));
                    mbtnExtendLicense.setVisibility(View.GONE);
                    mtvTryMore.setVisibility(View.VISIBLE);

                    mllFooter.setBackgroundResource(R.drawable.img_bg_footer);
                }
            } else 
                mtvExpireDate.setTextColor
                        (getResources().getColor(R.color.dashboard_txt_grey));
            
            // This block sets the text that stays on screen. An expired license shows the expired
            // message in warning color. Otherwise the text is activated for auto-renew or the
            // plain expiry date, which replaces any expire-soon text set above.
            if(isExpired) {
            	Log.d(LOG_TAG, "is Expired, show Expired");
            	Date expireDate = LicenseManager.getExpireDate(mContext, mnjm);
            	java.text.DateFormat df = DateFormat.getMediumDateFormat(mContext);
            	String strExpiryDate = df.format(expireDate);
                mtvExpireDate.setText(String.format(getResources().getString(R.string.premium_features_expired_dashboard), strExpiryDate));
                mtvExpireDate.setTextColor
                   (getResources().getColor(R.color.text_warning));                      
            }else {
	       		if(isAutoRenew) {
	       			Log.d(LOG_TAG, "is not Expired && isAutoRenew, show Activated");
					mtvExpireDate.setText(R.string.activated);
			        mtvExpireDate.setTextColor
                    (getResources().getColor(R.color.dashboard_txt_grey));
	               		        		
	        	}else {
		        	Log.d(LOG_TAG, "is not Expired && is not AutoRenew, show Expire_date:xx-xx-xxxx");
		        	Date expireDate = LicenseManager.getExpireDate(mContext, mnjm);
		        	java.text.DateFormat df = DateFormat.getMediumDateFormat(mContext);
		        	String strExpiryDate = df.format(expireDate);
		            mtvExpireDate.setText(String.format(getResources().getString(R.string.expire_date), strExpiryDate));
	        	}
		              	
 				// For an unexpired license outside the warning window the icon is hidden; inside
 				// the window it keeps its current state.
 				if(((inTrialPeriod && within3Days) || (!inTrialPeriod && within0Days))) {
 						           	
 				}else {
	        		expireStatusIcon.setVisibility(View.GONE);
	        	}		        			        
 			}
        }

        
	}
	
	
	@Override
	public void onDetach()
	{
		// Clears the host reference set in onAttach; both purchase listeners read this field when
		// clicked.
		mParentActivity=null;
		super.onDetach();		
	}
}
