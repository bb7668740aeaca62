package com.pelsavio.vpn.dryamato.wifimanager;

import android.net.wifi.ScanResult;

/**
 * YamatoScanResult is the class you should use to deliver the WiFi information to the user.<br>
 * It encapsulates "ScanResult" to make it easier to show the secure type and WiFi connection status of the WiFi.
 */
public class YamatoScanResult {

    public static final int SECURITY_TYPE_OPEN = 0;
    public static final int SECURITY_TYPE_WEP = 1;
    public static final int SECURITY_TYPE_WPA = 2;
    public static final int SECURITY_TYPE_EAP = 3;

    public static final int STATUS_UNCONNECTED = 0;
    public static final int STATUS_CONNECTED = 1;

    private ScanResult scanResult;

    private int connectionStatus;

    public YamatoScanResult(ScanResult scanResult){
        this.scanResult = scanResult;
    }

    public ScanResult getScanResult(){
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult){
        this.scanResult = scanResult;
    }

    public int getConnectionStatus(){
        return this.connectionStatus;
    }

    public void setConnectionStatus(int connectionStatus){
        this.connectionStatus = connectionStatus;
    }

    public int getSecurityType(){
        String authType = this.scanResult.capabilities.toUpperCase();
        if(authType.contains("EAP")) return SECURITY_TYPE_EAP;
        else if (authType.contains("WPA") || authType.contains("WPA2")) return SECURITY_TYPE_WPA;
        else return authType.contains("WEP") ? SECURITY_TYPE_WEP : SECURITY_TYPE_OPEN;
    }

    public boolean isSecure(){
        int authType = this.getSecurityType();
        return authType>=SECURITY_TYPE_WPA;
    }

    @Override
    public String toString(){
        return this.scanResult.SSID;
    }
}
