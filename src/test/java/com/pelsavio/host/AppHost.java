package com.pelsavio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

/**
 * Host part, not app code: starts the app the way Android does (the Application from the manifest,
 * then the MAIN/LAUNCHER activity), follows each activity that the app starts, and reads what the
 * screen shows.
 */
public final class AppHost {
    private static Application withProviders;
    public final List<Activity> started = new ArrayList<>();

    public AppHost() {
        installProviders();
    }

    /**
     * The manifest's content providers, created as Android creates them at process start, and the
     * Play store's billing service (PlayStoreBilling) that the device would have.
     */
    public static void installProviders() {
        if (withProviders == app()) {
            return;
        }
        withProviders = app();
        PlayStoreBilling.install(app());
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity, started as the home screen starts it, then whatever it starts. */
    public Activity launch() throws ClassNotFoundException {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(launch);
    }

    /** Starts the activity of the intent and follows the activities started after it. */
    public Activity start(Intent intent) throws ClassNotFoundException {
        started.add(build(intent));
        return follow();
    }

    /** Lets the main thread run, starts each activity the app asked for; the top one comes back. */
    public Activity follow() throws ClassNotFoundException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next == null) {
                next = nextFromActivities();
            }
            if (next == null) {
                break;
            }
            if (next.getComponent() == null) {
                continue; // a browser or settings page outside the app
            }
            started.add(build(next));
            returnResult(started.get(started.size() - 1));
        }
        return top();
    }

    /** As Android does, the result of a finished activity goes to the one that asked for it by an intent sender. */
    private void returnResult(Activity done) {
        for (Activity asker : started) {
            IntentSenderRequest request = shadowOf(asker).getLastIntentSenderRequest();
            if (request != null && done.isFinishing() && !asker.isFinishing() && shadowOf(((RoboIntentSender)
                    request.intentSender).getPendingIntent()).getSavedIntent().filterEquals(done.getIntent())) {
                shadowOf(asker).callOnActivityResult(request.requestCode, shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            }
        }
    }

    /** Creates the activity; as on Android, one that finished itself in onCreate goes no further. */
    private static Activity build(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(
                intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        return controller.get();
    }

    private Intent nextFromActivities() {
        for (Activity a : started) {
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** The newest activity that has not finished. */
    public Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).isFinishing()) {
                return started.get(i);
            }
        }
        return null;
    }

    /** The texts shown on the activity's window, in view order. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the window's views into a PNG file. */
    public static void screenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Robolectric records a service start without running it: this runs the next start of the service
     * that carries the extra, as Android would, waiting for one that background work asks for later.
     */
    public static Intent runStartedService(Class<? extends Service> service, String extra) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next = shadowOf(app()).getNextStartedService();
            if (next == null) {
                Thread.sleep(10);
            } else if (next.getComponent() != null && service.getName().equals(next.getComponent().getClassName())
                    && next.hasExtra(extra)) {
                Robolectric.buildService(service, next).create().startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idle();
                return next;
            }
        }
        throw new AssertionError("no start of " + service.getSimpleName() + " with " + extra);
    }
}
