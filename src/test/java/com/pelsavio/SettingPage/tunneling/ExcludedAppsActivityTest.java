/*
 * Tests the split tunnelling screens: the list of apps that bypass the VPN, the picker of all
 * apps, and the switch that turns the feature on. setUp installs two fake launcher apps that
 * request INTERNET, so the picker has something to list. list() waits for a RecyclerView to reach
 * a minimum item count, then lays it out so that rows exist as child views. row() finds a child by
 * its shown label. The tests check that choices reach PreferenceUtils when an activity pauses, and
 * that edit mode deletes only the checked rows.
 */
package com.pelsavio.SettingPage.tunneling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import android.view.View;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.pelsavio.host.AppHost;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.wifiprotection.us.R;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Split tunnelling: picking apps that bypass the VPN, turning it on, removing apps again. */
@RunWith(RobolectricTestRunner.class)
public class ExcludedAppsActivityTest {

    @Before
    public void setUp() {
        new AppHost();
        install("com.example.chat", "Chat");
        install("com.example.mail", "Mail");
    }

    private static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // The permission is requested with the granted flag, and a MAIN/LAUNCHER activity is
        // registered below, so the package looks like an installed app with network access.
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ShadowPackageManager pm = shadowOf(AppHost.app().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Polls up to 3000 times, sleeping 10 ms each time, for the adapter to load, then measures and
     * lays out at 480 by 1600 pixels; without that layout the RecyclerView has no child views and
     * row() would find nothing.
     */
    private static RecyclerView list(Activity a, int minItems) throws InterruptedException {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        for (int i = 0; i < 3000 && rv.getAdapter().getItemCount() < minItems; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The height spec OR-s the size with EXACTLY, which gives the same value makeMeasureSpec
        // builds for the width.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 1600 | View.MeasureSpec.EXACTLY);
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    /**
     * Only laid-out, shown children are searched, so a row outside the 1600-pixel viewport is not
     * found; the error lists every text visible in the list.
     */
    private static View row(RecyclerView rv, String label) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (AppHost.visibleTexts(rv.getChildAt(i)).contains(label)) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError(label + " not in " + AppHost.visibleTexts(rv));
    }

    @Test
    public void appsPickedInTheListAreExcludedWhenSplitTunnellingIsOn() throws Exception {
        Activity excluded = Robolectric.buildActivity(ExcludedAppsActivity.class).setup().get();
        // With no apps excluded yet, the empty-list label is visible.
        assertEquals(View.VISIBLE, excluded.findViewById(R.id.label_no_item).getVisibility());
        // On the empty list this button leads to the app picker, as the started intent below
        // shows.
        excluded.findViewById(R.id.delete_btn).performClick();
        Intent next = shadowOf(excluded).getNextStartedActivity();
        assertEquals(AllAppsListActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<AllAppsListActivity> all = Robolectric.buildActivity(AllAppsListActivity.class, next).setup();

        // Three items are awaited, one more than the two apps this test installs.
        RecyclerView apps = list(all.get(), 3);
        assertFalse("the wait dialog stays over the list", ShadowDialog.getLatestDialog().isShowing());
        row(apps, "Chat").performClick();
        // Lays out again so the clicked row is rebound and shows its added label.
        apps = list(all.get(), 3);
        assertTrue(AppHost.visibleTexts(row(apps, "Chat")).contains(all.get().getString(R.string.ly_added)));
        // The choice is expected in preferences once the picker pauses.
        all.pause();
        assertEquals(Collections.singleton("com.example.chat"), PreferenceUtils.getExcludedApps(excluded));

        // A fresh excluded-apps screen must show Chat, read back from the stored set.
        ActivityController<ExcludedAppsActivity> again = Robolectric.buildActivity(ExcludedAppsActivity.class).setup();
        row(list(again.get(), 1), "Chat");
        ((SwitchCompat) again.get().findViewById(R.id.switch_tunneling)).setChecked(true);
        again.pause();
        assertTrue(PreferenceUtils.isSplitTunnelingEnabled(again.get()));
    }

    @Test
    public void editModeDeletesOnlyTheCheckedApps() throws Exception {
        // gone.app has no installed package; the count of two below shows that it gets no row.
        PreferenceUtils.setExcludedApps(AppHost.app(), Set.of("com.example.chat", "com.example.mail", "gone.app"));
        Activity excluded = Robolectric.buildActivity(ExcludedAppsActivity.class).setup().get();
        RecyclerView rows = list(excluded, 2);
        assertEquals(2, rows.getAdapter().getItemCount());
        excluded.findViewById(R.id.edit).performClick();
        rows = list(excluded, 2);
        row(rows, "Mail").performClick();
        excluded.findViewById(R.id.delete_btn).performClick();
        assertEquals(Collections.singleton("com.example.chat"), PreferenceUtils.getExcludedApps(excluded));
        // Only Mail was checked, so Chat is left both in the stored set and in the adapter, and
        // gone.app is no longer in the stored set either.
        assertEquals(1, rows.getAdapter().getItemCount());
    }
}
