/*
 * Holds a handler and a flag, both fixed at construction, for code that posts work to the main
 * thread.
 */
package app.threading;

import android.os.Handler;

/**
 * The main-thread dispatcher: the handler it posts to, and whether work already on that thread
 * runs at once.
 */
public final class EventDispatcher {
    public final Handler handler;
    public final boolean invokeImmediately;

    public EventDispatcher(Handler handler, boolean invokeImmediately) {
        this.handler = handler;
        this.invokeImmediately = invokeImmediately;
    }
}
