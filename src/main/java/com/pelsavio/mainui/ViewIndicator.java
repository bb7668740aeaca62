/*
 * Keeps a row of selector dots matched to a page count and marks the current page.
 */
package com.pelsavio.mainui;

import android.content.Context;
import android.util.AttributeSet;

import com.pelsavio.uicomponent.SelectorView;

/**
 * Page dots for CustomViewPager: one dot per page, the current one selected.
 */
public class ViewIndicator extends SelectorView {

    public ViewIndicator(Context context) {
        super(context);
    }

    public ViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds or removes dots one at a time until count() equals num; for example, 5 dots and num 3
     * removes two.
     */
    public void setIndicatorViewNum(int num) {
        while (count() < num) {
            addSelector();
        }
        while (count() > num) {
            removeSelector();
        }
    }

    public void setCurrentIndex(int index) {
        setSelectedPosition(index);
    }
}
