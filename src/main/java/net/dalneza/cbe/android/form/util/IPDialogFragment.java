/*
 * Builds an AlertDialog around a single-line EditText that is filled from AppPref.IpCbeServer when
 * an address is already set. Simpan hands the trimmed text to AppPref.SaveIpCbeServer and shows
 * its Text in a toast when the returned Value is negative. Batal only closes the dialog.
 */
package net.dalneza.cbe.android.form.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.common.GenericReturn;
import net.dalneza.cbe.android.include.AppPref;

/**
 * Asks for the CBE server address (a bare host or IP, no scheme or port) and saves it with
 * AppPref.SaveIpCbeServer, which also updates AppPref.IpCbeServer for the next login.
 */
public class IPDialogFragment extends DialogFragment {

    /**
     * The system re-creates a DialogFragment with this no-argument constructor after a
     * configuration change, so the dialog takes its starting text from AppPref rather than from
     * arguments.
     */
    public IPDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText etIp = new EditText(getActivity());
        // The URI variation gives a keyboard suited to addresses, while the text class still
        // allows host names as well as dotted numbers.
        etIp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        etIp.setSingleLine(true);
        etIp.setHint("alamat IP atau nama host");
        // With no saved address the field stays empty, so the hint shows.
        if (AppPref.IpCbeServer != null)
            etIp.setText(AppPref.IpCbeServer);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setTitle("Alamat CBE Server")
                .setView(etIp)
                .setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GenericReturn ret = AppPref.SaveIpCbeServer(getActivity(), etIp.getText().toString().trim());
                        // A Value of zero or more closes the dialog without a message; AlertDialog
                        // buttons close the dialog after their listener either way.
                        if (ret.Value < 0)
                            Toast.makeText(getActivity(), ret.Text, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Batal", null);

        return builder.create();
    }
}
