package com.pelsavio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part, not app code: Robolectric connects a bound service with a null binder unless told
 * which one to hand over, even where no installed service answers the intent. As Android does,
 * such a bind fails here, and this creates the app's own bound service on the first
 * bind and hands its onBind binder to the connection.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowBindingContextImpl extends ShadowContextImpl {
    private static final Map<Application, Map<ComponentName, Service>> created = new WeakHashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            return false; // as on Android, a bind that no installed service answers fails
        }
        if (app.getPackageName().equals(info.serviceInfo.packageName)) {
            ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            Map<ComponentName, Service> services = created.computeIfAbsent(app, a -> new HashMap<>());
            try {
                Service service = services.get(name);
                if (service == null) {
                    // onCreate directly: the controller's create() would idle the main looper
                    // inside bindService (e.g. within a receiver's onReceive), which Android never does.
                    service = Robolectric.buildService(Class.forName(name.getClassName())
                            .asSubclass(Service.class), intent).get();
                    service.onCreate();
                    services.put(name, service);
                }
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return super.bindService(intent, connection, flags);
    }
}
