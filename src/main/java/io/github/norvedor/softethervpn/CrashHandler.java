package io.github.norvedor.softethervpn;

import android.app.Activity;
import android.util.Log;

/** Logs an uncaught exception with its stack trace, then hands it on to the handler that was the default before. */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final String tag;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Activity activity) {
        tag = activity.getLocalClassName();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // If a CrashHandler is already default, its predecessor is reused, so a second one does
        // not chain to the first and log each crash twice.
        previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(tag, "Uncaught exception in thread " + thread.getName(), throwable);
        // With no earlier handler, the exception is only logged.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
