package encoding;

import transport.EventPayload;

/** Stand-in for the transport library's payload encoder. */
public interface PayloadEncoder {
    byte[] encode(EventPayload payload);
}
