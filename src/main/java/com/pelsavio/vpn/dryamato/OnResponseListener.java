package com.pelsavio.vpn.dryamato;

/**
 * Callback of the server list download.
 */
public interface OnResponseListener {
    void onResponse(String response);

    void onError(int statusCode, String message);
}
