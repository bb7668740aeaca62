/*
 * Defines integer codes for the build variants and fixes the active one at compile time to
 * JP_VERSION, which getReleaseType returns.
 */
package com.pelsavio.release;

public class ConsumerReleaseType {
    public static final int GLOBAL_VERSION = 0;
    public static final int JP_VERSION = 1;
    public static final int ISP_GLOBAL_VERSION = 2;
    public static final int ISP_JP_VERSION = 3;
    public static final int ISP_HINET_VERSION = 4;
    public static final int ReleaseType = JP_VERSION;

    public static int getReleaseType(){
        return ReleaseType;
    }
}
