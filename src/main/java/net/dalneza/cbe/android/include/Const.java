/*
 * Builds server base URLs from a host: the data URL uses the reassignable DATA_PORT_CBE_SERVER,
 * the main URL the fixed port.
 */
package net.dalneza.cbe.android.include;

public class Const {
    public static final String PORT_CBE_SERVER = "8104";
    /**
     * Not final, so it can be reassigned at runtime, which changes only what getUrlCbeServer
     * returns.
     */
    public static String DATA_PORT_CBE_SERVER = "8104";
    public static final String APP_COMP_VERSION = "14.0";

    public static String getUrlCbeServer(String ip) {
        return "http://" + ip + ":" + DATA_PORT_CBE_SERVER;
    }

    public static String getMainUrlCbeServer(String ip) {
        return  "http://" + ip + ":" + PORT_CBE_SERVER;
    }
}
