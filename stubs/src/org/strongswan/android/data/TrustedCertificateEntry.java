// Stand-in for org.strongswan.android.data.TrustedCertificateEntry (strongSwan VPN client fork, not served by the
// registry): a trusted CA certificate entry. The code only declares fields of this type.
package org.strongswan.android.data;

public class TrustedCertificateEntry {
}
