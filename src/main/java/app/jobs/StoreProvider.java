/*
 * A javax.inject provider whose get returns a fresh instance of this same class on every call.
 */
package app.jobs;

/**
 * Provides the store provider the driver service is built with; each get() makes a new one.
 */
public final class StoreProvider implements javax.inject.Provider {
    @Override
    public final Object get() {
        return new StoreProvider();
    }
}
