/*
 * Builds a main-thread EventDispatcher once, in the static initializer, on an asynchronous Handler
 * for the main looper. If building throws, the failure is caught and mainDispatcher is left null.
 * createHandler chooses how to obtain an async handler based on the API level.
 */
package app.threading;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;

import kotlin.Result;

public abstract class MainThreadHandlers {
    private static volatile Choreographer choreographer;
    // Null when the handler could not be built.
    public static final EventDispatcher mainDispatcher;

    static {
        Object result;
        try {
            result = new EventDispatcher(createHandler(Looper.getMainLooper()), false);
        } catch (Throwable e) {
            result = new Result.Failure(e);
        }
        mainDispatcher = (EventDispatcher) (result instanceof Result.Failure ? null : result);
    }

    public static final Handler createHandler(Looper looper) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From P on, the public createAsync factory is called through reflection.
                return (Handler) Handler.class.getDeclaredMethod("createAsync", Looper.class).invoke(null, looper);
            }
            // Hidden Handler(Looper, Callback, async) constructor, looked up reflectively
            Constructor<Handler> handlerConstructor;
            try {
                handlerConstructor = Handler.class
                        .getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class);
            } catch (NoSuchMethodException e) {
                // Without the hidden constructor, a plain Handler is returned instead.
                return new Handler(looper);
            }
            return handlerConstructor.newInstance(looper, null, Boolean.TRUE);
        } catch (Throwable thrown) {
            // Any other reflection failure, including an exception wrapped by invoke, is rethrown
            // as it is.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked reflection exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
