package ru.pelraro.mrgservice;

import android.util.Log;

import ru.pelraro.mrgservice.internal.MRGSLogImpl;

/**
 * Logging of MRGService. Debug and verbose messages are printed only in debug mode.
 */
public final class MRGSLog {
    private static final String TAG = "MRGService";

    private MRGSLog() {
    }

    private static boolean isDebug() {
        MRGService service = MRGService.instance;
        return service != null && service.isDebuggable();
    }

    public static void d(String message) {
        MRGSLogImpl.getInstance().add("D", message);
        if (isDebug()) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void v(String message) {
        MRGSLogImpl.getInstance().add("V", message);
        Log.v(TAG, String.valueOf(message));
    }

    public static void vp(String message) {
        MRGSLogImpl.getInstance().add("V", message);
        if (isDebug()) {
            Log.v(TAG, String.valueOf(message));
        }
    }

    public static void warning(String message) {
        MRGSLogImpl.getInstance().add("W", message);
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        MRGSLogImpl.getInstance().add("E", message);
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(Throwable throwable) {
        error(String.valueOf(throwable), throwable);
    }

    public static void error(String message, Throwable throwable) {
        MRGSLogImpl.getInstance().add("E", message + " " + throwable);
        Log.e(TAG, String.valueOf(message), throwable);
    }

    public static void function() {
        function(false);
    }

    public static void function(boolean force) {
        if (force || isDebug()) {
            for (StackTraceElement caller : new Throwable().getStackTrace()) {
                String className = caller.getClassName();
                if (!className.equals(MRGSLog.class.getName()) && !className.equals(Thread.class.getName())) {
                    Log.d(TAG, className + "." + caller.getMethodName());
                    return;
                }
            }
        }
    }

    public static void printStackTrace(String message) {
        Log.e(TAG, String.valueOf(message), new Throwable(message));
    }
}
