package com.pelsavio.proxy.nginx;

/**
 * Callbacks of the native nginx proxy (Nginx), registered before each start or reload.
 */
public interface NginxEventListener {
    /**
     * The proxy started or reloaded.
     */
    void onSuccess();

    void onFailed();

    /**
     * The proxy asks for its configuration files to be written before it reads them.
     */
    void onRequestConfig();

    /**
     * A site could not be proxied; the arguments are the native HTTP response and error.
     */
    void onUnsupportedSite(String url, String nativeHttpResponse, String nativeError, int nativeErrorCode);

    /**
     * Returns the issuer certificate downloaded from caUrl, or null.
     */
    byte[] onRequestCAIssuer(String caUrl);
}
