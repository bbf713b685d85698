package support;

/** Stand-in for the transport library's uptime clock; kind picks which of its clocks it is. */
public final class UptimeSource {
    public final int kind;

    public UptimeSource(int kind) {
        this.kind = kind;
    }
}
