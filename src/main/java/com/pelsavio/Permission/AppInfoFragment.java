/*
 * Shows one tutorial page: an app-info screenshot with a blinking point placed over a spot on it.
 * Tapping the point moves the hosting PermissionTutorialActivity to its next page. The point's
 * position is worked out once, just before the first draw, from the image view's measured size,
 * the drawable's height and two fractions stored as string resources.
 */
package com.pelsavio.Permission;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.R;

public class AppInfoFragment extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_app_info, container, false);

        final BlinkingPointView mBpv = view.findViewById(R.id.blinking_anim);
        // BlinkingPointView wraps this listener, so nextPage runs only after the point's fade-out
        // ends. The cast needs PermissionTutorialActivity as host.
        mBpv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PermissionTutorialActivity)getActivity()).nextPage();
            }
        });
        final ImageView ivSetting = view.findViewById(R.id.setting_image);
        ivSetting.setImageDrawable(getResources().getDrawable(R.drawable.app_info));
        // Sizes are zero before measurement, so the point is placed in a pre-draw pass. The
        // listener removes itself first, so setting margins afterwards does not trigger it again.
        ivSetting.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ivSetting.getViewTreeObserver().removeOnPreDrawListener(this);
                int displayHeight = ivSetting.getMeasuredHeight();
                int displayWidth = ivSetting.getMeasuredWidth();
                // Only the drawable's height is read, and it is used on both axes in the margin
                // formula below.
                int bitmapHeight = Utils.getDrawableSize(ivSetting).second;
                // These are the image view's position within its parent, not its padding.
                int leftPadding = ivSetting.getLeft();
                int topPadding = ivSetting.getTop();

                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mBpv.getLayoutParams();
                int height = mBpv.getHeight();
                int width = mBpv.getWidth();
                // A non-numeric string throws NumberFormatException here, during drawing.
                float marginTop = Float.parseFloat(getString(R.string.app_info_top));
                float marginLeft = Float.parseFloat(getString(R.string.app_info_left));
                // Centres the point on the chosen spot. For example, a 1000-wide view,
                // bitmapHeight 600, marginLeft 0.5 and a 40-wide point give a left margin of
                // getLeft() + 200 + 300 - 20; a 900-high view, marginTop 0.25 and a 40-high point
                // give a top margin of getTop() + 225 - 20.
                param.setMargins(
                        leftPadding + (displayWidth - bitmapHeight)/2 + (int)(bitmapHeight * marginLeft) - (int)(width * 0.5f),
                        topPadding + (int)(displayHeight * marginTop) - (int)(height * 0.5f),
                        0,
                        0);
                mBpv.setLayoutParams(param);
                mBpv.requestLayout();

                // Returning true lets this frame draw; the new margins apply on the following
                // layout pass.
                return true;
            }
        });

        return view;
    }
}
