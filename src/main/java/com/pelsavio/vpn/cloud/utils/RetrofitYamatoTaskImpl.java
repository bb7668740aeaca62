/*
 * Wraps the backend's REST endpoints in RxJava Observables and keeps one instance per process,
 * created from the application context. Each public method builds a Retrofit service, passes every
 * Response through body, and reshapes the result. body turns a non-2xx status or an empty body
 * into an ErrorResponse error. Certificate setup must come first: startDownloadCertsChain fetches
 * a certificate key, downloads the bundle, and writes the p12 file and its password, which
 * apiWithCerts later reads for getGatewayList and enableFeature.
 */
package com.pelsavio.vpn.cloud.utils;

import android.content.Context;
import android.util.Base64;

import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.wifiprotection.us.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * REST client of the VPN backend: certificates, data centres, gateways, maintenance, secure DNS
 * and feature updates. The base URL is the yamato_api_url setting. Calls after the certificate
 * download authenticate with the downloaded p12 file. Every Observable runs its request on the io
 * scheduler and delivers on the main thread.
 */
public class RetrofitYamatoTaskImpl {
    private static final String TAG = "RetrofitYamatoTask";

    /**
     * The process-wide instance is created lazily under the class lock in get.
     */
    private static RetrofitYamatoTaskImpl sInstance;

    private final Context context;
    private final String baseUrl;

    /**
     * A reply whose HTTP status is not 2xx.
     */
    public static class ErrorResponse extends Throwable {
        /**
         * The failed reply is kept so callers can read its status code and error body.
         */
        private final Response<?> response;

        public ErrorResponse(Response<?> response) {
            // For a 404 reply the message reads like "HTTP 404 Not Found".
            super("HTTP " + response.code() + " " + response.message());
            this.response = response;
        }

        public Response<?> getResponse() {
            return response;
        }
    }

    public static class DataCenterList {
        public boolean success;
        public String message;
        public List<String> dataCenters = new ArrayList<>();

        public boolean isSuccessful() {
            return success;
        }
    }

    public static class GatewayList {
        public boolean success;
        public String message;
        /**
         * "ovpn" or "wg".
         */
        public String protocol;
        /**
         * Data centre (region code) to gateway host.
         */
        public Map<String, String> gateways;

        public boolean isSuccessful() {
            return success;
        }

        public Map<String, String> getGatewayMap() {
            // A reply without a gateways field gives an empty map, so callers can iterate without
            // a null check.
            return gateways == null ? Collections.emptyMap() : gateways;
        }
    }

    /**
     * This class is only read here; getMaintenanceServerMap unwraps it.
     */
    static class MaintenanceList {
        public Map<String, String> maintenance;
    }

    static class SecureDnsList {
        public List<String> regions;
    }

    /**
     * Paths resolve against baseUrl. Because the methods return Response, a non-2xx reply arrives
     * as a value for body to judge instead of failing the stream inside Retrofit.
     */
    interface YamatoApi {
        @FormUrlEncoded
        @POST("1.0/certificate")
        Observable<Response<String>> requestCertificateKey(@Field("deviceId") String deviceId,
                                                           @Field("accountId") String accountId,
                                                           @Field("osType") String osType,
                                                           @Field("market") String market);

        /**
         * certKey is the CertificateKey from requestCertificateKey's reply and is inserted as the
         * file name.
         */
        @GET("certs/{certKey}.json")
        Observable<Response<String>> downloadCertificate(@Path("certKey") String certKey);

        @GET("1.0/datacenters")
        Observable<Response<DataCenterList>> getDataCenterList();

        @GET("1.0/gateways")
        Observable<Response<GatewayList>> getGatewayList(@Query("deviceId") String deviceId,
                                                         @Query("accountId") String accountId);

        @GET("1.0/maintenance")
        Observable<Response<MaintenanceList>> getMaintenanceList();

        @GET("1.0/securedns")
        Observable<Response<SecureDnsList>> getSecureDnsList();

        @FormUrlEncoded
        @POST("1.0/feature/update")
        Observable<Response<String>> updateFeature(@Field("deviceId") String deviceId,
                                                   @Field("adBlock") String adBlock);
    }

    /**
     * synchronized keeps two threads from building two instances, and storing the application
     * context means the singleton holds no Activity.
     */
    public static synchronized RetrofitYamatoTaskImpl get(Context context) {
        if (sInstance == null) {
            sInstance = new RetrofitYamatoTaskImpl(context.getApplicationContext());
        }
        return sInstance;
    }

    private RetrofitYamatoTaskImpl(Context context) {
        this.context = context;
        // The URL is read once, so a later change to the setting has no effect on this instance.
        this.baseUrl = context.getString(R.string.yamato_api_url);
    }

    private YamatoApi api() {
        // This is called once per public method call.
        return ServiceGenerator.createService(baseUrl, YamatoApi.class);
    }

