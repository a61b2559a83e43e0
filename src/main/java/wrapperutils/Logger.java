/*
 * Sends messages to the Android log under one fixed tag, with the priority chosen from a
 * process-wide level string that setLogLevel stores; _log reads that level on every call, and
 * stackTrace writes throwables only at the debug and verbose levels.
 */
package wrapperutils;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Logger {
    private static String logLevel;
    private static  String TAG = "wrapperMPOS";

    private static List<String> logging = Arrays.asList("debug", "verbose");

    public static String getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(String logLevel) {
        Logger.logLevel = logLevel;
    }

    /**
     * Set the level first, because switching on a null level throws NullPointerException; a msg
     * that is not a String fails the cast with ClassCastException.
     */
    public <E> void _log(E msg) {

        switch (logLevel) {
            case "debug":
                Log.d(TAG, (String) msg);
                return;
            case "error":
                Log.e(TAG, (String) msg);
                return;
            case "info":
                Log.i(TAG, (String) msg);
                return;
            case "verbose":
                Log.v(TAG, (String) msg);
                return;
            case "warn":
                Log.w(TAG, (String) msg);
                return;
        }

        // Reached only for a level outside the five cases, such as "trace", which then logs at
        // info priority.
        Log.i(TAG, (String) msg);

    }

    /**
     * Logs the stack trace of the given throwable when the log level is debug or verbose.
     *
     * @param e the throwable to log
     */
    public static void stackTrace(Throwable e) {
        if (logging.contains(logLevel)) {
            // Written at debug priority even when the level is verbose.
            Log.d(TAG, e.getMessage(), e);
        }
    }
}
