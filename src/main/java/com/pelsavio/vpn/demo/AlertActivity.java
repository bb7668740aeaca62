/*
 * Shows a titleless alert screen whose message and icon come from the launching intent's "content"
 * and "type" extras. Tapping OK finishes the activity. The lifecycle overrides only delegate to
 * the superclass.
 */
package com.pelsavio.vpn.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.vpn.dryamatotest.R;

public class AlertActivity extends Activity {

	
	private TextView txtViewContent;
	private ImageView imgView;

	
	/**
	 * It is public and takes a View, the shape Android requires for an onClick handler declared in
	 * XML.
	 */
	public void onOkClick(View v) {
		finish();
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// This must run before setContentView, otherwise Android throws when the feature is
    	// requested.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.vpn_alert_layout);
    	txtViewContent=(TextView)findViewById(R.id.txtContent);
    	imgView=(ImageView)findViewById(R.id.imgIcon);
    	if(getIntent()!=null)
    	{
    		String content=getIntent().getStringExtra("content");
    		// Without a content extra, the text and icon keep their layout defaults.
    		if(content!=null)
    		{
            	// A missing type defaults to 0, which shows the wifi icon, while any value other
            	// than 0 to 2 leaves the icon untouched.
            	int type=getIntent().getIntExtra("type", 0);
            	txtViewContent.setText(content);
            	switch (type) {
				case 0:
					
					imgView.setImageResource(R.drawable.img_wifi);
					break;
				case 1:
					imgView.setImageResource(R.drawable.img_app);
					break;
				case 2:
					imgView.setImageResource(R.drawable.img_data);
					break;
				default:
					break;
				}
    		}
    	}
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    @Override
    protected void onPause() {
    	super.onPause();
    }
    @Override
    protected void onResume() {
    	super.onResume();
    }
    @Override
    protected void onStart() {
    	super.onStart();
    }
    @Override
    protected void onStop() {
    	super.onStop();
    }
}
