/*
 * Static shortcuts that show a message in a SimpleDialog with one OK button; the methods differ
 * only in the fixed Indonesian title they pass.
 */
package net.dalneza.cbe.android.util;

import android.content.Context;

public class Box {

    public static void Error(Context context, String message) {
        new SimpleDialog(context, "Kesalahan", message, null).showOk();
    }

    public static void Warning(Context context, String message) {
        new SimpleDialog(context, "Peringatan", message, null).showOk();
    }

    public static void Information(Context context, String message) {
        new SimpleDialog(context, "Informasi", message, null).showOk();
    }

    public static void Exclamation(Context context, String message) {
        new SimpleDialog(context, "Seruan", message, null).showOk();
    }

}
