package com.brameto.laguyelseterbaikoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, which runs no service by itself: serves the app's
 * started and bound services by their real classes (one instance each, destroyed once it stops
 * itself, as the system does), hands the bound services' binders to bindService, and idles the
 * main looper so broadcasts and posted work arrive. The app's own code does the rest.
 */
public final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;

    /**
     * The player is bound with its START (or PLAY) intent, the audio cache with a plain intent.
     * Robolectric also lists a bind's intent as started; those that only bind are not delivered.
     */
    public AppHost() {
        // Each run is a new process: what the app keeps in statics starts empty (Analytics.instance
        // is set anew by the application's onCreate, from the stored switch).
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio598406_PlaylistManager.setLoadedPlaylist(null);
        Intent player = new Intent("com.brameto.laguyelseterbaikoffline.audio.action.START", null, app, AudioService.class);
        // The binder comes from the same instance service() returns, so a test sees the very
        // service the app binds to.
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(), service(AudioService.class).onBind(player));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        // Robolectric also records these bind intents as started, and deliver() skips them.
        // FilterComparison ignores extras, so a START intent with extras is still skipped.
        bindOnly.add(new Intent.FilterComparison(player));
        bindOnly.add(new Intent.FilterComparison(cache));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // One instance per class for this host's lifetime, created with onCreate run on first use.
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Starts the app as its launcher intent does and lets it settle. */
    public ActivityController<Audio598406> launch() {
        ActivityController<Audio598406> controller = open();
        settle();
        return controller;
    }

    /** Starts the app as its launcher intent does; what it asks of its services waits for settle(). */
    public ActivityController<Audio598406> open() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Audio598406.class, intent).setup();
    }

    /** Delivers started intents and idles the main looper until nothing has happened for a while. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        // Returns once 300 ms pass with nothing happening, or after 20 s however busy things are.
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < deadline) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Runs the host until the condition holds; false when it doesn't within the time. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before every step, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            step();
        }
        return true;
    }

    private boolean step() {
        // Work queued before idling counts as activity.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            deliver(intent);
            // Idling after each delivery lets the work it posts run before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Iterates a copy, since destroyed services are removed from the map inside the loop.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : services.entrySet().toArray(new Map.Entry[0])) {
            ShadowService shadow = shadowOf(e.getValue().get());
            Integer last = lastStartIds.get(e.getKey());
            // As on a device: stopSelf() (id 0), or stopSelf(id) with the latest start id, ends
            // the service. A service never started here stops on any stopSelf, and an
            // IntentService also waits for its queue to empty.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || last == null || shadow.getStopSelfId() == last)
                    && isIdle(e.getValue().get())) {
                e.getValue().destroy();
                services.remove(e.getKey());
                busy = true;
            }
        }
        // Sleeping when nothing happened keeps the wait loops from spinning the CPU.
        if (!busy) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
        return busy;
    }

    /** An IntentService is destroyed once the intents it was handed have all been taken up. */
    private static boolean isIdle(Service service) {
        if (service instanceof IntentService) {
            // IntentService's private worker looper, read by reflection.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            return looper.getQueue().isIdle();
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        if (bindOnly.contains(new Intent.FilterComparison(intent))) {
            return;
        }
        try {
            // The intent must be explicit; its component names the service class.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // One counter across all services, so each start id is unique within this host.
            lastStartIds.put(type, ++startId);
            service(type).onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
