/*
 * Shows the rating and cross-promotion popups from a bare Activity, rebuilds the popup Activity
 * from the intent Robolectric recorded, clicks its buttons and checks what SharedFileControl keeps
 * afterwards. Each helper consumes the next started intent, so a null return means the manager
 * started nothing. setUp hands SharedFileControl the app context and zeroes the promotion time
 * before every test, so each test starts with the promotion allowed.
 */
package com.pelsavio.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.pelsavio.host.AppHost;
import com.pelsavio.wifiprotection.ui.*;
import com.pelsavio.wifiprotection.us.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/**
 * The popups over the main screen: the rating prompt (four closes end it), the promotion (skip
 * waits two days, download and never end it) and the SSS licence note.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupManagerTest {

    @Before
    public void setUp() {
        new AppHost();
        SharedFileControl.setContext(AppHost.app());
        // The promotion time is a millisecond timestamp before which no promotion shows; zero lets
        // the first promotion call through.
        SharedFileControl.setShowCrossPromotionTime(0);
    }

    private static Activity shown(Class<? extends Activity> popup) {
        // getNextStartedActivity removes the intent it returns, so each call sees only what was
        // started since the previous call; null means no popup was started.
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        // Building from the intent the manager sent keeps its extras, and setup runs create, start
        // and resume so the buttons exist for findViewById.
        return next == null ? null : Robolectric.buildActivity(popup, next).setup().get();
    }

    private static Activity rating(int launches) {
        SharedFileControl.setAppLaunchTimes(launches);
        PopupManager.showRating(Robolectric.setupActivity(Activity.class));
        return shown(RateDialogActivity.class);
    }

    private static Activity promotion() {
        PopupManager.showCrossPromotion(Robolectric.setupActivity(Activity.class),
                PopupManager.CROSS_PROMOTION_TRIGGER_TYPE_MAIN_PAGE);
        return shown(CrossPromotionDialogActivity.class);
    }

    @Test
    public void theFourthCloseEndsTheRatingPrompt() {
        // Four rounds at launch counts 10, 20, 30 and 40; each rate_3 click finishes the prompt,
        // and after the fourth close the call at 50 starts nothing.
        for (int i = 1; i <= 4; i++) {
            Activity rate = rating(10 * i);
            rate.findViewById(R.id.rate_3).performClick();
            assertTrue(rate.isFinishing());
        }
        assertNull(rating(50));
    }

    @Test
    public void rateOpensTheStorePageAndEndsThePrompt() {
        Activity rate = rating(5);
        rate.findViewById(R.id.rate_1).performClick();
        // The rate_1 click starts a view of this package's Play Store page, and afterwards the
        // prompt stays away even at a new launch count of 7.
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + rate.getPackageName(), store.getDataString());
        assertNull(rating(7));
    }

    @Test
    public void skippingThePromotionWaitsTwoDays() {
        promotion().findViewById(R.id.btn_option_2).performClick();
        // The skip stores the next allowed show time, so subtracting now gives the wait in
        // milliseconds.
        long wait = SharedFileControl.getShowCrossPromotionTime() - System.currentTimeMillis();
        // 86400000 ms make a day; rounding absorbs the few milliseconds between click and read,
        // e.g. 172799990 ms / 86400000 = 1.99999 rounds to 2.
        assertEquals(2, Math.round(wait / 86400000.0));
        // The stored time lies in the future, so an immediate second call starts no popup.
        assertNull(promotion());
    }

    @Test
    public void downloadOpensThePromotionPageAndNeverAgain() {
        Activity popup = promotion();
        popup.findViewById(R.id.btn_option_prefer).performClick();
        Intent page = shadowOf(popup).getNextStartedActivity();
        assertEquals(CrossPromotionActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(popup.getString(R.string.promotion_url), page.getStringExtra("go_to_url"));
        // Clearing the wait again shows that the null below comes from the download click itself
        // and not from a delay.
        SharedFileControl.setShowCrossPromotionTime(0);
        assertNull(promotion());
    }

    @Test
    public void theSssNoteIsRecordedAsShownAndOkCloses() {
        // The note is built directly with isPremium set, and it records itself as shown during
        // setup, before any button is pressed.
        Activity note = Robolectric.buildActivity(SSSPopupActivity.class,
                new Intent(AppHost.app(), SSSPopupActivity.class).putExtra("isPremium", true)).setup().get();
        assertTrue(SharedFileControl.hasSSSPopupOccurred());
        note.findViewById(R.id.btn_ok).performClick();
        assertTrue(note.isFinishing());
    }
}
