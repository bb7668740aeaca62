/*
 * Builds a horizontal row of small indicator images, one per page, in which at most one child
 * shows the selected drawable. Callers grow or shrink the row with addSelector and removeSelector,
 * then call setSelectedPosition to move the highlight by swapping the drawable on the old and new
 * child. The selection is tracked only as a child index, so removing children does not reset it.
 * The drawable setters affect only images added or selected afterwards.
 */
package com.pelsavio.uicomponent;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelsavio.wifiprotection.R;

public class SelectorView extends LinearLayout {
    private Context mContext;

    private int mSelectedPosition;

    private int mSelectedDrawableID;

    private int mUnSelectedDrawableID;

    private void init(Context con) {
        // -1 means nothing is selected yet; setSelectedPosition checks for it before it clears an
        // old highlight.
        mSelectedPosition = -1;
        mSelectedDrawableID = R.drawable.img_paging_selected_r;
        mUnSelectedDrawableID = R.drawable.img_paging;
        mContext = con;
    }

    public SelectorView(Context context) {
        super(context);
        init(context);
    }

    public SelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setSelectedDrawableID(int id) {
        mSelectedDrawableID = id;
    }

    public void setUnSelectedDrawableID(int id) {
        mUnSelectedDrawableID = id;
    }

    public void addSelector() {
        ImageView img_view = new ImageView(mContext);
        img_view.setImageResource(mUnSelectedDrawableID);
        img_view.setBackgroundColor(Color.TRANSPARENT);
        // The view must be added before its layout params are read, because addView assigns the
        // LinearLayout params that the following lines size, cast and change.
        addView(img_view);
        img_view.getLayoutParams().height = dip2px(mContext, 12);
        img_view.getLayoutParams().width = dip2px(mContext, 12);
        img_view.setPadding(dip2px(mContext, 1), 0, dip2px(mContext, 1), 0);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img_view.getLayoutParams();
        lp.setMargins(dip2px(mContext, 2), 0, dip2px(mContext, 1), 0);
        img_view.setLayoutParams(lp);
    }

    public void removeSelector() {
        int count = getChildCount();
        if (count == 0) return;
        // Only the last child is removed, so the indices of the remaining children stay valid; if
        // it was the selected one, the stored position points past the end until the next
        // selection.
        View view = getChildAt(count - 1);
        removeView(view);
    }

    public void setSelectedPosition(int position) {
        // Out-of-range positions, including every position on an empty row, are ignored and leave
        // the current highlight as it is.
        if (position >= 0 && position < count()) {
            // the previously selected child may have been removed meanwhile
            if (mSelectedPosition != -1 && mSelectedPosition < count()) {
                ImageView unSelectedIV = (ImageView) getChildAt(mSelectedPosition);
                unSelectedIV.setImageResource(mUnSelectedDrawableID);
            }
            mSelectedPosition = position;
            ImageView iv = (ImageView) getChildAt(mSelectedPosition);
            iv.setImageResource(mSelectedDrawableID);
        }
    }

    public int count() {
        return getChildCount();
    }

    /**
     * Converts dp to pixels, rounding to nearest: at density 2.0, 12 dp gives 12*2+0.5 = 24.5,
     * truncated to 24; at density 1.5, 1 dp gives 1.5+0.5 = 2.
     */
    public static int dip2px(Context context, float dipValue) {
        float m = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * m + 0.5f);
    }
}
