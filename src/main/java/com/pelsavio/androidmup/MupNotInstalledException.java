package com.pelsavio.androidmup;

/**
 * Thrown when no MUP launcher package is installed on the device.
 */
public class MupNotInstalledException extends Exception {
    private static final long serialVersionUID = 1L;

    public MupNotInstalledException() {
        super("MUP is not installed");
    }
}
