/*
 * Preference row using a custom layout whose button_action TextView shows a label and, optionally,
 * a drawable background. Both can come from XML attributes; the label can also be changed at
 * runtime through setButtonText, which rebinds the row.
 */
package com.pelsavio.SettingPage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pelsavio.wifiprotection.us.R;

public class ButtonPreference extends Preference {

    /**
     * A null label binds as empty text on the button view.
     */
    private String buttonText;
    private Drawable rightImageRes;


    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setLayoutResource(R.layout.preference_with_button);

        // attrs is null when the single-argument constructor is used, so both values then stay
        // null.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonPreference);
            buttonText = a.getString(R.styleable.ButtonPreference_button_text);
            rightImageRes = a.getDrawable(R.styleable.ButtonPreference_image_right);
            a.recycle();
        }
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonPreference(Context context) {
        this(context, null);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // findViewById returns null if the layout lacks button_action, and then nothing is bound.
        TextView button = (TextView) holder.findViewById(R.id.button_action);
        if (null != button) {
            button.setText(buttonText);
            // The background is replaced only when image_right was set; otherwise the layout's own
            // background stays.
            if (rightImageRes != null) {
                button.setBackground(rightImageRes);
            }

        }
    }

    public void setButtonText(String text) {
        buttonText = text;
        // notifyChanged makes the list bind the row again, so the new label appears on screen.
        notifyChanged();
    }

    public void setButtonText(int resId) {
        // A zero id is ignored and the current label is kept. To clear the label, callers pass
        // null to the String overload.
        if (resId != 0) {
            setButtonText(getContext().getString(resId));
        }
    }

    public String getButtonText() {
        return buttonText;
    }
}
