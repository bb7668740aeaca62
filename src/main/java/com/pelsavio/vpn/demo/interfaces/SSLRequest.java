/*
 * Declares blocking GET and POST calls that return the response as a String, plus asynchronous
 * variants that hand it to a YamatoAPICallback instead. Every call names the PKCS12 file and its
 * password.
 */
package com.pelsavio.vpn.demo.interfaces;

import java.util.ArrayList;
import java.util.Map;

/**
 * HTTPS requests authenticated with a PKCS12 client certificate.
 */
public interface SSLRequest {

    /**
     * Receives the response text of an asynchronous call.
     */
    interface YamatoAPICallback {
        void YamatoAPIResult(String response);
    }

    String doGetRequest(String endPoint, ArrayList<Map<String, String>> paramsList,
                        String p12FileName, String p12Password);

    String doPostRequest(String endPoint, ArrayList<Map<String, String>> paramsList,
                         String p12FileName, String p12Password);

    void doAsyncPostRequest(String endPoint, ArrayList<Map<String, String>> paramsList,
                            String p12FileName, String p12Password, YamatoAPICallback cb);

    void doAsyncGetRequest(String endPoint, ArrayList<Map<String, String>> paramsList,
                           String p12FileName, String p12Password, YamatoAPICallback cb);
}
