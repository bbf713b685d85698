package backends;

/** Stand-in for the transport library's backend: what a registry hands out by name. */
public interface TransportBackend {
}
