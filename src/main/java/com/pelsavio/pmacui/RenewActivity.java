package com.pelsavio.pmacui;

import com.pelsavio.wifiprotection.ui.CrossPromotionActivity;

/**
 * The renew page of a PMAC message: the in-app web screen that opens the "go_to_url" extra.
 */
public class RenewActivity extends CrossPromotionActivity {
}
