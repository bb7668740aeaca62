/*
 * Normalizes a device locale string and maps it onto a small set of language-region codes through
 * a fixed lookup table, falling back to EN-US when the locale is not listed. The String, Context
 * and formatted overloads all rely on one table lookup. The formatted overload only changes the
 * case of the mapped code and swaps its hyphen. A separate check tests whether the default locale,
 * written as language-COUNTRY, is in a reserved set.
 */
package com.pelsavio.util;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LangMapping {
    public static final String Locale_JP = "JA-JP";

    private static final String LAN_SET_APAC = "APAC";
    private static final String LAN_SET_CESSP = "CESSP";
    private static final String LAN_SET_NABU = "NABU";
    private static final String LAN_SET_EMEA = "EMEA";
    private static final String LAN_SET_JP = "JP";
    private static final String LAN_SET_ALL = "ALL";

    /**
     * Case styles for the formatted overload, shown for the mapped code EN-US: UPPER gives EN-US,
     * LOWER gives en-us and LOWER_UPPER gives en-US.
     */
    public enum LangMapFormat {
        UPPER,
        LOWER,
        LOWER_UPPER
    }

    /**
     * Keys are upper-case and hyphen-separated, so input must be normalized to that shape before
     * lookup. Every value is also a key that maps to itself, as in EN-GB → EN-US and EN-US →
     * EN-US, so mapping an already mapped code returns it unchanged.
     */
    public static final Map<String, String> langMap = new HashMap<>();

    static {
        langMap.put("EN-AU", "EN-US");
        langMap.put("EN-BZ", "EN-US");
        langMap.put("EN-CA", "EN-US");
        langMap.put("EN-CB", "EN-US");
        langMap.put("EN-IE", "EN-US");
        langMap.put("EN-JM", "EN-US");
        langMap.put("EN-NZ", "EN-US");
        langMap.put("EN-PH", "EN-US");
        langMap.put("EN-ZA", "EN-US");
        langMap.put("EN-TT", "EN-US");
        langMap.put("EN-GB", "EN-US");
        langMap.put("EN-US", "EN-US");
        langMap.put("EN-ZW", "EN-US");


        langMap.put("JA-JP", "JA-JP");

        langMap.put("FR-FR", "FR-FR");//FR
        langMap.put("FR-BE", "FR-FR");
        langMap.put("FR-LU", "FR-FR");
        langMap.put("FR-CH", "FR-FR");
        langMap.put("FR-MC", "FR-FR");
        langMap.put("FR-CA", "FR-FR");

        langMap.put("ES-US", "ES-ES");//ES
        langMap.put("ES-ES", "ES-ES");
        langMap.put("ES-AR", "ES-ES");
        langMap.put("ES-BO", "ES-ES");
        langMap.put("ES-CL", "ES-ES");
        langMap.put("ES-CO", "ES-ES");
        langMap.put("ES-CR", "ES-ES");
        langMap.put("ES-DO", "ES-ES");
        langMap.put("ES-EC", "ES-ES");
        langMap.put("ES-GT", "ES-ES");
        langMap.put("ES-HN", "ES-ES");
        langMap.put("ES-MX", "ES-ES");
        langMap.put("ES-NI", "ES-ES");
        langMap.put("ES-PA", "ES-ES");
        langMap.put("ES-PE", "ES-ES");
        langMap.put("ES-PR", "ES-ES");
        langMap.put("ES-PY", "ES-ES");
        langMap.put("ES-SV", "ES-ES");
        langMap.put("ES-UY", "ES-ES");
        langMap.put("ES-VE", "ES-ES");


        langMap.put("DE-DE", "DE-DE");//DE
        langMap.put("DE-AT", "DE-DE");
        langMap.put("DE-LI", "DE-DE");
        langMap.put("DE-LU", "DE-DE");
        langMap.put("DE-CH", "DE-DE");

        langMap.put("IT-IT", "IT-IT");
        langMap.put("IT-CH", "IT-IT");

        langMap.put("NL-NL", "NL-NL");//NL
        langMap.put("NL-BE", "NL-NL");

        // Both Portuguese entries resolve to PT-BR, so PT-PT never comes back as a result.
        langMap.put("PT-PT", "PT-BR");//PT
        langMap.put("PT-BR", "PT-BR");

        langMap.put("TR-TR", "TR-TR");

        langMap.put("RU-RU", "RU-RU");//RU
        langMap.put("RU-MO", "RU-RU");

        // Chinese is split by region: SG joins CN here, while HK and MO join TW below.
        langMap.put("ZH-CN", "ZH-CN");//ZH
        langMap.put("ZH-SG", "ZH-CN");

        langMap.put("ZH-HK", "ZH-TW");
        langMap.put("ZH-MO", "ZH-TW");
        langMap.put("ZH-TW", "ZH-TW");

        langMap.put("KO-KR", "KO-KR");

        langMap.put("VI-VN", "VI-VN");
    }

    public static String getMapLang(String localeStr) {
        // Upper-cases the input and turns underscores into hyphens so Locale.toString forms match
        // the keys, e.g. en_gb → EN-GB → EN-US. A bare language such as fr becomes FR, which is
        // not a key, and a script or variant suffix also prevents a match. Unlisted input falls
        // back to EN-US, so the result is never null, but a null argument throws
        // NullPointerException.
        String result = langMap.get(localeStr.toUpperCase().replaceAll("_", "-"));
        return result == null ? "EN-US" : result;
    }

    public static String getMapLang(Context context) {
        return getMapLang(context.getResources().getConfiguration().locale.toString());
    }

    /**
     * Changes the case of the mapped code according to mapFormat, then replaces every hyphen with
     * charReplacer. Trace for de_AT, "_" and LOWER_UPPER: DE-DE → de + -DE = de-DE → de_DE.
     * Because replaceAll reads its replacement with group syntax, a $ or a backslash in
     * charReplacer is interpreted rather than copied.
     */
    public static String getMapLang(String localeStr, String charReplacer, LangMapFormat mapFormat) {
        String result;
        switch (mapFormat) {
            case UPPER:
                result = getMapLang(localeStr).toUpperCase();
                break;
            case LOWER:
                result = getMapLang(localeStr).toLowerCase();
                break;
            case LOWER_UPPER:
                // Splitting at index 2 works because every table value, and the EN-US fallback,
                // starts with a two-letter language code.
                result = getMapLang(localeStr).substring(0, 2).toLowerCase()
                        + getMapLang(localeStr).substring(2).toUpperCase();
                break;
            // Not reached for any enum constant; a null mapFormat makes the switch throw
            // NullPointerException.
            default:
                result = getMapLang(localeStr);
                break;
        }
        return result.replaceAll("-", charReplacer);
    }

    /**
     * Entries use a lower-case language, a hyphen and an upper-case country, the casing that
     * Locale.getLanguage and getCountry return, unlike the all-upper keys of langMap.
     */
    private static final Set<String> RESERVED_COUNTRY_SET = new HashSet<>();

    static {
        // for integrate pwp resource
        RESERVED_COUNTRY_SET.add("en-MY"); // Malaysia
        RESERVED_COUNTRY_SET.add("ms-MY"); // Malaysia
        RESERVED_COUNTRY_SET.add("zh-SG"); // Singapore
        RESERVED_COUNTRY_SET.add("en-SG"); // Singapore
        RESERVED_COUNTRY_SET.add("ms-SG"); // Singapore
        RESERVED_COUNTRY_SET.add("ta-SG"); // Singapore
        RESERVED_COUNTRY_SET.add("en-AU"); // Australia
        RESERVED_COUNTRY_SET.add("en-NZ"); // New Zealand
        RESERVED_COUNTRY_SET.add("en-ZA"); // South Africa
        RESERVED_COUNTRY_SET.add("af-ZA"); // South Africa
        RESERVED_COUNTRY_SET.add("xh-ZA"); // South Africa
        RESERVED_COUNTRY_SET.add("zu-ZA"); // South Africa
        RESERVED_COUNTRY_SET.add("tn-ZA"); // South Africa
        RESERVED_COUNTRY_SET.add("ar-AE"); // United Arab Emirates
        RESERVED_COUNTRY_SET.add("en-AE"); // United Arab Emirates
        RESERVED_COUNTRY_SET.add("as-IN"); // India
        RESERVED_COUNTRY_SET.add("bn-IN"); // India
        RESERVED_COUNTRY_SET.add("en-IN"); // India
        RESERVED_COUNTRY_SET.add("gu-IN"); // India
        RESERVED_COUNTRY_SET.add("hi-IN"); // India
        RESERVED_COUNTRY_SET.add("kn-IN"); // India
        RESERVED_COUNTRY_SET.add("kok-IN"); // India
        RESERVED_COUNTRY_SET.add("ml-IN"); // India
        RESERVED_COUNTRY_SET.add("mr-IN"); // India
        RESERVED_COUNTRY_SET.add("ne-IN"); // India
        RESERVED_COUNTRY_SET.add("or-IN"); // India
        RESERVED_COUNTRY_SET.add("pa-IN"); // India
        RESERVED_COUNTRY_SET.add("ta-IN"); // India
        RESERVED_COUNTRY_SET.add("te-IN"); // India
        RESERVED_COUNTRY_SET.add("ur-IN"); // India
        RESERVED_COUNTRY_SET.add("tr-TR");
        RESERVED_COUNTRY_SET.add("ar-SA");
        RESERVED_COUNTRY_SET.add("ar-IL");
        RESERVED_COUNTRY_SET.add("en-IL");
        RESERVED_COUNTRY_SET.add("iw-IL");
    }

    public static boolean shouldUsePwpRes() {
        Locale currentLocale = Locale.getDefault();

        // Reads the process default locale, not a Context configuration. Example: default locale
        // en_SG builds en-SG and returns true, while a locale without a country builds en- and
        // returns false.
        return RESERVED_COUNTRY_SET.contains(currentLocale.getLanguage() + "-" + currentLocale.getCountry());
    }
}
