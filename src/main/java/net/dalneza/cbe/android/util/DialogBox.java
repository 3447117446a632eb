/*
 * Builds a two-button AlertDialog in its constructor and leaves the button actions to subclasses.
 * The positive button calls OnDialogAccept and the negative one calls OnDialogReject, and each
 * then dismisses the dialog.
 */
package net.dalneza.cbe.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class DialogBox {
    private AlertDialog.Builder _builder;

    /**
     * Both constructors end in BuildDialog; this one fixes the labels to OK and Cancel.
     */
    public DialogBox(Context context, String title, String message) {
        // Gunakan tombol OK dan Cancel
        BuildDialog(context, title, message, "OK", "Cancel");
    }

    public DialogBox(Context context, String title, String message, String txtYes, String txtNo) {
        BuildDialog(context, title, message, txtYes, txtNo);
    }

    private void BuildDialog(Context context, String title, String message, String txtYes, String txtNo) {
        // Build Dialog
        _builder = new AlertDialog.Builder(context);
        _builder.setTitle(title);
        _builder.setMessage(message);

        _builder.setPositiveButton(txtYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlgInt, int which) {
                // The subclass callback runs before dismiss.
                OnDialogAccept();
                dlgInt.dismiss();
            }
        });

        _builder.setNegativeButton(txtNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlgInt, int which) {
                OnDialogReject();
                dlgInt.dismiss();
            }
        });
    }

    public void Show() {
        // Each call creates a new dialog from the same builder.
        _builder.create().show();
    }

    public abstract void OnDialogAccept();

    public abstract void OnDialogReject();

}
