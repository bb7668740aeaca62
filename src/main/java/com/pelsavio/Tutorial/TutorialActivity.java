/*
 * Shows a five-page swipeable tutorial and then hands off to the main screen. onCreate loads
 * per-page image, title and subtitle resource arrays indexed by page position, then initView wires
 * the buttons, builds the dot indicator, pre-inflates page views into viewList and attaches a
 * PagerAdapter that fills each page from those arrays and from getDescription. The page-change
 * listener is the single place that adjusts button visibility, Next text, swipe permission and
 * indicator state, and it records that the tutorial was seen once the cover is left. Skip, or Next
 * on the last page, calls gotoMain, which opens the main activity and finishes this one.
 */
package com.pelsavio.Tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsavio.mainui.ToolbarActivity;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.CustomViewPager;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

public class TutorialActivity extends ToolbarActivity {

    /**
     * Sizes both the indicator array and the number of pre-inflated views; the adapter's getCount
     * reads viewList.size(), so it also yields 5, and the literal 4 used elsewhere is the last
     * index.
     */
    private static final int PAGE_COUNT = 5;
    /**
     * All three arrays are indexed by page position, and -1 marks a page with no resource of that
     * kind.
     */
    private int[] mImgTutor;
    private int[] mTxtTutorTitle;
    private int[] mTxtTutorSubTitle;

