package com.pelsavio.wifiprotection.event;

/**
 * EventBus event asking the main screen to put the current Wi-Fi on (true) or take it off (false)
 * the VPN always-on list.
 */
public class SetAlwaysOnEvent {
    private boolean isAlwaysOn;

    public SetAlwaysOnEvent setIsAlwaysOn(boolean isAlwaysOn) {
        this.isAlwaysOn = isAlwaysOn;
        return this;
    }

    public boolean getIsAlwaysOn() {
        return isAlwaysOn;
    }
}
