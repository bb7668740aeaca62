/*
 * Holds the string constants for a VPN whitelist policy. They give the policy JSON locations, a
 * built-in fallback policy, the name of the header that carries its signature, and the JSON keys
 * used to read it. In the default policy, "AppPolicy" groups app package names under four named
 * keys, and each package maps to an "action" of "bypass" or "proxy". Beside it sit an empty
 * "Domain" object, "NextCheck" and "Version".
 */
package com.pelsavio.vpn.common.data;

/**
 * Only static constants live here; nothing is computed or mutable.
 */
public class PolicyConstants {
    //Root policy json url
    public static final String URL = "http://127.0.0.1:18080/policy/1.0/android.json";
    //Root policy json url for the beta environment
    public static final String BETA_URL = "http://127.0.0.1:18080/policy/beta/1.0/android.json";

    //Built-in default policy
    public static final String DEFAULT_POLICY = "{" +
            "\"Domain\": {}," +
            "\"AppPolicy\": {" +
            		"\"Global\": {\"com.whatsapp\": {\"action\": \"bypass\"}, \"com.google.android.youtube\": {\"action\": \"bypass\"}, \"com.facebook.orca\": {\"action\": \"bypass\"}, \"jp.naver.line.android\": {\"action\": \"bypass\"}}, " +
            		"\"DirectPass\": {\"com.android.chrome\" : { \"action\": \"proxy\" },\"com.android.browser\" : { \"action\": \"proxy\" }}," +
            		"\"TMMS\": {\"com.android.vending\" : { \"action\": \"proxy\" },\"com.android.providers.media\" : { \"action\": \"proxy\" }}," +
  				"\"Ehime\": {\"tv.abema\" : { \"action\": \"bypass\" }," +
  							"\"jp.nicovideo.android\" : { \"action\": \"bypass\" }, " +
        						"\"jp.co.granks.clipbox4Gp\" : { \"action\": \"bypass\" }," +
        						"\"jp.co.nttdocomo.videostoresc\" : { \"action\": \"bypass\" }," +
        						"\"jp.co.yahoo.gyao.android.app\" : { \"action\": \"bypass\" }," +
        						"\"com.linecorp.linelive\" : { \"action\": \"bypass\" }," +
        						"\"jp.hamitv.hamiand1\" : { \"action\": \"bypass\" }," +
        						"\"jp.linecorp.linemusic.android\" : { \"action\": \"bypass\" }," +
        						"\"com.mobirocket.musictubee2\" : { \"action\": \"bypass\" }}" +
            	"}," +
  		"\"NextCheck\": 86400," +
  			"\"Version\": 1000001" +
          "}";
    
    //Header name carrying the policy signature
    public static final String WHITE_LIST_PROTECT_SIGN_KEY = "x-amz-meta-sign";
  //Whitelist policy keys
    public static final String WHITE_LIST_POLICY_KEY_DOMAIN_POLICY = "Domain";
    /**
     * Its value is an object keyed by group names, namely the Global, DirectPass, TMMS and Ehime
     * keys below. Each group maps package names to action objects, as DEFAULT_POLICY shows.
     */
    public static final String WHITE_LIST_POLICY_KEY_APP_POLICY = "AppPolicy";
    public static final String WHITE_LIST_POLICY_KEY_GLOBAL = "Global";
    public static final String WHITE_LIST_POLICY_KEY_DP = "DirectPass";
    public static final String WHITE_LIST_POLICY_KEY_TMMS = "TMMS";
    public static final String WHITE_LIST_POLICY_KEY_EHIME = "Ehime";
    /**
     * DEFAULT_POLICY has no "Device" entry, so code reading the built-in policy finds this key
     * absent.
     */
    public static final String WHITE_LIST_POLICY_KEY_DEVICE_POLICY = "Device";
    /**
     * This key sits at the top level beside Domain and AppPolicy; DEFAULT_POLICY carries 1000001.
     */
    public static final String WHITE_LIST_POLICY_KEY_VERSION = "Version";
    
}
