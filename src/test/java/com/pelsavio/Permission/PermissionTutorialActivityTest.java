/*
 * Runs both permission tutorial activities and checks that each ends by asking the system for the
 * app's own details settings page. settingsAsked takes the next activity started for result from
 * the tutorial's shadow and checks its action and package URI. The newer tutorial is a three-page
 * ViewPager whose last-page button opens settings, and coming back from settings closes it. The
 * older tutorial is launched through showForPermission, hosts a fragment, and has its own button
 * that opens settings.
 */
package com.pelsavio.Permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.pelsavio.host.AppHost;
import com.pelsavio.wifiprotection.us.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The permission tutorials: both end in the app's system settings page. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTutorialActivityTest {

    @Before
    public void setUp() {
        new AppHost();
    }

    private static Intent settingsAsked(Activity tutorial) {
        // Taking the next started-for-result intent consumes it from the shadow's queue, so each
        // call sees only a new start.
        Intent settings = shadowOf(tutorial).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI must be "package:" followed by the tutorial's own package name, so the
        // settings page is this app's.
        assertEquals("package:" + tutorial.getPackageName(), settings.getDataString());
        return settings;
    }

    @Test
    public void locationTutorialsLastStepOpensTheAppSettingsAndReturningCloses() {
        Activity tutorial = Robolectric.setupActivity(NewPermissionTutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.view_pager_tutorial);
        assertEquals(3, pager.getAdapter().getCount());
        // Pages count from 0, so 2 is the last of the three.
        pager.setCurrentItem(2);
        Button go = tutorial.findViewById(R.id.turn_on_now);
        assertEquals(tutorial.getString(R.string.go_to_setting), go.getText().toString());
        go.performClick();
        // Even a canceled result from the settings page finishes the tutorial.
        shadowOf(tutorial).receiveResult(settingsAsked(tutorial), Activity.RESULT_CANCELED, new Intent());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void olderTutorialShowsItsHintPageAndTurnOnNowOpensTheAppSettings() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        // showForPermission only starts an activity from caller. The test takes that intent from
        // the caller's shadow and builds the tutorial from it itself.
        PermissionTutorialActivity.showForPermission(caller, 4);
        Activity tutorial = Robolectric.buildActivity(PermissionTutorialActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        assertNotNull(((FragmentActivity) tutorial).getSupportFragmentManager().findFragmentById(R.id.frag_container));
        tutorial.findViewById(R.id.go_to_enable).performClick();
        settingsAsked(tutorial);
    }
}
