/*
 * Formats each message with String.format and writes it to Android's log under one fixed tag at
 * the chosen level, through the single shared instance from getInstance.
 */
package com.volcengine.VolcApiEngine.logger;

import android.util.Log;

/**
 * Writes format strings with their arguments to Android's log.
 */
public class VolcLogger {
    private static final String TAG = "VolcApiEngine";
    private static final VolcLogger sInstance = new VolcLogger();

    public static VolcLogger getInstance() {
        return sInstance;
    }

    /**
     * A format that does not fit its arguments throws before anything is logged.
     */
    public void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
