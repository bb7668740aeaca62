/*
 * Thin static pass-throughs to platform calls: creating a Notification.Builder bound to a channel
 * id, creating a NotificationChannel, reading a color resource from one of two services, calling
 * the three-argument startForeground on one of three services, and creating an empty ArraySet. No
 * state is held, so the methods can be called in any order.
 */
package com.pelsavio.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.util.ArraySet;

import com.pelsavio.service.TMPWPCheckService;
import com.pelsavio.vpn.cloud.service.WiFiStateService;
import com.pelsavio.wifiprotection.service.TMPWPWiFiService;

/**
 * Wrappers around notification, color and foreground service APIs that are only
 * available on newer versions of Android.
 */
public final class NotificationApiHelper {

    public static Notification.Builder createBuilder(Context context, String channel) {
        // The two-argument Builder constructor ties the notification to a channel id; that
        // constructor exists only from Android 8.0 (API 26).
        return new Notification.Builder(context, channel);
    }

    public static int getColor(TMPWPCheckService service, int color) {
        return service.getColor(color);
    }

    public static int getColor(TMPWPWiFiService service, int color) {
        return service.getColor(color);
    }

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void noOp() {
        return;
    }

    public static void noOpSecond() {
        return;
    }

    /**
     * The overload that takes a foreground service type is available only from Android 10 (API
     * 29); the type value is handed to the service unchanged.
     */
    public static void startForeground(TMPWPCheckService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(WiFiStateService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(TMPWPWiFiService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    /**
     * Returned as a raw type, so callers choose the element type without a cast here.
     */
    public static ArraySet newArraySet() {
        return new ArraySet<>();
    }
}
