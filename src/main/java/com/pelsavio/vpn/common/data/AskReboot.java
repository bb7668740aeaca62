package com.pelsavio.vpn.common.data;

/**
 * The "ask later at reboot" state kept by PreferenceUtils.setAskLaterAtReboot.
 */
public class AskReboot {
    public boolean isPopup;
    public String pkgName;
}
