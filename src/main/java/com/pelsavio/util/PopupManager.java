/*
 * Decides when to launch the cross-promotion and rating dialog activities, based on counters,
 * flags and a timestamp kept in SharedFileControl. Each show method first checks that its popup
 * type is in the supported list, then tests its own conditions and starts the activity when they
 * hold. The cross-promotion path also needs the default locale to appear in a locale string
 * resource. It updates the manual VPN-enable counter and the show time as side effects.
 */
package com.pelsavio.util;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.wifiprotection.ui.CrossPromotionDialogActivity;
import com.pelsavio.wifiprotection.ui.RateDialogActivity;
import com.pelsavio.wifiprotection.us.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PopupManager {
    public static final String TAG = "PopupManager";
    private static final int POPUP_TYPE_CROSS_PROMOTION = 0;
    private static final int POPUP_TYPE_RATING = 1;

    /**
     * The skip count must exceed this value, so a count of 4 or more stops the cross promotion.
     */
    private static final int SKIP_PROMOTION_TIMES_UPLIMIT = 3;
    /**
     * The VPN trigger fires only when the manual-enable count is exactly 5, 10 or 15.
     */
    private static final List<Integer> CLICK_VPN_COUNT =
            Collections.unmodifiableList(Arrays.asList(5, 10, 15));
    public static final int CROSS_PROMOTION_TRIGGER_TYPE_VPN_ON = 1;
    public static final int CROSS_PROMOTION_TRIGGER_TYPE_MAIN_PAGE = 2;

    public static void showCrossPromotion(Context ctx, int triggerType) {
        if (!showPopupInCurrentVersion(POPUP_TYPE_CROSS_PROMOTION)) {
            return;
        }
        if (!checkLocaleForCrossPromotion(ctx.getString(R.string.promotion_support_locale))) {
            return;
        }
        // The counter is incremented before it is read below, so the fifth manual enable sees 5
        // and matches.
        if (triggerType == CROSS_PROMOTION_TRIGGER_TYPE_VPN_ON) {
            SharedFileControl.setManuallyOnVPNTimes(SharedFileControl.getManuallyOnVPNTimes() + 1);
        }

        int manuallyOnVPNTimes = SharedFileControl.getManuallyOnVPNTimes();
        boolean isCrossPromotionSkipTimesHitUplimit = SharedFileControl.getSkipCrossPromotionCount() > SKIP_PROMOTION_TIMES_UPLIMIT;
        boolean isNeverPopupCrossPromotion = SharedFileControl.getShowCrossPromotionNeverPopup();

        // Strict comparison with the stored time; a stored Long.MAX_VALUE keeps this false.
        boolean isTimeToPopupCrossPromotion = System.currentTimeMillis() > SharedFileControl.getShowCrossPromotionTime();

        Log.d(TAG, String.format("manuallyOnVPNTimes: %d, isCrossPromotionSkipTimesHitUplimit: %b, isNeverPopupCrossPromotion: %b, isTimeToPopupCrossPromotion: %b",
                manuallyOnVPNTimes, isCrossPromotionSkipTimesHitUplimit, isNeverPopupCrossPromotion, isTimeToPopupCrossPromotion));
        // Both triggers require the never-popup flag to be off and the skip count to be at most 3.
        // The VPN trigger then needs a listed count, and the main-page trigger needs the show time
        // to have passed.
        if (!isNeverPopupCrossPromotion && !isCrossPromotionSkipTimesHitUplimit &&
                ((triggerType == CROSS_PROMOTION_TRIGGER_TYPE_VPN_ON && CLICK_VPN_COUNT.contains(manuallyOnVPNTimes))
                        || (triggerType == CROSS_PROMOTION_TRIGGER_TYPE_MAIN_PAGE && isTimeToPopupCrossPromotion))) {
            Log.d("Show CrossPromotionDialogActivity");
            // Moving the show time to Long.MAX_VALUE stops further main-page triggers until a new
            // time is stored.
            SharedFileControl.setShowCrossPromotionTime(Long.MAX_VALUE);
            Intent page = new Intent(ctx, CrossPromotionDialogActivity.class);
            ctx.startActivity(page);
        }

    }

    public static void showRating(Context ctx) {
        if (!showPopupInCurrentVersion(POPUP_TYPE_RATING)) {
            return;
        }
        // Shows on launch counts 5, 7 and any positive multiple of 10, such as 10, 20 and 30,
        // while the rating flag is set. The > 0 test excludes a count of 0.
        if (SharedFileControl.getShowRatingDialog() &&
                (SharedFileControl.getAppLaunchTimes() == 5
                        || SharedFileControl.getAppLaunchTimes() == 7
                        || (SharedFileControl.getAppLaunchTimes() > 0
                        && SharedFileControl.getAppLaunchTimes() % 10 == 0))) {
            Log.d("PopupManager", "Show Rating Dialog");
            Intent rating = new Intent(ctx, RateDialogActivity.class);
            rating.putExtra("rate_extra_from", "auto");
            ctx.startActivity(rating);
        }
    }


    /**
     * Both popup types are listed, so showPopupInCurrentVersion returns true for each and its
     * reset branch does not run.
     */
    private static final List<Integer> CURRENT_VERSION_SUPPORT_TYPE =
            Collections.unmodifiableList(Arrays.asList(POPUP_TYPE_CROSS_PROMOTION, POPUP_TYPE_RATING));

    private static boolean showPopupInCurrentVersion(int popupType) {
        boolean result = CURRENT_VERSION_SUPPORT_TYPE.contains(popupType);
        /*
         * 上一版假設支援放CrossPromotion，這一版不支援，復歸把上一版 CrossPromotion 的變數歸零
         * */
        if (popupType == POPUP_TYPE_CROSS_PROMOTION && !result) {
            // Clears the skip count, never-popup flag and manual-enable count and moves the show
            // time to Long.MAX_VALUE, so no leftover state drives the cross promotion.
            SharedFileControl.setSkipCrossPromotionCount(0);
            SharedFileControl.setShowCrossPromotionTime(Long.MAX_VALUE);
            SharedFileControl.setShowCrossPromotionNeverPopup(false);
            SharedFileControl.setManuallyOnVPNTimes(0);
            Log.d(TAG, "Current Version not support cross promotion, reset relevant counter, timer");
        }

        return result;
    }

    private static boolean checkLocaleForCrossPromotion(String validLocales) {
        Locale currentLocale = Locale.getDefault();
        Log.d(TAG, "checkLocaleForCrossPromotion current locale: " + currentLocale.toString() + ", valid locales: " + validLocales);
        // A plain substring test on the lower-cased Locale.toString form, e.g. en_US becomes
        // en_us, so the resource list must use that spelling. A locale with no country, such as
        // en, matches any entry that contains it.
        if (validLocales.contains(currentLocale.toString().toLowerCase())) {
            return true;
        }
        return false;
    }
}
