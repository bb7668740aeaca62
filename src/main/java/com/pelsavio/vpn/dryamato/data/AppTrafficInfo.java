package com.pelsavio.vpn.dryamato.data;

import android.content.pm.ApplicationInfo;

import java.io.Serializable;

/**
 * Received bytes of one app. The map of these is written with ObjectOutputStream, so appInfo,
 * which is not serializable, is transient.
 */
public class AppTrafficInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int uid;
    public long dataUsage;
    public String appName;
    public transient ApplicationInfo appInfo;
}
