/*
 * Shows special exams fetched from a server and lets the user start one online or download it for
 * offline use. Every request goes through HttpManager with a tag, and HttpListener routes each
 * answer by that tag to a process method, which fills the spinners or the exam grid. Loading runs
 * subjects first, then exams for the selected subject; grid taps run either the online start chain
 * or the offline check, confirm and download chain, each ending by opening another activity. The
 * _btStartClicked and _ujianStarted flags block repeat taps until a failure path clears them, and
 * the last subject and exam JSON survive recreation through the saved state.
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

/**
 * Expects a "session" extra holding AndroidSession JSON; every request sends that session back to
 * the server as JSON.
 */
public class UjianKhususActivity extends AppCompatActivity {
    /**
     * True until a subject list with at least one entry triggers the automatic exam fetch in
     * displayPelajaranUjian. The radio handlers set it back to true, so switching mode loads exams
     * for the newly listed subjects again.
     */
    private boolean _firstTime = true;
    /**
     * Spinner listeners ignore selection events while this is false, so selections raised before
     * the user has touched the screen do not start requests. The radio handlers raise it only
     * while they reset the status spinner.
     */
    private boolean _userIsInteracting;
    /**
     * Set when a start or offline download request is sent; mulaiUjianClicked refuses to start
     * while it is true, and failure paths and HttpListener.OnError clear it.
     */
    private boolean _ujianStarted = false;

    private AndroidSession _session;
    /**
     * Last subject JSON shown in the spinner; saved by onSaveInstanceState and redrawn by
     * loadFromSavedState.
     */
    private String _jsonPelajaran;
    /**
     * Last exam list JSON shown in the grid; saved and restored together with _jsonPelajaran.
     */
    private String _jsonUjian;

    private SpinnerLoader _spStatusUjian;
    private TextView _tvStatus;
    private SpinnerLoader _spPelajaran;
    private LinearLayout _lyUjianKhusus;
    private RadioButton _rbOnline;
    private RadioButton _rbOffline;
    private UjianData _ujianData;
    /**
     * Single-tap latch for the grid buttons: set before a tap is handled, and reset on every path
     * that stops without leaving the activity, so a second tap during a dialog or request is
     * ignored.
     */
    private boolean _btStartClicked = false;
    /**
     * Exam chosen by the last offline download tap; confirmDownloadUjianOffline reads it later,
     * after the server's permission answer arrives.
     */
    private UjianDataTag _currUjianDataTag;

    private Gson _gson = new Gson();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initSetting runs first because it reads the preferences that supply the server address.
        // initComponent must run before the state is loaded, because restoring draws into the
        // spinners and grid.
        try {
            initSetting();
            initComponent();

            if (savedInstanceState == null) {
                loadFromIntent();
            } else {
                loadFromSavedState(savedInstanceState);
            }

            // Always asks for subjects with status 0 and mode 1, even after a restore has just
            // redrawn the saved lists; the answer refills the subject spinner.
            getDaftarPelajaran(0, 1);
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_onCreate", ex.getMessage(), ex);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Only ever set to true here; the radio handlers are the code that lowers it again.
        _userIsInteracting = true;
    }

    private void loadFromIntent() {
        Intent intent = getIntent();
        // The session JSON is parsed without a null check, and later calls use _session directly.
        String json = intent.getStringExtra("session");
        _session = AndroidSession.fromJson(json);
    }

    private void loadFromSavedState(Bundle savedInstanceState) {
        String jsonSession = savedInstanceState.getString("session");
        _session = AndroidSession.fromJson(jsonSession);

        // Bundle.getString with a default also returns "" when a null value was stored, as happens
        // when no subject list was ever shown, so displayPelajaranUjian just returns.
        String jsonPelajaran = savedInstanceState.getString("pelajaran", "");
        // If the restored subjects are non-empty and _firstTime is still true, this also fetches
        // the exams for the selected subject.
        displayPelajaranUjian(jsonPelajaran);

        String jsonUjian = savedInstanceState.getString("ujian", "");
        displayDaftarUjian(jsonUjian);
    }

