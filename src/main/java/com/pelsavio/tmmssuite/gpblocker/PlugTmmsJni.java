/*
 * Inspects URLs reported by the host app, extracts an app package name and version code from
 * Google Play style request paths, and asks a bound remote IGpBlockerService whether to permit or
 * block that app. enablePlug must be called first to store a Context; until then inspectUrl
 * permits everything. inspectUrl binds lazily through connectRemoteServiceSync, which waits on the
 * class monitor until the ServiceConnection callback stores the proxy and calls notifyAll. Failure
 * paths (no Context, a path that cannot be parsed, a failed bind, an exception during the remote
 * call) return ACTION_PERMIT. disablePlug unbinds the service and clears the shared static state.
 */
package com.pelsavio.tmmssuite.gpblocker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.pelsavio.vpn.utils.Log;

import java.util.List;

public class PlugTmmsJni {

    /**
     * The action values are bit flags: permit is 1 and block is 2 (1 << 1). They are compared with
     * the int returned by checkApp.
     */
    public static final int ACTION_PERMIT = 1;
    public static final int ACTION_BLOCK = 1 << 1;

    private static final String ACTION_START_GP_BLCOKER_SERVICE = "com.pelsavio.tmmssuite.consumer.action.START_GP_BLCOKER_SERVICE";

    public static Handler handler = new Handler(Looper.getMainLooper());

    private static final String TAG = "PLUG_TMMS";

    /**
     * Set by enablePlug. A null value means the plug is disabled, and inspectUrl checks this
     * before anything else.
     */
    private static Context sContext;

    /**
     * Set when the service connects and cleared on disconnect or by disablePlug. A non-null value
     * lets connectRemoteServiceSync return without binding.
     */
    private static IGpBlockerService sRemoteService;

    /**
     * Becomes true after bindService succeeds, so that disablePlug knows it must call
     * unbindService.
     */
    private static boolean sBound;

