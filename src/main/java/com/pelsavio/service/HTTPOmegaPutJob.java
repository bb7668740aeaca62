/*
 * Makes the Omega POST job go out as an HTTP PUT: the only change is the request factory, which
 * builds an HttpPut for the same URL, so the body, headers and response handling are all
 * inherited.
 */
package com.pelsavio.service;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPut;

/**
 * HTTPOmegaPostJob sent as PUT.
 */
public abstract class HTTPOmegaPutJob extends HTTPOmegaPostJob {

    public HTTPOmegaPutJob(Boolean isRetryWhenPossible, Boolean isAllowRetry, Boolean cancelOnClose, String startJobIntentAction,
            String onSuccessIntentAction, String onErrorIntentAction, String url, String jobID) {
        super(isRetryWhenPossible, isAllowRetry, cancelOnClose, startJobIntentAction, onSuccessIntentAction, onErrorIntentAction, url, jobID);
    }

    @Override
    protected HttpEntityEnclosingRequestBase newRequest(String url) {
        return new HttpPut(url);
    }
}
