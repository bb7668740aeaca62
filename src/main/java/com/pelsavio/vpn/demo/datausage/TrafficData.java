package com.pelsavio.vpn.demo.datausage;

import java.io.Serializable;

/**
 * Traffic counters of one package, written with Java serialization by TrafficHelper.
 */
public class TrafficData implements Serializable {
    private static final long serialVersionUID = 1L;

    public int uid;
    public long currentTotal;
    public long savedTotal;
    public int traffic_type;
    public String appName;
}
