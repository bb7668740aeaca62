// Stand-in support: the key material of the stand-in servers. At start it makes a real self-signed RSA key
// pair and certificate for 127.0.0.1 with the JDK's keytool (into a temp dir, PKCS12 with a random password).
// The VPN backend stand-in hands it out as the client certificate chain and p12; the HTTPS listener of
// StubServers serves with it, and trustInThisJvm() lets the test JVM's HttpsURLConnection trust it.
package com.pelsavio.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubKeys {
    public static final String ALIAS = "stub";

    public final String password;
    public final byte[] p12;
    public final KeyStore keyStore;
    public final X509Certificate certificate;
    public final PrivateKey privateKey;

    private StubKeys(String password, byte[] p12) throws Exception {
        this.password = password;
        this.p12 = p12;
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.ByteArrayInputStream(p12)) {
            keyStore.load(in, password.toCharArray());
        }
        certificate = (X509Certificate) keyStore.getCertificate(ALIAS);
        privateKey = (PrivateKey) keyStore.getKey(ALIAS, password.toCharArray());
    }

    /** Runs keytool -genkeypair into a temp dir and loads the result. */
    public static StubKeys generate() throws IOException {
        File dir = Files.createTempDirectory("stub-keys").toFile();
        File store = new File(dir, "stub.p12");
        String password = StubHandler.randomHex(12);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=127.0.0.1, O=Stub VPN backend", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        try {
            String output = new String(StubHandler.readAll(process.getInputStream()), "UTF-8");
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            byte[] p12;
            try (FileInputStream in = new FileInputStream(store)) {
                p12 = StubHandler.readAll(in);
            }
            return new StubKeys(password, p12);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot make the stub keys: " + e, e);
        } finally {
            store.delete();
            dir.delete();
        }
    }

    public String certificatePem() {
        try {
            return pem("CERTIFICATE", certificate.getEncoded());
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The private key as PKCS#8 PEM. */
    public String privateKeyPem() {
        return pem("PRIVATE KEY", privateKey.getEncoded());
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /** The server side TLS context of the HTTPS listener. */
    public SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Makes HttpsURLConnection in this JVM trust the stand-in certificate (and only it). */
    public void trustInThisJvm() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry(ALIAS, certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
