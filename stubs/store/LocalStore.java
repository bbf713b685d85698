package store;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the transport library's event store, which is also its synchronization guard:
 * encoded events by key, changed only inside runLocked.
 */
public final class LocalStore {
    public final Map<Object, byte[]> events = new LinkedHashMap<>();

    public void runLocked(Runnable block) {
        synchronized (this) {
            block.run();
        }
    }

    public void persist(Object event, byte[] encoded) {
        events.put(event, encoded);
    }

    public void clear() {
        events.clear();
    }
}
