/*
 * Holds app-wide static flags and references; initialize only forwards to Env.initialize to fill
 * the environment fields.
 */
package net.dalneza.cbe.android.include;

import android.content.Context;

public class Config {
    public static boolean CameraAccess;
    public static boolean ExternalStorageAccess;
    public static Env Environment;
    public static AppInfo AppInfo;
    public static int StartYear = 2017;

    public static void initialize(Context context){
        Env.initialize(context);
    }
}
