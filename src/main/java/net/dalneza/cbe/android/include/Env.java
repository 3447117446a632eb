/*
 * Captures the app's data directory and the state of primary external storage into static fields.
 * initialize must run, through Config.initialize, before any field is read, since all start null
 * or false.
 */
package net.dalneza.cbe.android.include;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Env {
    public static String BaseDir;

    public static boolean IsSdSupportedDevice;
    public static boolean IsSdCardExist;
    public static File    SdCardPath;

    public static void initialize(Context context) {
        Env.BaseDir = context.getApplicationInfo().dataDir;

        Env.IsSdCardExist       = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // A removable primary external storage is what marks the device as supporting an SD card.
        Env.IsSdSupportedDevice = Environment.isExternalStorageRemovable();
        Env.SdCardPath          = Environment.getExternalStorageDirectory();
    }
}
