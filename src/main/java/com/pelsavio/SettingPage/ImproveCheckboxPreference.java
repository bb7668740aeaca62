/*
 * Checkbox preference whose summary can hold tappable links and whose checkbox is toggled by its
 * own click handler. When the summary is set from a resource id, that id is stored and applied
 * again on every bind.
 */
package com.pelsavio.SettingPage;

import android.content.Context;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelsavio.wifiprotection.R;

public class ImproveCheckboxPreference extends CheckBoxPreference {

    /**
     * -1 means the summary was given as text, and a positive id is applied again in onBindView.
     */
    private int m_resId = -1;

    public ImproveCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImproveCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(int resId) {
        m_resId = resId;
        super.setSummary(resId);
    }

    public void setText(CharSequence text) {
        m_resId = -1;
        super.setSummary(text);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setSingleLine(false);
        title.setEllipsize(null);
        title.setTextColor(Color.parseColor("#222222"));

        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        // TextView.setText with the id loads the styled resource text, which keeps spans such as
        // links.
        if (m_resId > 0)
            summary.setText(m_resId);

        summary.setMovementMethod(LinkMovementMethod.getInstance());
        summary.setClickable(true);
        // The empty listener makes the summary handle its own taps, so taps on links are processed
        // there.
        summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        try {
            CheckBox checkbox = (CheckBox) view.findViewById(android.R.id.checkbox);
            checkbox.setButtonDrawable(R.drawable.cb_common);

            checkbox.setClickable(true);
            // Toggles only when a change listener is set. The new state is applied first and then
            // reported, and the listener's return value is ignored, so the listener cannot veto
            // the change. With no listener, a tap leaves the state unchanged.
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
                    if (listener != null) {
                        boolean checked = !isChecked();
                        setChecked(checked);
                        listener.onPreferenceChange(ImproveCheckboxPreference.this, checked);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