    private void initSetting() {
        // The connection opened here is the one displayDaftarUjian later obtains through
        // DbManager.getConnection for its offlineujian lookups.
        DbManager.connect(getApplicationContext());
        AppPref.ReadPref(getApplicationContext());
    }


    private void initComponent() {
        setContentView(R.layout.activity_ujian_khusus);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // When the user changes the status, the grid is cleared and subjects are reloaded for that
        // status. Mode 1 means online and 2 offline, the same mapping every request in this class
        // uses.
        _spStatusUjian = new SpinnerLoader(getApplicationContext(),
                (Spinner)findViewById(R.id.spUjianKhususStatusUjian),
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (!_userIsInteracting)
                            return;

                        _lyUjianKhusus.removeAllViews();

                        boolean onlineMode = _rbOnline.isChecked();
                        int mode = onlineMode ? 1 : 2;

                        String statusUjian = _spStatusUjian.getSelectedKey();
                        // The key is one of "0" to "3" from the status map below, so parseInt
                        // always succeeds here.
                        getDaftarPelajaran(Integer.parseInt(statusUjian), mode);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        _tvStatus = (TextView) findViewById(R.id.tvStatusUjianKhusus);

        // LinkedHashMap keeps insertion order, so spinner positions 0 to 3 line up with keys "0"
        // to "3"; the radio handlers select by position and rely on this.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("0", "Terjadwal");
        map.put("1", "Belum dikerjakan");
        map.put("2", "Sudah dikerjakan");
        map.put("3", "Semua");

        _spStatusUjian.showData(map);

        // When the user changes the subject, the grid is cleared and exams are fetched for the
        // current status, subject and mode. Subject keys come from the server and must be integer
        // strings for parseInt.
        _spPelajaran = new SpinnerLoader(getApplicationContext(),
                (Spinner) findViewById(R.id.spUjianKhususPelajaran),
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (!_userIsInteracting)
                            return;

                        _lyUjianKhusus.removeAllViews();

                        String statusUjian = _spStatusUjian.getSelectedKey();
                        String idPelajaran = _spPelajaran.getSelectedKey();

                        boolean onlineMode = _rbOnline.isChecked();
                        int mode = onlineMode ? 1 : 2;

                        getDaftarUjian(Integer.parseInt(statusUjian), Integer.parseInt(idPelajaran), mode);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        _lyUjianKhusus = (LinearLayout) findViewById(R.id.lyUjianKhusus);

        // Keeps the display awake for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _rbOnline = (RadioButton)findViewById(R.id.rbUjianKhususOnline);
        // Switching to online resets the status to Terjadwal and reloads subjects. Because
        // _firstTime is set to true, the next subject answer also loads exams for the selected
        // subject automatically.
        _rbOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _userIsInteracting = true;
                    _firstTime = true;

                    // Position 0 is key "0" (Terjadwal), because the status map in initComponent keeps
                    // insertion order.
                    _spStatusUjian.setPosition(0);

                    _lyUjianKhusus.removeAllViews();

                    String statusUjian = _spStatusUjian.getSelectedKey();
                    getDaftarPelajaran(Integer.parseInt(statusUjian), 1);

                    _userIsInteracting = false;
                }
            }
        });

        _rbOffline = (RadioButton)findViewById(R.id.rbUjianKhususOffline);
        _rbOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _userIsInteracting = true;
                    _firstTime = true;

                    // Offline mode selects position 3, key "3" (Semua, all statuses);
                    // displayDaftarUjian then drops already worked exams itself when offline is
                    // checked.
                    _spStatusUjian.setPosition(3);

                    _lyUjianKhusus.removeAllViews();

                    String statusUjian = _spStatusUjian.getSelectedKey();
                    getDaftarPelajaran(Integer.parseInt(statusUjian), 2);

                    _userIsInteracting = false;
                }
            }
        });
    }

    /**
     * Sends the "pelajaran" request; the answer arrives in processPelajaranUjian. This method has
     * no catch of its own, so exceptions reach the caller; onCreate catches them.
     */
    private void getDaftarPelajaran(int viewDaftarUjian, int openMode) {
        _tvStatus.setText("memuat ..");

        RequestPilihanData data = new RequestPilihanData();
        data.ViewDaftarUjian = viewDaftarUjian;
        data.UjianMode = openMode;

        String url = Const.getUrlCbeServer(AppPref.IpCbeServer);
        HttpManager http = new HttpManager(url, new HttpListener());
        // The first argument is the tag that HttpListener.OnResponse switches on, so it must match
        // one of the names tested there.
        http.setData("pelajaran", String.valueOf(AndroidState.PilihanUjianKhusus), "0", _session.toJson(), data.toJson());
        http.execute();
    }

    /**
     * Sends the "daftar" request for one subject; the answer is handled by processDaftarUjian,
     * which draws the grid.
     */
    private void getDaftarUjian(int viewDaftarUjian, int idPelajaran, int openMode) {
        try {
            _tvStatus.setText("memuat ..");

            RequestDaftarData data = new RequestDaftarData();
            data.ViewDaftarUjian = viewDaftarUjian;
            data.IdPelajaran = idPelajaran;
            data.UjianMode = openMode;

            String url = Const.getUrlCbeServer(AppPref.IpCbeServer);
            HttpManager http = new HttpManager(url, new HttpListener());
            http.setData("daftar", String.valueOf(AndroidState.DaftarUjianKhusus), "0", _session.toJson(), data.toJson());
            http.execute();
        } catch (Exception ex) {
            // Clears the "memuat .." text so a failed send does not look like a pending load.
            _tvStatus.setText("");

            ErrorHandler.Log("UjianKhusus.getDaftarUjian()", ex.getMessage(), ex);
        }
    }

    /**
     * Sets _ujianStarted before sending, so that a second start is refused while this request is
     * in flight. On success the activity finishes; on failure both flags are reset.
     */
    private void startUjianKhusus(int idUjian, int idRemedUjian, int idUjianSerta, int idJadwalUjian) {
        try {
            _ujianStarted = true;

            _tvStatus.setText("memulai ujian ..");
            setGui("wait");

            StartUjianData param = new StartUjianData();
            param.IdUjian = idUjian;
            param.IdRemedUjian = idRemedUjian;
            param.IdUjianSerta = idUjianSerta;
            param.IdJadwalUjian = idJadwalUjian;

            String url = Const.getUrlCbeServer(AppPref.IpCbeServer);
            HttpManager http = new HttpManager(url, new HttpListener());
            // Tagged "startujian"; the answer goes to processStartUjian.
            http.setData("startujian", String.valueOf(AndroidState.StartUjian), "0", _session.toJson(), param.toJson());
            http.execute();
        } catch (Exception ex) {
            _btStartClicked = false;
            _ujianStarted = false;

            setGui("ready");
            _tvStatus.setText("");

            ErrorHandler.Inform(getApplicationContext(), "UjianKhususActivity_startUjianKhusus", ex.getMessage(), ex);
        }
    }

    /**
     * Expects Data to be a JSON array of exactly two strings, result and message. For example,
     * ["0", msg] shows msg and frees the tap latch, while ["1", ""] goes on to the download
     * confirmation; any other length is reported as invalid.
     */
    private void processCheckAllowUjianOffline(String response) {
        _tvStatus.setText("");

        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(response);
            if (protocol == null) {
                // A null protocol is turned into an exception carrying the raw response, so the
                // catch below resets the latch and reports it.
                throw new Exception(response);
            }

            if (protocol.Status.equals("1")) {
                String json = protocol.Data;

                Type type = new TypeToken<List<String>>(){}.getType();
                List<String> data = _gson.fromJson(json, type);

                if (data.size() == 2) {
                    String result = data.get(0);
                    String errMsg = data.get(1);

                    if (result.equals("0")) {
                        _btStartClicked = false;
                        Box.Error(this, errMsg);
                    } else {
                        // The latch stays set here; the dialog's cancel button or a later failure
                        // clears it.
                        confirmDownloadUjianOffline();
                    }
                } else {
                    _btStartClicked = false;
                    Box.Error(this, "Invalid return!?");
                }
            } else {
                _btStartClicked = false;

                ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_processCheckAllowUjianOffline:ERR", protocol.Data, null);
                setGui("ready");
            }
        } catch (Exception e) {
            _btStartClicked = false;

            setGui("ready");
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_processCheckAllowUjianOffline", e.getMessage(), e);
        }
    }

    private void confirmDownloadUjianOffline() {
        try {
            // Relies on _currUjianDataTag having been stored by downloadUjianOfflineClicked before
            // the permission request was sent.
            String msg = "Download soal untuk ujian " + _currUjianDataTag.Judul + "?\n\n";
            msg += "Pastikan perangkat ini yang akan anda gunakan untuk mengerjakan ujian";

            SimpleDialog dialog = new SimpleDialog(this, "KONFIRMASI", msg, new SimpleDialogListener() {
                @Override
                public void onPositive() {
                    startDownloadUjianOffline(_currUjianDataTag.IdUjian, _currUjianDataTag.IdRemedUjian, _currUjianDataTag.IdUjianSerta, _currUjianDataTag.IdJadwalUjian);
                }

                @Override
                public void onNegative() {
                    _btStartClicked = false;
                }
            });
            dialog.showOkCancel();
        } catch (Exception ex) {
            _btStartClicked = false;
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_confirmDownloadUjianOffline", ex.getMessage(), ex);
        }
    }

    /**
     * On success, stores the exam data locally for this session and user, then opens the download
     * activity for the participant id taken from the response rather than from the tapped row.
     */
    private void processInitUjianOffline(String response) {
        _tvStatus.setText("");

        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(response);
            if (protocol == null) {
                throw new Exception(response);
            }

            if (protocol.Status.equals("1")) {
                String json = protocol.Data;
                UjianData data = UjianData.fromJson(json);

                // Saved before leaving, because the download activity receives only the
                // participant id and the session.
                UjianOfflineFunc.SaveUjianOfflineData(_session.Info, _session.UserId, data, json);

                startDownloadUjianOfflineActivity(data.Info.IdUjianSerta);
            } else {
                _ujianStarted = false;
                _btStartClicked = false;

                setGui("ready");
                ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_processInitUjianOffline-ERR", protocol.Data, null);
            }
        } catch (Exception ex) {
            _ujianStarted = false;
            _btStartClicked = false;

            setGui("ready");
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_processInitUjianOffline", ex.getMessage(), ex);
        }
    }

    /**
     * A null protocol returns without a message, leaving the grid empty because the listeners
     * cleared it before the request.
     */
    private void processDaftarUjian(String response) {
        _tvStatus.setText("");

        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(response);
            if (protocol == null) {
                return;
            }

            if (protocol.Status.equals("1")) {
                displayDaftarUjian(protocol.Data);
            } else {
                ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_processDaftarUjian-ERR", protocol.Data, null);
            }
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_processDaftarUjian", ex.getMessage(), ex);
        }
    }

    private void displayDaftarUjian(String json) {
        // An empty string comes from a restore when no exam list had been shown.
        if (json.trim().length() == 0) {
            Toast("Tidak ditemukan ujian!");
            return;
        }
        List<DaftarUjianData> data = DaftarUjianData.fromJson(json);
        displayDaftarUjian(data);

        // Stored only after the list was parsed and drawn, so a parse failure keeps the earlier
        // JSON for onSaveInstanceState.
        _jsonUjian = json;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // Paired with loadFromSavedState, which reads the same three keys.
            outState.putString("session", _session.toJson());
            outState.putString("pelajaran", _jsonPelajaran);
            outState.putString("ujian", _jsonUjian);
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_onSaveInstanceState", ex.getMessage(), ex);
        }
    }

    /**
     * Builds a five-column grid, then adds one row per exam. The second column is a tappable cell
     * that says "Mulai Ujian" in online mode, or otherwise shows the offline download state read
     * from the local offlineujian table.
     */
    private void displayDaftarUjian(List<DaftarUjianData> data) {
        if (data.size() == 0) {
            Toast("Tidak ditemukan ujian!");
            return;
        }

        boolean onlineMode = _rbOnline.isChecked();

        ColumnStyle styleHeader = new ColumnStyle();
        styleHeader.FontSize = 10;
        styleHeader.BgColor = "#DDDDDD";
        styleHeader.FgColor = "#000000";
        styleHeader.TextAlign = Gravity.CENTER | Gravity.CENTER_VERTICAL;

        ColumnStyle styleUjian = new ColumnStyle();
        styleUjian.FontSize = 12;
        styleUjian.BgColor = "#ecfbfc";
        styleUjian.FgColor = "#000000";

        CellStyle styleMulai = new CellStyle();
        styleMulai.FontSize = 12;
        styleMulai.BgColor = "#27b185";
        styleMulai.FgColor = "#FFFFFF";

        CellStyle styleDownload = new CellStyle();
        styleDownload.FontSize = 12;
        styleDownload.BgColor = "#b1272e";
        styleDownload.FgColor = "#FFFFFF";

        DataGridLayout layout = new DataGridLayout(this);
        // The columns are added in the same order as each row's addText calls below: number,
        // button, exam info, subject and schedule.
        layout.addTextView(120, "No", styleHeader);
        layout.addButton(210, "");
        layout.addTextView(700, "Ujian", styleUjian);
        layout.addTextView(500, "Pelajaran/Peserta");
        layout.addTextView(700, "Jadwal");

        SQLiteDatabase db = DbManager.getConnection();

        boolean offlineMode = _rbOffline.isChecked();

        DataGridTable table = new DataGridTable();
        // cnt numbers only the rows actually shown. For example, in offline mode with four exams
        // where the second has status 1, the rows are numbered 1, 2 and 3.
        int cnt = 0;
        for (int i = 0; i < data.size(); i++) {
            DaftarUjianData tmp = data.get(i);

            UjianDataTag currUjian = new UjianDataTag();
            currUjian.IdUjian = tmp.IdUjian;
            currUjian.IdUjianSerta = tmp.IdUjianSerta;
            currUjian.IdRemedUjian = tmp.IdRemedUjian;
            currUjian.IdJadwalUjian = tmp.IdJadwalUjian;
            currUjian.StatusUjian = tmp.StatusUjian;
            currUjian.JumlahSoal = tmp.JumlahSoal;
            currUjian.Judul = tmp.Judul;
            currUjian.ServerDownloadStatus = tmp.UjianOfflineDownloadStatus;
            // These start at 0 and are raised only by a matching local offlineujian row below.
            currUjian.DownloadStarted = 0;
            currUjian.LocalDownloadStatus = 0;

            // In offline mode, exams with status 1 or 2 get no row at all; in online mode they
            // stay listed and are refused when tapped.
            if (offlineMode && (currUjian.StatusUjian == 1 || currUjian.StatusUjian == 2))
                continue;

            String sql = "SELECT downloadstatus, idujianserta, confirmstatus FROM offlineujian ";
            sql+= "WHERE userid = ? AND idujian = ? AND idremedujian = ? AND dbid = ?";

            // The values are passed as bound string arguments; dbid is matched against the
            // session's Info.
            Cursor c = db.rawQuery(sql, new String[] {
                    String.valueOf(_session.UserId),
                    String.valueOf(currUjian.IdUjian),
                    String.valueOf(currUjian.IdRemedUjian),
                    String.valueOf(_session.Info) });
            DbCursorReader r = new DbCursorReader(c);

            String btnText = "Download Soal";
            // Only the first matching row is read. Any row means a download was started, and
            // downloadstatus and confirmstatus both equal to 1 mean it finished on this device.
            if (r.moveToFirst()) {
                currUjian.DownloadStarted = 1;

                int downloadStatus = r.getInt("downloadstatus");
                int confirmStatus = r.getInt("confirmstatus");

                if (downloadStatus == 1 && confirmStatus == 1) {
                    currUjian.LocalDownloadStatus = 1;
                    btnText = "\u2713";
                }
            }
            // The cursor is closed in each iteration, before the next query opens another.
            r.close();

            // Any of three facts shows the check mark instead of "Download Soal": a finished local
            // download, status 1 or 2, or the server reporting a download on some device. The tap
            // handler re-checks each case separately.
            if (currUjian.StatusUjian == 1 || currUjian.StatusUjian == 2)
                btnText = "\u2713";

            // Already downloaded on some device according to the server
            if (currUjian.ServerDownloadStatus == 1) {
                btnText = "\u2713";
            }

            DataGridRow row = DataGridRow.newRow();
            row.addText(String.valueOf(++cnt));

            if (onlineMode) {
                row.addText("Mulai Ujian", styleMulai, currUjian, new CellListener() {
                    @Override
                    public void OnCellClick(CellTag tag) {
                        // Ignores the tap while an earlier one is still being handled; the handler
                        // resets the latch on each early return.
                        if (_btStartClicked)
                            return;
                        _btStartClicked = true;

                        mulaiUjianClicked(tag);
                    }
                });
            } else {
                // The download cell always uses the red style; only its text shows whether the
                // exam was already downloaded.
                row.addText(btnText, styleDownload, currUjian, new CellListener() {
                    @Override
                    public void OnCellClick(CellTag tag) {
                        if (_btStartClicked)
                            return;
                        _btStartClicked = true;

                        downloadUjianOfflineClicked(tag);
                    }
                });
            }

            row.addText(tmp.UjianInfo);
            row.addText(tmp.Pelajaran);
            row.addText(tmp.JadwalInfo);

            table.add(row);
        }

        // The grid is drawn into _lyUjianKhusus, which the listeners empty before each reload.
        DataGridContainer grid = new DataGridContainer(getApplicationContext(), _lyUjianKhusus);
        grid.show(layout, table);
    }

    /**
     * Checks in order: no questions, already worked, downloaded on this device, downloaded
     * elsewhere; each shows a message and frees the latch. A download that was started but not
     * finished resumes without asking the server. Otherwise the server is asked for permission.
     */
    private void downloadUjianOfflineClicked(CellTag tag) {
        try {
            UjianDataTag ujianData = (UjianDataTag) tag.Tag;

            // Stored before the checks, so confirmDownloadUjianOffline can find the exam after the
            // server answers.
            _currUjianDataTag = ujianData;

            if (ujianData.JumlahSoal == 0) {
                MessageBox.ShowInformation(this, "Belum tersedia soal untuk ujian ini. Hubungi Administrator DALNEZA atau guru pelajaran yang bersangkutan");
                _btStartClicked = false;
                return;
            }

            if (ujianData.StatusUjian == 1 || ujianData.StatusUjian == 2) {
                MessageBox.ShowInformation(this, ujianData.Judul + " sudah dikerjakan");
                _btStartClicked = false;
                return;
            }

            if (ujianData.LocalDownloadStatus == 1) {
                MessageBox.ShowInformation(this, "Soal " + ujianData.Judul + " sudah di download");
                _btStartClicked = false;
                return;
            }

            if (ujianData.ServerDownloadStatus == 1) {
                MessageBox.ShowInformation(this, "Soal " + ujianData.Judul + " sudah di download di perangkat lain");
                _btStartClicked = false;
                return;
            }

            if (ujianData.DownloadStarted == 1) {
                // The latch is not reset here, because on success the activity finishes.
                startDownloadUjianOfflineActivity(ujianData.IdUjianSerta);
                return;
            }

            StartUjianData param = new StartUjianData();
            param.IdUjian = ujianData.IdUjian;
            param.IdRemedUjian = ujianData.IdRemedUjian;
            param.IdUjianSerta = ujianData.IdUjianSerta;
            param.IdJadwalUjian = ujianData.IdJadwalUjian;

            String url = Const.getUrlCbeServer(AppPref.IpCbeServer);
            HttpManager http = new HttpManager(url, new HttpListener());
            // Tagged "checkallowujianoffline"; the answer goes to processCheckAllowUjianOffline.
            http.setData("checkallowujianoffline", String.valueOf(AndroidState.CheckAllowUjianOffline), "0", _session.toJson(), param.toJson());
            http.execute();
        } catch (Exception ex) {
            _btStartClicked = false;
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_downloadUjianOfflineClicked", ex.getMessage(), ex);
        }
    }

    /**
     * Called only from the confirmation dialog; it sends "initujianoffline", whose answer
     * processInitUjianOffline handles.
     */
    private void startDownloadUjianOffline(int idUjian, int idRemedUjian, int idUjianSerta, int idJadwalUjian) {
        try {
            _ujianStarted = true;

            _tvStatus.setText("download ujian offline ..");
            setGui("wait");

            StartUjianData param = new StartUjianData();
            param.IdUjian = idUjian;
            param.IdRemedUjian = idRemedUjian;
            param.IdUjianSerta = idUjianSerta;
            param.IdJadwalUjian = idJadwalUjian;

            String url = Const.getUrlCbeServer(AppPref.IpCbeServer);
            HttpManager http = new HttpManager(url, new HttpListener());
            http.setData("initujianoffline", String.valueOf(AndroidState.InitUjianOffline), "0", _session.toJson(), param.toJson());
            http.execute();
        } catch (Exception ex) {
            _ujianStarted = false;

            setGui("ready");
            _tvStatus.setText("");

            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_startDownloadUjianOffline", ex.getMessage(), ex);
        }
    }

    /**
     * Returns early if a start is already in flight. Otherwise it rejects exams with no questions,
     * already worked exams, and a negative schedule id, which the message treats as outside the
     * schedule, before asking for confirmation.
     */
    private void mulaiUjianClicked(CellTag tag) {
        if (_ujianStarted) {
            _btStartClicked = false;
            return;
        }
        try {
            // Declared final so the dialog listener below can capture it.
            final UjianDataTag ujianData = (UjianDataTag) tag.Tag;

            if (ujianData.JumlahSoal == 0) {
                MessageBox.ShowInformation(this, "Belum tersedia soal untuk ujian ini. Hubungi Administrator DALNEZA atau guru pelajaran yang bersangkutan");
                _btStartClicked = false;
                return;
            }

            if (ujianData.StatusUjian == 1 || ujianData.StatusUjian == 2) {
                MessageBox.ShowInformation(this, "Ujian tidak dapat dimulai karena sudah dikerjakan sebelumnya!");
                _btStartClicked = false;
                return;
            }

            if (ujianData.IdJadwalUjian < 0) {
                MessageBox.ShowInformation(this, "Ujian tidak dapat dimulai karena jadwal ujian belum dimulai atau jadwal ujian sudah berakhir!");
                _btStartClicked = false;
                return;
            }

            String msg = "Mulai ujian " + ujianData.Judul + "?";

            SimpleDialog dialog = new SimpleDialog(this, "KONFIRMASI", msg, new SimpleDialogListener() {
                @Override
                public void onPositive() {
                    startUjianKhusus(ujianData.IdUjian, ujianData.IdRemedUjian, ujianData.IdUjianSerta, ujianData.IdJadwalUjian);
                }

                @Override
                public void onNegative() {
                    _btStartClicked = false;
                }
            });
            dialog.showOkCancel();
        } catch (Exception ex) {
            _btStartClicked = false;
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_MulaiClicked", ex.getMessage(), ex);
        }
    }

    /**
     * A null protocol returns quietly; status "1" fills the subject spinner, and any other status
     * is reported with the server's Data as the message.
     */
    protected void processPelajaranUjian(String json) {
        _tvStatus.setText("");

        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(json);
            if (protocol == null) {
                return;
            }

            if (protocol.Status.equals("1")) {
                displayPelajaranUjian(protocol.Data);
            } else {
                ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_processPelajaranUjian-ERR", protocol.Data, null);
            }
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_processPelajaranUjian", ex.getMessage(), ex);
        }
    }

    private void displayPelajaranUjian(String json) {
        if (json.trim().length() == 0) {
            return;
        }

        // Data is a JSON object of subject id to name; LinkedHashMap keeps the server's order in
        // the spinner.
        Type type = new TypeToken<LinkedHashMap<String, String>>(){}.getType();
        LinkedHashMap<String, String> map = _gson.fromJson(json, type);
        _spPelajaran.showData(map);

        _jsonPelajaran = json;

        // The exams are fetched automatically only on the first load after start or after a mode
        // switch, and only when there is at least one subject; later subject changes go through
        // the spinner listener.
        if (_firstTime && _spPelajaran.count() > 0) {
            String status = _spStatusUjian.getSelectedKey();
            String pelajaran = _spPelajaran.getSelectedKey();

            boolean onlineMode = _rbOnline.isChecked();
            int mode = onlineMode ? 1 : 2;

            getDaftarUjian(Integer.parseInt(status), Integer.parseInt(pelajaran), mode);

            _firstTime = false;
        }
    }

    /**
     * On success, parses the exam data, deletes the local offline record for this participant, and
     * opens UjianActivity. _ujianData must be set first, because both following calls read it.
     */
    private void processStartUjian(String response) {
        _tvStatus.setText("");

        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(response);
            if (protocol == null) {
                throw new Exception(response);
            }

            if (protocol.Status.equals("1")) {
                _ujianData = UjianData.fromJson(protocol.Data);

                deleteOfflineUjian();

                startUjianActivity();
            } else {
                _btStartClicked = false;
                _ujianStarted = false;

                setGui("ready");
                ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_processStartUjian-ERR", protocol.Data, null);
            }
        } catch (Exception ex) {
            _btStartClicked = false;
            _ujianStarted = false;

            setGui("ready");
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_processStartUjian", ex.getMessage(), ex);
        }
    }

    /**
     * Removes this user's local offline record for the started participant id in this session's
     * database, so a later list no longer shows the exam as downloaded. Single quotes are doubled
     * so the values fit inside the quoted literals.
     */
    private void deleteOfflineUjian() {
        String userId = String.valueOf(_session.UserId).replace("'", "''");
        String dbId = String.valueOf(_session.Info).replace("'", "''");
        String sql = "DELETE FROM offlineujian WHERE userid = '" + userId + "' AND idujianserta = '" + _ujianData.Info.IdUjianSerta + "' AND dbid = '" + dbId + "'";
        DbManager.execNonQuery(sql);
    }

    /**
     * Finishes this activity after starting the download screen, so going back does not return
     * here.
     */
    private void startDownloadUjianOfflineActivity(int idUjianSerta) {
        try {
            Intent intent = new Intent(getApplicationContext(), DownloadUjianOfflineActivity.class);
            intent.putExtra("idUjianSerta", idUjianSerta);
            intent.putExtra("session", _session.toJson());

            startActivity(intent);
            finish();
        } catch (Exception ex) {
            _btStartClicked = false;
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_startDownloadUjianOfflineActivity()", ex.getMessage(), ex);
        }
    }

    /**
     * Only a key to the exam JSON stored by IntentDataManager travels in the intent, as
     * "idUjianData", together with the session JSON.
     */
    private void startUjianActivity() {
        try {
            String jsonUjianData = _ujianData.toJson();

            String keyUjianData = IntentDataManager.save("UjianActivity", jsonUjianData);

            Intent intent = new Intent(getApplicationContext(), UjianActivity.class);
            intent.putExtra("idUjianData", keyUjianData);
            intent.putExtra("session", _session.toJson());

            startActivity(intent);
            // RESULT_OK is set before finishing, so the activity that started this one gets a
            // result.
            setResult(RESULT_OK, null);
            finish();
        } catch (Exception ex) {
            _btStartClicked = false;
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_startUjianActivity()", ex.getMessage(), ex);
        }
    }

    /**
     * Writes a debug log whose tag is "#CBE_UjianKhusus_" followed by the caller's name.
     */
    private void Log(String from,  String message) {
        Log.d("#CBE_UjianKhusus_" + from, message);
    }

    /**
     * Shows a long toast through the application context.
     */
    private void Toast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    private void setGui(String state) {
    }

    /**
     * A new instance is created for each request; OnResponse routes by the tag given to setData,
     * and tags it does not know are ignored.
     */
    private class HttpListener implements HttpManagerListener {
        @Override
        public void OnResponse(String tag, String response) {
            if (tag.equals("startujian")) {
                processStartUjian(response);
            } else if (tag.equals("pelajaran")) {
                processPelajaranUjian(response);
            } else if (tag.equals("daftar")) {
                processDaftarUjian(response);
            } else if (tag.equals("initujianoffline")) {
                processInitUjianOffline(response);
            } else if (tag.equals("checkallowujianoffline")) {
                processCheckAllowUjianOffline(response);
            }
        }

        @Override
        public void OnError(String tag, String message, Exception ex) {
            _ujianStarted = false;
            _btStartClicked = false;

            _tvStatus.setText(message);
            setGui("ready");

            FailureMessageHandler.Dialog(UjianKhususActivity.this, message);
            ErrorHandler.Log("UjianKhususActivity_HttpListener_OnError", message, ex);
        }
    }
}
