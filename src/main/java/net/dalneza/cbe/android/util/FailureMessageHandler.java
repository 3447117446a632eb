/*
 * Shows a failure message either as an information dialog or as a long toast. When the message
 * reports a failed connection, it first prefixes an explanation of the connection trouble.
 */
package net.dalneza.cbe.android.util;

import android.content.Context;
import android.widget.Toast;

public class FailureMessageHandler {

    public static void Dialog(Context context, String failureMessage) {
        Process(context, failureMessage, 1);
    }

    public static void Toast(Context context, String failureMessage) {
        Process(context, failureMessage, 0);
    }

    private static void Process(Context context, String failureMessage, int box) {
        try {
            // Apakah ini gangguan koneksi ke server ?
            if (failureMessage.toLowerCase().contains("failed to connect")) {
                String header = "Maaf, koneksi ke Server mengalami gangguan, karena:\n";
                header += "- Server atau Jaringan sekolah sedang sibuk.\n";
                header += "- Kualitas sinyal kurang baik.\n";
                header += "- Kendala di Server atau Jaringan sekolah.\n\n";
                header += "Tunggu beberapa saat atau hubungi Administrator sekolah untuk informasi selanjutnya.\n\n";
                failureMessage = header + failureMessage;
            }

            // Dialog passes 1 for a dialog box and Toast passes 0; any value other than 1 shows a
            // toast.
            if (box == 1)
                Box.Information(context, failureMessage);
            else
                Toast.makeText(context, failureMessage, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            ErrorHandler.Log("FailureMessageHandler.Process", ex.getMessage(), ex);
        }
    }
}
