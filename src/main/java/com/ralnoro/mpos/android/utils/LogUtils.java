/*
 * Writes info-level Android log lines prefixed with the library version, gated by a process-wide
 * flag that starts false and is switched by enableLogging. The map overload formats its entries
 * into a brace-wrapped block and routes it through the string overload, so the same flag applies
 * to both.
 */
package com.ralnoro.mpos.android.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LogUtils {
    private static boolean loggingEnabled = false;

    public static void enableLogging(boolean status) {
        LogUtils.loggingEnabled = status;
    }

    public static void write(String tag, String message) {
        if (loggingEnabled)
            Log.i(tag, "KT API version ::" + Utilities.getLibVersion() + "::" + message);
    }

    public static void write(String tag, HashMap<String, String> payload) {
        StringBuilder builder = new StringBuilder();
        Set<String> keys = payload.keySet();
        Iterator<String> keyIterator = keys.iterator();
        builder.append("{\n");
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            // HashMap iteration order is unspecified, so entries may print in any order; a null
            // value prints as "null".
            builder.append(key.toString() + ":" + payload.get(key) + "\n");
        }
        builder.append("\n}");
        write(tag, builder.toString());
    }
}
