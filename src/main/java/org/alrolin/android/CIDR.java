package org.alrolin.android;

import java.util.Locale;

public class CIDR {

	public int m_len = 0;
    public String m_ip;

	public CIDR(String ip, String netmask) {
		
		m_ip = ip;

	    long netmaskLong = toLong(netmask);
	    /* Add a 33rd bit so that the loop terminates */
	    netmaskLong += 1L << 32;
	    int w = 0;
	    while ((netmaskLong & 1L) == 0) {
	    	w++;
	    	netmaskLong = netmaskLong >> 1;
	    }
	    /* The remaining bits must all be ones, otherwise assume /32 */
	    if(netmaskLong != (0x1ffffffffL >> w)) 
	    	m_len = 32;
	    else
	    	m_len = 32 - w;		
	}

	public CIDR(String ip, int cidr) {
		m_len = cidr;
		m_ip = ip;
	}
	
	public String toString() {
		return String.format(Locale.ENGLISH, "%s/%d",m_ip, m_len);
	}
	
	public void normalize() {
		
		long ip_long = toLong(m_ip);
		/* Generate an all-bits netmask with last masklen bit zero */
		long netmask = 0xffffffffL << (32-m_len);
		
		/* Calculate the network IP */
		long netw = ip_long & netmask;

    	if(netw != ip_long) {
    		int[] octets = new int[4];
    		octets[0] = (int) ((netw & 0xff000000) >> 24);
    		octets[1] = (int) ((netw & 0xff0000) >> 16);
    		octets[2] = (int) ((netw & 0xff00) >> 8);
    		octets[3] = (int) (netw & 0xff);
    		
    	    m_ip = String.format(Locale.US, "%d.%d.%d.%d", octets[0],octets[1],octets[2],octets[3]);
    	}   
	
	}
	
	/**
	 * Expects four dotted decimal parts. Fewer parts or non-numeric parts throw, and values are
	 * not range-checked.
	 */
	public static long toLong(String ipStr) {
		String[] ipParts = ipStr.split("\\.");
		long ip = (Long.parseLong(ipParts[0]) << 24) +
		          (Long.parseLong(ipParts[1]) << 16) +
		          (Long.parseLong(ipParts[2]) << 8) + 
		          Long.parseLong(ipParts[3]);
		
		return ip;
	}
	
	public long toLong() {
		return toLong(m_ip);
	}
}
