/*
 * Holds a title, message and listener and shows them as a non-cancelable alert with one or two
 * buttons. showOk, showOkCancel and showYesNo each call show with their button labels. The
 * positive button calls the listener's onPositive, and the negative button, added only when its
 * label is non-empty, calls onNegative. Exceptions while building or showing are logged rather
 * than thrown.
 */
package net.dalneza.cbe.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.dalneza.cbe.android.R;

public class SimpleDialog {
    private String _title;
    private String _message;
    private Context _classContext;
    private SimpleDialogListener _listener;

    public SimpleDialog(Context context, String title, String message, SimpleDialogListener listener){
        _classContext = context;
        _title = title;
        _message = message;
        _listener = listener;
    }

    public void showOkCancel(){
        show("OK", "Cancel");
    }

    public void showOk(){
        // The empty negative label makes show leave out the second button, so onNegative cannot
        // fire from this dialog.
        show("OK", "");
    }

    public void showYesNo(){
        show("Yes", "No");
    }

    private void show(String btnP, String btnN){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(_classContext, R.style.AlertDialogTheme);
            builder.setMessage(_message)
                    .setTitle(_title)
                    .setCancelable(false)
                    .setPositiveButton(btnP, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // The listener is optional; with null, the click only closes the
                            // dialog.
                            if (_listener != null) _listener.onPositive();
                        }
                    });

            // An empty label means no negative button at all, not a button with blank text.
            if (btnN.length() > 0) {
                builder.setNegativeButton(btnN, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (_listener != null) _listener.onNegative();
                    }
                });
            }

            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception ex){
            ErrorHandler.Log("SimpleDialog.show()", ex.getMessage(), ex);
        }
    }
}
