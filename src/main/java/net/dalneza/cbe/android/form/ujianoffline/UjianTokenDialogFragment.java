/*
 * Shows a dialog that gates starting an offline exam behind a six-character token. The caller puts
 * the exam title and the expected token hash into the arguments bundle and sets a callback. The OK
 * button hashes the typed token with Md5Util and compares it with the expected value. A match
 * invokes the callback with null and closes the dialog; otherwise an inline status message
 * explains the problem.
 */
package net.dalneza.cbe.android.form.ujianoffline;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.common.GenericCallback;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.Md5Util;

public class UjianTokenDialogFragment extends DialogFragment {
    private TextView _tvStatus;
    private EditText _etToken;
    private String _ujianToken;
    /**
     * Must be set before a correct token is entered, since btMulai_Clicked invokes it without a
     * check.
     */
    private GenericCallback _callback;

    public void setCallback(GenericCallback callback) {
        _callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ujian_token_dialog, container, false);

        // Arguments must carry ujiantitle and ujiantoken; ujiantoken has to be in the same form
        // that Md5Util.Hash returns.
        Bundle args = getArguments();
        String ujianTitle = args.getString("ujiantitle");
        _ujianToken = args.getString("ujiantoken");

        TextView tvUjianToken = (TextView) v.findViewById(R.id.tvUjianTokenInfo);
        tvUjianToken.setText("Masukan Ujian Token untuk memulai ujian " + ujianTitle);

        _tvStatus = (TextView) v.findViewById(R.id.tvUjianTokenStatus);
        _etToken = (EditText) v.findViewById(R.id.etUjianToken);

        Button btOk = (Button) v.findViewById(R.id.btUjianTokenOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btMulai_Clicked();
            }
        });

        Button btCancel = (Button) v.findViewById(R.id.btUjianTokenCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    private void btMulai_Clicked() {
        try {
            // Hidden on every attempt so a message from an earlier try does not linger.
            _tvStatus.setVisibility(View.INVISIBLE);
            String token = _etToken.getText().toString().trim();

            // Empty input is ignored silently, with no message.
            if (token.length() == 0)
                return;

            // Only the length is checked; any six characters pass this step.
            if (token.length() != 6) {
                _tvStatus.setVisibility(View.VISIBLE);
                _tvStatus.setText("Panjang token harus 6 digit");
                return;
            }

            String tokenHash = Md5Util.Hash(token);
            // Plain case-sensitive string comparison of the computed hash against the stored one.
            if (!tokenHash.equals(_ujianToken)) {
                _tvStatus.setVisibility(View.VISIBLE);
                _tvStatus.setText("Token salah");
            } else {
                // The callback runs before the dialog is dismissed.
                _callback.Invoke(null);
                dismiss();
            }
        } catch (Exception e) {
            ErrorHandler.Inform(getActivity(), "UjianTokenDialog_btMulai_Clicked", e.getMessage(), e);
        }
    }
}
