/*
 * A runnable that carries one event and its encoded bytes and, when run, hands both to persist on
 * the store held by the scheduler it was given.
 */
package app.jobs;

import transport.TransportEvent;

/**
 * Runs inside the scheduler's critical section. Mode 0 stores the encoded payload for its event.
 */
public final class EventScheduleTask implements Runnable {
    public final EventScheduler scheduler;
    public final TransportEvent event;
    public final byte[] encoded;
    public final int mode;

    public EventScheduleTask(EventScheduler scheduler, TransportEvent event, byte[] encoded, int mode) {
        this.scheduler = scheduler;
        this.event = event;
        this.encoded = encoded;
        this.mode = mode;
    }

    @Override
    public final void run() {
        scheduler.guard.persist(event, encoded);
    }
}
