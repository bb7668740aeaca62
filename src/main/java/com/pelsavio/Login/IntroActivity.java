package com.pelsavio.Login;

import com.pelsavio.Tutorial.TutorialActivity;

/**
 * The intro pages after the EULA are the onboarding tutorial, which ends on the main screen.
 */
public class IntroActivity extends TutorialActivity {
}
