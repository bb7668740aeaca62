// Stand-in for com.pelsavio.proxy.nginx.Nginx, the JNI wrapper of the native nginx proxy engine (a device-level
// engine, not rebuilt). It runs no proxy: start asks the listener for the configuration and reports success when
// the configuration file is there; reload and stop change only the state it reports. convertCACert stores each
// PEM certificate in the trusted folder; getRootCA cannot make the engine's root CA pair and reports failure.
package com.pelsavio.proxy.nginx;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Nginx {
    private static final String TAG = "Nginx";

    private NginxEventListener listener;
    private String prefix = "";
    private volatile boolean terminated = true;

    public static Nginx create() {
        return new Nginx();
    }

    public String getPrefix() {
        return prefix;
    }

    public void registerListener(NginxEventListener listener) {
        this.listener = listener;
    }

    public void start(final File confLocation, final File prefix) {
        this.prefix = prefix.getAbsolutePath();
        final NginxEventListener startListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                startListener.onRequestConfig();
                if (confLocation.isFile()) {
                    Log.d(TAG, "started (no proxy process) with " + confLocation);
                    terminated = false;
                    startListener.onSuccess();
                } else {
                    Log.e(TAG, "no configuration at " + confLocation);
                    startListener.onFailed();
                }
            }
        }, TAG).start();
    }

    public void reload() {
        final NginxEventListener reloadListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                reloadListener.onRequestConfig();
                if (terminated) {
                    reloadListener.onFailed();
                } else {
                    reloadListener.onSuccess();
                }
            }
        }, TAG).start();
    }

    public void stop(int mode) {
        Log.d(TAG, "stop " + mode);
        terminated = true;
    }

    public boolean isTerminated() {
        return terminated;
    }

    /** Writes the PEM certificate into dir, named after its subject. */
    public static void convertCACert(byte[] pem, String dir) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem));
            String name = String.format("%08x.0", cert.getSubjectX500Principal().hashCode());
            OutputStream out = new FileOutputStream(new File(dir, name));
            try {
                out.write(pem);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "convertCACert failed: " + e);
        }
    }

    /** 0 when a root CA pair was written; the engine that makes it is not here, so always -1. */
    public static int getRootCA(byte[] certBuffer, int[] certLength, byte[] keyBuffer, int[] keyLength) {
        return -1;
    }
}
