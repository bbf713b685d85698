package g2;

/** Stand-in for kotlinx.coroutines' AbstractCoroutineContextElement: an element under its key. */
public abstract class a_2 {
    public final Object key;

    protected a_2(Object key) {
        this.key = key;
    }
}
