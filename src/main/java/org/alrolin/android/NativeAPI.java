package org.alrolin.android;

import android.os.Build;

/**
 * Facts about the running process that the native OpenVPN binary depends on.
 */
public class NativeAPI {
    /**
     * The ABI the process runs as (e.g. "arm64-v8a"), which names the OpenVPN binary to run.
     */
    public static String getTargetArchABI() {
        return Build.SUPPORTED_ABIS[0];
    }
}
