/*
 * Keeps the server IP in a static field and mirrors it to the private preferences file named by
 * Tag.CBE_PREF. SaveIpCbeServer updates the field and the file together, ReadPref loads the file
 * back into the field, and ClearPref removes only the stored key. The field starts null, so
 * ReadPref should run before IpCbeServer is read after a restart.
 */
package net.dalneza.cbe.android.include;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.dalneza.cbe.android.data.common.GenericReturn;

public class AppPref {
    public static String IpCbeServer;

    public static GenericReturn SaveIpCbeServer(Context context, String ip) {
        GenericReturn ret;
        try {
            IpCbeServer = ip;

            SharedPreferences pref = context.getSharedPreferences(Tag.CBE_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(Tag.IP_CBE_SERVER, IpCbeServer);
            // apply writes to disk asynchronously, so result code 1 reports the in-memory change,
            // not a finished write.
            editor.apply();

            ret = new GenericReturn(1, "OK");
        } catch (Exception e) {
            ret = new GenericReturn(-1, e.getMessage(), e);
        }
        return ret;
    }

    public static GenericReturn ReadPref(Context context) {
        GenericReturn ret;
        try {
            SharedPreferences pref = context.getSharedPreferences(Tag.CBE_PREF, Context.MODE_PRIVATE);
            IpCbeServer = pref.getString(Tag.IP_CBE_SERVER, "");

            ret = new GenericReturn(1, "OK");
        } catch (Exception e) {
            ret = new GenericReturn(-1, e.getMessage(), e);
        }
        return ret;
    }

    /**
     * The static IpCbeServer keeps its value until the next ReadPref.
     */
    public static void ClearPref(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Tag.CBE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove(Tag.IP_CBE_SERVER);
        editor.apply();
    }

    public static void LogContent() {
        Log.d("APPPREF", "IpCbeServer: " + IpCbeServer);
    }
}
