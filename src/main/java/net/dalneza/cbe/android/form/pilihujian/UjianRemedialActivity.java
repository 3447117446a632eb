/*
 * Runs the screen for picking a remedial ujian: it loads a pelajaran list and then a list of ujian
 * rows from the server, and shows the rows in a data grid with one action button per row. Every
 * server call goes through HttpManager with a block name, and the inner HttpListener sends each
 * response to the matching process method by that name. In online mode a row button asks for
 * confirmation, sends a startujian request, clears any local offline record and opens
 * UjianActivity. In offline mode the button runs a chain: the checkallowujianoffline request, a
 * confirmation dialog, the initujianoffline request, a local save and then
 * DownloadUjianOfflineActivity. Shared flags keep this flow in order: _userIsInteracting gates the
 * spinner callbacks, _firstTime triggers one automatic load of the ujian list, and _btStartClicked
 * and _ujianStarted block a second start while one is in progress.
 */
package net.dalneza.cbe.android.form.pilihujian;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.cbe.UjianData;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.data.protocol.StartUjianData;
import net.dalneza.cbe.android.form.ujian.UjianActivity;
import net.dalneza.cbe.android.form.ujianoffline.UjianOfflineFunc;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.library.datagrid.CellListener;
import net.dalneza.cbe.android.library.datagrid.CellStyle;
import net.dalneza.cbe.android.library.datagrid.CellTag;
import net.dalneza.cbe.android.library.datagrid.ColumnStyle;
import net.dalneza.cbe.android.library.datagrid.DataGridContainer;
import net.dalneza.cbe.android.library.datagrid.DataGridLayout;
import net.dalneza.cbe.android.library.datagrid.DataGridRow;
import net.dalneza.cbe.android.library.datagrid.DataGridTable;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.manager.db.IntentDataManager;
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.util.Box;
import net.dalneza.cbe.android.util.DbCursorReader;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.FailureMessageHandler;
import net.dalneza.cbe.android.util.MessageBox;
import net.dalneza.cbe.android.util.SimpleDialog;
import net.dalneza.cbe.android.util.SimpleDialogListener;
import net.dalneza.cbe.android.util.SpinnerLoader;

public class UjianRemedialActivity extends AppCompatActivity {

    /**
     * When true, displayPelajaranUjian requests the ujian list for the first pelajaran as soon as
     * that list arrives, then clears this flag. Each radio button switch sets it back to true, so
     * a mode change reloads both lists without the user having to pick a pelajaran.
     */
    private boolean _firstTime = true;
    /**
     * Set just before a startujian or initujianoffline request is sent. While it is set,
     * CellClicked rejects further online starts. It is cleared on a failed response, on an
     * exception or in HttpListener.OnError.
     */
    private boolean _ujianStarted = false;

    private LinearLayout _lyUjianRemedial;
    private SpinnerLoader _spPelajaran;
    private SpinnerLoader _spStatusUjian;
    private TextView _tvStatus;

    private Gson _gson = new Gson();
    /**
     * Raw JSON of the last pelajaran map shown, saved by onSaveInstanceState and passed back to
     * displayPelajaranUjian after the activity is recreated.
     */
    private String _jsonPelajaran;
    /**
     * Raw JSON of the last ujian list passed to displayDaftarUjian(String), saved and replayed the
     * same way as _jsonPelajaran when the activity is recreated.
     */
    private String _jsonUjian;
    private UjianData _ujianData;
    private AndroidSession _session;
    /**
     * Stays false until onUserInteraction runs. Both spinner listeners return at once while it is
     * false, so selections made by code through showData or setPosition do not start requests. The
     * radio handlers set it to true around their own refresh and then set it back to false.
     */
    private boolean _userIsInteracting;
    private RadioButton _rbOnline;
    private RadioButton _rbOffline;
    /**
     * Latch shared by every grid button: it is set on the first tap, and later taps are ignored
     * until some path clears it. Every branch that rejects, cancels or fails must reset it, or the
     * grid stops responding until the activity is recreated.
     */
    private boolean _btStartClicked = false;
    /**
     * Tag of the row whose offline button was tapped last. confirmDownloadUjianOffline reads it
     * only after the asynchronous permission check returns, so it must be set before that request
     * is sent.
     */
    private UjianDataTag _currUjianDataTag;

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in initComponent, is handled exactly like the system
        // back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Settings and the database connection are set up first because everything after reads
     * AppPref.IpCbeServer or DbManager. The views are built before the session is loaded, because
     * loadFromSavedInstance fills the spinner and the grid. A pelajaran request with status key 0
     * in online mode is always sent at the end, even when the screen was restored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            initSetting();
            initComponent();

            if (savedInstanceState == null) {
                loadFromIntent();
            }
            else {
                loadFromSavedInstance(savedInstanceState);
            }

