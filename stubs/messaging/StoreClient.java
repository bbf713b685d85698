package messaging;

import store.LocalStore;

/** Stand-in for the library client that owns a store. */
public final class StoreClient {
    public final LocalStore store;

    public StoreClient(LocalStore store) {
        this.store = store;
    }
}
