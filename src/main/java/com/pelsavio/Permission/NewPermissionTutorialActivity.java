/*
 * Shows a three-page swipe tutorial on granting a permission, then sends the user to this app's
 * system details screen. initView builds a ViewPager whose adapter fills each cached page from
 * four parallel arrays indexed by page position. A page-change listener swaps the indicator image
 * and the button label. Whichever label shows, the button launches the settings screen under
 * request code 100. Returning from that screen, or any permission result, calls
 * SharedFileControl.setTMMSEnterSysSetting(false) and closes the activity.
 */
package com.pelsavio.Permission;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;

public class NewPermissionTutorialActivity extends ToolbarActivity {
    private Button TurnOnNowButton;
    private ImageView mImagePageIndicator;
    private ViewPager pager;

    /**
     * Page views cached by position; initView fills it with three entries before the adapter is
     * attached, so getCount reports 3 and each position indexes the step arrays in range.
     */
    private SparseArray<View> viewList = new SparseArray<>();
    private static final int[] STEP_ITEM_TEXT = {
            R.string.permission_tutorial_step_1_item,
            R.string.permission_tutorial_step_2_item,
            R.string.permission_tutorial_step_3_item
    };
    /**
     * -1 marks a page with no icon; instantiateItem only shows an icon when the entry is positive,
     * so page 0 keeps the layout's own icon visibility.
     */
    private static final int[] STEP_ITEM_ICON = {
            -1,
            R.drawable.ico_location,
            R.drawable.ico_radio_button
    };

    /**
     * Same -1 convention as the icons: only page 0 gets a hint line.
     */
    private static final int[] STEP_ITEM_HINT = {
            R.string.permission_tutorial_step_1_item_hint,
            -1, -1
    };

    /**
     * Body text for each page, parsed as HTML when the page is bound.
     */
    private static final int[] STEP_CONTENTS = {
            R.string.permission_tutorial_step_1,
            R.string.permission_tutorial_step_2,
            R.string.permission_tutorial_step_3
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teach_permission);
        initView();
    }

    private void initView() {
        initToolbar(R.id.toolbar);

        TurnOnNowButton = (Button) findViewById(R.id.turn_on_now);
        TurnOnNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label changes per page, but the click always opens this app's details
                // screen; code 100 is the one matched in onActivityResult.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivityForResult(intent, 100);
            }
        });
        mImagePageIndicator = (ImageView) findViewById(R.id.img_page_indicator);

        // Inflated with no parent; instantiateItem attaches each one to the pager itself.
        for (int i = 0; i < 3; i++) {
            viewList.put(i, getLayoutInflater().inflate(R.layout.item_permission_guide, null));
        }

        pager = (ViewPager) findViewById(R.id.view_pager_tutorial);
        // A limit of 2 keeps both neighbours of any page alive, so with three pages all of them
        // stay attached once created.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int resId;
                if (position == 0) {
                    resId = R.drawable.img_permission_tutorial_indicator_1;
                    TurnOnNowButton.setText(R.string.permission_tutorial_skip);
                } else if (position == 1) {
                    resId = R.drawable.img_permission_tutorial_indicator_2;
                    TurnOnNowButton.setText(R.string.permission_tutorial_skip);
                } else {
                    resId = R.drawable.img_permission_tutorial_indicator_3;
                    TurnOnNowButton.setText(R.string.go_to_setting);
                }
                mImagePageIndicator.setImageResource(resId);
            }
        });
        pager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                // Only taken when a position has no cached view; the new view is cached so later
                // calls for that position reuse it.
                if (viewList.get(position) == null) {
                    view = getLayoutInflater().inflate(R.layout.item_permission_guide, null);
                    viewList.put(position, view);
                } else {
                    view = viewList.get(position);
                }

                TextView textStepItem = (TextView) view.findViewById(R.id.text_step_item);
                textStepItem.setText(getString(STEP_ITEM_TEXT[position]));

                TextView textStep = (TextView) view.findViewById(R.id.text_step);
                // The step number is 1-based: position 2 fills the format with "3".
                textStep.setText(getString(R.string.permission_tutorial_step_x, String.valueOf(position + 1)));

                // Example: position 1 holds ico_location and shows it, while position 0 holds -1
                // and skips this block.
                if (STEP_ITEM_ICON[position] > 0) {
                    ImageView iconView = (ImageView) view.findViewById(R.id.icon_step_item);
                    iconView.setImageResource(STEP_ITEM_ICON[position]);
                    view.findViewById(R.id.icon_step_item).setVisibility(View.VISIBLE);
                }

                if (STEP_ITEM_HINT[position] > 0) {
                    TextView textHint = (TextView) view.findViewById(R.id.text_step_hint);
                    textHint.setText(getString(STEP_ITEM_HINT[position]));
                    view.findViewById(R.id.text_step_hint).setVisibility(View.VISIBLE);
                }

                TextView textContent = (TextView) view.findViewById(R.id.text_step_content);
                textContent.setText(Html.fromHtml(getString(STEP_CONTENTS[position])));

                container.addView(view);

                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view; it stays in viewList and is added again the next time
                // instantiateItem runs for that position.
                container.removeView((View) object);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the tutorial.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever was granted or denied, any permission result resets the flag and ends the
        // tutorial.
        SharedFileControl.setTMMSEnterSysSetting(false);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, so coming back from the settings screen by any route ends
        // the tutorial.
        if (100 == requestCode) {
            SharedFileControl.setTMMSEnterSysSetting(false);
            finish();
        }
    }
}
