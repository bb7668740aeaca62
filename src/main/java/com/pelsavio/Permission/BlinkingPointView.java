/*
 * A tap target that keeps pulsing a point image. When tapped, it fades the point out while a ring
 * expands and fades, then hides the point and finger and calls the caller's listener. The pulse
 * starts each time the view is attached to a window. The tap path exists only once
 * setOnClickListener installs its wrapper. Every constructor calls init, which inflates the
 * children and builds each animation once. Detaching clears the point and ring animations.
 */
package com.pelsavio.Permission;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelsavio.wifiprotection.R;

public class BlinkingPointView extends RelativeLayout{

    /**
     * Child views found in init after inflation; every other method uses them without a null
     * check.
     */
    ImageView mIvPoint = null;
    ImageView mIvCircle = null;
    ImageView mIvFinger = null;

    AlphaAnimation mCircleAlphaAnim;
    ScaleAnimation mCircleScaleAnim;
    AlphaAnimation mPointAlphaAnim;
    AlphaAnimation mPointAlphaClickedAnim;

    AnimationSet mCircleAnimSet;

    /**
     * Called from the end of the point's fade-out, not directly by the click.
     */
    View.OnClickListener mClickListener = null;

    /**
     * Both are in milliseconds: each pulse leg and each fade-out lasts 500 ms.
     */
    private static final int ANIM_DURATION_CIRCLE = 500;
    private static final int ANIM_DURATION_POINT = 500;

    public BlinkingPointView(Context context) {
        super(context);
        init();
    }

    public BlinkingPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BlinkingPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The caller's listener is stored rather than passed to super. Super gets a wrapper that
     * starts the click animations. The stored listener runs from onAnimationEnd, 500 ms later,
     * and taps during the fade or after the point has vanished are ignored.
     */
    @Override
    public void setOnClickListener(android.view.View.OnClickListener listener) {
        mClickListener = listener;
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIvPoint.getVisibility() != VISIBLE || mIvPoint.getAnimation() == mPointAlphaClickedAnim) {
                    return;
                }
                // Stops the infinite pulse and any ring expansion still running before the click
                // animations start.
                mIvCircle.clearAnimation();
                mIvPoint.clearAnimation();
                mIvPoint.startAnimation(mPointAlphaClickedAnim);
                mIvCircle.startAnimation(mCircleAnimSet);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarted on each attach, so the pulse resumes if the view is added again; it repeats
        // until a tap or detach clears it.
        mIvPoint.startAnimation(mPointAlphaAnim);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIvPoint.clearAnimation();
        mIvCircle.clearAnimation();
    }

    private void init() {
        // Inflates the child layout into this view itself, so the ids below are found among its
        // own children.
        inflate(getContext(), R.layout.blinking_point, this);

        mIvPoint = findViewById(R.id.blink_point);
        mIvCircle = findViewById(R.id.blink_circle);
        mIvFinger = findViewById(R.id.blink_finger);

        // The circle's size is known only after layout, so the finger is offset in a single
        // pre-draw pass; a 60 x 60 circle gives the finger left and top margins of 30.
        mIvCircle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mIvCircle.getViewTreeObserver().removeOnPreDrawListener(this);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)mIvFinger.getLayoutParams();
                param.leftMargin = mIvCircle.getWidth() / 2;
                param.topMargin = mIvCircle.getHeight() / 2;
                mIvFinger.setLayoutParams(param);
                mIvFinger.requestLayout();
                return true;
            }
        });

        mCircleAlphaAnim = new AlphaAnimation(1.f, 0.f);
        mCircleAlphaAnim .setDuration(ANIM_DURATION_CIRCLE);
        // Scales from 60% to 200% about the circle's centre (pivot 0.5 of its own size on both
        // axes); its 500 ms duration comes from the set.
        mCircleScaleAnim = new ScaleAnimation(0.6f, 2.f, 0.6f, 2.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // true makes both animations share the set's interpolator.
        mCircleAnimSet = new AnimationSet(true);
        mCircleAnimSet.addAnimation(mCircleAlphaAnim);
        mCircleAnimSet.addAnimation(mCircleScaleAnim);
        mCircleAnimSet.setDuration(ANIM_DURATION_CIRCLE);

        // Alpha goes from full to 40% opacity; REVERSE with INFINITE repeat runs each 500 ms leg
        // back and forth until cleared.
        mPointAlphaAnim = new AlphaAnimation(1.f, 0.4f);
        mPointAlphaAnim.setRepeatMode(Animation.REVERSE);
        mPointAlphaAnim.setRepeatCount(Animation.INFINITE);
        mPointAlphaAnim.setDuration(ANIM_DURATION_POINT);

        mPointAlphaClickedAnim = new AlphaAnimation(1.f, 0.f);
        mPointAlphaClickedAnim.setDuration(ANIM_DURATION_POINT);
        mPointAlphaClickedAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE, so the view keeps its size and position.
                mIvPoint.setVisibility(INVISIBLE);
                mIvFinger.setVisibility(INVISIBLE);
                mClickListener.onClick(BlinkingPointView.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

}
