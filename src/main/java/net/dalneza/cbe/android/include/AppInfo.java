/*
 * Holds the app's version label and build date as static strings.
 */
package net.dalneza.cbe.android.include;

public class AppInfo {
    public static String Version = "15.0";
    public static String BuildDate = "03.JUN.2021";
}
