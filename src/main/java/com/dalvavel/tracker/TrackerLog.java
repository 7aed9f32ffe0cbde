/*
 * Every overload logs under the one TAG, so the tracker's output can be filtered as a whole; only
 * the debug level has overloads that take a Throwable, which Log prints with its stack trace.
 */
package com.dalvavel.tracker;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag. A tag given to a call prefixes the message.
 */
class TrackerLog {
    static final String TAG = "DalvavelTracker";

    static void debug(String message) {
        Log.d(TAG, message);
    }

    static void debug(String message, Throwable error) {
        Log.d(TAG, message, error);
    }

    /**
     * For example, debug("Sender", "failed") logs "Sender: failed" under TAG.
     */
    static void debug(String tag, String message) {
        Log.d(TAG, tag + ": " + message);
    }

    static void debug(String tag, String message, Throwable error) {
        Log.d(TAG, tag + ": " + message, error);
    }

    static void info(String message) {
        Log.i(TAG, message);
    }

    static void info(String tag, String message) {
        Log.i(TAG, tag + ": " + message);
    }

    static void warning(String message) {
        Log.w(TAG, message);
    }

    static void warning(String tag, String message) {
        Log.w(TAG, tag + ": " + message);
    }
}
