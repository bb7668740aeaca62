/*
 * Turns request parameter maps into JSON text through org.json, and maps response JSON onto a
 * given class with Gson. Both kinds of parse failure reach the caller as
 * ResponseDecodingException.
 */
package com.pelsavio.service;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelsavio.util.Log;

import java.util.Map;

import org.json.JSONObject;

/**
 * JSON of the PMAC protocol: a request is its parameter map (nested maps and arrays included), a
 * response maps onto the public fields of its class by name.
 */
public class ProtocolJsonParser {
    public static final String TAG = ServiceConfig.makeLogTag(ProtocolJsonParser.class);

    public static String genRequest(Class<?> requestClass, Map<String, Object> params) {
        // JSONObject wraps nested maps and collections recursively. Its constructor copies the
        // map, so the caller may reuse it afterwards.
        String request = new JSONObject(params).toString();
        Log.d(TAG, requestClass.getSimpleName() + " request built");
        return request;
    }

    public static <T> T parseResponse(Class<T> responseClass, String json) throws ResponseDecodingException {
        try {
            T response = new Gson().fromJson(json, responseClass);
            // Gson returns null for empty input, which is treated as a decoding failure rather
            // than returned.
            if (response == null) {
                throw new ResponseDecodingException("empty " + responseClass.getSimpleName());
            }
            return response;
        } catch (JsonParseException e) {
            throw new ResponseDecodingException(e.getMessage());
        }
    }

    /**
     * Gson matches fields to JSON keys by exact name, so the capitalised names must stay as the
     * server spells them. toString leaves out PopupContent.
     */
    public static class GetPopupByDeviceResponse {
        public String responseCode;
        public boolean NeedPopup;
        public String PopupContent;
        public String PopupName;

        @Override
        public String toString() {
            return "GetPopupByDeviceResponse [responseCode=" + responseCode + ", NeedPopup=" + NeedPopup
                    + ", PopupName=" + PopupName + "]";
        }
    }
}
