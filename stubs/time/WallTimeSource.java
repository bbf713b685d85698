package time;

/** Stand-in for the transport library's wall-clock time source. */
public final class WallTimeSource {
}
