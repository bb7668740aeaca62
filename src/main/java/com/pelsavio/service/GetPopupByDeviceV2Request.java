package com.pelsavio.service;

/**
 * The PMAC popup query started by NetworkJobManager.startGetPmacMessage; it reports like
 * GetPopupByDeviceRequest (GetPopupByDeviceRequest.succ, read by PmacMessageReceiver).
 */
public class GetPopupByDeviceV2Request extends GetPopupByDeviceRequest {

    public GetPopupByDeviceV2Request(Boolean isSync, String transactionId, String jobID) {
        super(isSync, transactionId, jobID);
        startJobIntentAction = "com.pelsavio.start.GetPopupByDeviceV2Request";
    }
}
