/*
 * Checkbox preference whose row is restyled each time it is bound. The title wraps onto several
 * lines in dark text, the summary gets a fixed right padding, and the title is centred vertically
 * when the summary shows no text. The checkbox widget doubles as a labelled badge: after
 * setIconText supplies text, it shows that text on a light gray background, and otherwise the
 * checkbox is hidden completely.
 */
package com.pelsavio.SettingPage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.wifiprotection.R;

public class DynamicCheckboxPreference extends CheckBoxPreference {

    private Bitmap NumberIcon;
    private String IconText;
    private static final int PREFERENCE_SUMMARY_PADDING_RIGHT = 12;



    public DynamicCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DynamicCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        RelativeLayout dynamic_perference = (RelativeLayout) view.findViewById(R.id.dynamic_perference);

        // Below API 21 the row container gets explicit margins, and these LinearLayout params
        // assume that the container sits inside a LinearLayout.
        if (Build.VERSION.SDK_INT < 21) {
            LinearLayout.LayoutParams relativeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT
                  , LinearLayout.LayoutParams.WRAP_CONTENT);
            relativeParams.setMargins(15, 6, 6, 0);
            dynamic_perference.setLayoutParams(relativeParams);
        }

        TextView title = (TextView) view.findViewById(android.R.id.title);
        // Lets long titles wrap instead of being cut to one line with an ellipsis.
        title.setSingleLine(false);
        title.setEllipsize(null);
        title.setTextColor(Color.parseColor("#222222"));

        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setPadding(summary.getPaddingLeft(), summary.getPaddingTop(),
                    PREFERENCE_SUMMARY_PADDING_RIGHT, summary.getPaddingBottom());
            // With no summary text, centring the title keeps it from sitting at the top of the
            // row. This relies on the title's parent being a RelativeLayout.
            if (summary.getText().equals("")) {
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) title
                        .getLayoutParams();
                relativeParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                title.setLayoutParams(relativeParams);
            }
        }

        if (IconText != null)
        {
            BitmapDrawable numberDrawable = new BitmapDrawable(getContext().getResources(), NumberIcon);
            CheckBox checkbox = (CheckBox)view.findViewById(android.R.id.checkbox);
            checkbox.setButtonDrawable(numberDrawable);
            checkbox.setText(IconText);
            checkbox.setBackgroundColor(getContext().getResources().getColor(R.color.light_gray));
            checkbox.setVisibility(View.VISIBLE);
        }
        else
        {
            CheckBox checkbox = (CheckBox)view.findViewById(android.R.id.checkbox);
            checkbox.setVisibility(View.GONE);
        }
    }

    /**
     * notifyChanged makes the list bind this row again, so onBindView runs and shows or hides the
     * badge for the new text. Passing null hides it.
     */
    public void setIconText(String value)
    {
        IconText = value;
        notifyChanged();
    }

}
