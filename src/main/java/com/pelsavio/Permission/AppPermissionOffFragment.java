/*
 * Shows a tutorial page for a permission switch: a settings screenshot with a blinking point over
 * it, plus a hidden hint panel with thanks text and a button to the next page. Tapping the point
 * shows a touched image and, two seconds later, the hint panel. The wording depends on the host
 * activity's tutorial type. Before the first draw, the hint panel is sized and the point is
 * placed, using the screenshot drawable's size and two fractions from string resources.
 */
package com.pelsavio.Permission;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.R;

public class AppPermissionOffFragment extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {
        // Uses the same tutorial_app_info layout as the app-info page, then fills in the hint
        // views it contains.
        View view = inflater.inflate(R.layout.tutorial_app_info, container, false);

        final RelativeLayout ll_hint = view.findViewById(R.id.setting_hint);
        Button mButton = view.findViewById(R.id.btn_repeat);
        TextView mThankNote = view.findViewById(R.id.tv_thank);
        TextView mDesc1 = view.findViewById(R.id.tv_des_1);
        TextView mDesc2 = view.findViewById(R.id.tv_des_2);

        // Html.fromHtml turns any HTML markup in the formatted hint_desc_2 string into styled
        // text.
        mDesc2.setText(Html.fromHtml(getString(R.string.hint_desc_2, getString(R.string.turn_on_now))));
        // getActivity() is cast with no null check, so this needs an attached
        // PermissionTutorialActivity. Type 4 is the one started by showForAlertWindowAndOthers;
        // every other type gets the app-info wording.
        int type = ((PermissionTutorialActivity)getActivity()).getTutorialType();
        if(type == 4) {
            mThankNote.setText(getString(R.string.hint_thank, getString(R.string.key_app_permission_setting)));
            mDesc1.setText(getString(R.string.hint_desc_1, getString(R.string.key_turn_on_permission)));
        } else {
            mThankNote.setText(getString(R.string.hint_thank, getString(R.string.key_app_info)));
            mDesc1.setText(getString(R.string.hint_desc_1, getString(R.string.key_allow_app_info)));
        }

        mButton.setClickable(true);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PermissionTutorialActivity)getActivity()).nextPage();
            }
        });

        final ImageView ivSetting = view.findViewById(R.id.setting_image);
        ivSetting.setImageDrawable(getResources().getDrawable(R.drawable.app_permissions_normal));
        final ImageView ivTouched = view.findViewById(R.id.setting_touch);
        final BlinkingPointView mBpv = view.findViewById(R.id.blinking_anim);
        // BlinkingPointView calls this only after its own fade-out ends, so the touched image
        // appears once the point has gone.
        mBpv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ivTouched.setImageDrawable(getResources().getDrawable(R.drawable.app_permission_touched));
                ivTouched.setVisibility(View.VISIBLE);
                // The hint panel appears 2000 ms after the touched image, posted on the tapped
                // point view.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ll_hint.setVisibility(View.VISIBLE);
                    }
                }, 2000);
            }
        });

        ivSetting.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the layout changes below do not run this pass again.
                ivSetting.getViewTreeObserver().removeOnPreDrawListener(this);
                Pair<Integer, Integer> bitMapSize = Utils.getDrawableSize(ivSetting);
                int drawableWidth = bitMapSize.first;
                int drawableHeight = bitMapSize.second;

                RelativeLayout.LayoutParams hintParam = (RelativeLayout.LayoutParams) ll_hint.getLayoutParams();
                // The hint's height comes from the drawable's width and its width from the
                // drawable's height. For a 500 x 800 drawable: top = 50, height = 500 - 50 = 450,
                // width = (int)(800 * 0.92) = 736.
                int top = (int)(drawableWidth * 0.1f);
                hintParam.height = drawableWidth - top;
                hintParam.topMargin = top;
                hintParam.width = (int)(drawableHeight * 0.92f);
                ll_hint.setLayoutParams(hintParam);
                ll_hint.requestLayout();

                int displayHeight = ivSetting.getMeasuredHeight();
                int displayWidth = ivSetting.getMeasuredWidth();
                int leftPadding = ivSetting.getLeft();
                int topPadding = ivSetting.getTop();

                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mBpv.getLayoutParams();
                int height = mBpv.getHeight();
                int width = mBpv.getWidth();
                float marginTop = Float.parseFloat(getString(R.string.app_per_on_top));
                float marginLeft = Float.parseFloat(getString(R.string.app_per_on_left));
                // The same centring as the app-info page, with this page's fractions. For example,
                // a 1000-wide view, drawableHeight 600, marginLeft 0.8 and a 40-wide point give
                // getLeft() + 200 + 480 - 20.
                param.setMargins(
                        leftPadding + (displayWidth - drawableHeight)/2 + (int)(drawableHeight * marginLeft) - (int)(width * 0.5f),
                        topPadding + (int)(displayHeight * marginTop) - (int)(height * 0.5f),
                        0,
                        0);
                mBpv.setLayoutParams(param);
                mBpv.requestLayout();

                // Returning true lets this frame draw; the new sizes apply on the next layout
                // pass.
                return true;
            }
        });

        return view;
    }
}
