package com.pelsavio.vpn.common.data;

/**
 * Product info parsed by VpnInfoParser.
 */
public class VPNProductInfo {
    public String URL;
    public boolean isEnabled;
}