            getDaftarPelajaran(0, 1); //1 = online
        }
        catch (Exception e){
            // Any setup failure is reported through ErrorHandler.Inform and the activity stays
            // open, possibly only half initialised.
            ErrorHandler.Inform(getApplicationContext() ,"UjianRemedial_onCreate", e.getMessage(), e);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key press from the user arms the spinner listeners. The radio handlers
        // disarm them again after each refresh until the next interaction.
        _userIsInteracting = true;
    }

    private void initSetting(){
        DbManager.connect(getApplicationContext());
        AppPref.ReadPref(getApplicationContext());
    }

    private void initComponent() {
        setContentView(R.layout.activity_ujian_remedial);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        _lyUjianRemedial = (LinearLayout)findViewById(R.id.lyUjianRemedial);
        _tvStatus = (TextView)findViewById(R.id.tvStatusUjianRemedial);

        // Changing the status spinner clears the grid and reloads the pelajaran list for the new
        // status key. The mode is taken from the radio buttons: 1 when online is checked,
        // otherwise 2. The ujian list then follows only if _firstTime is still set.
        _spStatusUjian = new SpinnerLoader(getApplicationContext(), (Spinner) findViewById(R.id.spUjianRemedialStatusUjian), new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!_userIsInteracting) {
                    return;
                }

                _lyUjianRemedial.removeAllViews();
                String viewDaftarUjian = _spStatusUjian.getSelectedKey();

                int mode = 1; //1 online, 2 = offline
                if (_rbOnline.isChecked())
                    mode = 1;
                else
                    mode = 2;

                // The selected key is one of the strings "0" to "3" put into ds below, so parseInt
                // always succeeds here.
                getDaftarPelajaran(Integer.parseInt(viewDaftarUjian), mode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // LinkedHashMap keeps insertion order, so spinner position n holds key "n". The radio
        // handlers depend on this when they select position 0 for online and position 3 for
        // offline.
        LinkedHashMap<String, String> ds = new LinkedHashMap<String, String>();
        ds.put("0", "Terjadwal");
        ds.put("1", "Belum dikerjakan");
        ds.put("2", "Sudah dikerjakan");
        ds.put("3", "Semua");
        _spStatusUjian.showData(ds);

        // Picking a pelajaran clears the grid and requests its ujian list, using the current
        // status key and mode. The pelajaran keys come from the server map and must parse as
        // integers.
        _spPelajaran = new SpinnerLoader(getApplicationContext(), (Spinner) findViewById(R.id.spUjianRemedialPelajaran), new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!_userIsInteracting) {
                    return;
                }

                // No pelajaran has been loaded yet, so there is no selected key to parse.
                if (_spPelajaran.count() == 0)
                    return;


                _lyUjianRemedial.removeAllViews();

                String viewDaftarUjian = _spStatusUjian.getSelectedKey();
                String idpelajaran = _spPelajaran.getSelectedKey();
                int mode = 1; //1 online, 2 = offline
                if (_rbOnline.isChecked())
                    mode = 1;
                else
                    mode = 2;

                getDaftarUjian(Integer.parseInt(viewDaftarUjian), Integer.parseInt(idpelajaran), mode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });



        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        _rbOnline =  (RadioButton)findViewById(R.id.rbUjianRemedialOnline);
        _rbOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the button that becomes checked runs the refresh, because the unchecked one
                // also receives a callback with isChecked false. Online mode resets the status to
                // position 0 (key "0"), clears the grid and reloads pelajaran in mode 1. With
                // _firstTime set, the ujian list for the first pelajaran follows automatically.
                if (isChecked) {
                    _userIsInteracting = true;
                    _firstTime = true;
                    _spStatusUjian.setPosition(0);
                    _lyUjianRemedial.removeAllViews();
                    String viewDaftarUjian = _spStatusUjian.getSelectedKey();
                    getDaftarPelajaran(Integer.parseInt(viewDaftarUjian), 1);
                    _userIsInteracting = false;
                }
            }
        });

        _rbOffline = (RadioButton) findViewById(R.id.rbUjianRemedialOffline);
        _rbOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    _userIsInteracting = true;
                    _firstTime = true;
                    // Offline mode selects position 3 (key "3") and reloads pelajaran in mode 2.
                    // The offline grid then hides rows whose StatusUjian is 1 or 2.
                    _spStatusUjian.setPosition(3);
                    _lyUjianRemedial.removeAllViews();
                    String viewDaftarUjian = _spStatusUjian.getSelectedKey();
                    getDaftarPelajaran(Integer.parseInt(viewDaftarUjian), 2);
                    _userIsInteracting = false;
                }

            }
        });
    }

    private void loadFromIntent(){
        // The session JSON arrives as the "session" extra, which startDownloadUjianOfflineActivity
        // and startUjianActivity also use when they hand the session on.
        _session = AndroidSession.fromJson(getIntent().getStringExtra("session"));
    }

    private void loadFromSavedInstance(Bundle savedInstanceState){
        _session = AndroidSession.fromJson(savedInstanceState.getString("session"));
        // Bundle.getString returns the "" default both when the key is missing and when the saved
        // value was null. For an empty pelajaran string displayPelajaranUjian returns without
        // doing anything, while an empty ujian string only shows the not-found toast.
        displayPelajaranUjian(savedInstanceState.getString("pelajaran",""));
        displayDaftarUjian(savedInstanceState.getString("ujian",""));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // If _session was never set, toJson throws here and the exception is only reported, so
            // none of the three values is saved.
            outState.putString("session", _session.toJson());
            outState.putString("pelajaran",_jsonPelajaran);
            outState.putString("ujian", _jsonUjian);
        }
        catch (Exception e){
            ErrorHandler.Inform(getApplicationContext(),"UjianRemedial_onSaveInstanceState", e.getMessage(), e);
        }
    }

    // =============================================================================================
    // Get Pelajaran
    // ---------------------------------------------------------------------------------------------

    private void getDaftarPelajaran(int viewDaftarUjian, int mode){
        // Sends the pelajaran list request. The "pelajaran" block name makes HttpListener route
        // the response to processPelajaranUjian, which also clears the loading text set below.
        try {
            HttpManager httpManager;
            HttpManagerListener httpListener;
            _tvStatus.setText("memuat ..");

            RequestPilihanData requestData = new RequestPilihanData();
            requestData.ViewDaftarUjian = viewDaftarUjian;
            requestData.UjianMode = mode;

            httpListener = new HttpListener();
            httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), httpListener);
            httpManager.setData("pelajaran", String.valueOf(AndroidState.PilihanUjianRemedial), "0", _session.toJson(), requestData.toJson());
            httpManager.execute();
        }
        catch (Exception e){
            // A failure while building or launching the request is only logged, with no dialog,
            // and the status text is cleared.
            _tvStatus.setText("");
            ErrorHandler.Log("UjianRemedial.getDaftarPelajaran()", e.getMessage(), e);
        }
    }

    /**
     * Start Ujian Offline
     */
    private void processInitUjianOffline(String result) {
        // On status "1" the Data string is parsed as UjianData and stored locally together with
        // its raw JSON. The download activity then opens for the IdUjianSerta taken from the
        // parsed Info, and this activity finishes. Any other outcome clears both start flags so
        // the grid accepts taps again.
        _tvStatus.setText("");
        try {
            AndroidDataProtocol androidDataProtocol = AndroidDataProtocol.fromJson(result);
            // A response that does not parse is turned into an exception carrying the raw response
            // text, so that text appears in the error report.
            if (androidDataProtocol == null) throw new Exception(result);

            if (androidDataProtocol.Status.equals("1")) {
                String ujianData = androidDataProtocol.Data;
                UjianData data = UjianData.fromJson(ujianData);
                UjianOfflineFunc.SaveUjianOfflineData(_session.Info, _session.UserId, data, ujianData);
                startDownloadUjianOfflineActivity(data.Info.IdUjianSerta);
            } else {
                _ujianStarted = false;
                _btStartClicked = false;
                setGui("ready");
                ErrorHandler.Inform(getApplicationContext(),"UjianRemedial_processInitUjianOffline-ERR", androidDataProtocol.Data, null);
            }
        }
        catch (Exception e) {
            _ujianStarted = false;
            _btStartClicked = false;
            setGui("ready");
            ErrorHandler.Inform(getApplicationContext(),"UjianRemedial_processInitUjianOffline", e.getMessage(), e);
        }
    }

    /**
     * Check allow ujian offline
     */
    private void processCheckAllowUjianOffline(String p_data) {
        // Handles the checkallowujianoffline answer. The download only goes ahead when the server
        // returns status "1" and an allow flag that is not "0".
        _tvStatus.setText("");
        try {
            AndroidDataProtocol androidDataProtocol = AndroidDataProtocol.fromJson(p_data);
            if (androidDataProtocol == null) throw new Exception(p_data);

            if (androidDataProtocol.Status.equals("1")) {
                String data = androidDataProtocol.Data;
                // Data must be a JSON array of exactly two strings, [flag, message]. For example,
                // ["0","text"] shows "text" as an error and clears the latch, while ["1",""] moves
                // on to the confirmation dialog. An array of any other length gets a generic
                // error.
                Type type = new TypeToken<List<String>>() {}.getType();
                List<String> criteria = _gson.fromJson(data, type);
                if (criteria.size() != 2) {
                    _btStartClicked = false;
                    Box.Error(this, "Invalid return!?");
                }
                else {
                    String status = criteria.get(0);
                    String msg = criteria.get(1);
                    if (status.equals("0")) {
                        _btStartClicked = false;
                        Box.Error(this, msg);
                    } else {
                        confirmDownloadUjianOffline();
                    }
                }
            }
            else {
                _btStartClicked = false;
                setGui("ready");
                ErrorHandler.Inform(getApplicationContext(),"UjianRemedial_processCheckAllowUjianOffline:ERR", androidDataProtocol.Data, null);
            }
        }
        catch (Exception e) {
            _btStartClicked = false;
            setGui("ready");
            ErrorHandler.Inform(getApplicationContext(),"UjianRemedial_processCheckAllowUjianOffline", e.getMessage(), e);
        }
    }

    private void confirmDownloadUjianOffline(){
        try {
            // The title in the message comes from _currUjianDataTag, which
            // downloadUjianOfflineClicked set before sending the check request.
            String msg = "Download soal untuk ujian " + _currUjianDataTag.Judul + "?\n\nPastikan perangkat ini yang akan anda gunakan untuk mengerjakan ujian";
            SimpleDialog dialog = new SimpleDialog(UjianRemedialActivity.this, "KONFIRMASI", msg, new SimpleDialogListener() {
                @Override
                public void onPositive() {
                    // Confirming leaves _btStartClicked set while the initujianoffline request is
                    // in flight. Cancelling clears it so another row can be tapped.
                    startDownloadUjianOffline(_currUjianDataTag.IdUjian, _currUjianDataTag.IdRemedUjian, _currUjianDataTag.IdUjianSerta, _currUjianDataTag.IdJadwalUjian);
                }

                @Override
                public void onNegative() {
                    _btStartClicked = false;
                }
            });

            dialog.showOkCancel();
        }
        catch (Exception e) {
            _btStartClicked = false;
            ErrorHandler.Inform(getApplicationContext(), "UjianRemedial_confirmDownloadUjianOffline", e.getMessage(), e);
        }
    }

    private void startDownloadUjianOffline(int p_idUjian, int p_idRemedUjian, int p_idUjianSerta, int p_idJadwalUjian){
        try {
            // The flag is set before the request so that CellClicked rejects online starts during
            // the download. Every failure path clears it again.
            _ujianStarted = true;
            _tvStatus.setText("download ujian offline ..");
            setGui("wait");

            HttpManager httpManager;
            HttpManagerListener httpListener;

            StartUjianData startUjianData = new StartUjianData();
            startUjianData.IdUjian = p_idUjian;
            startUjianData.IdRemedUjian = p_idRemedUjian ;
            startUjianData.IdUjianSerta = p_idUjianSerta;
            startUjianData.IdJadwalUjian = p_idJadwalUjian;
            httpListener = new HttpListener();
            httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), httpListener);
            // The "initujianoffline" block routes the reply to processInitUjianOffline.
            httpManager.setData("initujianoffline", String.valueOf(AndroidState.InitUjianOffline), "0", _session.toJson(), startUjianData.toJson());
            httpManager.execute();
        }
        catch (Exception e){
            _ujianStarted = false;
            setGui("ready");
            _tvStatus.setText("");
            ErrorHandler.Inform(getApplicationContext() ,"UjianKhusus_startDownloadUjianOffline", e.getMessage(), e);
        }
    }

    /**
     * A reply that does not parse is dropped silently here; the status text has already been
     * cleared.
     */
    protected void processPelajaranUjian(String result){
        _tvStatus.setText("");
        try {
            AndroidDataProtocol androidDataProtocol = AndroidDataProtocol.fromJson(result);
            if (androidDataProtocol == null ) return;

            if (androidDataProtocol.Status.equals("1")) {
                displayPelajaranUjian(androidDataProtocol.Data);
            }
            else {
                ErrorHandler.Inform(getApplicationContext(),"UjianRemedial_processPelajaranUjian"+"-ERR", androidDataProtocol.Data, null);
            }
        }
        catch (Exception e){
            ErrorHandler.Inform(getApplicationContext(),"UjianRemedial_processPelajaranUjian", e.getMessage(), e);
        }
    }

    /**
     * Input that is empty or only whitespace leaves the spinner and _jsonPelajaran unchanged.
     * Otherwise Gson builds an ordered map of key to label, which replaces the spinner contents.
     */
    private void displayPelajaranUjian(String pelajaran){
        if (pelajaran.trim().length()==0) return;

        Type type = new TypeToken<LinkedHashMap<String,String>>(){}.getType();
        LinkedHashMap<String,String> data = _gson.fromJson(pelajaran, type);

        _spPelajaran.showData(data);
        _jsonPelajaran = pelajaran;

        // Runs at most once per reset of _firstTime, and only when at least one pelajaran arrived.
        // An empty map leaves _firstTime set, so the next non-empty load triggers the automatic
        // request.
        if (_firstTime) {
            if (_spPelajaran.count()> 0) {
                String viewDaftarUjian = _spStatusUjian.getSelectedKey();
                String idpelajaran = _spPelajaran.getSelectedKey();

                int mode = 1; //1 online, 2 = offline
                if (_rbOnline.isChecked())
                    mode = 1;
                else
                    mode = 2;

                getDaftarUjian(Integer.parseInt(viewDaftarUjian), Integer.parseInt(idpelajaran), mode);

                _firstTime = false;
            }
        }
    }

    // =============================================================================================
    // Get Ujian
    // ---------------------------------------------------------------------------------------------

    private void getDaftarUjian(int viewDaftarUjian, int idPelajaran, int mode){
        // Sends the status key, pelajaran id and mode. The "daftar" block name routes the reply to
        // processDaftarUjian.
        try {
            HttpManager httpManager;
            HttpManagerListener httpListener;
            _tvStatus.setText("memuat ..");

            RequestDaftarData requestData = new RequestDaftarData();
            requestData.ViewDaftarUjian = viewDaftarUjian;
            requestData.IdPelajaran = idPelajaran;
            requestData.UjianMode = mode;

            httpListener = new HttpListener();
            httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), httpListener);
            httpManager.setData("daftar", String.valueOf(AndroidState.DaftarUjianRemedial), "0", _session.toJson(), requestData.toJson());
            httpManager.execute();
        }
        catch (Exception e){
            _tvStatus.setText("");
            ErrorHandler.Log("UjianRemedial.getDaftarUjian()", e.getMessage(), e);
        }
    }

    /**
     * Handles the reply in the same way as processPelajaranUjian: a status other than "1" passes
     * the Data text to ErrorHandler.Inform.
     */
    private void processDaftarUjian(String result){
        _tvStatus.setText("");
        try {
            AndroidDataProtocol androidDataProtocol = AndroidDataProtocol.fromJson(result);
            if (androidDataProtocol == null ) return;

            if (androidDataProtocol.Status.equals("1")) {
                displayDaftarUjian(androidDataProtocol.Data);
            }
            else {
                ErrorHandler.Inform(getApplicationContext(),"UjianRemedial_processDaftarUjian"+"-ERR", androidDataProtocol.Data, null);
            }
        }
        catch (Exception e){
            ErrorHandler.Inform(getApplicationContext(),"UjianRemedial_processDaftarUjian", e.getMessage(), e);
        }
    }

    /**
     * _jsonUjian is assigned after the list overload runs, so even a valid but empty list is saved
     * and shows the toast again after the activity is recreated.
     */
    private void displayDaftarUjian(String ujian){
        if (ujian.trim().length()==0) {
            Toast("Tidak ditemukan ujian!");
            return;
        }

        List<DaftarUjianData> daftarUjianData = DaftarUjianData.fromJson(ujian);

        displayDaftarUjian(daftarUjianData);


        _jsonUjian = ujian;
    }

    /**
     * Builds the grid: a number column, a button column, then ujian, pelajaran and schedule text.
     * Each row's button carries an UjianDataTag that the click handlers read back. The layout
     * columns and the row cells must stay in the same order.
     */
    private void displayDaftarUjian(List<DaftarUjianData> daftarUjianData) {
        if (daftarUjianData.size() == 0) {
            Toast("Tidak ditemukan ujian!");
            return;
        }

        // Online and offline are read once per build. The button label and the row filter below
        // depend on them.
        boolean online = (_rbOnline.isChecked());

        ColumnStyle indexColStyle = new ColumnStyle();
        indexColStyle.FontSize = 10;
        indexColStyle.BgColor = "#DDDDDD";
        indexColStyle.FgColor = "#000000";
        indexColStyle.TextAlign = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        ColumnStyle ujianColStyle = new ColumnStyle();
        ujianColStyle.FontSize = 12;
        ujianColStyle.BgColor = "#ecfbfc";
        ujianColStyle.FgColor = "#000000";

        CellStyle tombol = new CellStyle();
        tombol.FontSize = 12;
        tombol.BgColor = "#27b185";
        tombol.FgColor = "#FFFFFF";

        CellStyle tombol2 = new CellStyle();
        tombol2.FontSize = 12;
        tombol2.BgColor = "#b1272e";
        tombol2.FgColor = "#FFFFFF";

        DataGridLayout layout = new DataGridLayout(this);
        layout.addTextView(120, "No", indexColStyle);
        layout.addButton(210, "");
        layout.addTextView(700, "Ujian", ujianColStyle);
        layout.addTextView(500, "Pelajaran/Peserta");
        layout.addTextView(700, "Jadwal");

        SQLiteDatabase db = DbManager.getConnection();
        int no = 0;
        boolean offline = _rbOffline.isChecked();
        DataGridTable table = new DataGridTable();
        for (int i=0; i<daftarUjianData.size(); i++) {
            DaftarUjianData UD = daftarUjianData.get(i);
            UjianDataTag tag = new UjianDataTag();
            tag.IdUjian = UD.IdUjian;
            tag.IdUjianSerta = UD.IdUjianSerta;
            tag.IdRemedUjian = UD.IdRemedUjian;
            tag.IdJadwalUjian = UD.IdJadwalUjian;
            tag.StatusUjian = UD.StatusUjian;
            tag.JumlahSoal = UD.JumlahSoal;
            tag.Judul = UD.Judul;
            tag.ServerDownloadStatus = UD.UjianOfflineDownloadStatus;
            // Local download state starts at 0 for every row and is raised only if the
            // offlineujian query below finds a record.
            tag.DownloadStarted = 0;
            tag.LocalDownloadStatus = 0;

            // Offline mode skips rows whose StatusUjian is 1 or 2 entirely, and the running number
            // counts only rows that are shown. For statuses 0, 2, 0 the grid shows two rows,
            // numbered 1 and 2.
            if (offline) {
                if (tag.StatusUjian == 1 || tag.StatusUjian == 2) continue;
            }

            // Looks up local offline records by user, ujian id, remed id and the session Info
            // value stored as dbid. All arguments are bound as strings.
            String query = "SELECT downloadstatus, idujianserta, confirmstatus FROM offlineujian WHERE userid = ? AND idujian = ? AND idremedujian = ? AND dbid = ?";
            Cursor cursor = db.rawQuery(query, new String[] {
                    String.valueOf(_session.UserId), String.valueOf(tag.IdUjian), String.valueOf(tag.IdRemedUjian), String.valueOf(_session.Info) });
            DbCursorReader reader = new DbCursorReader(cursor);
            String Download = "Download Soal";
            // Any matching record means a download was begun on this device. Only when both
            // downloadstatus and confirmstatus are 1 is it treated as finished, which shows a
            // check mark and sets LocalDownloadStatus. Only the first matching record is read.
            if (reader.moveToFirst()) {
                tag.DownloadStarted = 1;
                int DownloadStatus = reader.getInt("downloadstatus");
                int ConfirmStatus = reader.getInt("confirmstatus");
                if (DownloadStatus == 1 && ConfirmStatus == 1){
                    Download = "\u2713";
                    tag.LocalDownloadStatus = 1;
                }
            }
            reader.close();
            if (tag.StatusUjian == 1 || tag.StatusUjian == 2) Download = "\u2713";

            // A server-side download flag also changes the label to a check mark. The label is
            // only a display value; downloadUjianOfflineClicked decides what a tap does from the
            // tag fields.
            if (tag.ServerDownloadStatus == 1)
                Download = "\u2713";

            DataGridRow row = DataGridRow.newRow();
            no++;
            row.addText(String.valueOf(no));
            if (online) {
                // The online and offline buttons share the _btStartClicked latch, so a second tap
                // on any row is ignored until the current attempt ends.
                row.addText("Mulai Ujian", tombol, tag, new CellListener() {
                    @Override
                    public void OnCellClick(CellTag cellTag) {
                        if (_btStartClicked) return;
                        _btStartClicked = true;

                        CellClicked(cellTag);
                    }
                });
            } else {
                row.addText(Download, tombol2, tag, new CellListener() {
                    @Override
                    public void OnCellClick(CellTag cellTag) {
                        if (_btStartClicked) return;
                        _btStartClicked = true;

                        downloadUjianOfflineClicked(cellTag);
                    }
                });
            }
            row.addText(UD.UjianInfo);
            row.addText(UD.Pelajaran);
            row.addText(UD.JadwalInfo);

            table.add(row);
        }

        // Renders the grid into _lyUjianRemedial. Callers clear that layout before they request a
        // new list.
        DataGridContainer container = new DataGridContainer(getApplicationContext(), _lyUjianRemedial);
        container.show(layout, table);
    }

    /**
     * Checks run in a fixed order: no soal, already done, downloaded on this device, downloaded
     * elsewhere, download already begun here, and otherwise a request to the server. For example,
     * a tag with DownloadStarted 1 and both download statuses 0 reopens the download activity
     * without sending any request.
     */
    private void downloadUjianOfflineClicked(CellTag cellTag) {
        try {
            UjianDataTag tag = (UjianDataTag) cellTag.Tag;
            // Saved before any check, because the later confirmation step reads the row from this
            // field instead of receiving it as a parameter.
            _currUjianDataTag = tag;

            if (tag.JumlahSoal == 0) {
                MessageBox.ShowInformation(UjianRemedialActivity.this, "Belum tersedia soal untuk ujian ini. Hubungi Administrator DALNEZA atau guru pelajaran yang bersangkutan");
                _btStartClicked = false;
                return;
            }

            if (tag.StatusUjian == 1 || tag.StatusUjian == 2) {
                MessageBox.ShowInformation(UjianRemedialActivity.this, tag.Judul + " sudah dikerjakan");
                _btStartClicked = false;
                return;
            }

            if (tag.LocalDownloadStatus == 1) {
                MessageBox.ShowInformation(UjianRemedialActivity.this, "Soal "+tag.Judul + " sudah di download");
                _btStartClicked = false;
                return;
            }

            if (tag.ServerDownloadStatus == 1) {
                MessageBox.ShowInformation(UjianRemedialActivity.this, "Soal " +tag.Judul + " sudah di download di perangkat lain");
                _btStartClicked = false;
                return;
            }

            if (tag.DownloadStarted == 1) {
                // The latch is not cleared here because the activity finishes when the download
                // activity opens. It is cleared only if that launch throws.
                startDownloadUjianOfflineActivity(tag.IdUjianSerta);
                return;
            }


            HttpManager httpManager;
            HttpManagerListener httpListener;

            StartUjianData startUjianData = new StartUjianData();
            startUjianData.IdUjian = tag.IdUjian;
            startUjianData.IdRemedUjian = tag.IdRemedUjian;
            startUjianData.IdUjianSerta = tag.IdUjianSerta;
            startUjianData.IdJadwalUjian = tag.IdJadwalUjian;
            httpListener = new HttpListener();
            httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), httpListener);
            // The "checkallowujianoffline" block routes the reply to
            // processCheckAllowUjianOffline, which leads to the confirmation dialog.
            httpManager.setData("checkallowujianoffline", String.valueOf(AndroidState.CheckAllowUjianOffline), "0", _session.toJson(), startUjianData.toJson());
            httpManager.execute();
        }
        catch (Exception e) {
            _btStartClicked = false;
            ErrorHandler.Inform(getApplicationContext(), "UjianRemedial_downloadUjianOfflineClicked", e.getMessage(), e);
        }
    }

    /**
     * Hands the IdUjianSerta and the session JSON to the download activity, then finishes so this
     * screen is no longer in the back stack.
     */
    private void startDownloadUjianOfflineActivity(int p_idUjianSerta) {
        try {
            Intent i = new Intent(getApplicationContext(), DownloadUjianOfflineActivity.class);
            i.putExtra("idUjianSerta", p_idUjianSerta);
            i.putExtra("session", _session.toJson());
            startActivity(i);
            finish();
        }
        catch (Exception e) {
            _btStartClicked = false;
            ErrorHandler.Inform(getApplicationContext() ,"UjianRemedial_startDownloadUjianOfflineActivity()", e.getMessage(), e);
        }
    }

    /**
     * Runs the online start path. It is rejected while another start is in progress, when
     * JumlahSoal is 0, when StatusUjian is 1 or 2, or when IdJadwalUjian is negative. Only after
     * these checks does it ask for confirmation, and only a positive answer sends the start
     * request.
     */
    private void CellClicked(CellTag cellTag){
        if (_ujianStarted) {
            _btStartClicked = false;
            return;
        }

        try {
            // Declared final because the anonymous dialog listener below captures it.
            final UjianDataTag tag = (UjianDataTag)cellTag.Tag;

            if (tag.JumlahSoal == 0) {
                MessageBox.ShowInformation(UjianRemedialActivity.this, "Belum tersedia soal untuk ujian ini. Hubungi Administrator DALNEZA atau guru pelajaran yang bersangkutan");
                _btStartClicked = false;
                return;
            }


            if (tag.StatusUjian == 1 || tag.StatusUjian == 2){
                MessageBox.ShowInformation(UjianRemedialActivity.this, "Ujian tidak dapat dimulai karena sudah dikerjakan sebelumnya!");
                _btStartClicked = false;
                return;
            }

            // A negative schedule id is rejected with a message saying the schedule has not
            // started or has already ended.
            if (tag.IdJadwalUjian < 0){
                MessageBox.ShowInformation(UjianRemedialActivity.this, "Ujian tidak dapat dimulai karena jadwal ujian belum dimulai atau jadwal ujian sudah berakhir!");
                _btStartClicked = false;
                return;
            }

            String msg = "Mulai ujian " + tag.Judul + "?";
            SimpleDialog dialog = new SimpleDialog(UjianRemedialActivity.this, "KONFIRMASI", msg, new SimpleDialogListener() {
                @Override
                public void onPositive() {
                    startUjianRemedial(tag.IdUjian, tag.IdRemedUjian, tag.IdUjianSerta, tag.IdJadwalUjian);
                }

                @Override
                public void onNegative() {
                    _btStartClicked = false;
                }
            });

            dialog.showOkCancel();
        }
        catch (Exception e){
            _btStartClicked = false;
            ErrorHandler.Inform(getApplicationContext(),"UjianRemedial_CellClicked", e.getMessage(), e);
        }
    }

    /**
     * Sets _ujianStarted and the wait status before sending. The "startujian" block routes the
     * reply to processStartUjian, and any exception here clears both flags.
     */
    private void startUjianRemedial(int idUjian, int idRemedUjian, int idUjianSerta, int idJadwalUjian){
        try {
            _ujianStarted = true;
            _tvStatus.setText("memulai ujian ..");
            setGui("wait");

            HttpManager httpManager;
            HttpManagerListener httpListener;

            StartUjianData startUjianData = new StartUjianData();
            startUjianData.IdUjian = idUjian;
            startUjianData.IdRemedUjian = idRemedUjian;
            startUjianData.IdUjianSerta = idUjianSerta;
            startUjianData.IdJadwalUjian = idJadwalUjian;
            httpListener = new HttpListener();
            httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), httpListener);
            httpManager.setData("startujian", String.valueOf(AndroidState.StartUjian), "0", _session.toJson(), startUjianData.toJson());
            httpManager.execute();
        }
        catch (Exception e){
            _btStartClicked = false;
            _ujianStarted = false;
            _tvStatus.setText("");
            setGui("ready");
            ErrorHandler.Inform(getApplicationContext() ,"UjianRemedialActivity_startUjianKhusus", e.getMessage(), e);
        }
    }

    /**
     * On success _ujianData is assigned first because deleteOfflineUjian and startUjianActivity
     * both read it. The local offline record for the same IdUjianSerta is removed before the
     * online ujian activity opens.
     */
    private void processStartUjian(String result){
        _tvStatus.setText("");
        try {
            AndroidDataProtocol androidDataProtocol = AndroidDataProtocol.fromJson(result);
            if (androidDataProtocol == null) throw new Exception(result);

            if (androidDataProtocol.Status.equals("1")) {
                _ujianData = UjianData.fromJson(androidDataProtocol.Data);
                deleteOfflineUjian();
                startUjianActivity();
            }
            else {
                _btStartClicked = false;
                _ujianStarted = false;
                setGui("ready");
                ErrorHandler.Inform(getApplicationContext(),"UjianRemedial_processStartUjian"+":ERR", androidDataProtocol.Data, null);
            }
        }
        catch (Exception e){
            _btStartClicked = false;
            _ujianStarted = false;
            setGui("ready");
            ErrorHandler.Inform(getApplicationContext(),"UjianRemedial_processStartUjian", e.getMessage(), e);
        }
    }

    /**
     * Deletes the offlineujian records that match the current user, the session Info stored as
     * dbid, and the IdUjianSerta of the ujian just started online.
     */
    private void deleteOfflineUjian() {
        String query = String.format("DELETE FROM offlineujian WHERE userid = '%s' AND idujianserta = '%d' AND dbid = '%s'",
                _session.UserId, _ujianData.Info.IdUjianSerta, _session.Info);
        DbManager.execNonQuery(query);
    }

    /**
     * Only the id returned by IntentDataManager.save travels in the intent; UjianActivity uses it
     * to find the stored UjianData JSON. RESULT_OK is set for a caller that started this screen
     * for a result, and this activity then finishes.
     */
    private void startUjianActivity(){
        String id = IntentDataManager.save("UjianActivity", _ujianData.toJson());

        Intent i = new Intent(getApplicationContext(), UjianActivity.class);
        i.putExtra("idUjianData", id);
        i.putExtra("session", _session.toJson());
        startActivity(i);
        setResult(RESULT_OK, null);
        finish();
    }


    // =============================================================================================
    // Utility
    // ---------------------------------------------------------------------------------------------

    private void Log(String func, String msg){
        Log.d("#CBE_UjianRemedial_" + func, msg);
    }

    /**
     * A long toast on the application context, used for the "no ujian found" notices.
     */
    private void Toast(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    private void setGui(String mode){
    }

    /**
     * Receives every HttpManager reply created in this activity and sends it to a process method
     * by block name. A block name that matches none of the five branches is ignored.
     */
    private class HttpListener implements HttpManagerListener {
        @Override
        public void OnResponse(String block, String data) {
            if (block.equals("startujian")){
                processStartUjian(data);
            }
            else if (block.equals("pelajaran")){
                processPelajaranUjian(data);
            }
            else if (block.equals("daftar")){
                processDaftarUjian(data);
            }
            else if (block.equals("initujianoffline")) {
                processInitUjianOffline(data);
            }
            else if (block.equals("checkallowujianoffline")) {
                processCheckAllowUjianOffline(data);
            }
        }

        /**
         * Every failed request, including the list loads, clears both start flags, shows the
         * message in the status line and in a dialog, and logs the exception.
         */
        @Override
        public void OnError(String block, String msg, Exception exp) {
            _ujianStarted = false;
            _btStartClicked = false;

            _tvStatus.setText(msg);
            setGui("ready");
            FailureMessageHandler.Dialog(UjianRemedialActivity.this, msg);
            ErrorHandler.Log("UjianRemedial_HttpListener_OnError", msg, exp);
        }
    }
}
