// Stand-in for org.strongswan.android.data.VpnType (strongSwan VPN client fork, a device-level engine not served by
// the registry): the kind of VPN profile.
package org.strongswan.android.data;

public enum VpnType {
    IKEV2_CERT
}
