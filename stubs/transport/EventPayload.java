package transport;

/** Stand-in for the transport library's event payload: the bytes a backend encodes. */
public final class EventPayload {
    public final byte[] bytes;

    public EventPayload(byte[] bytes) {
        this.bytes = bytes;
    }
}
