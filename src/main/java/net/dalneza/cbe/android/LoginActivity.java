/*
 * Login screen for the app: it loads settings and the local database, asks for camera and storage
 * permissions, and shows a stored logo and any saved credentials. A login button first checks the
 * input, then either sends a "connect" request to the configured server or checks the credentials
 * against local data. The reply arrives in LoginListener, which hands it to processLogin to store
 * user info, welcome text and preferences and to run a one-time database id update. Both paths set
 * the shared _session field and end in startMenuActivity, which passes the session on as JSON and
 * closes this screen; setGui locks the inputs while a login is in progress.
 */
package net.dalneza.cbe.android;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.dalneza.cbe.android.data.common.GenericReturn;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.form.util.AboutFragment;
import net.dalneza.cbe.android.form.util.ClearConnActivity;
import net.dalneza.cbe.android.form.util.DataUjianOfflineActivity;
import net.dalneza.cbe.android.form.util.IPDialogFragment;
import net.dalneza.cbe.android.form.util.InfoKendalaFragment;
import net.dalneza.cbe.android.form.util.ReadmeFragment;
import net.dalneza.cbe.android.form.util.ViewLogActivity;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Config;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.include.UserPref;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.manager.db.IntentDataManager;
import net.dalneza.cbe.android.manager.db.UserInfoManager;
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.ImageUtil;
import net.dalneza.cbe.android.util.SimpleDialog;
import net.dalneza.cbe.android.util.SimpleDialogListener;
import net.dalneza.cbe.android.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText _etLogin;
    private EditText _etPassword;
    private TextView _lbWaitLogin;
    private TextView _lbReadme;
    private Button _btLoginOnline;
    private Button _btLoginOffline;
    private CheckBox _cbSimpanInfo;

    /**
     * Trimmed and upper-cased login id, and trimmed password, captured by btLoginClick; the online
     * reply path, the offline fallback and simpanInfoLogin all read these copies rather than the
     * text fields.
     */
    private String _userId;
    private String _password;

    /**
     * Filled by either the offline or the online path, and always before startMenuActivity, which
     * serializes it; it stays null until a login succeeds.
     */
    private AndroidSession _session;

    // number of times the back-button was pressed
    private int _nBackPressed = 0;

    // camera & external storage permission request code
    final private static int MY_PERMISSIONS_REQUEST = 1;

    // ================================================================================================================
    // #entry point
    // ================================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Config.initialize runs first so later setup has the application context. initComponent
        // must come before initSetting, because initSetting writes saved credentials into views
        // that only exist after the layout is inflated.
        super.onCreate(savedInstanceState);
        try {
            Config.initialize(getApplicationContext());

            initComponent();
            initSetting();

            initPermission();

            loadLogoSekolah();

            // Any exception during setup is passed to ErrorHandler, so the activity still opens,
            // possibly with some views or settings left unset.
            _nBackPressed = 0;
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "LoginActivity_onCreate", e.getMessage(), e);
        }
    }

    private void initPermission() {

        // Both flags start false, so while a permission request is still waiting for an answer the
        // rest of the app sees no access until onRequestPermissionsResult sets them.
        Config.CameraAccess = false;
        Config.ExternalStorageAccess = false;

        int permCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is non-zero whenever
        // either permission is missing; for example granted camera (0) plus denied storage (-1)
        // gives -1 and triggers the request for both.
        if ((permCamera + permStorage) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    MY_PERMISSIONS_REQUEST);

        } else {
            Config.CameraAccess = true;
            Config.ExternalStorageAccess = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {

                try {
                    // Results follow the order of the requested array: index 0 is camera, index 1
                    // is storage. If the request is cancelled the array can be empty, and then
                    // both flags keep the false value set in initPermission.
                    if (grantResults.length == 2) {
                        Config.CameraAccess = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                        Config.ExternalStorageAccess = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                    }
                } catch (Exception e) {
                    ErrorHandler.Inform(getApplicationContext(), "LoginActivity_onRequestPermissionsResult", e.getMessage(), e);
                }
                break;
            }
        }
    }

    public void loadLogoSekolah() {
        try {
            Bitmap bitmap = UserInfoManager.getLogoSekolah();
            // A null bitmap means no logo is stored, and the image the layout already shows is
            // left in place.
            if (bitmap == null)
                return;

            ImageView iv = (ImageView) findViewById(R.id.ivLogoSekolah);
            iv.setImageBitmap(bitmap);
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "LoginActivity_loadLogoSekolah", e.getMessage(), e);
        }
    }

    private void initComponent() {

        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        _etLogin = (EditText) findViewById(R.id.etLogin);
        _etPassword = (EditText) findViewById(R.id.etPassword);
        _lbWaitLogin = (TextView) findViewById(R.id.lbWaitLogin);
        _lbReadme = (TextView) findViewById(R.id.lbReadme);
        // Adds the underline flag to the existing paint flags so the label looks like a link,
        // without clearing other flags.
        _lbReadme.setPaintFlags(_lbReadme.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        _lbReadme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReadme();
            }
        });

        _btLoginOnline = (Button) findViewById(R.id.btLoginOnline);
        _btLoginOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btLoginClick(true);
            }
        });
        _btLoginOffline = (Button) findViewById(R.id.btLoginOffline);
        _btLoginOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btLoginClick(false);
            }
        });
        _cbSimpanInfo = (CheckBox) findViewById(R.id.cbSimpanInfo);
    }

    private void showReadme() {
        try {
            FragmentManager fm = getFragmentManager();
            InfoKendalaFragment infoKendalaFragment = new InfoKendalaFragment();
            infoKendalaFragment.show(fm, "InfoKendalaFragment");
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "LoginAct_showReadme()", e.getMessage(), e);
        }
    }

    private void initSetting() {
        // The database connection and both preference stores are loaded here, before any login
        // code reads AppPref.IpCbeServer or UserPref; IntentDataManager.clearAll empties whatever
        // data an earlier session left behind.
        DbManager.connect(getApplicationContext());
        AppPref.ReadPref(getApplicationContext());
        UserPref.ReadPref(getApplicationContext());
        IntentDataManager.clearAll();

        _cbSimpanInfo.setChecked(UserPref.IsChecked);
        // Saved credentials are put into the fields only when the user chose to keep them at the
        // last successful online login (see simpanInfoLogin).
        if (UserPref.IsChecked) {
            _etLogin.setText(UserPref.UserId);
            _etPassword.setText(UserPref.UserPassword);
        }
    }

    // ================================================================================================================
    // #button-click
    // ================================================================================================================
    private void btLoginClick(boolean online) {
        // An empty server address stops both online and offline login at this point, before any
        // input is read or the screen is locked.
        if (AppPref.IpCbeServer.length() == 0) {
            SimpleDialog sd = new SimpleDialog(LoginActivity.this, "Informasi", "Alamat IP CBE Server belum ditentukan. Atur dahulu di menu Pengaturan!", null);
            sd.showOk();
            return;
        }

        try {
            // The screen is locked before validation, so every early exit below has to call
            // setGui("ready") again or the inputs stay disabled.
            setGui("wait");

            boolean invalid = false;

            // Upper-casing makes the login id case-insensitive for both paths: typing "ab12" sends
            // "AB12".
            _userId = _etLogin.getText().toString().trim().toUpperCase();
            _password = _etPassword.getText().toString().trim();

            // Both fields are checked before returning, so an empty login and an empty password
            // show their errors together.
            if (TextUtils.isEmpty(_userId)) {
                invalid = true;
                _etLogin.setError("Login belum ditentukan!");
            }
            if (TextUtils.isEmpty(_password)) {
                invalid = true;
                _etPassword.setError("Password belum ditentukan!");
            }

            if (AppPref.IpCbeServer == null) {
                invalid = true;
                Toast.makeText(getApplicationContext(), "Alamat IP CBE Server belum ditentukan. Tentukan di menu Pengaturan!", Toast.LENGTH_SHORT).show();
            }

            if (invalid) {
                setGui("ready");
                return;
            }

            // initiate login
            if (!online) {
                doOfflineLogin();
            } else {
                doLogin();
            }

        } catch (Exception e) {
            setGui("ready");
            ErrorHandler.Inform(getApplicationContext(), "LoginActivity_btLoginClick", e.getMessage(), e);
        }
    }

    /**
     * Builds the session JSON (credentials, app compatibility version, local IP, Android version)
     * and sends it as a "connect" request. The reply is handled by LoginListener, either
     * OnResponse or OnError, and the screen stays locked until one of them restores it.
     */
    private void doLogin() {
        try {
            AndroidSession session = new AndroidSession();
            session.UserId = _userId;
            session.UserPassword = _password;
            session.AppCompVersion = Const.APP_COMP_VERSION;
            session.LocalIp = SystemInfo.getLocalIpAddress();
            session.AndroidVersion = SystemInfo.getAndroidVersion();

            HttpManager http = new HttpManager(Const.getMainUrlCbeServer(AppPref.IpCbeServer), new LoginListener());
            http.setData("connect", String.valueOf(AndroidState.Connect), "0", session.toJson(), "");
            http.execute();
        } catch (Exception e) {
            setGui("ready");
            ErrorHandler.Inform(getApplicationContext(), "LoginActivity.DoLogin", e.getMessage(), e);
        }
    }

    private void doOfflineLogin() {
        try {
            GenericReturn ret = UserInfoManager.userOfflineLogin(_userId, _password);
            // A Value of 1 means the local check passed and Data holds the stored session; any
            // other value carries a message in Text that is shown to the user.
            if (ret.Value == 1) {
                _session = (AndroidSession) ret.Data;
                startMenuActivity();
            } else {
                Toast(ret.Text);
                setGui("ready");
            }
        } catch (Exception e) {
            setGui("ready");
            ErrorHandler.Inform(getApplicationContext(), "LoginAct_doOfflineLogin()", e.getMessage(), e);
        }
    }

    // ================================================================================================================
    // #process-login
    // ================================================================================================================
    private void processLogin(String session, String data) throws JSONException {
        // get UserPict & Welcome message from data
        JSONObject jsonData = new JSONObject(data);
        // UserPict and Welcome are optional in the reply; when missing, empty strings are stored
        // in their place.
        String userPict = jsonData.has("UserPict") ? jsonData.getString("UserPict") : "";
        String welcomeInfo = jsonData.has("Welcome") ? jsonData.getString("Welcome") : "";

        // The data port is a static value shared with the rest of the app; when the reply has no
        // DataPort it falls back to PORT_CBE_SERVER, so a value from an earlier login is replaced.
        Const.DATA_PORT_CBE_SERVER = jsonData.has("DataPort") ? jsonData.getString("DataPort") : Const.PORT_CBE_SERVER;

        // save user info & user-pict
        GenericReturn gr = UserInfoManager.saveUserInfo(session, userPict, ImageUtil.fromResource(getApplicationContext(), R.drawable.userdefault));
        // The steps run in a fixed order: user info (with the bundled default picture as a
        // fallback), then welcome text, then saved login preferences, then the database id update,
        // and only then the menu. If either save fails, the message is shown and nothing after it
        // runs.
        if (gr.Value == 1) {
            _session = (AndroidSession) gr.Data;
            GenericReturn gr2 = UserInfoManager.saveWelcomeInfo(_session.UserDept, _session.Info, welcomeInfo);
            if (gr2.Value == 1) {
                simpanInfoLogin(_session.Info);
                UpdateDbidAllTables();
                startMenuActivity();
            } else {
                Toast(gr2.Text);
                setGui("ready");
            }
        } else {
            Toast(gr.Text);
            setGui("ready");
        }
    }

    // #update-dbid
    private void UpdateDbidAllTables() {
        try {
            int n = DbManager.execScalarInt("SELECT COUNT(*) FROM updateinfo WHERE code = '001'");
            // Any marker row means the update has already finished, so later logins skip it, even
            // with a different Info value.
            if (n != 0)
                return;

            // sqlEscapeString wraps the value in single quotes and doubles any quotes inside it,
            // so it can be placed directly into the SQL text below.
            String dbId = DatabaseUtils.sqlEscapeString(String.valueOf(_session.Info));

            DbManager.execNonQuery(String.format("UPDATE soal SET dbid = %s WHERE dbid IS NULL", dbId));
            DbManager.execNonQuery(String.format("UPDATE offlineujian SET dbid = %s WHERE dbid IS NULL", dbId));
            DbManager.execNonQuery(String.format("UPDATE userinfo SET dbid = %s WHERE dbid IS NULL", dbId));
            DbManager.execNonQuery(String.format("UPDATE hasilinfoujian SET dbid = %s WHERE dbid IS NULL", dbId));
            DbManager.execNonQuery(String.format("UPDATE hasilsoalujian SET dbid = %s WHERE dbid IS NULL", dbId));
            DbManager.execNonQuery(String.format("UPDATE hasiljawabanujian SET dbid = %s WHERE dbid IS NULL", dbId));
            DbManager.execNonQuery(String.format("UPDATE hasilkunciujian SET dbid = %s WHERE dbid IS NULL", dbId));
            DbManager.execNonQuery(String.format("UPDATE welcomeinfo SET dbid = %s WHERE dbid IS NULL", dbId));

            // The marker is written only after all eight updates have succeeded. If one of them
            // throws, the catch skips the marker and the update runs again at the next login; rows
            // that already have a dbid are left alone because of the IS NULL condition.
            DbManager.execNonQuery("INSERT INTO updateinfo (code, info) VALUES ('001', 'Update Db Id')");
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "LoginActivity_UpdateDbidAllTables", e.getMessage(), e);
        }
    }

    private void simpanInfoLogin(String dbId) {
        // Called only from the online path: the checkbox state decides whether the id and password
        // are stored, and the session's Info value is saved along with them.
        UserPref.SaveLoginInfo(getApplicationContext(), _cbSimpanInfo.isChecked(), _userId, _password, dbId);
    }

    private void startMenuActivity() {
        try {
            // convert session-object
            String session = _session.toJson();

            Intent it = new Intent(getApplicationContext(), MenuActivity.class);
            it.putExtra("session", session);
            startActivity(it);
            // finish() removes the login screen from the back stack, so pressing back in the menu
            // does not return here.
            finish();
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "LoginActivity_startMenuActivity", e.getMessage(), e);
        }
    }

    // =================================================================================================================
    // #utilities
    // =================================================================================================================
    private void Toast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
    /**
     * Debug log whose tag is prefixed with this activity name and the given sub-area.
     */
    private void Log(String sub, String message) {
        Log.d("#CBE_LoginActivity_" + sub, message);
    }

    // =================================================================================================================
    // #gui methods
    // =================================================================================================================
    private void setGui(String rule) {
        // Only the exact string "ready" enables the inputs; any other value, such as "wait",
        // disables them and shows the wait label.
        boolean enabled = rule.equals("ready");

        _etLogin.setEnabled(enabled);
        _etPassword.setEnabled(enabled);
        _btLoginOnline.setEnabled(enabled);
        _btLoginOffline.setEnabled(enabled);
        if (!enabled) _lbWaitLogin.setText("tunggu ..");
        else _lbWaitLogin.setText("");
    }

    // =====================================================================================================================
    // #toolbar-menu
    // =====================================================================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The counter is reset only in onCreate, so the first back press only shows a hint and the
        // second and any later press leave the activity.
        _nBackPressed++;
        if(_nBackPressed==1)
            Toast("Tekan tombol kembali sekali lagi untuk keluar");
        else
            super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        try {
            // Each menu item opens its own dialog fragment or activity; ids that are not listed
            // fall through to the default handling below.
            switch (item.getItemId()) {
                case R.id.action_settings:
                    showIpDialog();
                    break;
                case R.id.action_clear_conn:
                    showClearConn();
                    break;
                case R.id.action_data_offline:
                    showDataUjianOffline();
                    break;
                case R.id.action_about:
                    showAboutDialog();
                    break;
                case R.id.action_log:
                    showLog();
                    break;
                case R.id.action_readme:
                    showReadmeDialog();
                    break;
            }
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "Login.onOptionsItemSelected", e.getMessage(), e);
        }

        return super.onOptionsItemSelected(item);
    }

    private void showClearConn() {
        Intent it = new Intent(getApplicationContext(), ClearConnActivity.class);
        startActivity(it);
    }

    private void showDataUjianOffline() {
        Intent it = new Intent(getApplicationContext(), DataUjianOfflineActivity.class);
        startActivity(it);
    }

    private void showLog() {
        Intent it = new Intent(getApplicationContext(), ViewLogActivity.class);
        startActivity(it);
    }

    private void showReadmeDialog() {
        FragmentManager fm = getFragmentManager();
        ReadmeFragment readmeFragment = new ReadmeFragment();
        readmeFragment.show(fm, "ReadmeFragment");
    }

    private void showIpDialog() {
        FragmentManager fm = getFragmentManager();
        IPDialogFragment ipDialogFragment = new IPDialogFragment();
        ipDialogFragment.show(fm, "IPDialogFragment");
    }

    private void showAboutDialog() {
        FragmentManager fm = getFragmentManager();
        AboutFragment aboutFragment = new AboutFragment();
        aboutFragment.show(fm, "AboutFragment");
    }

    // #inner-class
    private class LoginListener implements HttpManagerListener {

        @Override
        public void OnResponse(String execCode, String response) {
            try {
                // Any reply, even a failed one, hides the help link that OnError shows.
                _lbReadme.setVisibility(View.GONE);

                AndroidDataProtocol dataProtocol = AndroidDataProtocol.fromJson(response);
                // When the reply cannot be parsed, the screen is unlocked without a message.
                if (dataProtocol == null) {
                    setGui("ready");
                    return;
                }

                String session = dataProtocol.Session;
                String data = dataProtocol.Data;

                // A Status that is not numeric throws and is handled by the catch; a negative
                // status means Data holds an error text for the user, and zero or higher continues
                // with processLogin.
                int status = Integer.parseInt(dataProtocol.Status);
                if (status < 0) {
                    Toast(data);
                    setGui("ready");
                } else {
                    processLogin(session, data);
                }
            } catch (Exception e) {
                setGui("ready");
                ErrorHandler.Inform(getApplicationContext(), "LoginListener_OnResponse", e.getMessage(), e);
            }
        }

        @Override
        public void OnError(String execCode, String message, Exception e) {
            // Shows the help link and offers an offline login; the positive choice reuses the id
            // and password already captured in btLoginClick, and the negative choice only unlocks
            // the screen.
            _lbReadme.setVisibility(View.VISIBLE);

            // ask-for-offline-login
            final SimpleDialog simpleDialog = new SimpleDialog(LoginActivity.this, "Informasi",
                    "Tidak dapat menghubungi DALNEZA CBE Server. Mungkin Server atau Jaringan sekolah sedang sibuk.\r\n\r\nCoba kembali beberapa saat atau Login secara OFFLINE?",
                    new SimpleDialogListener() {
                        @Override
                        public void onPositive() {
                            doOfflineLogin();
                        }
                        @Override
                        public void onNegative() {
                            setGui("ready");
                        }
                    }
            );
            simpleDialog.showOkCancel();
        }
    }
}
