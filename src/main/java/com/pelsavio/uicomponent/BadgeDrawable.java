package com.pelsavio.uicomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

/**
 * Drawer (hamburger) icon with an optional red dot at its top-right corner, shown while a new
 * feature is highlighted.
 */
public class BadgeDrawable extends DrawerArrowDrawable {
    private final Paint mBadgePaint;
    private boolean mShowBadge;

    public BadgeDrawable(Context context) {
        super(context);
        mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBadgePaint.setColor(Color.RED);
    }

    public void showBadge(boolean show) {
        if (mShowBadge != show) {
            mShowBadge = show;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!mShowBadge) {
            return;
        }
        // The dot's diameter is a quarter of the icon's width.
        Rect bounds = getBounds();
        float radius = bounds.width() / 8f;
        canvas.drawCircle(bounds.right - radius, bounds.top + radius, radius, mBadgePaint);
    }
}