    private CustomViewPager pager;
    /**
     * Caches page views by position so instantiateItem reuses them; destroyItem never removes
     * entries, so a revisited page gets the same view object.
     */
    private SparseArray<View> viewList = new SparseArray<View>();
    private Button mButtonSkip, mButtonNext, mButtonPrev;
    private LinearLayout mPageIndicator;
    private ImageView[] mIndicators;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arrays must exist before initView, because the adapter set there reads them as soon
        // as pages are instantiated.
        mImgTutor = initializeImageResources();
        mTxtTutorTitle = initializeTutorTitle();
        mTxtTutorSubTitle = initializeTutorSubTitle();
        setContentView(R.layout.activity_tutorial);
        initView();
    }

    private void initView() {
        initToolbar(R.id.toolbar);
        mButtonSkip = (Button) findViewById(R.id.btn_skip);
        mButtonNext = (Button) findViewById(R.id.btn_next);
        mButtonPrev = (Button) findViewById(R.id.btn_previous);
        mButtonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoMain();
            }
        });

        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 4 is the last page, so Next there finishes the tutorial instead of
                // advancing.
                if (pager.getCurrentItem() < 4) {
                    nextPage();
                } else {
                    gotoMain();
                }
            }
        });

        mButtonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back acts only from page 2 onward, matching the listener that hides this button
                // at positions 0 and 1, so the button never returns the user to the cover.
                if (pager.getCurrentItem() > 1) {
                    previousPage();
                }
            }
        });
        int indicatorCount = PAGE_COUNT;
        // Position 0 is passed but initIndicator starts its loop at 1, so no dot stands for the
        // cover: five slots give four dots for pages 1 to 4, none active at first.
        initIndicator(indicatorCount, 0);

        for (int i = 0; i < PAGE_COUNT; i++) {
            if (i == 0) {
                viewList.put(i, getLayoutInflater().inflate(R.layout.item_tutorial_cover, null));
            } else {
                viewList.put(i, getLayoutInflater().inflate(R.layout.item_tutorial, null));
            }
        }

        // The click listeners above read pager only when clicked, which happens after this
        // assignment.
        pager = (CustomViewPager) findViewById(R.id.view_pager_tutorial);
        // With five pages and a limit of 4, every page stays within the offscreen range of any
        // position, so all pages stay attached while swiping.
        pager.setOffscreenPageLimit(4);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (position != 0) {
                    // The flag is written only the first time a non-cover page is selected; the
                    // check avoids repeated writes.
                    if (!PreferenceHelper.getInstance(getApplicationContext()).getHasSeenNewTutorial()) {
                        PreferenceHelper.getInstance(getApplicationContext()).setHasSeenNewTutorial();
                    }
                    mButtonSkip.setVisibility(View.VISIBLE);
                    mPageIndicator.setVisibility(View.VISIBLE);
                } else {
                    mButtonSkip.setVisibility(View.GONE);
                    mPageIndicator.setVisibility(View.GONE);
                }
                // Swiping via setSwipeLeftEnabled is allowed only on positions where the previous
                // button is shown, 2 to 4.
                if (position > 1) {
                    mButtonPrev.setVisibility(View.VISIBLE);
                    pager.setSwipeLeftEnabled(true);
                } else {
                    mButtonPrev.setVisibility(View.GONE);
                    pager.setSwipeLeftEnabled(false);
                }

                if (position == 4) {
                    mButtonNext.setText(getString(R.string.tutorial_start_button));
                } else {
                    mButtonNext.setText(getString(R.string.tutorial_next_button));
                }
                updateIndicators(position);
            }

        });
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Only pages 0 and 4 get bullet descriptions; the others receive null and take the
                // else branch below.
                String[] description = getDescription(position);

                View vContainer;
                // Falls back to inflating when the cache has no entry, storing the result so later
                // calls reuse it.
                if (viewList.get(position) == null) {

                    if (position == 0) {
                        vContainer = getLayoutInflater().inflate(R.layout.item_tutorial_cover, null);
                    } else {
                        vContainer = getLayoutInflater().inflate(R.layout.item_tutorial, null);
                    }
                    viewList.put(position, vContainer);
                } else {
                    vContainer = viewList.get(position);
                }

                TextView vTitle = (TextView) vContainer.findViewById(R.id.text_tutor_title);
                TextView vSubTitle = (TextView) vContainer.findViewById(R.id.text_tutor_sub_title);
                LinearLayout vDesc = (LinearLayout) vContainer.findViewById(R.id.tutor_container);
                ImageView vImage = (ImageView) vContainer.findViewById(R.id.img_tutor);

                vTitle.setText(getString(mTxtTutorTitle[position]));
                // The subtitle appears only on the cover, formatted with the app name as its
                // argument; other pages carry -1 and keep the layout's default visibility.
                if (vSubTitle != null && position == 0 && mTxtTutorSubTitle[position] >= 0) {
                    vSubTitle.setVisibility(View.VISIBLE);
                    vSubTitle.setText(getString(mTxtTutorSubTitle[position], getString(R.string.app_name)));
                }
                // Entries of 0 or below are skipped, so the cover's -1 leaves its image untouched.
                if (mImgTutor[position] > 0) {
                    vImage.setImageResource(mImgTutor[position]);
                }
                if (description != null && vDesc != null) {
                    for (int i = 0; i < description.length; i++) {
                        vDesc.addView(createDescItem(getApplicationContext(), description[i]));
                        vDesc.setVisibility(View.VISIBLE);
                    }
                    // On page 4, the only non-cover page with descriptions, the title is aligned
                    // to the start to sit with the bullets.
                    if (position > 0) {
                        vTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    }
                } else {
                    // Pages without descriptions have their container cleared and hidden.
                    vDesc.removeAllViews();
                    vDesc.setVisibility(View.GONE);
                }
                container.addView(vContainer);
                return vContainer;
            }

            // Builds one bullet row: a 16 by 16 pixel dot followed by the text, with margins given
            // in raw pixels. The text goes through Html.fromHtml, so description strings may
            // contain markup.
            public LinearLayout createDescItem(Context context, String description) {
                LinearLayout llDesc = new LinearLayout(context);
                LinearLayout.LayoutParams llDescLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                llDescLp.setMargins(10, 10, 10, 30);
                llDesc.setLayoutParams(llDescLp);
                llDesc.setOrientation(LinearLayout.HORIZONTAL);

                ImageView ivDescIcon = new ImageView(context);
                LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(16, 16);
                ivLp.setMargins(30, 24, 24, 24);
                ivDescIcon.setLayoutParams(ivLp);
                ivDescIcon.setImageResource(R.drawable.black_point);

                TextView tvContent = new TextView(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvContent.setLayoutParams(lp);
                tvContent.setText(Html.fromHtml(description));
                tvContent.setTextSize(14);
                tvContent.setLetterSpacing(0.03f);
                // Converts 6sp to pixels with the display metrics, so line spacing scales with the
                // user's font size.
                float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6f, getResources().getDisplayMetrics());
                tvContent.setLineSpacing(spacing, 1.0f);

                llDesc.addView(ivDescIcon);
                llDesc.addView(tvContent);
                return llDesc;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view; its viewList entry survives for reuse.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so identity comparison is enough
                // to match a view to its key.
                return view == object;
            }

        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the tutorial without opening the main screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static int[] initializeImageResources() {
        // Japanese builds use localized images for pages 2 to 4; index 0 stays -1 so the cover
        // shows no image.
        if (GlobalConstraints.isJPBuild()) {
            return new int[] { -1
                             , R.drawable.img_tutor1
                             , R.drawable.img_tutor2_ja
                             , R.drawable.img_tutor3_ja
                             , R.drawable.img_tutor4_ja };
        } else {
            return new int[] { -1
                             , R.drawable.img_tutor1
                             , R.drawable.img_tutor2
                             , R.drawable.img_tutor3
                             , R.drawable.img_tutor4 };
        }
    }

    private static int[] initializeTutorTitle() {
        return new int[] {
            R.string.tutorial_firstpage_title,
            R.string.tutorial_secondpage_title,
            R.string.tutorial_thirdpage_title,
            R.string.tutorial_fourthpage_title,
            R.string.tutorial_fifthpage_title
        };
    }

    private static int[] initializeTutorSubTitle() {
        return new int[] {
            R.string.tutorial_firstpage_sub_title,
            -1,
            -1,
            -1,
            -1
        };
    }

    /**
     * Builds a fresh array from string resources on each call; returns null for pages 1 to 3.
     */
    private String[] getDescription(int position) {

        if (position == 0) {
            return new String[] { getString(R.string.tutorial_firstpage_desc1),
                    getString(R.string.tutorial_firstpage_desc2),
                    getString(R.string.tutorial_firstpage_desc3)
            };
        } else if (position == 4) {
            return new String[] { getString(R.string.tutorial_fifthpage_desc1),
                    getString(R.string.tutorial_fifthpage_desc2),
                    getString(R.string.tutorial_fifthpage_desc3)
            };
        }

        return null;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Any permission result, granted or not, clears the shared setting flag and closes the
        // activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        SharedFileControl.setTMMSEnterSysSetting(false);
        finish();

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100 is handled; other results fall through to the superclass alone.
        if (100 == requestCode) {
            SharedFileControl.setTMMSEnterSysSetting(false);
            finish();
        }
    }

    private void initIndicator(int count, int position) {
        mPageIndicator = (LinearLayout) findViewById(R.id.page_indicator);
        // Slot 0 is left null; only slots 1 to count-1 get an ImageView, so every loop over
        // mIndicators must start at 1.
        mIndicators = new ImageView[count];
        for (int i = 1; i < mIndicators.length; i++) {
            mIndicators[i] = new ImageView(this);
            LinearLayout.LayoutParams params = new
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 0, 8, 0);
            mIndicators[i].setLayoutParams(params);
            if (i == position) {
                mIndicators[i].setImageResource(R.drawable.indicator_active);
            } else {
                mIndicators[i].setImageResource(R.drawable.indicator_inactive);
            }
            mPageIndicator.addView(mIndicators[i]);
        }
    }

    private void updateIndicators(int position) {
        // Same 1-based walk as initIndicator; for position 0 every dot is set inactive, which fits
        // the hidden indicator on the cover.
        for (int i = 1; i < mIndicators.length; i++) {
            if (i == position) {
                mIndicators[i].setImageResource(R.drawable.indicator_active);
            } else {
                mIndicators[i].setImageResource(R.drawable.indicator_inactive);
            }
        }
    }

    public void nextPage() {
        int nextPage = pager.getCurrentItem();
        // Bounded by the last index, so from page 2 this moves to 3 but from page 4 it does
        // nothing.
        if (nextPage < 4) {
            pager.setCurrentItem(++nextPage);
        }
    }

    public void previousPage() {
        int nextPage = pager.getCurrentItem();
        // Could step down to the cover, but the previous button calls this only when the current
        // page is above 1.
        if (nextPage > 0) {
            pager.setCurrentItem(--nextPage);
        }
    }

    public void gotoMain() {
        Intent MainActivityIntent = new Intent(getApplicationContext(), TMPWPMainActivity.class);
        // CLEAR_TOP drops any activities above an existing main activity in the task, and finish
        // then removes this tutorial as well.
        MainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(MainActivityIntent);
        finish();
    }

}
