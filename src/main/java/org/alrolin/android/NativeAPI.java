package org.alrolin.android;

import android.os.Build;
import android.os.Process;

/**
 * Facts about the running process that the native OpenVPN binary depends on.
 */
public class NativeAPI {
    /**
     * The ABI the process runs as (e.g. "arm64-v8a"), which names the OpenVPN binary to run.
     */
    public static String getTargetArchABI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS[0] : Build.SUPPORTED_32_BIT_ABIS[0];
        }
        return Build.SUPPORTED_ABIS[0];
    }
}
