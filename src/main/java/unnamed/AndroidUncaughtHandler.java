/*
 * A coroutine exception handler that acts only on API 26 and 27. There it passes the exception to
 * the thread's uncaught-exception pre-handler, which it finds through Thread's
 * getUncaughtExceptionPreHandler by reflection. The lookup runs once, and its result is cached in
 * _preHandler, with a failed lookup cached as null.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * On API 26 and 27, passes the exception to the thread's uncaught-exception pre-handler,
 * looked up once by reflection.
 */
public final class AndroidUncaughtHandler extends CoroutineContextElement implements CoroutineExceptionHandler {

    /**
     * `this` marks "not looked up yet", because null is kept for a lookup that failed.
     */
    private volatile Object _preHandler = this; // either this or Method

    public AndroidUncaughtHandler() {
        super(ExceptionHandlerKey.INSTANCE);
    }

    public final void handleException(Throwable exception) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 28) return;

        Object cached = _preHandler;
        Method method;
        if (cached != this)
            method = (Method) cached;
        else {
            try {
                method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                // The method has to be public and static, because it is invoked below with a null
                // receiver.
                if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                    method = null;
                }
            } catch (Throwable ignored) {
                method = null;
            }

            // Threads racing here may each do the lookup, but they store the same result, and
            // volatile publishes it.
            _preHandler = method;
        }

        Object preHandler = null;
        if (method != null) {
            // Exceptions from invoke are not caught and propagate to the caller, as the throws
            // clause declares.
            preHandler = method.invoke(null);
        }
        // When the pre-handler is null or not an UncaughtExceptionHandler, the exception is not
        // forwarded.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = preHandler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) preHandler : null;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
        }
    }
}
