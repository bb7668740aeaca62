package com.pelsavio.Tutorial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.viewpager.widget.ViewPager;
import com.pelsavio.host.AppHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The five-page feature tutorial: paging marks it seen, Next on the last page goes to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void nextThroughAllPagesMarksItSeenAndOpensTheMainScreen() {
        new AppHost();
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.view_pager_tutorial);
        assertFalse(PreferenceHelper.getInstance(tutorial).getHasSeenNewTutorial());
        tutorial.findViewById(R.id.btn_next).performClick();
        assertTrue(PreferenceHelper.getInstance(tutorial).getHasSeenNewTutorial());
        tutorial.findViewById(R.id.btn_previous).performClick();
        assertEquals(1, pager.getCurrentItem());
        for (int i = 1; i < 4; i++) {
            tutorial.findViewById(R.id.btn_next).performClick();
        }
        assertEquals(4, pager.getCurrentItem());
        assertEquals(null, shadowOf(tutorial).getNextStartedActivity());
        tutorial.findViewById(R.id.btn_next).performClick();
        Intent main = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(TMPWPMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
