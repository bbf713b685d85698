package inject;

/** Stand-in for javax.inject.Provider. */
public interface Provider {
    Object get();
}
