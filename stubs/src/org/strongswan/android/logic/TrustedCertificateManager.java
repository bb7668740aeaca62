// Stand-in for org.strongswan.android.logic.TrustedCertificateManager (strongSwan VPN client fork, not served by the
// registry): the CA certificates of the device's "AndroidCAStore" key store, split into system ("system:" aliases)
// and user-installed ("user:" aliases). Where that store does not exist (a JVM host), the system certificates are
// the platform trust manager's accepted issuers and there are no user certificates.
package org.strongswan.android.logic;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustedCertificateManager {
    private static final String TAG = "TrustedCertificateManager";
    private static TrustedCertificateManager instance;

    private Hashtable<String, X509Certificate> systemCerts = new Hashtable<>();
    private Hashtable<String, X509Certificate> userCerts = new Hashtable<>();
    private boolean loaded;

    public static synchronized TrustedCertificateManager getInstance() {
        if (instance == null) {
            instance = new TrustedCertificateManager();
        }
        return instance;
    }

    public synchronized TrustedCertificateManager load() {
        Hashtable<String, X509Certificate> system = new Hashtable<>();
        Hashtable<String, X509Certificate> user = new Hashtable<>();
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = store.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    (alias.startsWith("user:") ? user : system).put(alias, (X509Certificate) cert);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "AndroidCAStore not available (" + e + "), using the platform trust manager");
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        for (X509Certificate cert : ((X509TrustManager) manager).getAcceptedIssuers()) {
                            // These keys are "system:" plus the subject name, unlike
                            // AndroidCAStore aliases, which are built from a hash of the subject,
                            // so keys from this path never match a device alias.
                            system.put("system:" + cert.getSubjectX500Principal().getName(), cert);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "loading CA certificates failed", ex);
            }
        }
        systemCerts = system;
        userCerts = user;
        loaded = true;
        return this;
    }

    public synchronized Hashtable<String, X509Certificate> getSystemCACertificates() {
        if (!loaded) {
            load();
        }
        return new Hashtable<>(systemCerts);
    }

    /** reload: read the key store again first. */
    public synchronized Hashtable<String, X509Certificate> getUserCACertificates(boolean reload) {
        if (reload || !loaded) {
            load();
        }
        return new Hashtable<>(userCerts);
    }
}
