/*
 * Reports a license enable state for the stored account to a remote license service and tells the
 * caller whether it worked. invokeMaven reads account, device, product and license details from
 * PreferenceHelper on the calling thread into static fields. A new background thread then builds a
 * Cognito-authenticated API Gateway client, posts the license request, waits, and polls the
 * resulting job once. The ReturnCode in the job response decides success, and one of the
 * callback's two methods runs on that background thread. Exceptions along the way end in onFailure
 * rather than reaching the caller.
 */
package com.pelsavio.util;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.regions.Regions;
import com.pelsavio.Login.LicenseRequestModelPID;
import com.pelsavio.mavenserver.clientsdk.MavenslsClient;
import com.pelsavio.mavenserver.clientsdk.model.LicenseResponseModel;
import com.pelsavio.mavenserver.clientsdk.model.LicensejobRequestModel;
import com.pelsavio.mavenserver.clientsdk.model.LicensejobResponseModel;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.wifiprotection.R;

import org.json.JSONObject;

public class MavenInvoker {
    private static final String TAG = "MavenInvoker";

    /**
     * Shared static state: every call overwrites these fields, and the worker thread reads them
     * when it runs, not at the moment invokeMaven was called.
     */
    private static PreferenceHelper mPreHelper;
    private static String accountId = "";
    private static String deviceId = "";
    private static String expireDate = "";
    private static String productId = "";

    /**
     * Both methods are invoked on the worker thread, so any UI work in an implementation has to be
     * posted to the main thread.
     */
    public interface MavenCallback {
        void onSuccess();

        void onFailure();
    }

    public static void invokeMaven(final Context context, final String enableStatus, final MavenCallback callback) {
        mPreHelper = PreferenceHelper.getInstance(context);
        accountId = mPreHelper.account();
        deviceId = mPreHelper.uid();
        productId = mPreHelper.pid();
        expireDate = mPreHelper.licenseStatus().expireDate;
        // bizType is captured as a final local, unlike the other values, so the thread sees
        // exactly the value read by this call.
        final String bizType = mPreHelper.licenseStatus().bizType;
        Log.d(TAG, String.format("invokeMaven: %b accountId: %s deviceId: %s productId: %s expireDate: %s", enableStatus, accountId, deviceId, productId, expireDate));
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                LicensejobResponseModel jobRes = null;

                try {
                    Log.d(TAG, " account:" + accountId + ", deviceId:" + deviceId + ", expireDate:" + expireDate + ", bizType:" + bizType);
                    CognitoCachingCredentialsProvider credentialsProvider;
                    // Release type 1 selects AP_NORTHEAST_1 and any other value US_WEST_2; the
                    // same test is repeated below for the client region, and the two choices have
                    // to stay in step.
                    if (GlobalConstraints.getConsumerReleaseType() == 1)
                        credentialsProvider = new CognitoCachingCredentialsProvider(
                                context,
                                context.getResources().getString(R.string.maven_pool_id),
                                Regions.AP_NORTHEAST_1);
                    else
                        credentialsProvider = new CognitoCachingCredentialsProvider(
                                context,
                                context.getResources().getString(R.string.maven_pool_id),
                                Regions.US_WEST_2);
                    Log.d(TAG, "provider finished");
                    // The client targets the endpoint string resource and signs requests with the
                    // credentials provider built above.
                    ApiClientFactory factory = new ApiClientFactory()
                            .credentialsProvider(credentialsProvider)
                            .endpoint(context.getResources().getString(R.string.maven_endpoint));
                    Log.d(TAG, String.format("InvokeMaven mavenUrl: %s releaseType: %d", context.getResources().getString(R.string.maven_endpoint), GlobalConstraints.getConsumerReleaseType()));
                    if (GlobalConstraints.getConsumerReleaseType() == 1)
                        factory.region(Regions.AP_NORTHEAST_1.getName());
                    else
                        factory.region(Regions.US_WEST_2.getName());
                    Log.d(TAG, "factor finished");
                    MavenslsClient mavenslsClient = factory.build(MavenslsClient.class);
                    LicenseRequestModelPID requestParam = new LicenseRequestModelPID();
                    requestParam.setAccountId(deviceId);
                    requestParam.setDeviceId(deviceId);
                    requestParam.setEnableStatus(enableStatus);
                    requestParam.setLicenseType(bizType);
                    requestParam.setExpirationDate(expireDate);
                    requestParam.setProductId(productId);
                    Log.d(TAG, String.format("InvokeMaven LicenseRequestModelPID setAccountId: %s setDeviceId: %s setEnableStatus: 1, setLicenseType: %s, setExpirationDate: %s, productId: %s", deviceId, deviceId, bizType, expireDate, productId));
                    // The post returns a job id and a job status rather than the final outcome,
                    // which is fetched afterwards by polling that job.
                    LicenseResponseModel res = mavenslsClient.apiV1VpnLicensesPost(requestParam);
                    Log.d(TAG, String.format("%s apiV1VpnLicensesPost res JOBId %s status: %s", context.getResources().getString(R.string.maven_endpoint), res.getJobId(), res.getJobStatus()));
                    // Both the done and updating statuses wait four seconds and then poll the job
                    // once; any other status leaves jobRes null, which ends in onFailure. A null
                    // status throws here and is handled by the outer catch.
                    if (res.getJobStatus().toLowerCase().equals("done")) {
                        try {
                            // An interrupt is only logged, and the poll still follows right away.
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        LicensejobRequestModel jobRequestParam = new LicensejobRequestModel();
                        jobRequestParam.setJobId(res.getJobId());
                        jobRes = mavenslsClient.apiV1VpnLicensejobsPost(jobRequestParam);
                        Log.d(TAG, " done jobRes => status: " + jobRes.getJobStatus() + ", response:" + jobRes.getJobResponse());
                    } else if (res.getJobStatus().toLowerCase().equals("updating")) {
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        LicensejobRequestModel jobRequestParam = new LicensejobRequestModel();
                        jobRequestParam.setJobId(res.getJobId());
                        jobRes = mavenslsClient.apiV1VpnLicensejobsPost(jobRequestParam);
                        Log.d(TAG, "updating jobRes => status: " + jobRes.getJobStatus() + ", response:" + jobRes.getJobResponse());
                    }
                    Log.d(TAG, "API  finished");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d(TAG, "maven failed with error : " + ex.toString());
                    Log.d(TAG, "maven failed with error message : " + ex.getMessage());
                    Log.d(TAG, "maven failed with error localized message : " + ex.getLocalizedMessage());
                }
                // jobRes is null when the status was neither done nor updating, or when an
                // exception occurred before the poll completed.
                if (jobRes != null) {
                    try {
                        String response = jobRes.getJobResponse();
                        JSONObject responseObj = new JSONObject(response);
                        // getString throws when ReturnCode is absent; that case and unparsable
                        // JSON fall to the catch below and leave isSuccess false.
                        String return_code = responseObj.getString("ReturnCode");
                        Log.d(TAG, "LicensejobRequestModel return code: " + return_code);
                        // The test is a case-insensitive substring match, so any value containing
                        // 200 or 201, such as "HTTP 201", counts as success.
                        if (return_code != null && (return_code.toLowerCase().contains("200") || return_code.toLowerCase().contains("201"))) {
                            isSuccess = true;
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
                Log.d(TAG, String.format("invokeMaven run success: %b", Boolean.valueOf(isSuccess)));
                if (isSuccess) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

        }).start();
    }


}
