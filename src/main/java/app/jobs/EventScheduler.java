/*
 * Holds the backend registry and the local store, both fixed at construction, which scheduling
 * tasks reach through the scheduler's fields.
 */
package app.jobs;

import java.util.logging.Logger;

import registry.ServiceRegistry;

import store.LocalStore;

/**
 * Schedules transport events: BackgroundTask kind 0 looks the backend up in backendRegistry and
 * stores the encoded event under guard's lock. The guard is the event store itself.
 */
public final class EventScheduler {
    /**
     * Shared by every scheduler; the test attaches a handler here to read warnings.
     */
    public static final Logger LOGGER = Logger.getLogger(EventScheduler.class.getName());

    public final ServiceRegistry backendRegistry;
    public final LocalStore guard;

    public EventScheduler(ServiceRegistry backendRegistry, LocalStore guard) {
        this.backendRegistry = backendRegistry;
        this.guard = guard;
    }
}
