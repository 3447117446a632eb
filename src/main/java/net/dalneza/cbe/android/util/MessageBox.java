/*
 * Shows a modal alert with one OK button and a fixed title: PERINGATAN for warnings, INFORMASI for
 * information and KESALAHAN for errors, or any title through Show.
 */
package net.dalneza.cbe.android.util;

import android.app.AlertDialog;
import android.content.Context;

import net.dalneza.cbe.android.R;

public class MessageBox {
    public static void ShowWarning(Context context, String message){
        Show(context, "PERINGATAN", message);
    }

    public static void ShowInformation(Context context, String message){
        Show(context, "INFORMASI", message);
    }

    public static void ShowError(Context context, String message){
        Show(context, "KESALAHAN", message);
    }

    /**
     * setCancelable(false) stops back presses and outside taps from dismissing it, so only OK
     * closes it; its null listener means the tap just dismisses. Exceptions are logged, not
     * thrown.
     */
    public static void Show(Context context, String title, String message){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            builder.setMessage(message)
                    .setTitle(title)
                    .setCancelable(false)
                    .setPositiveButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception ex){
            ErrorHandler.Log("SimpleDialog.show()", ex.getMessage(), ex);
        }
    }
}
