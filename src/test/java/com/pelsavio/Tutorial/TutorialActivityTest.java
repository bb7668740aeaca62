/*
 * Tests the five-page feature tutorial, both opened directly and reached through app launch. setUp
 * clears the PreferenceHelper singleton so each test starts with fresh tutorial flags.
 * startAtTheCover starts the stub servers, marks the EULA accepted and the migration, then
 * launches through AppHost, which follows the started activities to the tutorial's cover. The
 * tests check paging, the seen flag, which controls the cover shows, and that the main screen is
 * reached once and does not bring the tutorial back.
 */
package com.pelsavio.Tutorial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.viewpager.widget.ViewPager;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

/** The five-page feature tutorial: paging marks it seen, Next on the last page goes to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    @Before
    public void setUp() {
        // A new process: the app-wide PreferenceHelper would keep the last test's tutorial marks.
        ReflectionHelpers.setStaticField(PreferenceHelper.class, "mInstance", null);
    }

    @Test
    public void nextThroughAllPagesMarksItSeenAndOpensTheMainScreen() {
        new AppHost();
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.view_pager_tutorial);
        assertFalse(PreferenceHelper.getInstance(tutorial).getHasSeenNewTutorial());
        tutorial.findViewById(R.id.btn_next).performClick();
        // The seen flag is set by the first Next, not only at the end of the tutorial.
        assertTrue(PreferenceHelper.getInstance(tutorial).getHasSeenNewTutorial());
        tutorial.findViewById(R.id.btn_previous).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Three more clicks bring the pager to index 4, the last of five pages, where nothing has
        // been started yet.
        for (int i = 1; i < 4; i++) {
            tutorial.findViewById(R.id.btn_next).performClick();
        }
        assertEquals(4, pager.getCurrentItem());
        assertEquals(null, shadowOf(tutorial).getNextStartedActivity());
        tutorial.findViewById(R.id.btn_next).performClick();
        Intent main = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(TMPWPMainActivity.class.getName(), main.getComponent().getClassName());
        // With CLEAR_TOP, an existing main screen is brought forward with the activities above it
        // cleared, rather than a second one being stacked.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** The app restarted after the EULA and the move from 4.x: the main screen hands on to the tutorial's cover. */
    private static Activity startAtTheCover(AppHost host) throws Exception {
        StubServers.start();
        PreferenceHelper.getInstance(AppHost.app()).setEulaAccepted(true);
        PreferenceHelper.getInstance(AppHost.app()).setMigrationFromJP();
        return host.launch();
    }

    @Test
    public void theCoverShowsOnlyNextAndSkipThenReachesTheMainScreenOnce() throws Exception {
        AppHost host = new AppHost();
        Activity cover = startAtTheCover(host);
        // On the cover, previous, skip and the page indicator are all hidden.
        for (int id : new int[] {R.id.btn_previous, R.id.btn_skip, R.id.page_indicator}) {
            assertFalse(cover.findViewById(id).isShown());
        }
        cover.findViewById(R.id.btn_next).performClick();
        cover.findViewById(R.id.btn_skip).performClick();
        assertEquals(TMPWPMainActivity.class, host.follow().getClass());
        // AppHost records each activity it builds, so a count of one shows that the tutorial was
        // not started a second time.
        assertEquals(1, host.started.stream().filter(a -> a instanceof TutorialActivity).count());
        // The main screen that handed over to the tutorial does not count this start for the rating popup.
        assertEquals(1, SharedFileControl.getAppLaunchTimes());
    }

    @Test
    public void backOnTheMainScreenAfterTheTutorialDoesNotShowItAgain() throws Exception {
        AppHost host = new AppHost();
        Activity tutorial = startAtTheCover(host);
        tutorial.findViewById(R.id.btn_next).performClick();
        tutorial.findViewById(R.id.btn_next).performClick();
        tutorial.findViewById(R.id.btn_skip).performClick();
        Activity main = host.follow();
        main.onBackPressed();
        // After back on the main screen, the earlier tutorial is finished and no newer activity is
        // left open above main.
        assertTrue(tutorial.isFinishing());
        assertTrue(host.top() == null || host.top() == main);
    }
}
