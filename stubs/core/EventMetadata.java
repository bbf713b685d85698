package core;

/** Stand-in for the transport library's scheduling callback; the scheduler does not keep it. */
public final class EventMetadata {
}
