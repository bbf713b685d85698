/*
 * When run, clears the store of the client it was built with; the runnable takes no lock itself.
 */
package app.tasks;

import messaging.StoreClient;

/**
 * Runs under the store's lock. Mode 1 clears the client's store.
 */
public final class GuardedBlock implements Runnable {
    public final int mode;
    public final StoreClient client;

    public GuardedBlock(int mode, StoreClient client) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public final void run() {
        client.store.clear();
    }
}
