/*
 * Keeps the POST job's body, signing and response handling and changes only the request object,
 * because Apache's standard HttpDelete cannot carry a body.
 */
package com.pelsavio.service;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * HTTPOmegaPostJob sent as DELETE with its JSON body.
 */
public abstract class HTTPOmegaDeleteJob extends HTTPOmegaPostJob {

    public HTTPOmegaDeleteJob(Boolean isRetryWhenPossible, Boolean isAllowRetry, Boolean cancelOnClose, String startJobIntentAction,
            String onSuccessIntentAction, String onErrorIntentAction, String url, String jobID) {
        super(isRetryWhenPossible, isAllowRetry, cancelOnClose, startJobIntentAction, onSuccessIntentAction, onErrorIntentAction, url, jobID);
    }

    /**
     * Runs from the base constructor, before this subclass's fields exist, so it may use only the
     * url.
     */
    @Override
    protected HttpEntityEnclosingRequestBase newRequest(String url) {
        return new HttpDeleteWithBody(url);
    }
}
