package com.pelsavio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Registers receivers with the exported flag that Android 13 and later require of receivers
 * registered at run time.
 */
public class BroadcastReceiverHelper {

    /**
     * exported true lets broadcasts from other apps reach the receiver; false limits it to this
     * app and the system.
     */
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver,
                                              IntentFilter filter, boolean exported) {
        ContextCompat.registerReceiver(context, receiver, filter,
                exported ? ContextCompat.RECEIVER_EXPORTED : ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Must be given the same context the receiver was registered on. A receiver that is not
     * registered makes this throw IllegalArgumentException, as Context.unregisterReceiver does.
     */
    public static void unregisterReceiverCompat(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
}
