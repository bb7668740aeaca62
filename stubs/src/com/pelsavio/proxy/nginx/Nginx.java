// Stand-in for com.pelsavio.proxy.nginx.Nginx, the JNI wrapper of the native nginx proxy engine (a device-level
// engine, not rebuilt). It runs no proxy: start asks the listener for the configuration and reports success when
// the configuration file is there; reload and stop change only the state it reports. convertCACert stores each
// PEM certificate in the trusted folder; getRootCA makes a root CA pair as the engine does, a new self-signed CA
// certificate and key made with the JDK's keytool (as the stand-in servers make theirs at start).
package com.pelsavio.proxy.nginx;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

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

    /** 0 when a root CA pair was written: the PEM certificate into certBuffer, its PKCS#8 PEM key into keyBuffer. */
    public static int getRootCA(byte[] certBuffer, int[] certLength, byte[] keyBuffer, int[] keyLength) {
        File dir = null;
        File store = null;
        try {
            dir = Files.createTempDirectory("nginx-rootca").toFile();
            store = new File(dir, "rootca.p12");
            String password = UUID.randomUUID().toString();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "rootca", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=Nginx Root CA, O=Stand-in", "-ext", "bc:c",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                    .redirectErrorStream(true).start();
            InputStream output = process.getInputStream();
            while (output.read() != -1) {
                // keytool's messages
            }
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                Log.e(TAG, "keytool failed: " + process.exitValue());
                return -1;
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(store);
            try {
                keyStore.load(in, password.toCharArray());
            } finally {
                in.close();
            }
            byte[] cert = pem("CERTIFICATE", keyStore.getCertificate("rootca").getEncoded());
            byte[] key = pem("PRIVATE KEY", keyStore.getKey("rootca", password.toCharArray()).getEncoded());
            if (cert.length > certBuffer.length || key.length > keyBuffer.length) {
                return -1;
            }
            System.arraycopy(cert, 0, certBuffer, 0, cert.length);
            certLength[0] = cert.length;
            System.arraycopy(key, 0, keyBuffer, 0, key.length);
            keyLength[0] = key.length;
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "getRootCA failed: " + e);
            return -1;
        } finally {
            if (store != null) {
                store.delete();
            }
            if (dir != null) {
                dir.delete();
            }
        }
    }

    private static byte[] pem(String type, byte[] der) throws IOException {
        return ("-----BEGIN " + type + "-----\n" + Base64.encodeToString(der, Base64.DEFAULT) + "-----END " + type
                + "-----\n").getBytes("UTF-8");
    }
}
