package app.crash;

import android.os.Build;

import app.coroutines.i_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import x8.j0_2;

public final class AndroidExceptionHandler extends d8.a_2 implements j0_2 {
    /**
     * Starts as this object, which marks it as not yet looked up, and then holds the Method or
     * null; a null result is cached too, so a failed lookup is not retried.
     */
    private volatile Object _preHandler;

    public AndroidExceptionHandler() {
        super(j0_2.o);
        this._preHandler = this;
    }

    private Method getUncaughtPreHandler() {
        Object _preHandlerValue = this._preHandler;
        if (_preHandlerValue != this) {
            // Cache is filled
            return (Method) _preHandlerValue;
        }

        Method uncaughtPreHandler = null;
        try {
            Method getUncaughtPreHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // Only a public static method is kept, because it is later invoked with a null
            // receiver.
            if (Modifier.isPublic(getUncaughtPreHandler.getModifiers()) &&
                Modifier.isStatic(getUncaughtPreHandler.getModifiers())) {
                uncaughtPreHandler = getUncaughtPreHandler;
            }
        } catch (Throwable ignored) {
        }
        // Two threads may both run the lookup; each stores an equal result, so the last write wins
        // without changing behaviour.
        this._preHandler = uncaughtPreHandler;
        return uncaughtPreHandler;
    }

    @Override public void I(
            i_2 context,
            Throwable exception) throws IllegalAccessException, InvocationTargetException {
        int sdkVersion = Build.VERSION.SDK_INT;
        // SDK 26 inclusive to 28 exclusive, meaning levels 26 and 27 only.
        if (sdkVersion >= 26 && sdkVersion < 28) {
            Method method = getUncaughtPreHandler();
            // The returned object may be null or not a handler, and in either case nothing is
            // forwarded.
            Object obj = method != null ? method.invoke(null) : null;
            Thread.UncaughtExceptionHandler handler = obj instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler)obj : null;

            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
