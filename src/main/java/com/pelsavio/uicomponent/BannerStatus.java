package com.pelsavio.uicomponent;

/**
 * Which conditions currently ask for the main screen's banner, one bit per index:
 * 0 always-allow location missing, 1 location service off, 2 current server in maintenance,
 * 3 VPN permission missing, 4 no network.
 */
public class BannerStatus {
    private int mStatus = 0;

    public void updateStatus(int index, boolean on) {
        if (on) {
            mStatus |= (1 << index);
        } else {
            mStatus &= ~(1 << index);
        }
    }

    public boolean getStatus(int index) {
        return (mStatus & (1 << index)) != 0;
    }

    /**
     * All flags as a bit mask, e.g. 0x18 for "no network" and "VPN permission missing".
     */
    public int getStatus() {
        return mStatus;
    }

    public boolean isBannerRequired() {
        return mStatus != 0;
    }

    /**
     * True when index 0 or 1 (the location flags) is set.
     */
    public boolean isLocationRelatedRequired() {
        return getStatus(0) || getStatus(1);
    }
}
