/*
 * Wraps android.util.Log behind one compile-time switch. With ENABLED false every method does
 * nothing, and because it is a constant the compiler can drop the guarded calls entirely.
 */
package com.alvolor.hcframework.utils;

import android.util.Log;

public class DebugLog {
    /**
     * Setting this to true routes every method through to Log, including printStackTrace and
     * getStackTraceString.
     */
    private static final boolean ENABLED = false;

    // verbose
    public static void v(String tag, String message) {
        if (ENABLED) {
            Log.v(tag, message);
        }
    }

    // verbose
    public static void v(String tag, String message, Throwable t) {
        if (ENABLED) {
            Log.v(tag, message, t);
        }
    }

    // debug
    public static void d(String tag, String message) {
        if (ENABLED) {
            Log.d(tag, message);
        }
    }

    // info
    public static void i(String tag, String message) {
        if (ENABLED) {
            Log.i(tag, message);
        }
    }

    // error
    public static void e(String tag, String message) {
        if (ENABLED) {
            Log.e(tag, message);
        }
    }

    // error
    public static void e(String tag, String message, Throwable t) {
        if (ENABLED) {
            Log.e(tag, message, t);
        }
    }

    // warning
    public static void w(String tag, String message) {
        if (ENABLED) {
            Log.w(tag, message);
        }
    }

    // warning
    public static void w(String tag, String message, Throwable t) {
        if (ENABLED) {
            Log.w(tag, message, t);
        }
    }

    public static void printStackTrace(Throwable t) {
        if (ENABLED) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the formatted stack trace only when enabled. Otherwise it returns an empty string,
     * never null, so callers can concatenate the result directly.
     */
    public static String getStackTraceString(Throwable t) {
        if (ENABLED) {
            return Log.getStackTraceString(t);
        } else {
            return "";
        }
    }
}
