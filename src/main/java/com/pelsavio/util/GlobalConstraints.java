package com.pelsavio.util;

import com.pelsavio.release.ConsumerReleaseType;

/**
 * Build switches, all derived from the release type in ConsumerReleaseType.
 */
public class GlobalConstraints {

    /**
     * One of the ConsumerReleaseType constants: 0 global, 1 JP, 2 to 4 the ISP builds.
     */
    public static int getConsumerReleaseType() {
        return ConsumerReleaseType.getReleaseType();
    }

    /**
     * The Japanese builds: the JP store build and the JP ISP build.
     */
    public static boolean isJPBuild() {
        int type = getConsumerReleaseType();
        return type == ConsumerReleaseType.JP_VERSION || type == ConsumerReleaseType.ISP_JP_VERSION;
    }

    public static boolean isISPVersion() {
        int type = getConsumerReleaseType();
        return type == ConsumerReleaseType.ISP_GLOBAL_VERSION
                || type == ConsumerReleaseType.ISP_JP_VERSION
                || type == ConsumerReleaseType.ISP_HINET_VERSION;
    }

    /**
     * The global build sold through Google Play.
     */
    public static boolean isfromGlobalmarket() {
        return getConsumerReleaseType() == ConsumerReleaseType.GLOBAL_VERSION;
    }

    /**
     * The Japanese build sold through Google Play.
     */
    public static boolean isIsfromjpandroidmarket() {
        return getConsumerReleaseType() == ConsumerReleaseType.JP_VERSION;
    }

    /**
     * The SSS licence packages (JP-SSS, JP-SSSP) are sold in Japan only.
     */
    public static boolean isSupportSSS() {
        return isJPBuild();
    }
}
