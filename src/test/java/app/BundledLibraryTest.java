/*
 * Robolectric tests that drive bundled library pieces through small fixtures: an in-memory backend
 * that also encodes, real stores and registries, Robolectric preferences and parcels, and
 * reflection into Handler and Build fields. Tests that change shared state, a logger handler, the
 * SDK level or a store lock, restore it in finally or by joining their thread so later tests start
 * clean.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import app.events.EventKey;
import app.events.VersionEntry;
import app.events.VersionRegistry;
import app.jobs.BackgroundTask;
import app.jobs.EventScheduler;
import app.jobs.StoreProvider;
import app.parcel.ActivityResultParcel;
import app.parcel.ResultPayloadParcel;
import app.parcel.StringListParcel;
import app.tasks.DispatchTask;
import app.tasks.DriverService;
import app.tasks.ServiceProvider;
import app.threading.LegacyUncaughtHandler;
import app.threading.MainThreadHandlers;

import backends.TransportBackend;

import core.EventMetadata;

import details.ResultDetails;

import encoding.PayloadEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.LogRecord;

import jobs.PersistentQueue;

import messaging.StoreClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import registry.ServiceRegistry;

import status.StatusInfo;

import store.LocalStore;

import transport.EventPayload;
import transport.TransportEvent;

@RunWith(RobolectricTestRunner.class)
public class BundledLibraryTest {
    /**
     * Registered under "cct" and also a PayloadEncoder; the reversed bytes in the first test show
     * its encode was used.
     */
    static final class Backend implements TransportBackend, PayloadEncoder {
        @Override
        public byte[] encode(EventPayload payload) {
            // Cloning keeps the payload's own bytes untouched; swapping index i with length-1-i
            // over half the length reverses, e.g. {1,2,3} becomes {3,2,1} with the middle byte
            // left in place.
            byte[] encoded = payload.bytes.clone();
            for (int i = 0; i < encoded.length / 2; i++) {
                byte first = encoded[i];
                encoded[i] = encoded[encoded.length - 1 - i];
                encoded[encoded.length - 1 - i] = first;
            }
            return encoded;
        }
    }

    @Test
    public void transportEventsAreEncodedAndStoredOnlyForRegisteredBackends() {
        // Only "cct" is registered, so the later event named "gone" has no backend.
        LocalStore store = new LocalStore();
        EventScheduler scheduler = new EventScheduler(new ServiceRegistry(Collections.singletonMap("cct", new Backend())), store);
        List<String> warnings = new ArrayList<>();
        java.util.logging.Handler capture = new java.util.logging.Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Removed again in finally so other tests' logging is unaffected.
        EventScheduler.LOGGER.addHandler(capture);
        try {
            TransportEvent event = new TransportEvent("cct");
            new BackgroundTask(scheduler, event, new EventMetadata(), new EventPayload(new byte[]{1, 2, 3})).run();
            assertArrayEquals(new byte[]{3, 2, 1}, store.events.get(event));
            new BackgroundTask(scheduler, new TransportEvent("gone"), new EventMetadata(), new EventPayload(new byte[]{4})).run();
            // Still one event: the unregistered one was not stored, and the warning names its
            // backend.
            assertEquals(1, store.events.size());
            assertEquals("Transport backend 'gone' is not registered", warnings.get(0));
        } finally {
            EventScheduler.LOGGER.removeHandler(capture);
        }
    }

    @Test
    public void storeClientBlockWaitsForTheStoreLock() throws Exception {
        LocalStore store = new LocalStore();
        store.persist("event", new byte[]{1});
        Thread worker = new Thread(new DispatchTask(0, new StoreClient(store)));
        // Holding the store's monitor keeps the worker blocked until this block ends.
        synchronized (store) {
            worker.start();
            // The 200 ms join times out while the worker waits, so the store is checked mid-wait
            // and must still hold its event.
            worker.join(200);
            assertEquals(1, store.events.size());
        }
        // Once the monitor is released the worker finishes and the store is empty.
        worker.join();
        assertTrue(store.events.isEmpty());
    }

    @Test
    public void serviceProviderBuildsANewServiceFromItsProviders() {
        Context context = RuntimeEnvironment.getApplication();
        ServiceRegistry registry = new ServiceRegistry(Collections.emptyMap());
        LocalStore settings = new LocalStore(), events = new LocalStore(), queue = new LocalStore();
        Executor executor = Runnable::run;
        ServiceProvider provider = new ServiceProvider();
        // Each deferred provider is a lambda returning a prepared object, so the identity checks
        // below show the service got exactly these.
        provider.contextProvider = (deferred.DeferredProvider) () -> context;
        provider.driverProvider = (deferred.DeferredProvider) () -> registry;
        provider.settingsProvider = (deferred.DeferredProvider) () -> settings;
        provider.storeProvider = new StoreProvider();
        provider.executorProvider = (deferred.DeferredProvider) () -> executor;
        provider.eventBusProvider = (deferred.DeferredProvider) () -> events;
        provider.queueProvider = (deferred.DeferredProvider) () -> queue;
        DriverService service = (DriverService) provider.get();
        assertSame(context, service.context);
        assertSame(registry, service.registry);
        assertSame(settings, service.settings);
        assertSame(executor, service.executor);
        assertSame(events, service.eventBus);
        assertSame(queue, service.queue);
        // No uptime provider is set here, yet the service gets an uptime source of kind 2.
        assertEquals(2, service.uptime.kind);
        // A second get builds another service instead of returning a cached one.
        assertNotSame(service, provider.get());
    }

    @Test
    public void persistentQueueIsSavedWithASeparatorAfterEachEntry() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("queue", Context.MODE_PRIVATE);
        PersistentQueue queue = new PersistentQueue(preferences, "topics", ",");
        queue.entries.add("a");
        queue.entries.add("b");
        // DispatchTask mode 4 with a queue writes its entries under the queue's key.
        new DispatchTask(4, queue).run();
        assertEquals("a,b,", preferences.getString("topics", null));
    }

    @Test
    public void versionKeyListsEntriesThenTheRegistered() throws Exception {
        LinkedHashSet<VersionEntry> entries = new LinkedHashSet<>();
        entries.add(new VersionEntry("a", "1"));
        entries.add(new VersionEntry("b", "2"));
        VersionRegistry registry = new VersionRegistry();
        EventKey key = new EventKey(entries, registry);
        // Each entry reads name/version, joined by one space, the registry's after the given set.
        assertEquals("a/1 b/2", key.describe());
        registry.entries.add(new VersionEntry("c", "3"));
        assertEquals("a/1 b/2 c/3", key.describe());

        // 2000 extra entries make each describe long enough to overlap the writer's changes.
        for (int index = 0; index < 2000; index++) registry.entries.add(new VersionEntry("v" + index, "1"));
        VersionEntry churn = new VersionEntry("churn", "1");
        Thread writer = new Thread(() -> {
            while (!Thread.interrupted()) {
                // Each pass adds churn if absent and removes it if present, under the set's own
                // monitor, so the registry keeps changing while the loop below runs.
                synchronized (registry.entries) {
                    if (!registry.entries.remove(churn)) registry.entries.add(churn);
                }
            }
        });
        writer.start();
        try {
            // 200 calls must neither throw nor lose the fixed prefix from the given entries.
            for (int round = 0; round < 200; round++) assertTrue(key.describe().startsWith("a/1 b/2 "));
        } finally {
            // Interrupt ends the writer's loop; join waits so it cannot outlive the test.
            writer.interrupt();
            writer.join();
        }
    }

    /**
     * Writes the value, rewinds to position 0 and reads it back with the given creator; the parcel
     * is recycled in finally even if reading throws.
     */
    static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void parcelsComeBackThroughTheirCreators() {
        ActivityResultParcel result = roundTrip(new ActivityResultParcel(-1, 7, new Intent("open").putExtra("n", 3)), ActivityResultParcel.CREATOR);
        assertEquals(-1, result.resultCode);
        assertEquals(7, result.requestCode);
        assertEquals(3, result.data.getIntExtra("n", 0));

        StringListParcel strings = roundTrip(new StringListParcel("tag", new ArrayList<>(Arrays.asList("x", "y"))), StringListParcel.CREATOR);
        assertEquals(Arrays.asList("x", "y"), strings.strings);
        assertEquals("tag", strings.tag);
        // A null list and tag come back as null.
        StringListParcel empty = roundTrip(new StringListParcel(null, null), StringListParcel.CREATOR);
        assertNull(empty.strings);
        assertNull(empty.tag);

        ResultPayloadParcel payload = roundTrip(new ResultPayloadParcel(2, new StatusInfo(13), new ResultDetails("done")), ResultPayloadParcel.CREATOR);
        assertEquals(2, payload.count);
        assertEquals(13, payload.payload.code);
        assertEquals("done", payload.extra.message);

        // Each creator's newArray must make arrays of its exact class.
        assertEquals(ActivityResultParcel.class, ActivityResultParcel.CREATOR.newArray(2).getClass().getComponentType());
        assertEquals(StringListParcel.class, StringListParcel.CREATOR.newArray(2).getClass().getComponentType());
        assertEquals(ResultPayloadParcel.class, ResultPayloadParcel.CREATOR.newArray(2).getClass().getComponentType());
    }

    @Test
    public void mainThreadHandlersAreAsyncOnTheirLooper() {
        Looper looper = Looper.getMainLooper();
        Handler handler = MainThreadHandlers.createHandler(looper);
        assertSame(looper, handler.getLooper());
        // Read by reflection from Handler's private field.
        assertTrue((boolean) ReflectionHelpers.getField(handler, "mAsynchronous"));
    }

    @Test
    public void legacyHandlerActsOnlyBelowApi28() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        LegacyUncaughtHandler handler = new LegacyUncaughtHandler();
        // At the test's default SDK level handling leaves _preHandler pointing at the handler
        // itself.
        handler.handleException(new IllegalStateException("newer"));
        assertSame(handler, ReflectionHelpers.getField(handler, "_preHandler"));
        // SDK_INT is static and shared by every test, so it is lowered only inside try and
        // restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            handler.handleException(new IllegalStateException("older"));
            // Below 28, handling clears _preHandler.
            assertNull(ReflectionHelpers.getField(handler, "_preHandler"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