    private static final ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The proxy is stored before notifyAll, so the thread waiting in
            // connectRemoteServiceSync sees a non-null value when it wakes.
            sRemoteService = IGpBlockerService.Stub.asInterface(service);
            synchronized (PlugTmmsJni.class) {
                PlugTmmsJni.class.notifyAll();
            }
        }

        // sBound is left true, so disablePlug still unbinds the connection.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // unexpectedly disconnected -- clean up status
            sRemoteService = null;
        }
    };

    public static void enablePlug(Context context) {
        sContext = context;
        Log.i(TAG, "PLUG TMMS enabled.");
    }

    /**
     * sContext is cleared only when a bind had succeeded; if nothing was bound, the Context stays
     * set and inspectUrl keeps working.
     */
    public static void disablePlug() {
        if (sContext != null && sBound) {
            sContext.unbindService(sConnection);
            sContext = null;
            sBound = false;
        }
        sRemoteService = null;
        Log.i(TAG, "PLUG TMMS disabled.");
    }

    /**
     * host The connected host name path The connected url path ip The ip address connected to
     * return the action from the remote service, or ACTION_PERMIT when it cannot be asked
     */
    public static int inspectUrl(final String host, final String path, final String ip) {
        Log.e("PlugTmmsJni", "host:" + host + " path:" + path + " ip:" + ip );
        if (sContext == null) {
            Log.e("PlugTmmsJni", "[ERROR] TMMS PLUG not enabled");
            return ACTION_PERMIT;
        }

        // First try the query parameters of the path
        String versionStr = null;
        String pkgName = null;
        try{
            // Query parameters are read only from hierarchical URIs. Any parsing exception is
            // printed, and both values stay null, which sends control to the path-splitting branch
            // below.
            Uri uri = Uri.parse(path);
            if (uri != null && uri.isHierarchical()) {
                pkgName = uri.getQueryParameter("packageName");
                versionStr = uri.getQueryParameter("versionCode");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // Path with query, e.g.: /detail?packageName=com.facebook.orca&versionCode=107915418
        Log.d("PlugTmmsJni", "inspectUrl method1, pkgname : " + pkgName + ", version : " + versionStr);
        if(TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(versionStr)) {
            // Otherwise the package name and version are the 5th and 6th path segments
            String[] pathArray = path.split("/");
            // Paths with fewer than six elements after splitting cannot hold both values, so the
            // request is permitted.
            if (pathArray.length < 6) {
                Log.e("PlugTmmsJni", "[ERROR]  length < 6");
                return ACTION_PERMIT; // just ignore abnormal request
            }
            // Splitting "/a/b/c/pkg/123?x=1" on "/" gives ["", "a", "b", "c", "pkg", "123?x=1"].
            // The leading empty element from the first slash is why indexes 4 and 5 hold the
            // package and version, and the query suffix is cut below to leave "123".
            pkgName = pathArray[4];
            versionStr = pathArray[5];
            if(versionStr.indexOf("?") > 0)
                versionStr = versionStr.substring(0, versionStr.indexOf("?"));
            Log.d("PlugTmmsJni", "inspectUrl method2, pkgname : " + pkgName + ", version : " + versionStr);
        }

        // Runs before the emptiness check, so it can also fire for empty values; sContext is known
        // to be non-null at this point.
        sendTestingAPPNotification(pkgName, versionStr, ip);

        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(versionStr)) {
            // connect remote service synchronously, with a timeout
            if (connectRemoteServiceSync(120000)) {
                try {
                    Log.e("PlugTmmsJni", "checkPkgName:" + pkgName + " versionStr:" + versionStr);
                    // Integer.valueOf throws NumberFormatException on a non-numeric version. That
                    // exception, a RemoteException or any other exception falls into the catch
                    // below and yields ACTION_PERMIT.
                    return sRemoteService.checkApp(pkgName, Integer.valueOf(versionStr));
                } catch (Exception e) {
                    return ACTION_PERMIT;
                }
            }
            Log.e("PlugTmmsJni", "cannot connect remote service");
            return ACTION_PERMIT;
        } else {
            Log.e("PlugTmmsJni", "[ERROR] abnormal request, just ignore");
            return ACTION_PERMIT;
        }
    }

    /**
     * Holds the class lock for the whole check-and-bind. wait releases that lock so
     * onServiceConnected can enter its own synchronized block and notify. The timeout is in
     * milliseconds (120000 from inspectUrl is two minutes). After a timeout or an interrupt the
     * method returns false, and the next call tries to bind again.
     */
    private static boolean connectRemoteServiceSync(long timeout) {
        synchronized (PlugTmmsJni.class) {
            if (sRemoteService == null) {
                boolean result = false;
                try {
                    // Null means zero or several services matched the action; the method returns
                    // without binding.
                    Intent serviceIntent = createExplicitFromImplicitIntent(sContext, new Intent(ACTION_START_GP_BLCOKER_SERVICE));
                    if (serviceIntent == null) {
                        return false;
                    }
                    result = sContext.bindService(serviceIntent, sConnection, Context.BIND_AUTO_CREATE);
                } catch (SecurityException e) {
                    Log.e(TAG, "[ERROR] application must request TMMS PLUG permission");
                    return false;
                }

                if (!result) {
                    return false;
                }
                sBound = true;

                synchronized (PlugTmmsJni.class) {
                    try {
                        PlugTmmsJni.class.wait(timeout);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return sRemoteService != null;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Turns the implicit action into an explicit component, because binding to a service requires
     * an explicit intent on current Android. It returns null unless exactly one installed service
     * matches.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentServices(implicitIntent, 0);
        // Make sure only one match was found
        if (resInfo == null || resInfo.size() != 1) {
            return null;
        }
        // Get component info and create ComponentName
        ResolveInfo serviceInfo = resInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     * Acts only when the host package name is one of three fixed values. It posts a notification
     * showing the parsed package, version and IP.
     */
    private static void sendTestingAPPNotification(String pkgName, String versionStr, String ip) {
        String pkgChk = sContext.getPackageName();
        if (pkgChk.equals("com.pelsavio.vpn.tmms") || pkgChk.equals("com.pelsavio.vpn.directpass") || pkgChk.equals("com.pelsavio.vpn.module")) {
            Log.i("Start", "sending notification");
            NotificationManager notifyMgr = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notif = new Notification.Builder(sContext)
                    .setContentTitle("pkg:"+pkgName)
                    .setContentText("ip:"+ip+",ver:"+versionStr)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .build();

            // The fixed id 0 means each notification replaces the previous one instead of
            // stacking.
            notifyMgr.notify(0, notif);
        }
    }
}
