package com.pelsavio.uicomponent;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Link span drawn in the given colour and without underline. Callers supply onClick.
 */
public abstract class NormalClickableSpan extends ClickableSpan {
    private final int mColor;

    public NormalClickableSpan(int color) {
        mColor = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mColor);
        ds.setUnderlineText(false);
    }
}
