/*
 * One tutorial page: the fragment shown and its neighbouring pages.
 */
package com.pelsavio.Permission;

import androidx.fragment.app.Fragment;

public class TutorialSpec {
    public Fragment fragment;
    public TutorialSpec next;
    public TutorialSpec prev;
}
