/*
 * Mutable holder for an ordered string-to-string map carried as an event; the setter returns this
 * so calls chain.
 */
package com.pelsavio.vpn.event;

import java.util.LinkedHashMap;

public class DownDCGateway {
    LinkedHashMap<String, String> mDcGwMap = null;

    public LinkedHashMap<String, String> getDcGwMap() {
        return mDcGwMap;
    }

    public DownDCGateway setDcGwMap(LinkedHashMap<String, String> gwMap) {
        mDcGwMap = gwMap;
        return this;
    }
}
