package tasks;

/** Stand-in for play-services' task success listener. */
public interface SuccessListener {
    void onSuccess(Object result);
}
