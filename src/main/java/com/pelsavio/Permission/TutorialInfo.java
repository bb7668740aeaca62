/*
 * Maps a tutorial type code to an array of page specs, each holding a fragment and links to other
 * pages. Codes 0, 5 and 6 all give the same two-page app info tutorial, and every other code gives
 * null.
 */
package com.pelsavio.Permission;

import androidx.fragment.app.Fragment;

public class TutorialInfo {
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static TutorialInfo tutorialInfo;

    public static final int ENABLE_PERMISSION = 0;
    public static final int ENABLE_ACCESSIBILITY = 1;
    public static final int ENABLE_USAGE_ACCESS = 2;
    public static final int ENABLE_ALERT_WINDOW = 3;
    public static final int ENABLE_ALERT_WINDOW_AND_OTHERS = 4;
    public static final int DYNAMIC_CHECK_STRONG_PERMISSION = 5;
    public static final int DYNAMIC_CHECK_TMMS_NOT_WORK = 6;

    public static final String TUTORIAL_TYPE = "TUTORIAL_TYPE";

    public static TutorialInfo getInstance() {
        if (tutorialInfo == null) {
            tutorialInfo = new TutorialInfo();
        }
        return tutorialInfo;
    }

    /**
     * A null type throws NullPointerException when the switch unboxes it, and unmatched codes such
     * as ENABLE_ACCESSIBILITY reach default and return null, so callers must check the result.
     */
    public TutorialSpec[] getTutorialInfoByType(Integer type) {
        switch (type) {

            case ENABLE_PERMISSION:
            case DYNAMIC_CHECK_STRONG_PERMISSION:
            case DYNAMIC_CHECK_TMMS_NOT_WORK:
                return AppInfoSpec();

            default:
                break;
        }
        return null;
    }

    /**
     * Builds new fragments on every call, so each caller gets its own pages. All specs are created
     * before linking so that page 0 can point forward to page 1.
     */
    private TutorialSpec[] AppInfoSpec() {
        Fragment F1 = new AppInfoFragment();
        Fragment F2 = new AppPermissionOffFragment();
        int tutorial_page_count = 2;

        TutorialSpec[] tutorialSpecs = new TutorialSpec[tutorial_page_count];

        for (int i = 0; i < tutorial_page_count; i++) {
            tutorialSpecs[i] = new TutorialSpec();
        }

        tutorialSpecs[0].fragment = F1;
        tutorialSpecs[0].next = tutorialSpecs[1];
        tutorialSpecs[0].prev = null;

        tutorialSpecs[1].fragment = F2;
        tutorialSpecs[1].next = tutorialSpecs[0];
        tutorialSpecs[1].prev = tutorialSpecs[0];

        return tutorialSpecs;
    }
}