    /**
     * Client-certificate service, built per call because the p12 file and password change with
     * each certificate download.
     */
    private YamatoApi apiWithCerts() {
        return ServiceGenerator.createServiceWithCerts(baseUrl, YamatoApi.class,
                YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE),
                PreferenceUtils.getCertPwd(context));
    }

    /**
     * Throwing inside map sends ErrorResponse to the subscriber's onError. A 204 or any other 2xx
     * reply without a body counts as a failure too.
     */
    private static <T> T body(Response<T> response) throws ErrorResponse {
        if (!response.isSuccessful() || response.body() == null) {
            throw new ErrorResponse(response);
        }
        return response.body();
    }

    private static <T> Observable<T> onThreads(Observable<T> observable) {
        // subscribeOn starts the request on the io pool, and observeOn moves every emission and
        // error to the main thread.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Asks for a certificate key, downloads the certificate bundle and saves every certificate
     * file. Emits true when all files were saved.
     */
    public Observable<Boolean> startDownloadCertsChain(String deviceId, String accountId, boolean isJP) {
        // The same service instance serves both the key request and the download inside flatMap.
        YamatoApi api = api();
        // "4" is sent as osType, and market is "JP" when isJP is true and "GLOBAL" otherwise.
        return onThreads(api.requestCertificateKey(deviceId, accountId, "4", isJP ? "JP" : "GLOBAL")
                .map(RetrofitYamatoTaskImpl::body)
                .flatMap(keyJson -> {
                    // The key reply nests its fields under "Response". A missing field throws
                    // JSONException, which ends the stream through onError.
                    JSONObject keyObj = new JSONObject(keyJson).getJSONObject("Response");
                    String certKey = keyObj.getString("CertificateKey");
                    String certPwd = keyObj.getString("CertificateCode");
                    // The download starts only after the key reply is parsed, so the two requests
                    // never overlap.
                    return api.downloadCertificate(certKey)
                            .map(RetrofitYamatoTaskImpl::body)
                            .map(certJson -> saveCertificates(certJson, certPwd));
                }));
    }

    private boolean saveCertificates(String certJson, String certPwd) throws Exception {
        JSONObject cert = new JSONObject(certJson);
        // The p12 entry is Base64 text and is decoded to raw bytes before saving, while the other
        // entries are written as text.
        byte[] p12 = Base64.decode(cert.getString("p12").getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        // The credential file holds the gateway and password joined by a colon. For example,
        // gateway vpn1 with password pw gives "vpn1:pw", and with no gateway it gives ":pw".
        String gateway = PreferenceUtils.getCurrentVPNGateway(context);
        // Using & rather than && means all five files are written even after an earlier save
        // returns false. saved is true only if every save succeeded.
        boolean saved = YamatoCertManager.saveYamatoFile(context, cert.getString("CACert"), YamatoCertManager.CERT_TYPE.CA_CERT)
                & YamatoCertManager.saveYamatoFile(context, cert.getString("ClientKey"), YamatoCertManager.CERT_TYPE.CLIENT_KEY)
                & YamatoCertManager.saveYamatoFile(context, cert.getString("ClientCert"), YamatoCertManager.CERT_TYPE.CLIENT_CERT_YAMATO)
                & YamatoCertManager.saveYamatoFile(context, p12, YamatoCertManager.CERT_TYPE.P12_FILE)
                & YamatoCertManager.saveYamatoFile(context, (gateway == null ? "" : gateway) + ":" + certPwd,
                        YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL);
        // The password is stored whatever saved is, and apiWithCerts reads it on the next
        // getGatewayList or enableFeature call.
        PreferenceUtils.setCertPwd(context, certPwd);
        Log.d(TAG, "saveCertificates: " + saved);
        return saved;
    }

    public Observable<DataCenterList> downloadDCList() {
        return onThreads(api().getDataCenterList().map(RetrofitYamatoTaskImpl::body));
    }

    public Observable<GatewayList> getGatewayList(String deviceId, String accountId) {
        // The certificate file and password are read when this method is called, not at
        // subscription, so it should run after startDownloadCertsChain has completed.
        return onThreads(apiWithCerts().getGatewayList(deviceId, accountId).map(RetrofitYamatoTaskImpl::body));
    }

    /**
     * Data centres under maintenance, keyed by region code.
     */
    public Observable<Map<String, String>> getMaintenanceServerMap() {
        // A reply without the maintenance field gives an empty map rather than null.
        return onThreads(api().getMaintenanceList().map(RetrofitYamatoTaskImpl::body)
                .map(list -> list.maintenance == null
                        ? Collections.<String, String>emptyMap() : list.maintenance));
    }

    /**
     * Region codes that support secure DNS.
     */
    public Observable<List<String>> getSecureDnsList() {
        return onThreads(api().getSecureDnsList().map(RetrofitYamatoTaskImpl::body)
                .map(list -> list.regions == null ? Collections.<String>emptyList() : list.regions));
    }

    /**
     * Turns ad blocking on or off for the device. Emits true when the backend answers
     * ReturnCode UPDATE200.
     */
    public Observable<Boolean> enableFeature(String deviceId, boolean enable) {
        // "1" turns the feature on and "0" off. optString yields an empty string when ReturnCode
        // is missing, and that counts as false.
        return onThreads(apiWithCerts().updateFeature(deviceId, enable ? "1" : "0")
                .map(RetrofitYamatoTaskImpl::body)
                .map(result -> "UPDATE200".equals(new JSONObject(result).optString("ReturnCode"))));
    }
}
