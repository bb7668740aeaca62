/*
 * Identifies a WiFi network by SSID and BSSID, and can be serialized or passed through a Parcel,
 * with CREATOR rebuilding it through the Parcel constructor.
 */
package com.pelsavio.vpn.dryamato.wifimanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * SimpleWifiInfo holds the "ssid" and "bssid" of a WiFi network.
 */
public class SimpleWifiInfo implements Serializable,Parcelable{

    public String ssid;
    public String bssid;

    public SimpleWifiInfo(String ssid, String bssid){
        this.ssid = ssid;
        this.bssid = bssid;
    }

    /**
     * Reads ssid then bssid, the same order writeToParcel writes them, so the two must change
     * together.
     */
    public SimpleWifiInfo(Parcel in){
        this.ssid = in.readString();
        this.bssid = in.readString();
    }

    /**
     * Used for Parcelable
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public SimpleWifiInfo createFromParcel(Parcel in) {
            return new SimpleWifiInfo(in);
        }

        @Override
        public SimpleWifiInfo[] newArray(int size) {
            return new SimpleWifiInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(ssid);
        parcel.writeString(bssid);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only ssid, so two entries with the same SSID but different
        // BSSIDs count as the same network in sets and maps.
        return o instanceof SimpleWifiInfo && this.ssid.equals(((SimpleWifiInfo) o).ssid);
    }

    @Override
    public int hashCode() {
        return ssid != null ? ssid.hashCode() : 0;
    }
}
