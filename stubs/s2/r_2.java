package s2;

/** Stand-in for kotlinx.coroutines' CoroutineExceptionHandler key. */
public final class r_2 {
    public static final r_2 b = new r_2();

    private r_2() {}
}
