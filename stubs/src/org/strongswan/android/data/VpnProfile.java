// Stand-in for org.strongswan.android.data.VpnProfile (strongSwan VPN client fork, not served by the registry): the
// settings of one VPN connection.
package org.strongswan.android.data;

public class VpnProfile {
    private long id = -1;
    private String name;
    private String gateway;
    private String certificateAlias;
    private String username;
    private String password;
    private VpnType vpnType;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getCertificateAlias() {
        return certificateAlias;
    }

    public void setCertificateAlias(String alias) {
        this.certificateAlias = alias;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType type) {
        this.vpnType = type;
    }
}
