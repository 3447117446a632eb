package net.dalneza.cbe.android.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorHandler {

    /**
     * Null source or message becomes "???", and every failure inside is swallowed so logging never
     * throws to the caller.
     */
    public static void Log(String source, String message, Exception detail) {
        if (source == null)
            source = "???";

        if (message == null)
            message = "???";

        try {
            // Tampilkan message dlm log cat
            Log.d("#CBE_ErrorHandler_" + source, message);

            // Tampilkan detail error (StackTrace)
            if (detail != null)
                Log.d("#CBE_ErrorHandler_STACK", getStackTrace(detail));

            // Tuliskan error ke Logger
            FileLogger.logError(source, message, detail);
        } catch (Exception ignored) {
        }
    }

    /**
     * Like Log, but also shows the message as a Toast. The context must be able to show a Toast.
     */
    public static void Inform(Context context, String source, String message, Exception detail) {
        if (source == null)
            source = "???";

        if (message == null)
            message = "???";

        try {
            // Tampilkan message dlm log cat
            Log.d("#CBE_ErrorHandler_" + source, message);

            // Tampilkan detail error (StackTrace)
            if (detail != null)
                Log.d("#CBE_ErrorHandler_" + source, getStackTrace(detail));

            // Tuliskan error ke Logger
            FileLogger.logError(source, message, detail);

            // Tampilan message sebagai info via Toast
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    // Ambil stack trace Exception sebagai string
    public static String getStackTrace(Exception ex) {
        // Returns an empty string for a null exception or if writing the trace fails.
        String res = "";

        if (ex == null)
            return res;

        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            pw.close();
            sw.close();
            res = sw.toString();
        } catch (Exception ignored) {
        }

        return res;
    }
}
