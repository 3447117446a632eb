/*
 * Writes debug-level messages to Android logcat under tags that start with "#CBE_". Static Log
 * overloads build the tag from the names they are given, while an instance fixes its class and
 * function names at construction. All output is gated by the static _isEnabled flag, which starts
 * true.
 */
package net.dalneza.cbe.android.util;

import android.util.Log;

public class Logger {
    private static boolean _isEnabled = true;

    private String _className;
    private String _funcName;

    public Logger(String className, String functionName) {
        _className = className;
        _funcName  = functionName;
    }

    public static void Log(String message){
        if (!_isEnabled) return;

        Log.d("#CBE_", message);
    }

    public static void Log(String functionName, String message){
        if (!_isEnabled) return;

        String tag = "#CBE_" + functionName;
        Log.d(tag, message);
    }
    public static void Log(String className, String functionName, String message){
        if (!_isEnabled) return;

        // Example: className "Sync" and functionName "run" give the tag "#CBE_Sync_run".
        String tag = "#CBE_" + className + "_" + functionName;
        Log.d(tag, message);
    }

    public void log(String message){
        if (!_isEnabled) return;

        String tag = "#CBE_" + _className + "_" + _funcName;
        Log.d(tag, message);
    }
}
