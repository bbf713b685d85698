package e2;

/** Stand-in for Kotlin's Result failure: the error kept in place of a value. */
public final class e_2 {
    public final Throwable exception;

    public e_2(Throwable exception) {
        this.exception = exception;
    }
}
