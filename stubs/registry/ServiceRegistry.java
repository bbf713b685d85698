package registry;

import backends.TransportBackend;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the transport library's backend registry: backends by name. */
public final class ServiceRegistry {
    private final Map<String, TransportBackend> backends;

    public ServiceRegistry(Map<String, TransportBackend> backends) {
        this.backends = new HashMap<>(backends);
    }

    /** Null for a name nothing registered. */
    public TransportBackend get(String name) {
        return backends.get(name);
    }
}
