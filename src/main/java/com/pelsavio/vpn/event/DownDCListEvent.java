/*
 * Event carrying an ordered string set and a trial flag, with setters that return the same
 * instance for chaining.
 */
package com.pelsavio.vpn.event;

import java.util.LinkedHashSet;

public class DownDCListEvent {
    /**
     * Defaults to true, so an event built without setTrial(false) reports trial.
     */
    boolean mIsTrial = true;
    LinkedHashSet<String> mDCArray = null;

    public LinkedHashSet<String> getDCArray() {
        return mDCArray;
    }

    public DownDCListEvent setDCArray(LinkedHashSet<String> DCSet) {
        mDCArray = DCSet;
        return this;
    }

    public boolean isTrial() {
        return mIsTrial;
    }

    public DownDCListEvent setTrial(boolean isTrial) {
        this.mIsTrial = isTrial;
        return this;
    }

}
