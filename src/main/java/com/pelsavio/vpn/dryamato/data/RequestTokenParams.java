package com.pelsavio.vpn.dryamato.data;

/**
 * Form parameters of POST /1.0/token (MU mode). timestamp is in seconds since the epoch.
 */
public class RequestTokenParams {
    public String deviceId;
    public String productType;
    public String accountId;
    public String timezone;
    public String signature;
    public String timestamp;
}
