/*
 * Runs PortDetectHelper.checkMultiPortsAccessibility on a background thread, using the Context
 * passed as the first execute argument.
 */
package com.pelsavio.vpn.utils;

import android.content.Context;
import android.os.AsyncTask;

public class ThreadTask extends AsyncTask<Object, Integer, Void> {

    @Override
    protected Void doInBackground(Object... objects) {
        PortDetectHelper.checkMultiPortsAccessibility((Context)objects[0]);
        return null;
    }
}
