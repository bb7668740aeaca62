package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;

/**
 * Common base of the backend API helpers.
 */
public class YamatoBackendHelper {
    protected Context context;

    public YamatoBackendHelper(Context context) {
        this.context = context;
    }
}
