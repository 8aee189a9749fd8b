/*
 * Keeps one instance per service class in a static map, built by Robolectric on first request and
 * destroyed and dropped by prepare. prepare also registers binders, so the screen's bindService
 * calls connect to those same instances. run pumps the application's started-service list, idling
 * the main looper between deliveries so broadcasts and posted work settle. deliver routes each
 * intent to onHandleIntent or onStartCommand. Tests call prepare before building any activity, and
 * run after any action that starts a service.
 */
package com.prirovio.kajianBuyaYahya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of Android for the tests: Robolectric only records started and bound services, so
 * this creates each service once, hands it the intents the app starts it with, and answers the
 * app's bindService calls with the service's own binder. AsyncTasks run inline.
 */
final class Host {

    /**
     * Static and shared by every test in the process, so only prepare empties it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private Host() {
    }

    /** Call first in each test: services are created fresh for every test. */
    static void prepare() {
        // Each instance gets onDestroy before the map is cleared, so its teardown runs as on a
        // real stop.
        for (Service service : services.values())
            service.onDestroy();
        services.clear();
        // As in a new process, the player holds no list yet.
        AudioService.setPlaylist(null);
        // The broadcast manager is a process-wide singleton: earlier tests' receivers go with it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTask work then runs on the calling thread as soon as it is submitted.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        bindable(AudioService.class, "com.prirovio.kajianBuyaYahya.audio.action.START");
        bindable(AudioCacheService.class, "com.prirovio.kajianBuyaYahya.AudioCache.action.START");
    }

    private static void bindable(Class<? extends Service> cls, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = service(cls);
        ComponentName name = new ComponentName(app, cls);
        Intent intent = new Intent(action).setComponent(name);
        // A bind with this exact intent gets the service's binder; only AudioService also answers
        // any bind that names its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        if (cls == AudioService.class)
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
    }

    /** The one running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate before the instance is stored and handed out.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Delivers every started intent to its service and idles the main looper until all is quiet. */
    static void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Capped at 50 deliveries, so services that keep starting one another cannot loop forever;
        // anything past that stays queued.
        for (int round = 0; round < 50; round++) {
            // Idling before each fetch lets broadcasts from the previous delivery start further
            // services first.
            ShadowLooper.idleMainLooper();
            Intent intent = app.getNextStartedService();
            if (intent == null)
                return;
            deliver(intent);
        }
    }

    static void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = service(cls.asSubclass(Service.class));
            if (service instanceof IntentService) {
                // The worker thread of an IntentService is replaced by a direct call.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Every delivery uses start id 1.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // A class that cannot be found, a missing method, or an exception thrown inside
            // onHandleIntent all surface as a test failure.
            throw new AssertionError(e);
        }
    }
}
