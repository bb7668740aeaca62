package com.pelsavio.vpn.dryamato.data;

import java.io.Serializable;

/**
 * One end point of a VpnServer: display name and gateway host.
 */
public class EndPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String gateway;
}
