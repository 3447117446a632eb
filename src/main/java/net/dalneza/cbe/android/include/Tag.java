/*
 * Shared constants: the preferences file name and server IP key, a database name and the camera
 * request code.
 */
package net.dalneza.cbe.android.include;

public class Tag {
    public static final String CBE_PREF     = "CbePref";
    public static final String IP_CBE_SERVER = "IpCbeServer";

    public static final String DB_NAME = "jbscbe";

    public static final int REQUEST_CAMERA = 100;
}
