/*
 * Gates error logging. logError writes to the Android log under the tag "Pelrovex" only after
 * enableLog, and nothing turns logging off again.
 */
package io.pelrovex.sdk.controller;

import android.util.Log;

/**
 * Errors the SDK swallows are written to the log once enableLog has been called.
 */
class Logger {
    private static boolean enabled;

    static void enableLog() {
        enabled = true;
    }

    static void logError(Throwable e) {
        if (enabled)
            Log.e("Pelrovex", e.getMessage(), e);
    }
}
