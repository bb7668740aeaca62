package com.pelsavio.service;

/**
 * Gets an Omega access token and then runs the named job, which reports on
 * GenerateAccessTokenRequest.succ / .erro (a sign-in: credential, then trial licence sign-in,
 * ending with the LicenseInformation).
 */
public class GenerateAccessTokenRequest extends OmegaManagerRequest {

    public GenerateAccessTokenRequest(Object[] arguments) {
        super(arguments, "com.pelsavio.start.GenerateAccessTokenRequest", "com.pelsavio.GenerateAccessTokenRequest.succ",
                "com.pelsavio.GenerateAccessTokenRequest.erro");
        innerErrorAction = null;
    }

    @Override
    protected void routeInnerJob(NetworkBaseJob job) {
        job.onSuccessIntentAction = onSuccessIntentAction;
        job.onErrorIntentAction = onErrorIntentAction;
    }
}
