package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

/**
 * Debug log of the reader API, off until RoamReaderUnifiedAPI.enableDebugLogging(true).
 */
public class LogUtils {

    private static boolean loggingEnabled = false;

    public static void enableLogging(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static boolean isEnabled() {
        return loggingEnabled;
    }

    /**
     * A Throwable is logged with its stack trace, anything else through String.valueOf.
     */
    public static void write(String tag, Object message) {
        if (!loggingEnabled)
            return;
        if (message instanceof Throwable)
            Log.e(tag, String.valueOf(message), (Throwable) message);
        else
            Log.d(tag, String.valueOf(message));
    }
}
