package app.tasks;

import android.content.Context;

import java.util.concurrent.Executor;

/**
 * Builds a new DriverService on every get() call. Every provider field must be set before then,
 * and the argument order must match the DriverService constructor. storeProvider is cast as a
 * StoreProvider itself, not a DeferredProvider.
 */
public final class ServiceProvider implements javax.inject.Provider {
    public Object contextProvider;
    public Object driverProvider;
    public Object settingsProvider;
    public Object storeProvider;
    public Object executorProvider;
    public Object eventBusProvider;
    public Object queueProvider;

    @Override
    public final Object get() {
        return new DriverService(
            (Context) ((deferred.DeferredProvider) contextProvider).get(),
            (registry.ServiceRegistry) ((deferred.DeferredProvider) driverProvider).get(),
            (store.LocalStore) ((deferred.DeferredProvider) settingsProvider).get(),
            (app.jobs.StoreProvider) ((app.jobs.StoreProvider) storeProvider).get(),
            (Executor) ((deferred.DeferredProvider) executorProvider).get(),
            (store.LocalStore) ((deferred.DeferredProvider) eventBusProvider).get(),
            new time.WallTimeSource(),
            new support.UptimeSource(2),
            (store.LocalStore) ((deferred.DeferredProvider) queueProvider).get()
        );
    }
}
