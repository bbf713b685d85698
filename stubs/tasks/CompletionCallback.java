package tasks;

/** Stand-in for play-services' TaskCompletionSource: completes its task. */
public final class CompletionCallback {
    public final PendingTask task = new PendingTask();

    public void complete(Object value) {
        task.succeed(value);
    }
}
