package com.pelsavio.vpn.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers over HttpURLConnection. Errors are logged and swallowed, so callers only see
 * failure through empty or default fields in what is returned.
 */
public class TMHttpClient {
    private static final String TAG = "TmHttpClient";
    private static final int READ_BUFFER_SIZE = (16 * 1024);

    enum ContentType {
        STRING,
        BYTES
    }

    /**
     * Result of a GET. message or bytes is filled only for status 200, depending on the content
     * type. statusCode stays 0 when the request fails before a response. responseHeaders holds at
     * most Last-Modified and x-amz-meta-sign.
     */
    public static class ResponseData {
        public String message = null;
        public byte[] bytes = null;
        public int statusCode;
        public HashMap<String, String> responseHeaders = new HashMap<String, String>();
    }


    /**
     * Send http get request
     */
    private static ResponseData httpGet(String url, HashMap<String, String> params, int timeout, ContentType type) {

        Log.d(TAG, "HTTP Get" + " url: " + url + " request timeout : " + timeout);

        // Returned on every path, including exceptions, so callers never receive null.
        ResponseData data = new ResponseData();
        HttpURLConnection connection = null;
        try {
            //create a url object.
            URL mUrl = new URL(url);
            //creates a urlconnection object
            connection = (HttpURLConnection) mUrl.openConnection();
            connection.setUseCaches(false);
            //use setDoInput and setDoOutput to true if you ar using POST, PUT
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("GET");
            // getResponseCode sends the request; the second call below returns the cached code
            // without another round trip.
            data.statusCode = connection.getResponseCode();

            //only read the body if the status code is 200
            int statusCode = connection.getResponseCode();
            Log.d(TAG, "http response code: " + statusCode);

            if (statusCode == 200) {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                // The status line is listed under a null key, hence the null check. Keys are
                // compared case-sensitively, and only the first value of each header is kept.
                Iterator<Map.Entry<String, List<String>>> iterator= connection.getHeaderFields().entrySet().iterator();
                while(iterator.hasNext()){
                    Map.Entry<String, List<String>> entry = iterator.next();
                    String key = entry.getKey();
                    Log.d(TAG, "key:"+key);
                    if(key != null){
                        if(entry.getKey().equals("Last-Modified")){
                            data.responseHeaders.put("Last-Modified", entry.getValue().get(0));
                        }else if(entry.getKey().equals("x-amz-meta-sign")){
                            data.responseHeaders.put("x-amz-meta-sign", entry.getValue().get(0));
                        }
                    }
                }
                switch (type)
                {
                    case STRING:
                        data.message = convertStreamToString(in);
                        Log.d(TAG, "res: " + data.message);
                        break;
                    case BYTES:
                        data.bytes = convertStreamToByteArray(in);
                        Log.d(TAG, "res: " + data.bytes);
                        if(data.bytes != null){
                            Log.d(TAG, " length:" + data.bytes.length);
                        }
                        break;
                    default:
                        Log.d(TAG, "default !!!");
                        break;
                }

                // The finally block's disconnect runs on every path, including failures before
                // this point.
                in.close();
            }

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            Log.e(TAG, " ex:" + ex.toString());
        } catch (ProtocolException ex) {
            ex.printStackTrace();
            Log.e(TAG, " ex:" + ex.toString());
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(TAG, " ex:" + ex.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, " ex:" + ex.toString());
        } finally {
            //close the url connection
            Log.d(TAG, "disconnect !!!");
            if (connection != null) {
                connection.disconnect();
            }
        }

        return data;

    }

    /**
     * Each byte becomes the char with the same value (0 to 255). On a read error, null is returned,
     * so a partial body is never handed back as complete.
     */
    private static String convertStreamToString(InputStream is) {

        StringBuilder sb = new StringBuilder();
        try {
            int i = is.read();
            while(i != -1) {
                sb.append((char) i);
                i = is.read();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }

    /**
     * Copies the stream in 16 KiB chunks. On any error, null is returned, so a partial body is
     * never handed back as complete.
     */
    private static byte[] convertStreamToByteArray(InputStream is) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        int readSize;
        try {
            while ((readSize = is.read(buffer, 0, READ_BUFFER_SIZE)) != -1) {
                bos.write(buffer, 0, readSize);
            }
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bos.toByteArray();
    }

    /**
     * Use get method to get the string.
     */
    public static ResponseData httpGet(String url, HashMap<String, String> params, int timeout) {
        return httpGet(url, params, timeout, ContentType.STRING);
    }

    /**
     * Use get method to get the bytes array.
     */
    public static ResponseData httpGetBytes(String url, HashMap<String, String> params, int timeout) {
        return httpGet(url, params, timeout, ContentType.BYTES);
    }

    /**
     * Posts the params as a form body. Always returns false.
     */
    public static boolean httpPost(String path, ArrayList<HashMap<String, String>> params) {

        // Http post
        HttpURLConnection connection = null;
        try {
            //create a url object.
            URL mUrl = new URL(path);
            //creates a urlconnection object
            connection = (HttpURLConnection) mUrl.openConnection();
            Log.d(TAG, "open connection");
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(5 * 1000);

            // set output body and
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            // Start to build params
            StringBuilder str = new StringBuilder();
            // Pairs are URL-encoded as UTF-8. Maps keep list order, but entries inside
            // one HashMap come out in hash order.
            for (HashMap<String, String> param : params) {
                for (HashMap.Entry<String, String> entry : param.entrySet()) {
                    str.append(URLEncoder.encode(entry.getKey().toString(), "UTF-8") + "="
                            + URLEncoder.encode(entry.getValue().toString(), "UTF-8") + "&");
                }
            }
            // drop the trailing "&"
            String strParams = str.length() > 0 ? str.substring(0, str.length() - 1) : "";

            // Set body, here we use fixed-length streaming mode
            int postLentgh = strParams.getBytes().length;
            // The length is the byte count in the platform default charset, which is the charset
            // PrintWriter uses below. The written body must match it exactly.
            connection.setFixedLengthStreamingMode(postLentgh);

            // Wrting params
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(strParams);
            out.flush();
            out.close();
            Log.d(TAG, "http response code: " + connection.getResponseCode());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The response is not returned, so the caller cannot tell whether the POST succeeded.
        return false;
    }
}
