package com.pelsavio.service;

/**
 * A GET whose subclass reads only the body of a 2xx answer; any other status is a
 * ServiceErrorException carrying it.
 */
public abstract class HTTPGetJob extends HTTPOmegaGetJob {

    public HTTPGetJob(Boolean isRetryWhenPossible, Boolean isAllowRetry, Boolean cancelOnClose, String startJobIntentAction,
            String onSuccessIntentAction, String onErrorIntentAction, String jobID) {
        super(isRetryWhenPossible, isAllowRetry, cancelOnClose, startJobIntentAction, onSuccessIntentAction, onErrorIntentAction, jobID);
    }

    protected abstract String processResponseBody(String responseBody) throws ResponseDecodingException, ServiceErrorException;

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws ResponseDecodingException, ServiceErrorException {
        if (statusCode < 200 || statusCode >= 300) {
            throw new ServiceErrorException(statusCode);
        }
        return processResponseBody(responseBody);
    }
}
