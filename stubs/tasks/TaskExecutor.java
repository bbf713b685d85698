package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Stand-in for play-services' TaskExecutors: DEFAULT runs on the main thread. */
public final class TaskExecutor implements Executor {
    public static final TaskExecutor DEFAULT = new TaskExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
