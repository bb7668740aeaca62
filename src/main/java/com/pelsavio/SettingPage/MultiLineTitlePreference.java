package com.pelsavio.SettingPage;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Preference whose title wraps over several lines.
 */
public class MultiLineTitlePreference extends Preference {

    /**
     * Inflated from the settings XML.
     */
    public MultiLineTitlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLineTitle(false);
    }
}
