package tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for play-services' Task: completes once, with a value or an error; success listeners run
 * on their executor once it has a value, and never when it failed.
 */
public final class PendingTask {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private Object result;
    private Exception error;

    public synchronized PendingTask addSuccessListener(Executor executor, SuccessListener listener) {
        Runnable call = () -> listener.onSuccess(result);
        Runnable dispatch = () -> {
            if (error == null) executor.execute(call);
        };
        if (done) dispatch.run();
        else waiting.add(dispatch);
        return this;
    }

    void succeed(Object value) {
        finish(value, null);
    }

    /**
     * Public here, unlike play-services' Task, which is failed only through a TaskCompletionSource
     * or Tasks.forException.
     */
    public void fail(Exception failure) {
        finish(null, failure);
    }

    private void finish(Object value, Exception failure) {
        List<Runnable> ready;
        synchronized (this) {
            if (done) throw new IllegalStateException("Task is already complete");
            done = true;
            result = value;
            error = failure;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable dispatch : ready) dispatch.run();
    }
}
