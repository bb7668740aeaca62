package com.pelsavio.uicomponent;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The toolbar behind every R.id.toolbar. ToolbarActivity.initToolbar makes it the action bar.
 */
public class PWPToolbar extends Toolbar {

    public PWPToolbar(Context context) {
        super(context);
    }

    public PWPToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PWPToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
