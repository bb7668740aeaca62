package com.pelsavio.vpn.dryamato.data;

import com.pelsavio.vpn.utils.Log;

import java.util.ArrayList;

import org.strongswan.android.data.VpnType;

/**
 * POJO for VPN server information.
 */

public class VpnServer implements java.io.Serializable {
    private static final String TAG = "VpnServer";

    // Data members
    public String location;
    public String mode;
    public String auth_type;
    public ArrayList<EndPoint> end_point;

    /**
     * Get the vpn type.
     *
     * @return Vpn type object to indicate vpn type.
     */
    public VpnType getVpnType() {
        // A null or empty auth_type gives null rather than a type.
        if (auth_type == null || auth_type.isEmpty()) {
            return null;
        }

        if (auth_type.equalsIgnoreCase("ike_v2")) {
            return VpnType.IKEV2_CERT;

        } else {
            Log.e(TAG, "[VpnServer] unhandled vpn type: " + auth_type);
            return VpnType.IKEV2_CERT;
        }
    }

    /**
     * Get the one and only end point.
     *
     * @return End point object for this server
     */
    public EndPoint getEndpoint() {
        // Only the first end point is ever used. A null or empty list gives null.
        if (end_point == null || end_point.isEmpty()) {
            Log.e(TAG, "[getVpnProfile] endPointList is null!");
            return null;
        }

        return end_point.get(0);
    }

    /**
     * Override to show server name.
     *
     * @return Server name
     */
    @Override
    public String toString() {
        // Falls back to Object's default text when there is no end point.
        if (getEndpoint() == null) {
            return super.toString();
        }

        return getEndpoint().name;
    }
}
