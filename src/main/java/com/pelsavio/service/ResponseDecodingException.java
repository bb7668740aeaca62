package com.pelsavio.service;

import org.json.JSONException;

/**
 * A response body that could not be decoded.
 */
public class ResponseDecodingException extends Exception {
    private static final long serialVersionUID = -2405470154387315702L;

    public ResponseDecodingException(JSONException cause) {
        super(cause);
    }

    public ResponseDecodingException(String message) {
        super(message);
    }
}
