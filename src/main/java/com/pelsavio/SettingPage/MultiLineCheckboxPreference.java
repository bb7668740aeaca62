package com.pelsavio.SettingPage;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

/**
 * Checkbox preference whose title wraps over several lines, with a warning icon that
 * showWarningView turns on when the option cannot work as set (e.g. location is off).
 */
public class MultiLineCheckboxPreference extends CheckBoxPreference {

    /**
     * Inflated from the settings XML.
     */
    public MultiLineCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLineTitle(false);
    }

    public void showWarningView(boolean show) {
        setIcon(show ? getContext().getDrawable(android.R.drawable.ic_dialog_alert) : null);
    }
}
