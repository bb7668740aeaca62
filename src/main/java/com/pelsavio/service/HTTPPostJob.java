/*
 * Turns a GET job into a JSON POST: the URL is set once at construction, and the body comes from
 * the subclass's genRequestString when the request is built.
 */
package com.pelsavio.service;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;

/**
 * A POST of the JSON that genRequestString returns; the subclass reads the body of a 2xx answer.
 */
public abstract class HTTPPostJob extends HTTPGetJob {

    public interface ExcutionDelegate {
        void beforeExcution();

        void afterExcution();
    }

    public HTTPPostJob(Boolean isRetryWhenPossible, Boolean isAllowRetry, Boolean cancelOnClose, String startJobIntentAction,
            String onSuccessIntentAction, String onErrorIntentAction, String url, String jobID) {
        // The superclass takes no URL, so setRequest must follow the super call to give
        // requestBuilder its target.
        super(isRetryWhenPossible, isAllowRetry, cancelOnClose, startJobIntentAction, onSuccessIntentAction, onErrorIntentAction, jobID);
        setRequest(url);
    }

    protected abstract String genRequestString() throws JSONException, ServiceErrorException;

    @Override
    protected Request buildRequest() throws JSONException, ServiceErrorException {
        // genRequestString runs at build time, and any JSONException or ServiceErrorException it
        // throws leaves buildRequest unsent. The text is sent with the JSON media type, which is
        // application/json with UTF-8.
        return requestBuilder.post(RequestBody.create(genRequestString(), JSON)).build();
    }
}
