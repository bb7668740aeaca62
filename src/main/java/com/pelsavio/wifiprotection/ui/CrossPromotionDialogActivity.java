/*
 * Shows a cross-promotion dialog sized to 80% of the screen width and records how the user answers
 * it. onCreate points SharedFileControl at the application context, logs a Show event and fills
 * the view. onClick, wired to the three option buttons, logs a Click event and stores the choice
 * in SharedFileControl as a never-show flag, or as a skip count plus the next allowed show time.
 * Every button that onClick recognises finishes the activity.
 */
package com.pelsavio.wifiprotection.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

public class CrossPromotionDialogActivity extends Activity {
	private boolean m_isDismiss;
    private static final String EVENT_NAME_BASE = "PromotionView";
    private static final String EVENT_NAME_FLOW_SHOW = "Show";
    private static final String EVENT_NAME_FLOW_CLICK = "Click";
    private static final String TAG = "CrossPromotionDialogActivity";
    private static final int MAXLEN = 16;
    /**
     * Two days in milliseconds: 1000*60*60*24*2 = 172,800,000, which still fits in an int.
     */
    private static final int PROMOTION_POPUP_INTERVAL = 1000 * 60 * 60 * 24 * 2;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cross_promotion_dialog);
        // Must run before onClick reads or writes SharedFileControl values.
        SharedFileControl.setContext(this.getApplicationContext());
        m_isDismiss = true;
        sendUBM(EVENT_NAME_FLOW_SHOW);
        initView();
    }

    /**
     * The logged name joins PromotionView, the promotion_event_id string resource and eventName,
     * e.g. ending in Show when the dialog opens; every such event goes under EV_Promotion_Popup.
     */
    private void sendUBM(String eventName){
        Bundle bundle = new Bundle();
        bundle.putString("name", String.format("%s%s%s"
                ,EVENT_NAME_BASE
                ,getString(R.string.promotion_event_id)
                ,eventName));
        EventHelper.getInstanse().sendEvent("EV_Promotion_Popup", bundle);
    }

    public void onClick(View v) {
        m_isDismiss = false;
        String text = "";
        if(v instanceof TextView){
            text = ((TextView) v).getText().toString();
        }
        // Appends a label that Utils.genEventNameBySentence makes from the clicked view's text
        // with limit MAXLEN, which is 16; a view that is not a TextView contributes an empty
        // string.
        sendUBM(EVENT_NAME_FLOW_CLICK+ Utils.genEventNameBySentence(text,MAXLEN));
        int id = v.getId();
        if (id == R.id.btn_option_prefer) { // URL
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), CrossPromotionActivity.class);
            intent.putExtra("go_to_url", getString(R.string.promotion_url));
            startActivity(intent);
            //touch download button should not popup promotion dialog
            SharedFileControl.setShowCrossPromotionNeverPopup(true);
            finish();
        }else if (id == R.id.btn_option_2){ // Skip
            // Skip raises the skip counter by one and pushes the next allowed show time two days
            // ahead, e.g. a click at time T stores T + 172,800,000.
            SharedFileControl.setSkipCrossPromotionCount(SharedFileControl.getSkipCrossPromotionCount() + 1);
            long ts = System.currentTimeMillis() + PROMOTION_POPUP_INTERVAL;
            SharedFileControl.setShowCrossPromotionTime(ts);
            finish();
        }else if (id == R.id.btn_option_3) { // never show
            SharedFileControl.setShowCrossPromotionNeverPopup(true);
            finish();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        m_isDismiss = true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    private void initView() {
        TextView title = findViewById(R.id.tv_title);
        TextView desc = findViewById(R.id.tv_desc);
        ImageView iv_product = findViewById(R.id.img_product);
        TextView tv_option_download = findViewById(R.id.btn_option_prefer);
        TextView tv_option_2 = findViewById(R.id.btn_option_2);
        TextView tv_option_3 = findViewById(R.id.btn_option_3);
        tv_option_download.setClickable(true);
        tv_option_2.setClickable(true);
        tv_option_3.setClickable(true);
        title.setText(R.string.cross_promotion_title_idp);
        desc.setText(R.string.cross_promotion_desc_idp);
        iv_product.setImageResource(R.drawable.ic_promotion_idp);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        // Dialog width is 80% of the screen width, e.g. a 1080 px screen gives 864 px; the int
        // cast drops any fraction.
        wlp.width = (int) (metrics.widthPixels * 0.8);
        getWindow().setAttributes(wlp);
    }
}
