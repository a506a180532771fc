/*
 * Logs either a caller-supplied tag and message straight through to android.util.Log, or, for the
 * calls without arguments, the calling class, method and line under the JPush tag at a fixed
 * priority.
 */
package cn.jpush.android.util;

import android.util.Log;

/**
 * The push SDK's logger. Calls without a message log where they were made, under the tag "JPush".
 */
public final class Logger {
    private static final String TAG = "JPush";

    private static void logCaller(int priority) {
        // Index 0 is this method and 1 the public wrapper, so 2 is the code that called the
        // wrapper; this holds only while logCaller is called directly from a public method one
        // level up.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        Log.println(priority, TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }

    public static void trace() {
        logCaller(Log.VERBOSE);
    }

    public static void verbose() {
        logCaller(Log.VERBOSE);
    }

    public static void debug() {
        logCaller(Log.DEBUG);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info() {
        logCaller(Log.INFO);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn() {
        logCaller(Log.WARN);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error() {
        logCaller(Log.ERROR);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void fatal() {
        logCaller(Log.ERROR);
    }

    public static void ioError() {
        logCaller(Log.ERROR);
    }

    public static void downloadError() {
        logCaller(Log.ERROR);
    }
}
