/*
 * Bundles the objects one driver service uses into public final fields: context, backend registry,
 * three local stores, a store provider, an executor and wall and uptime clocks. Nothing is checked
 * or wrapped; callers see exactly the objects passed in, as the provider test confirms with
 * identity checks.
 */
package app.tasks;

import android.content.Context;

import java.util.concurrent.Executor;

import app.jobs.StoreProvider;

import registry.ServiceRegistry;

import store.LocalStore;

import support.UptimeSource;

import time.WallTimeSource;

/**
 * What ServiceProvider builds: the values its providers gave, in the constructor's order.
 */
public final class DriverService {
    public final Context context;
    public final ServiceRegistry registry;
    public final LocalStore settings;
    public final StoreProvider storeProvider;
    public final Executor executor;
    public final LocalStore eventBus;
    public final WallTimeSource wallTime;
    public final UptimeSource uptime;
    public final LocalStore queue;

    /**
     * Three parameters share the LocalStore type, so swapping settings, eventBus and queue would
     * still compile.
     */
    public DriverService(Context context, ServiceRegistry registry, LocalStore settings, StoreProvider storeProvider, Executor executor,
            LocalStore eventBus, WallTimeSource wallTime, UptimeSource uptime, LocalStore queue) {
        this.context = context;
        this.registry = registry;
        this.settings = settings;
        this.storeProvider = storeProvider;
        this.executor = executor;
        this.eventBus = eventBus;
        this.wallTime = wallTime;
        this.uptime = uptime;
        this.queue = queue;
    }
}
