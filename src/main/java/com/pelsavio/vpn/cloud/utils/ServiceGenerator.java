/*
 * Builds Retrofit service proxies over OkHttp and can send a client certificate from a PKCS#12
 * file during the TLS handshake. Every client starts from getDefaultOkHttpClientBuilder, and
 * retrofit wraps it before the service interface is generated. On the certificate path,
 * initSSLContextWithCerts supplies the key material and getTrustManager supplies the platform
 * trust manager that OkHttp needs beside the socket factory. If either is missing, plain TLS is
 * used.
 */
package com.pelsavio.vpn.cloud.utils;

import android.text.TextUtils;

import com.pelsavio.vpn.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ServiceGenerator {
    private static final String TAG = "ServiceGenerator";

    /**
     * A fresh builder is returned on each call, so callers may override the 25 s connect and 30 s
     * read timeouts without affecting other clients.
     */
    public  static OkHttpClient.Builder getDefaultOkHttpClientBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(25, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
        HttpLoggingInterceptor httpLoggingInterceptor =
                new HttpLoggingInterceptor(new Log.HttpLogger())
                .setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(
                httpLoggingInterceptor);
        return builder;
    }

    /**
     * Scalars is registered before Gson because Retrofit tries converters in order. String bodies
     * are therefore handled as plain text, and everything else goes to Gson.
     */
    private static Retrofit retrofit(String baseUrl, OkHttpClient okHttpClient) {
        return new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();
    }

    /**
     * Returns null for an empty path or password, or for a missing file. One password unlocks both
     * the PKCS#12 store and its private key. Passing null trust managers leaves server
     * verification to the platform default. Failures are logged, not thrown.
     */
    public static SSLContext initSSLContextWithCerts(String certPath, String certPassword) {
        if (TextUtils.isEmpty(certPath) || TextUtils.isEmpty(certPassword)) return null;
        File f = new File(certPath);
        if (!f.exists()) return null;
        SSLContext sslContext = null;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(certPath)) {
                ks.load(in, certPassword.toCharArray());
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(ks, certPassword.toCharArray());
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        return sslContext;
    }

    public static <S> S createService(String baseUrl, Class<S> serviceClass) {
        OkHttpClient okHttpClient = getDefaultOkHttpClientBuilder().build();
        Retrofit retrofit = retrofit(baseUrl, okHttpClient);
        return retrofit.create(serviceClass);
    }

    public static <S> S createServiceWithCerts(String baseUrl, Class<S> serviceClass, String certPath, String certPassword) {
        // These setters replace the defaults, giving 10 s connect and 15 s read timeouts.
        OkHttpClient.Builder builder = getDefaultOkHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS);
        SSLContext context = initSSLContextWithCerts(certPath, certPassword);
        X509TrustManager trustManager = getTrustManager();
        // Without both pieces, the client is built with no client certificate and requests still
        // go out over default TLS.
        if (context != null && trustManager != null) {
            builder.sslSocketFactory(context.getSocketFactory(), trustManager);
        }
        return createService(baseUrl, serviceClass, builder.build());
    }

    // Platform default trust manager, the same one the SSL context falls back to
    private static X509TrustManager getTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    private static <S> S createService(String baseUrl, Class<S> serviceClass, OkHttpClient client) {
        Retrofit retrofit = retrofit(baseUrl, client);
        return retrofit.create(serviceClass);
    }
}
