package transport;

/** Stand-in for the transport library's event record: the backend it goes to. */
public final class TransportEvent {
    public final String backendName;

    public TransportEvent(String backendName) {
        this.backendName = backendName;
    }
}
