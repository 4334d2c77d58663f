/*
 * Plays the Android system's part around the app's services under Robolectric. The constructor
 * clears the broadcast singleton, creates both services once and registers their binders so that
 * binds resolve. Binds, started intents and the test itself all share one instance per class
 * through service. run drains the shadow's queue of started intents and idles loopers after each
 * delivery, so chains of starts finish before it returns.
 */
package ae.mivotro.SurahYasinMp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part for the app's services in tests: one live instance per service class, each
 * bind of AudioService or AudioCacheService connects to its instance's binder, and started
 * intents reach onStartCommand, an IntentService's work included. Make it before the first screen
 * binds.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Passed as each onStartCommand startId and increased on every delivery across all services,
     * so ids never repeat within one Host.
     */
    private int startId;

    Host() {
        // LocalBroadcastManager is a singleton that outlives each test's application, and with it
        // the receivers of earlier tests' screens: each test gets a fresh one.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Binders are taken from onBind once, here, which is why the Host must exist before any
        // screen binds.
        bindable(service(AudioService.class), "ae.mivotro.SurahYasinMp3.audio.action.START",
                "ae.mivotro.SurahYasinMp3.audio.action.PLAY");
        bindable(service(AudioCacheService.class), "ae.mivotro.SurahYasinMp3.AudioCache.action.START");
    }

    /**
     * Binds with these actions connect to the service's binder.
     */
    private void bindable(Service service, String... actions) {
        for (String action : actions) {
            // The intent carries the service's component, so the shadow matches a bind by both
            // action and class.
            Intent intent = new Intent(action, null, this.app, service.getClass());
            shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Keyed by class name because run only learns the class name from the started intent's
        // component.
        Service service = this.services.get(type.getName());
        if (service == null) {
            // create() runs onCreate once; later calls return this cached instance.
            service = Robolectric.buildService(type).create().get();
            this.services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Delivers every started intent, and those they start in turn, running what each posts to the
     * main thread, until nothing is left.
     */
    void run() {
        // Idling first runs anything already posted, such as a screen's own startService call,
        // before the queue is read.
        ShadowLooper.idleMainLooper();
        Intent intent;
        // A delivery can start further services, which join the queue, so the loop ends only when
        // a pass leaves nothing new.
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            Service service;
            try {
                service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service.onStartCommand(intent, 0, ++this.startId);
            if (service instanceof IntentService) {
                // An IntentService does its work on its own worker looper; idling that looper runs
                // the queued work before the main looper is idled again.
                shadowOf(workerLooper((IntentService) service)).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // mServiceLooper is the framework's private field holding the worker looper; the
            // lookup fails with an AssertionError if the field is absent.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Makes a service the test has made itself (for instance with its own resources) the live
     * instance of the given class.
     */
    <T extends Service> void put(Class<T> type, T service) {
        // The bind binders registered by the constructor still belong to the earlier instance;
        // only run and service see the replacement.
        this.services.put(type.getName(), service);
    }
}
