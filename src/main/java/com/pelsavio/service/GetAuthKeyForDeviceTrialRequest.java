package com.pelsavio.service;

/**
 * The sign-in without an account: arguments {isUI, device account, device password, Boolean,
 * jobID}; the device credentials sign in as GenerateAccessTokenRequest does for a user, and the
 * result is reported on GetAuthKeyForDeviceTrialRequest.succ / .erro.
 */
public class GetAuthKeyForDeviceTrialRequest extends GenerateAccessTokenRequest {

    public GetAuthKeyForDeviceTrialRequest(Object[] a) {
        super(new Object[]{a[0], "com.pelsavio.start.CreateCredentialWithoutTokenRequest", a[1], a[2], a[a.length - 1]});
        startJobIntentAction = "com.pelsavio.start.GetAuthKeyForDeviceTrialRequest";
        onSuccessIntentAction = "com.pelsavio.GetAuthKeyForDeviceTrialRequest.succ";
        onErrorIntentAction = "com.pelsavio.GetAuthKeyForDeviceTrialRequest.erro";
    }
}
