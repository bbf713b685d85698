/*
 * Passes an error to the platform's hidden pre-handler for uncaught exceptions, but only on
 * Android versions before P; on P and later it does nothing. The reflective lookup of
 * Thread.getUncaughtExceptionPreHandler runs once per cached result. That result, the method or
 * null, is kept in a volatile field, so later calls skip getDeclaredMethod.
 */
package app.threading;

import android.os.Build;

import g2.f_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import s2.r_2;

public final class LegacyUncaughtHandler extends g2.a_2 implements f_2 {
    // Holds this until the lookup ran, then the found method or null
    private volatile Object _preHandler = this;

    public LegacyUncaughtHandler() {
        super(r_2.b);
    }

    public final void handleException(Throwable error) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Object cached = _preHandler;
            Thread.UncaughtExceptionHandler handler = null;
            Method getUncaughtExceptionPreHandler;
            // The field starting as this marks "not looked up yet," because null already means
            // "looked up, not usable."
            if (cached != this) {
                getUncaughtExceptionPreHandler = (Method) cached;
            } else {
                try {
                    getUncaughtExceptionPreHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                    // A method that is not public static is treated as absent, since invoke(null)
                    // needs a static method.
                    if (!Modifier.isPublic(getUncaughtExceptionPreHandler.getModifiers())
                            || !Modifier.isStatic(getUncaughtExceptionPreHandler.getModifiers())) {
                        getUncaughtExceptionPreHandler = null;
                    }
                } catch (Throwable t) {
                    getUncaughtExceptionPreHandler = null;
                }
                // to reduce further calls to getDeclaredMethod(...)
                _preHandler = getUncaughtExceptionPreHandler;
            }
            Object result;
            if (getUncaughtExceptionPreHandler != null) {
                result = getUncaughtExceptionPreHandler.invoke(null);
            } else {
                result = null;
            }
            // A null or non-handler result means nothing is forwarded, and the error is not passed
            // on.
            if (result instanceof Thread.UncaughtExceptionHandler) {
                handler = (Thread.UncaughtExceptionHandler) result;
            }
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), error);
            }
        }
    }
}
