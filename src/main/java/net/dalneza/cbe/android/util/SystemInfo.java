/*
 * Static helpers that describe the device: its first non-loopback IPv4 address, and its Android
 * release together with the API level.
 */
package net.dalneza.cbe.android.util;

import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class SystemInfo {
    /**
     * The first non-loopback IPv4 address of the device, or "" when there is none or it can't be read.
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and addresses are checked in the order the system gives them, so a device
            // with only loopback or IPv6 addresses ends the loops and gets "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
                        return addr.getHostAddress();
                }
            }
        } catch (Exception ex) {
            // A failure is logged and ends the whole search, so the result is "" even if a later
            // interface had an address.
            ErrorHandler.Log("SystemInfo.getLocalIpAddress", ex.getMessage(), ex);
        }
        return "";
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
