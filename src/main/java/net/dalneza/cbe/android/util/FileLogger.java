/*
 * Appends log entries to one text file and reads the file back. logMessage and logError both go
 * through logToFile, which resolves the file on first use with getMaintenanceFile, caches it in
 * the static _fileLog, empties it once it grows past 250,000 bytes, then appends the entry
 * followed by a dashed separator line. readLogFile uses the same cached file and resolves it
 * itself if nothing has been written yet. getStackTrace turns an exception into text holding only
 * app-package frames, and logErrors use it. Errors are not rethrown: writes print a stack trace
 * and reads return a marker string.
 */
package net.dalneza.cbe.android.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import net.dalneza.cbe.android.include.Config;
import net.dalneza.cbe.android.include.Env;

public class FileLogger {
    /**
     * Cached log file; assigned only while it is null, so the first successful lookup is reused by
     * every later read and write.
     */
    private static File _fileLog;

    public static void logMessage(String source, String message)
    {
        // A null error selects the plain header format in logToFile rather than the stack-trace
        // format.
        logToFile(source, message, null);
    }
    public static void logError(String source, String message, Exception error)
    {
        logToFile(source, message, error);
    }

    /**
     * Prefers a "jbscbe" folder under the SD card path and creates it if missing; if there is no
     * SD card or the folder cannot be made, it falls back to Config.Environment.BaseDir. Any
     * exception yields null, which both callers treat as "no log file".
     */
    private static File getMaintenanceFile() {
        try {
            File base = null;
            if (Config.Environment.IsSdCardExist)
            {
                String sdcard = Config.Environment.SdCardPath + "/jbscbe";
                base = new File(sdcard);
                if (!base.exists()) {
                    // mkdir creates only the last folder, so a failure here clears base and the
                    // next step uses the fallback directory.
                    boolean result = base.mkdir();
                    if (!result) base = null;
                }
            }

            if (base == null) base = new File(Config.Environment.BaseDir);
            if (base == null) return null;

            return new File(base, "maintenance.txt");

        } catch (Exception ex) {
            return null;
        }
    }
    private static void checkLogSize() throws FileNotFoundException {
        // Kalau ukuran file >250kB, maka nge-reset file
        if (_fileLog.length() > 250000){
            // Opening a PrintWriter on the file truncates it to zero length, so the next append
            // starts a fresh log; a failure to open throws FileNotFoundException, which
            // logToFile's catch absorbs.
            PrintWriter pw = new PrintWriter(_fileLog);
            pw.write("");
            pw.close();
        }
    }

    /**
     * Returns the whole file with each line ended by "\n", or "--EMPTY--" when no file can be
     * resolved or it does not exist yet, or an error text with the exception message when reading
     * fails.
     */
    public static String readLogFile()  {
        FileReader fr = null;
        BufferedReader br = null;

        try {
            if (_fileLog == null)
                _fileLog = getMaintenanceFile();

            if (_fileLog == null) return "--EMPTY--";
            if (!_fileLog.exists()) return "--EMPTY--";

            StringBuilder text = new StringBuilder();

            fr = new FileReader(_fileLog);
            br = new BufferedReader(fr);

            String line;
            while ((line = br.readLine()) != null) {
                text.append(line + "\n");
            }

            return text.toString();

        } catch (Exception ex){
            return "ERROR READING FILE LOG!\n" + ex.getMessage();
        }
        finally {
            // Errors while closing are ignored so they cannot replace the text already returned.
            try {
                if (br != null) br.close();
                if (fr != null) fr.close();
            } catch (IOException ex) { }
        }

    }
    private static void logToFile(String source, String message, Exception error){
        try{
            // Nothing is logged unless Config.ExternalStorageAccess is set.
            if (!Config.ExternalStorageAccess) return;

            if (_fileLog == null)
                _fileLog = getMaintenanceFile();

            if (_fileLog == null) return;

            // The size check runs before the append, so the file can exceed 250,000 bytes by one
            // entry before the next call empties it.
            checkLogSize();

            String newline = "\n";
            String textLog;
            // Plain messages become "-------- source date at message --------"; errors become
            // "date [source]: message" followed by the filtered stack trace.
            if (error == null) {
                textLog = String.format("-------- %s %s at %s --------", source,
                        DateUtil.currentDateTime(), message);
            }
            else {
                textLog = String.format("%s [%s]: %s", DateUtil.currentDateTime(), source, message);
                textLog += newline + getStackTrace(error);
            }

            // Append mode keeps earlier entries; a new writer is opened and closed for every
            // entry.
            BufferedWriter bw = new BufferedWriter(new FileWriter(_fileLog, true));
            bw.append(textLog + newline);
            bw.append("------------------\n");
            bw.close();

    } catch (Exception ex) {
        // Failures are printed rather than thrown, so logging never interrupts the caller.
        ex.printStackTrace();
    }
    }

    /**
     * Keeps only frames from the app package and drops the rest. For example,
     * "net.dalneza.cbe.android.ui.Main.run(Main.java:10)" becomes "[*] ui.Main.run (Main.java:10)".
     */
    public static String getStackTrace(Throwable e) {
        StringBuilder builder = new StringBuilder();
        // The first line is the exception's toString, its class name and message.
        builder.append(e.toString() + "\n");
        // Only this throwable's own frames are walked, not its causes; if no frame is from the app
        // package, the result is just the first line.
        for (StackTraceElement ste : e.getStackTrace()) {
            String stackString = ste.toString();
            if (stackString.contains("net.dalneza.cbe.android.")) {
                stackString = stackString.replace("net.dalneza.cbe.android.", "");
                stackString = stackString.replace("(", " (");
                builder.append("[*] " + stackString + "\n");
            }
        }
        return builder.toString();
    }
}
