package com.pelsavio.mainui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.wifiprotection.us.R;

/**
 * Base of the screens that use the theme's action bar (AppTheme.ActionBar) with the centred
 * custom title of abs_layout. Subclasses set the title through textviewTitle, which exists once
 * onCreate has run.
 */
public class CustomActionBar extends AppCompatActivity {

    protected TextView textviewTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View customActionBarView = getLayoutInflater().inflate(R.layout.abs_layout, null);
        textviewTitle = customActionBarView.findViewById(R.id.actionbar_text);
        textviewTitle.setText(getTitle());
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }
}
