package com.pelsavio.vpn.dryamato.data;

/**
 * Form parameters of POST /1.0/certificate.
 */
public class RequestCertKeyParams {
    public String token;
    public String deviceId;
    public String accountId;
    public String osType;
    public String productType;
}
