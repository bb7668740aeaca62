package com.pelsavio.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swipe back to the previous page (finger moving right) can be switched off.
 * Swiping forward and setCurrentItem are never blocked. mainui.CustomViewPager, the auto-switching
 * carousel, builds on it.
 */
public class CustomViewPager extends ViewPager {
    private boolean mSwipeLeftEnabled = true;
    private float mDownX;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLeftEnabled(boolean enabled) {
        mSwipeLeftEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isSwipeAllowed(ev) && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isSwipeAllowed(ev) && super.onTouchEvent(ev);
    }

    /**
     * Moves that go right of where the touch started would reveal the previous page, so they are
     * dropped while the swipe back is off. Up and cancel always pass, so a drag always ends.
     */
    private boolean isSwipeAllowed(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
        } else if (!mSwipeLeftEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return ev.getX() <= mDownX;
        }
        return true;
    }
}
