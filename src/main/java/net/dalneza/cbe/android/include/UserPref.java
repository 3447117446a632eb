/*
 * Keeps login details and the last server time in static fields and mirrors them to the same
 * preferences file AppPref uses, under separate keys. SaveLoginInfo and SaveServerTime update
 * field and file together, ReadPref loads every key back into the fields, and ClearPref deletes
 * the keys but leaves the fields. Each save or read returns code 1 on success, or -1 with the
 * caught exception's message and the exception.
 */
package net.dalneza.cbe.android.include;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.dalneza.cbe.android.data.common.EDate;
import net.dalneza.cbe.android.data.common.GenericReturn;

public class UserPref {
    public static String  UserId;
    public static String  UserPassword;
    public static String  DbId;
    public static boolean IsChecked;
    public static EDate   ServerTime;

    public static GenericReturn SaveLoginInfo(Context context, boolean isChecked, String userId, String userPassword, String dbId) {
        GenericReturn ret;
        try {
            IsChecked = isChecked;

            // When the option is not ticked the fields are blanked, and these blanks are what gets
            // stored, overwriting any earlier saved login.
            if (isChecked) {
                UserId = userId;
                UserPassword = userPassword;
                DbId = dbId;
            } else {
                UserId = "";
                UserPassword = "";
                DbId = "";
            }

            SharedPreferences pref = context.getSharedPreferences(Tag.CBE_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("UserId", UserId);
            // The password is kept for this run only, never in the preferences file.
            editor.remove("UserPassword");
            editor.putString("DbId", DbId);
            // Both branches store IsChecked, so ReadPref later reports whether the saved fields
            // came from a ticked login.
            editor.putBoolean("IsChecked", IsChecked);
            editor.apply();

            ret = new GenericReturn(1, "OK");
        } catch (Exception e) {
            ret = new GenericReturn(-1, e.getMessage(), e);
        }
        return ret;
    }

    public static GenericReturn SaveServerTime(Context context, EDate serverTime){
        GenericReturn ret;
        try {
            // The field is set before the write, so a null serverTime leaves ServerTime null and
            // then throws on toString, which the catch turns into code -1.
            ServerTime = serverTime;

            SharedPreferences pref = context.getSharedPreferences(Tag.CBE_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("ServerTime", ServerTime.toString());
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

            UserId = pref.getString("UserId", "");
            UserPassword = pref.getString("UserPassword", "");
            DbId = pref.getString("DbId", "");
            IsChecked = pref.getBoolean("IsChecked", false);

            String serverTime = pref.getString("ServerTime", "");
            // The stored text comes from EDate.toString in SaveServerTime, so this pattern must
            // match that format for the value to read back.
            ServerTime = EDate.parseDate(serverTime, "yyyy-MM-dd HH:mm:ss");

            ret = new GenericReturn(1, "OK");
        } catch (Exception e) {
            ret = new GenericReturn(-1, e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Removes the stored keys only; the static fields keep their values until the next ReadPref,
     * and the server IP key kept by AppPref stays.
     */
    public static void ClearPref(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Tag.CBE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove("UserId");
        editor.remove("UserPassword");
        editor.remove("DbId");
        editor.remove("IsChecked");
        editor.remove("ServerTime");
        editor.apply();
    }

    public static void LogContent() {
        Log.d("#CBE_USERPREF", "UserId: " + UserId);
        // The password is masked so it never reaches the log.
        Log.d("#CBE_USERPREF", "UserPassword: ***");
        Log.d("#CBE_USERPREF", "DbId: " + DbId);
        Log.d("#CBE_USERPREF", "IsChecked: " + IsChecked);
    }
}
