package com.pelsavio.vpn.dryamato.data;

/**
 * A cloud VPN profile: the gateway, the server that issues its certificates, and the values sent
 * when they are downloaded.
 */
public class YamatoVPNProfile {
    private String gateway;

    /**
     * Product type 1 to 10, the key of the product signature table.
     */
    public int productType;
    public boolean isMuMode;
    public String token;
    public String account;
    public String deviceId;
    public String secret;
    public String vpnName;
    public String certServerURL;

    // cloud VPN
    public String region;
    public String cloudType;
    public String certDownloadMessage;

    public YamatoVPNProfile() {
    }

    public YamatoVPNProfile(String vpnName, String gateway, String certServerURL, int productType) {
        this.vpnName = vpnName;
        this.gateway = gateway;
        this.certServerURL = certServerURL;
        this.productType = productType;
    }

    public String getGateway() {
        return gateway;
    }

    @Override
    public String toString() {
        return vpnName + " (" + gateway + ")";
    }
}
