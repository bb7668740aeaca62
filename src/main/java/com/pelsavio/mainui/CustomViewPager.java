/*
 * Shows a looping pager of HTML text items that also advances itself on a timer. addAllText puts a
 * copy of the last item before the first and a copy of the first after the last. The page-change
 * listener jumps from those copies to the matching real pages without animation, and keeps an
 * optional ViewIndicator on the real index. A Handler runnable moves forward every four seconds in
 * AUTO_SWITCH mode, and dispatchTouchEvent pauses it while a finger is down.
 */
package com.pelsavio.mainui;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsavio.wifiprotection.R;

import java.util.ArrayList;
import java.util.List;

public class CustomViewPager extends com.pelsavio.uicomponent.CustomViewPager {
    public static final int AUTO_SWITCH = 0;
    /**
     * Adapter position, placeholders included: 0 is the copy of the last item, and mTotal+1 is the
     * copy of the first.
     */
    private int mCurrentPos;
    private static final String TAG = "CustomViewPager";
    private MyPagerAdapter mPagerAdapter;
    private ViewIndicator mViewIndicator;
    private int mTotal;
    private List<View> itemViews = new ArrayList<View>();
    private int mCurSwitchMode = AUTO_SWITCH;

    public CustomViewPager(Context context) {
        this(context, null);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mCurrentPos = 1;
        mPagerAdapter = new MyPagerAdapter();
        this.addOnPageChangeListener(mPageChangeListener);
        this.setAdapter(mPagerAdapter);
        this.setCurrentItem(1);
    }
    
    private OnPageChangeListener mPageChangeListener = new SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mCurrentPos = position;
            // Maps the adapter position to a real index; with mTotal 3, positions 0, 1, 3 and 4
            // give 2, 0, 2 and 0.
            if(mViewIndicator!=null)
                mViewIndicator.setCurrentIndex((position-1+mTotal)%mTotal);
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                //开始拖动时,若处于首尾的占位页,先跳到对应的真实页
                if (mCurrentPos == mTotal + 1) {
                    setCurrentItem(1, false);
                } else if (mCurrentPos == 0){
                    setCurrentItem(mTotal, false);
                } 
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                if (mCurrentPos == 0)//则转到倒数第一项(最后一项)
                    setCurrentItem(mTotal, false);
                else if (mCurrentPos == mTotal + 1)//则转到第二项(第1项)
                    setCurrentItem(1, false);
                break;
            default:
                break;
            }
        }
    };

    private Handler handler = new Handler();
    private Runnable mAutoSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            // With fewer than two items, or in another mode, the runnable stops rescheduling
            // itself until startAutoSwitch is called.
            if (mTotal > 1 && mCurSwitchMode == AUTO_SWITCH) {
                // Advances one page and wraps after the last placeholder; with mTotal 3 the steps
                // are 1→2, 2→3, 3→4 and 4→1.
                mCurrentPos = (mCurrentPos % (mTotal + 1)) + 1;
                // Reaching 1 means a wrap, so the jump is instant and the runnable runs again at
                // once to animate on to page 2 without waiting another delay.
                if (mCurrentPos  == 1) {
                    setCurrentItem(mCurrentPos, false);
                    handler.post(mAutoSwitchRunnable);
                } else {
                    setCurrentItem(mCurrentPos);
                    handler.postDelayed(mAutoSwitchRunnable, DELAY_TIME);
                }
            }
        }
    };

    private static final int DELAY_TIME = 4 * 1000;

    public void startAutoSwitch() {
            // Clearing pending callbacks first keeps only one cycle queued, so repeated calls
            // restart the delay rather than stacking switches.
            handler.removeCallbacks(mAutoSwitchRunnable);
            handler.postDelayed(mAutoSwitchRunnable, DELAY_TIME);
    }
    
    public void stopAutoPlay() {
    	handler.removeCallbacks(mAutoSwitchRunnable);
    }

    public void setIndicator(ViewIndicator mViewIndicator) {
        this.mViewIndicator = mViewIndicator;
        // mTotal is read at call time, so calling this before addAllText passes zero.
        mViewIndicator.setIndicatorViewNum(mTotal);
        
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// Returns false without calling the superclass, so the pager neither intercepts touches
    	// here nor consumes them in onTouchEvent.
    	return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches still pass through here, so auto-switching pauses on finger down and restarts
        // its full delay on up, cancel or outside.
        if (mCurSwitchMode == AUTO_SWITCH) {
        	switch(ev.getAction()) {
        	case MotionEvent.ACTION_DOWN:
                stopAutoPlay();
        		break;
        	case MotionEvent.ACTION_CANCEL:
        	case MotionEvent.ACTION_OUTSIDE:
        	case MotionEvent.ACTION_UP:
        		startAutoSwitch();
        		break;
        	}
        }
    	return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	return false;
    }

    public void setSwitchMode(int mode) {
        // Any value other than AUTO_SWITCH stops the runnable at its next run and turns off the
        // touch pause and resume.
        mCurSwitchMode = mode;
    }

    public void reset() {
        mCurSwitchMode = AUTO_SWITCH;
        // Restores auto mode but only clears pending switches; startAutoSwitch must be called to
        // resume.
        handler.removeCallbacks(mAutoSwitchRunnable);
    }

    public void addAll(List<View> list) {
        mTotal = mPagerAdapter.getCount();
    }

    public void addAllText(List<String> list) {
        mTotal = list.size();
        if (mTotal < 1)
            return;
        // Builds mTotal+2 pages; for items A, B and C the pages are C, A, B, C, A.
        for (int i = 0; i <= mTotal + 1; i++) {
            View itemView = LayoutInflater.from(this.getContext()).inflate(R.layout.circle_feature_item, null);
            TextView promptView = (TextView) itemView.findViewById(R.id.prompt_msg);
            if (i == 0)
                promptView.setText(Html.fromHtml(list.get(mTotal - 1)));
            else if (i == mTotal + 1)
                promptView.setText(Html.fromHtml(list.get(0)));
            else
                promptView.setText(Html.fromHtml(list.get(i - 1)));
            itemViews.add(itemView);
        }
        mPagerAdapter.notifyDataSetChanged();
    }
    
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return itemViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {            
            // Pages are prebuilt, so each position reuses the same view, which destroyItem removes
            // from the container again.
            container.addView(itemViews.get(position));
            return itemViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }
    }
    
}
