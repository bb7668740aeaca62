/*
 * Sends HTTPS GET, POST and PUT requests that present a client certificate read from a PKCS12
 * file, and returns the response body as a string. Each request first builds a new TLS context in
 * getInitClientCertSSLContext, which loads the file into one KeyStore shared by all instances. It
 * then configures the connection in getConnection or doPutRequest_getConnection and reads the
 * input stream, or the error stream when a not-found failure occurs. A request returns null when
 * no TLS context can be built, and the exception's text when the exchange fails. The async methods
 * run the blocking calls on a new thread.
 */
package com.pelsavio.vpn.demo.interfaces.impl;

import com.pelsavio.vpn.demo.interfaces.SSLRequest;
import com.pelsavio.vpn.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class YamatoBaseSSLRequest implements SSLRequest {
    /**
     * Created on first use and reloaded from the given file by each request. The class lock in
     * getInitClientCertSSLContext guards the load and the key-manager setup together.
     */
    private static KeyStore keyStore;
    private static final String TAG = YamatoBaseSSLRequest.class.getSimpleName();

    /**
     * Callers append these paths to a domain to form endpoints; they start with a slash, so the
     * domain is expected without a trailing one.
     */
    public static final String API_REGISTER_PATH = "/1.0/product/register";
    public static final String API_UPDATE_PATH = "/1.0/product/update";
    public static final String API_FEATURE_UPDATE_PATH = "/1.0/feature/update";
    public static final String API_PROFILE_TEMPLATE_PATH = "/2.0/profile";
    public static final String API_STATS_PATH = "/1.0/stats";

    /**
     * Builds the TLS context, appends the parameters to the URL as a query string, sends a GET and
     * returns the body with a newline after every line. Returns null if the certificate file or
     * password can't be loaded, and the exception text on any later failure.
     */
    @Override
    public String doGetRequest(final String endPoint, final ArrayList<Map<String, String>> paramsList,
                                final String p12FileName, final String p12Password) {
        HttpURLConnection connection = null;
        SSLContext sslContext = null;
        try {
            sslContext = getInitClientCertSSLContext(p12FileName, p12Password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getInitClientCertSSLContext catches its own failures and returns null, so this check,
        // not the catch above, is what stops a request that has no client certificate.
        if (sslContext == null) {
            Log.e(TAG, "sslContext is null");
            return null;
        }

        try {
            Log.d(TAG, "start SSL handshake");
            // The parameters go in the query string, joined as in a POST body.
            StringBuilder query = new StringBuilder(endPoint);
            if (paramsList != null) {
                for (Map<String, String> map : paramsList) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        query.append(query.indexOf("?") < 0 ? "?" : "&").append(entry.getKey()).append("=").append(entry.getValue());
                    }
                }
            }
            URL url = new URL(query.toString());
            Log.d(TAG, "SSL Req URL: " + url.getHost() + url.getPath());
            // paramsList is passed again here, but the GET branch of getConnection does not use
            // it.
            connection = getConnection(url, YamatoBaseSSLRequest.REQUEST_TYPE.GET,sslContext,paramsList);
            connection.connect();

            Log.d(TAG, "convertStreamToString");
            InputStream in = null;
            // HttpURLConnection reports some error statuses, such as not found, with
            // FileNotFoundException from getInputStream. Reading the error stream then returns the
            // server's error body instead.
            try {
                in = connection.getInputStream();
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
                in = connection.getErrorStream();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sbuilder = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sbuilder.append(line).append("\n");
            }
            String sslRespose = sbuilder.toString();
            Log.d(TAG, "endPoint:"+endPoint+"  ssl response:" + sslRespose);

            return sslRespose;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Creates the shared PKCS12 KeyStore on first use; it holds nothing until
     * getInitClientCertSSLContext loads a file. If creation fails the field stays null, the later
     * load throws, and the context comes back null.
     */
    private void getKeyStore() {
        if (keyStore == null) {
            try {
                Log.d(TAG, "load PKCS12");
                keyStore = KeyStore.getInstance("PKCS12");
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the PKCS12 file with the password into the shared KeyStore and builds key managers
     * from it with the same password. Returns a TLS context with those keys and the platform's
     * default trust. Any failure is logged and yields null.
     */
    private SSLContext getInitClientCertSSLContext(final String p12FileName,
                                             final String p12Password) {
        SSLContext sslContext = null;
        try {
            getKeyStore();
            File crtFile = new File(p12FileName);
            // A missing file and a null password are only logged here. The FileInputStream or
            // toCharArray call below then throws, and the method returns null.
            if (crtFile.exists() == false) {
                Log.d(TAG, "p12 file: " + p12FileName + " is not existing");
            }
            if (p12Password == null) {
                Log.d(TAG, "pwd is null");
            }

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            InputStream certificate = new FileInputStream(p12FileName);
            // Load and key-manager init share one class lock because the KeyStore is shared.
            // Without the lock, another thread could load a different file between these two
            // steps.
            synchronized (YamatoBaseSSLRequest.class) {
                try {
                    keyStore.load(certificate, p12Password.toCharArray());
                } finally {
                    certificate.close();
                }

                keyManagerFactory.init(keyStore, p12Password.toCharArray());
            }
            KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, null, null);//use default trust store.
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        return sslContext;
    }


    /**
     * Sends params unchanged as a form body with the PUT method, and returns the body with its
     * lines joined without separators. params must already be key=value pairs joined by '&'. Null
     * and failure results follow doGetRequest.
     */
    public String doPutRequest(final String endPoint, final String params,
                               final String p12FileName, final String p12Password) {
        HttpURLConnection connection = null;
        SSLContext sslContext = null;
        try {
            sslContext = getInitClientCertSSLContext(p12FileName, p12Password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sslContext == null) {
            Log.e(TAG, "sslContext is null");
            return null;
        }

        try {
            Log.d(TAG, "start SSL handshake");
            URL url = new URL(endPoint);
            Log.d(TAG, "SSL Req URL: " + url.getHost() + url.getPath());
            // Here REQUEST_TYPE.POST selects the PUT branch. Writing the body inside that method
            // already opens the connection, so no connect call follows.
            connection = this.doPutRequest_getConnection(url, YamatoBaseSSLRequest.REQUEST_TYPE.POST,sslContext,params);

            Log.d(TAG, "convertStreamToString");
            InputStream in = null;
            try {
                in = connection.getInputStream();
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
                in = connection.getErrorStream();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sbuilder = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                // Unlike doGetRequest, lines are joined with nothing between them.
                sbuilder.append(line);
            }
            String sslRespose = sbuilder.toString();
            Log.d(TAG, "endPoint:"+endPoint+"  ssl response:" + sslRespose);


            return sslRespose;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the parameter maps as an application/x-www-form-urlencoded body and returns the
     * response with its line breaks removed. Null and failure results follow doGetRequest.
     */
    @Override
    public String doPostRequest(final String endPoint, final ArrayList<Map<String, String>> paramsList,
                                final String p12FileName, final String p12Password) {
        HttpURLConnection connection = null;
        SSLContext sslContext = null;
        try {
            sslContext = getInitClientCertSSLContext(p12FileName, p12Password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sslContext == null) {
            Log.e(TAG, "sslContext is null");
            return null;
        }

        try {
            Log.d(TAG, "start SSL handshake");
            URL url = new URL(endPoint);
            Log.d(TAG, "SSL Req URL: " + url.getHost() + url.getPath());
            connection = getConnection(url, YamatoBaseSSLRequest.REQUEST_TYPE.POST,sslContext,paramsList);
            connection.connect();

            Log.d(TAG, "convertStreamToString");
            InputStream in = null;
            try {
                in = connection.getInputStream();
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
                in = connection.getErrorStream();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sbuilder = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sbuilder.append(line);
            }
            String sslRespose = sbuilder.toString();
            Log.d(TAG, "endPoint:"+endPoint+"  ssl response:" + sslRespose);

            return sslRespose;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens the connection and installs the client-certificate socket factory for HTTPS URLs. Sets
     * 5-second connect and read timeouts, and for POST writes the body before returning.
     * Exceptions are only printed, so the connection returned may be null or only partly set up.
     */
    private HttpURLConnection getConnection(final URL url, REQUEST_TYPE requestType, SSLContext sslContext,final ArrayList<Map<String, String>> paramsList) {

        Log.d(TAG, "getConnection.......");
        HttpURLConnection connection = null;
        HttpsURLConnection httpsURLConnection = null;
        try {
            Log.d(TAG, "start SSL handshake");
            connection = (HttpURLConnection) url.openConnection();
            Log.d(TAG, "open connection");
            // For a plain http URL the custom socket factory is not set, so no client certificate
            // is offered.
            if (connection instanceof HttpsURLConnection) {
                httpsURLConnection = (HttpsURLConnection) connection;
                httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            }

            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            if (requestType == REQUEST_TYPE.POST) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setDoOutput(true);

                StringBuilder stringBuilder = new StringBuilder();
                // POST needs a non-null paramsList. Each entry is written as key=value followed by
                // '&', in the maps' iteration order.
                for (Map<String, String> map : paramsList) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        stringBuilder.append(entry.getKey().toString() + "=" + entry.getValue().toString()).append("&");
                        Log.d(TAG,"key:"+ entry.getKey().toString()+", value:"+entry.getValue().toString() );
                    }
                }
                String str = stringBuilder.toString();
                // drop the trailing '&'
                String params = str.substring(0, str.length() - 1);
                // The length uses the platform default charset, which PrintWriter also uses, so
                // the declared length matches the bytes written. Example: 'a=1&b=2' declares 7
                // bytes.
                connection.setFixedLengthStreamingMode(params.getBytes().length);

                Log.d(TAG, "params output :" + params);
                PrintWriter writer = new PrintWriter(connection.getOutputStream());
                writer.print(params);
                writer.flush();
                writer.close();
            } else {

                connection.setRequestMethod("GET");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connection;
    }
    /**
     * Sets up the connection like getConnection, but writes the caller's string unchanged. The
     * POST type maps to the PUT method, and params must be non-null for it.
     */
    private HttpURLConnection doPutRequest_getConnection(final URL url, REQUEST_TYPE requestType, SSLContext sslContext, String params) {

        Log.d(TAG, "getConnection.......");
        HttpURLConnection connection = null;
        HttpsURLConnection httpsURLConnection = null;
        try {
            Log.d(TAG, "start SSL handshake");
            connection = (HttpURLConnection) url.openConnection();

            Log.d(TAG, "open connection");
            if (connection instanceof HttpsURLConnection) {
                httpsURLConnection = (HttpsURLConnection) connection;
                httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            }

            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoInput(true);
            connection.setUseCaches(false);


            if (requestType == REQUEST_TYPE.POST) {
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setDoOutput(true);

                connection.setFixedLengthStreamingMode(params.getBytes().length);

                Log.d(TAG, "params output :" + params);
                PrintWriter writer = new PrintWriter(connection.getOutputStream());
                writer.print(params);
                writer.flush();
                writer.close();
            } else {

                connection.setRequestMethod("GET");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connection;
    }

    /**
     * Reads the stream line by line with the platform default charset and appends a newline after
     * each line. Closes the stream and returns whatever was read, even if reading failed partway.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG,e.toString());
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG,e.toString());
                e.printStackTrace();
            }
        }
        Log.e(TAG, "Response:" + sb.toString());
        return sb.toString();
    }


    /**
     * Chooses the branch in both connection builders; in doPutRequest_getConnection, POST means
     * PUT.
     */
    public enum REQUEST_TYPE {
        POST,
        GET
    }

    /**
     * Runs doPostRequest on a new thread for each call and hands its result, which may be null or
     * an exception's text, to the callback on that worker thread. A null callback drops the
     * result.
     */
    @Override
    public void doAsyncPostRequest(final String endPoint, final ArrayList<Map<String, String>> paramsList,
                                   final String p12FileName, final String p12Password,final YamatoAPICallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
               String response = doPostRequest(endPoint,paramsList,p12FileName,p12Password);
                if(cb != null) {
                    cb.YamatoAPIResult(response);
                }
            }
        }).start();

    }

    /**
     * GET counterpart of doAsyncPostRequest, with the same threading and result rules.
     */
    @Override
    public void doAsyncGetRequest(final String endPoint, final ArrayList<Map<String, String>> paramsList,
                                  final String p12FileName, final String p12Password,final YamatoAPICallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = doGetRequest(endPoint,paramsList,p12FileName,p12Password);
                if(cb != null) {
                    cb.YamatoAPIResult(response);
                }
            }
        }).start();
    }
}
