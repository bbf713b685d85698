package deferred;

/** Stand-in for Dagger's delegating provider: hands out the value it defers to. */
public interface DeferredProvider {
    Object get();
}
