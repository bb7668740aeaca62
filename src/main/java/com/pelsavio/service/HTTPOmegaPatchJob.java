/*
 * Adds PATCH to the OkHttp-based GET job: buildRequest takes the subclass's JSON body and attaches
 * it to the shared requestBuilder.
 */
package com.pelsavio.service;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;

/**
 * A signed Omega PATCH: genRequestString sets the URL (setRequest) and headers on requestBuilder
 * and returns the JSON body.
 */
public abstract class HTTPOmegaPatchJob extends HTTPOmegaGetJob {

    public HTTPOmegaPatchJob(Boolean isRetryWhenPossible, Boolean isAllowRetry, Boolean cancelOnClose, String startJobIntentAction,
            String onSuccessIntentAction, String onErrorIntentAction, String url, String jobID) {
        super(isRetryWhenPossible, isAllowRetry, cancelOnClose, startJobIntentAction, onSuccessIntentAction, onErrorIntentAction, url, jobID);
    }

    protected abstract String genRequestString() throws JSONException, ServiceErrorException;

    @Override
    protected Request buildRequest() throws JSONException, ServiceErrorException {
        // genRequestString runs first because it sets the URL and headers on requestBuilder;
        // building before that would miss them.
        String body = genRequestString();
        // Each call builds a new Request from the builder's current state, with the body sent
        // exactly as returned.
        return requestBuilder.patch(RequestBody.create(body, JSON)).build();
    }
}
