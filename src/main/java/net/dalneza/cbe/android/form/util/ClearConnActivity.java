/*
 * Asks the server to clear a user's login information after the user enters login and password and
 * confirms. The click handler checks the server address and both fields, then a confirmation
 * dialog calls doClearConn, which sends the credentials as session JSON through HttpManager.
 * HttpListener handles the reply: a negative status shows an error, and any other status shows the
 * server's message, whose OK opens LoginActivity and closes this screen. setGui disables the form
 * while a request is pending and re-enables it on every outcome.
 */
package net.dalneza.cbe.android.form.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.dalneza.cbe.android.LoginActivity;
import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.util.Box;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.FailureMessageHandler;
import net.dalneza.cbe.android.util.SimpleDialog;
import net.dalneza.cbe.android.util.SimpleDialogListener;
import net.dalneza.cbe.android.util.SystemInfo;

public class ClearConnActivity extends AppCompatActivity {
    private EditText _etLogin, _etPassword;
    private Button _btHapus;
    private TextView _tvStatus;

    /**
     * Captured at click time, so doClearConn, which runs later from the dialog, sends exactly the
     * values that were checked.
     */
    private String _userId, _password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            initComponent();
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "ClearConn_onCreate", ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initComponent() {
        setContentView(R.layout.activity_clear_conn);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _etLogin = (EditText)findViewById(R.id.etLogin);
        _etPassword = (EditText)findViewById(R.id.etPassword);

        _btHapus = (Button)findViewById(R.id.btClearConn);
        _tvStatus = (TextView)findViewById(R.id.tvClearConnStatus);

        _btHapus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btHapus_OnClick(view);
            }
        });

        setGui("ready");
    }

    /**
     * Only "ready" enables the fields and the button and clears the status. Any other string, such
     * as "wait", disables them and shows the waiting text.
     */
    private void setGui(String state) {
        boolean enabled = (state.equals("ready")) ? true : false;

        _etLogin.setEnabled(enabled);
        _etPassword.setEnabled(enabled);
        _btHapus.setEnabled(enabled);

        if (enabled)
            _tvStatus.setText("");
        else
            _tvStatus.setText("tunggu ..");
    }

    private void btHapus_OnClick(View view) {
        boolean isError = false;

        // Checked before setGui, so a missing server address leaves the form enabled.
        if (AppPref.IpCbeServer == null || AppPref.IpCbeServer.length() == 0) {
            Box.Error(this, "Alamat CBE Server belum ditentukan. Atur dahulu di menu Pengaturan!");
            return;
        }

        try {
            setGui("wait");

            // The login is trimmed and lowercased, while the password is only trimmed; for example
            // " User01 " is sent as "user01".
            _userId = _etLogin.getText().toString().trim().toLowerCase();
            _password = _etPassword.getText().toString().trim();

            // Both fields are checked before deciding, so both error marks can show at once.
            if (TextUtils.isEmpty(_userId)) {
                isError = true;
                _etLogin.setError("Login belum ditentukan!");
            }

            if (TextUtils.isEmpty(_password)) {
                isError = true;
                _etPassword.setError("Password belum ditentukan!");
            }

            // The request is sent only from the dialog's positive button. The form stays disabled
            // while the dialog is open, and Cancel makes it usable again.
            if (!isError) {
                SimpleDialog dlg = new SimpleDialog(ClearConnActivity.this, "KONFIRMASI", "Hapus informasi login?", new SimpleDialogListener() {
                    @Override
                    public void onPositive() {
                        ClearConnActivity.this.doClearConn();
                    }

                    @Override
                    public void onNegative() {
                        setGui("ready");
                    }
                });

                dlg.showOkCancel();
            } else {
                setGui("ready");
            }
        }
        catch (Exception ex) {
            setGui("ready");
            ErrorHandler.Inform(this, "ClearConn_btHapus_OnClick()", ex.getMessage(), ex);
        }
    }

    private void doClearConn() {
        try {
            AndroidSession session = new AndroidSession();
            session.UserId = _userId;
            session.UserPassword = _password;
            // Besides the credentials, the session carries the app compatibility version, the
            // local IP and the Android version.
            session.AppCompVersion = Const.APP_COMP_VERSION;
            session.LocalIp = SystemInfo.getLocalIpAddress();
            session.AndroidVersion = SystemInfo.getAndroidVersion();

            String mainUrl = Const.getMainUrlCbeServer(AppPref.IpCbeServer);
            HttpManager httpManager = new HttpManager(mainUrl, new HttpListener());
            // Sent with the "clearconn" tag and the ClearConn state number. The form stays
            // disabled until HttpListener reports a response or an error.
            httpManager.setData("clearconn", String.valueOf(AndroidState.ClearConn), "0", session.toJson(), "");
            httpManager.execute();
        }
        catch (Exception ex) {
            setGui("ready");
            ErrorHandler.Inform(this, "ClearConn_doClearConn", ex.getMessage(), ex);
        }
    }

    private void ProcessClearConn(AndroidDataProtocol data) {
        // Shows the server's message from data.Data. onNegative does nothing, so only the positive
        // button leads to LoginActivity.
        SimpleDialog dlg = new SimpleDialog(ClearConnActivity.this, "INFORMASI", data.Data, new SimpleDialogListener() {
            @Override
            public void onPositive() {
                ClearConnActivity.this.showLoginActivity();
            }

            @Override
            public void onNegative() {

            }
        });
        dlg.showOk();
    }

    private void showLoginActivity() {
        try {
            // finish removes this screen once LoginActivity has been started.
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(i);
            finish();
        }
        catch (Exception ex) {
            ErrorHandler.Inform(this, "ClearConn_showLoginActivity", ex.getMessage(), ex);
        }
    }

    private class HttpListener implements HttpManagerListener {
        @Override
        public void OnResponse(String tag, String response) {
            try {
                AndroidDataProtocol data = AndroidDataProtocol.fromJson(response);
                // When fromJson returns null, the form is re-enabled without any message.
                if (data == null) {
                    ClearConnActivity.this.setGui("ready");
                    return;
                }

                // Status is a numeric string: a negative value such as "-1" shows data.Data as an
                // error, while "0" or higher goes to ProcessClearConn. A non-numeric status
                // throws, and the catch below reports it.
                if(Integer.parseInt(data.Status) < 0) {
                    Box.Error(ClearConnActivity.this, data.Data);

                    ClearConnActivity.this.setGui("ready");
                    return;
                }

                ProcessClearConn(data);
                // The form is re-enabled right after the dialog is shown, while that dialog is
                // still open.
                ClearConnActivity.this.setGui("ready");
            }
            catch (Exception ex) {
                ClearConnActivity.this.setGui("ready");
                ErrorHandler.Inform(ClearConnActivity.this, "ClearConn_HttpListener_OnResponse", ex.getMessage(), ex);
            }
        }

        @Override
        public void OnError(String tag, String error, Exception e) {
            // Transport failures also re-enable the form before FailureMessageHandler shows the
            // error text.
            ClearConnActivity.this.setGui("ready");
            FailureMessageHandler.Dialog(ClearConnActivity.this, error);
        }
    }
}
