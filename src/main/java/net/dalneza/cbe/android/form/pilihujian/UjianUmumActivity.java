/*
 * Lets the user pick a department, a subject and a status filter, loads the matching exams from
 * the CBE server into a grid, and starts one of them. Each request goes through HttpManager with a
 * code ("pilihan", "daftar", "startujian"), and HttpListener uses that code to pass the reply to
 * the matching process method. The choices reply fills the department spinner, which then fills
 * the subject spinner. The view button asks for the list, and a grid cell asks for confirmation,
 * starts the exam, hands over to UjianActivity and finishes. The flags _btStartClicked and
 * _ujianStarted keep one start in flight and are reset when a start fails.
 */
package net.dalneza.cbe.android.form.pilihujian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.cbe.UjianData;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.data.protocol.StartUjianData;
import net.dalneza.cbe.android.form.ujian.UjianActivity;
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
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.FailureMessageHandler;
import net.dalneza.cbe.android.util.SimpleDialog;
import net.dalneza.cbe.android.util.SimpleDialogListener;
import net.dalneza.cbe.android.util.SpinnerLoader;

public class UjianUmumActivity extends AppCompatActivity {

    /**
     * Set by the first touch and never reset. Before that, the spinners ignore selection events,
     * so the initial selection made in code does not reload subjects twice or clear the grid.
     */
    private boolean _userIsInteracting;

    /**
     * Read from the intent or from saved state. It is sent as JSON with every request and passed
     * on to UjianActivity.
     */
    private AndroidSession _session;

    /**
     * Status filter. Its key is parsed to int and sent as ViewDaftarUjian.
     */
    private SpinnerLoader _spUjUmSis;
    /**
     * Keyed by department name, which is both key and label.
     */
    private SpinnerLoader _spUjUmDept;
    /**
     * Keyed by the subject keys from the choices reply; the selected key must parse as an int in
     * btLihatClicked.
     */
    private SpinnerLoader _spUjUmPel;
    private TextView _tvStatus;
    private Button _btUjUm;
    private LinearLayout _lyUjUm;

    /**
     * Exam data from a successful start reply, handed to UjianActivity.
     */
    private UjianData _ujianData;
    /**
     * Set when the start request is sent. While it is true, CellClicked drops further clicks.
     */
    private boolean _ujianStarted = false;
    /**
     * Set on a cell tap before the dialog shows, so a second tap is ignored. It is cleared on
     * cancel, on error, or when a start is already running.
     */
    private boolean _btStartClicked = false;

    /**
     * Department → (subject key → subject value) from the choices reply. LinkedHashMap keeps the
     * server's order in both spinners.
     */
    private LinkedHashMap<String, LinkedHashMap<String, String>> _dcPilihan;
    /**
     * Department whose subjects are shown in the subject spinner.
     */
    private String _selDept;

    /**
     * Raw JSON of the last displayed choices and list, stored in the Bundle so recreation needs no
     * network call.
     */
    private String _jsonPilihan;
    private String _jsonDaftar;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup failures are reported through ErrorHandler rather than crashing the activity.
        try {
            //init
            initSetting();
            initComponent();

            // A fresh start fetches the choices from the server. A recreated activity rebuilds
            // both spinners and the grid from the saved JSON without a network call, unless the
            // choices had not come yet.
            if (savedInstanceState == null) {
                loadFromIntent();
                getPilihanUjian();
            } else {
                loadFromSaveInstance(savedInstanceState);
            }
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianUmum_onCreate", ex.getMessage(), ex);
        }

    }

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        _userIsInteracting = true;
    }

    /**
     * Either JSON field can be null if its reply had not arrived; loadFromSaveInstance checks for
     * that.
     */
    protected void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        try {
            saveState.putString("session", _session.toJson());
            saveState.putString("pilihan", _jsonPilihan);
            saveState.putString("daftar", _jsonDaftar);
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianUmum_onSaveInstanceState", ex.getMessage(), ex);
        }
    }

    /**
     * Used only on a fresh start. A recreated activity takes the session from the Bundle instead.
     */
    private void loadFromIntent() {
        Intent intent = getIntent();
        _session = AndroidSession.fromJson(intent.getStringExtra("session"));
    }

    private void loadFromSaveInstance(Bundle savedInstanceState) {
        _session = AndroidSession.fromJson(savedInstanceState.getString("session"));
        _jsonPilihan = savedInstanceState.getString("pilihan");
        // the choices reply had not come before the state was saved, so they are asked again
        if (_jsonPilihan == null) {
            getPilihanUjian();
        } else {
            displayPilihanUjian(_jsonPilihan);
        }

        _jsonDaftar = savedInstanceState.getString("daftar");
        // no list was loaded before the state was saved
        if (_jsonDaftar != null) {
            displayDaftarUjian(_jsonDaftar);
        }
    }

    /**
     * Opens the database and reads the preferences that hold the server address.
     */
    private void initSetting() {
        DbManager.connect(getApplicationContext());
        AppPref.ReadPref(getApplicationContext());
    }

    private void initComponent() {
        setContentView(R.layout.activity_ujian_umum);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _lyUjUm = (LinearLayout) findViewById(R.id.lyUjUm);
        _tvStatus = (TextView) findViewById(R.id.tvStatusUjianUmum);

        // A user-made department change reloads the subject spinner from _dcPilihan and clears the
        // grid, whose rows belonged to the old department.
        _spUjUmDept = new SpinnerLoader(getApplicationContext(), (Spinner) findViewById(R.id.spUjUmDept),
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                        if (!_userIsInteracting) return;

                                        _selDept = _spUjUmDept.getSelectedKey();
                                        initCbPelajaran();

                                        _lyUjUm.removeAllViews();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {}
                                });

        _spUjUmPel = new SpinnerLoader(getApplicationContext(), (Spinner) findViewById(R.id.spUjUmPel),
                                            new OnSpinnerChange());

        _spUjUmSis = new SpinnerLoader(getApplicationContext(), (Spinner) findViewById(R.id.spUjUmSis),
                                   new OnSpinnerChange());
        // Keys "0" to "3" become ViewDaftarUjian. The first entry is selected initially, so the
        // default request uses 0.
        LinkedHashMap<String, String> status = new LinkedHashMap<>();
        status.put("0", "Terjadwal");
        status.put("1", "Belum dikerjakan");
        status.put("2", "Sudah dikerjakan");
        status.put("3", "Semua");

        _spUjUmSis.showData(status);

        _btUjUm = (Button) findViewById(R.id.btUjUm);
        _btUjUm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btLihatClicked();
            }
        });

        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void btLihatClicked() {
        // Returns silently if the choices have not loaded or the department has no subjects.
        if (_spUjUmDept.count() == 0 || _spUjUmPel.count() == 0) return;

        // A non-numeric subject or status key makes parseInt throw. The catch then clears the
        // status text and reports the error.
        try {
            _tvStatus.setText("memuat ..");
            String dept = _spUjUmDept.getSelectedKey();
            int idPel = Integer.parseInt(_spUjUmPel.getSelectedKey());

            int mode = Integer.parseInt(_spUjUmSis.getSelectedKey());

            RequestDaftarData req = new RequestDaftarData();
            req.ViewDaftarUjian = mode;
            req.Departemen = dept;
            // The academic-year id is always sent as 0 from here.
            req.IdTahunAjaran = 0;
            req.IdPelajaran = idPel;

            //getData
            String url = Const.getUrlCbeServer(AppPref.IpCbeServer);
            HttpManager http = new HttpManager(url, new HttpListener());
            // "daftar" is the code HttpListener uses to send this reply to processDaftarUjian. The
            // AndroidState value tells the server the request type.
            http.setData("daftar",
                    String.valueOf(AndroidState.DaftarUjianUmum),
                    "0",
                    _session.toJson(),
                    req.toJson());
            http.execute();
        } catch (Exception ex) {
            _tvStatus.setText("");
            ErrorHandler.Inform(getApplicationContext(), "UjianUmum_btLihatClicked", ex.getMessage(), ex);
        }
    }

    /**
     * Only ViewDaftarUjian is set to 0, so the other fields go out as Java defaults (0 or null).
     * Failures here are only logged, not shown.
     */
    private void getPilihanUjian() {
        try {
            _tvStatus.setText("memuat ..");

            RequestPilihanData req = new RequestPilihanData();
            req.ViewDaftarUjian = 0;

            String url = Const.getUrlCbeServer(AppPref.IpCbeServer);
            HttpManager http = new HttpManager(url, new HttpListener());
            // "pilihan" routes the reply to processPilihanUjian.
            http.setData("pilihan",
                    String.valueOf(AndroidState.PilihanUjianUmum),
                    "0",
                    _session.toJson(),
                    req.toJson());
            http.execute();
        } catch (Exception ex) {
            _tvStatus.setText("");
            ErrorHandler.Log("UjianUmumActivity.getPilihanUjian()", ex.getMessage(), ex);
        }
    }

    /**
     * Status "1" means success: Data is parsed as UjianData and the exam screen opens. Any other
     * status, or a parse failure, clears both start flags and re-enables the view button so the
     * user can try again.
     */
    private void processStartUjian(String json) {
        _tvStatus.setText("");

        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(json);
            // An unparseable reply is thrown with the raw JSON as its message, so the text shows
            // in the error report.
            if (protocol == null) throw new Exception(json);
            if (protocol.Status.equals("1")) {
                _ujianData = UjianData.fromJson(protocol.Data);
                //startUjianActivity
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
     * The exam data is stored through IntentDataManager under "UjianActivity", and only the
     * returned id goes in the intent. Calling finish after RESULT_OK means that leaving the exam
     * does not return to this list.
     */
    private void startUjianActivity() {
        String idData = IntentDataManager.save("UjianActivity", _ujianData.toJson());
        Intent intent = new Intent(getApplicationContext(), UjianActivity.class);
        intent.putExtra("idUjianData", idData);
        intent.putExtra("session", _session.toJson());
        startActivity(intent);

        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * A null protocol is dropped silently. Status "1" shows the list; any other status shows the
     * server's Data text as an error.
     */
    private void processDaftarUjian(String json) {
        _tvStatus.setText("");
        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(json);
            if (protocol == null) return;
            if (protocol.Status.equals("1")) {
                displayDaftarUjian(protocol.Data);
            } else {
                ErrorHandler.Inform(getApplicationContext(), "UjianUmum_processDaftarUjian:ERR", protocol.Data, null);
            }
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianUmum_processDaftarUjian", ex.getMessage(), ex);
        }
    }

    /**
     * Same handling as processDaftarUjian, but a success fills the spinners.
     */
    private void processPilihanUjian(String json) {
        _tvStatus.setText("");
        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(json);
            if (protocol == null) return;
            if (protocol.Status.equals("1")) {
                displayPilihanUjian(protocol.Data);
            } else {
                ErrorHandler.Inform(getApplicationContext(), "UjianUmumSiswa_processPilihanUjian:ERR", protocol.Data, null);
            }
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianUmumSiswa_processPilihanUjian", ex.getMessage(), ex);
        }
    }

    /**
     * The raw JSON is stored before parsing so it can be saved. For example, {"SMA":{"12":"X"}}
     * gives department "SMA" and a subject with key "12".
     */
    private void displayPilihanUjian(String json) {
        _jsonPilihan = json;
        Type dataType = new TypeToken<LinkedHashMap<String, LinkedHashMap<String, String>>>(){}.getType();
        _dcPilihan = new Gson().fromJson(json, dataType);

        _spUjUmDept.clear();
        _spUjUmPel.clear();

        initCbDept();
    }

    private void initCbDept() {
        // Gson returns null for empty input. The department spinner then stays empty, so
        // btLihatClicked does nothing.
        if (_dcPilihan == null) return;
        LinkedHashMap<String, String> dept = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, String>> entry : _dcPilihan.entrySet()) {
            String d = entry.getKey();
            dept.put(d, d);
        }

        _spUjUmDept.showData(dept);
        // The first department is selected in code, and the gated listener ignores that selection.
        // So _selDept and the subject spinner are set here directly.
        _selDept = _spUjUmDept.getSelectedKey();
        initCbPelajaran();
    }

    private void initCbPelajaran() {
        // The keys of this map are the subject keys later parsed into IdPelajaran.
        LinkedHashMap<String, String> pel = _dcPilihan.get(_selDept);
        _spUjUmPel.showData(pel);
    }

    private void displayDaftarUjian(String json) {
        // On a blank reply, a toast shows. The grid and _jsonDaftar keep their previous contents.
        if (json.trim().length() == 0) {
            Toast("Tidak ditemukan ujian");
            return;
        }
        List<DaftarUjianData> daftar = DaftarUjianData.fromJson(json);
        displayDaftarUjian(daftar);
        // Stored only after display succeeds, so a list that failed to parse is never saved or
        // restored.
        _jsonDaftar = json;
    }

    private void displayDaftarUjian(List<DaftarUjianData> daftar) {
        // On an empty list, only a toast shows and the old grid stays.
        if (daftar.size() == 0) {
            Toast("Tidak ditemukan ujian");
            return;
        }

        ColumnStyle noStyle = new ColumnStyle();
        noStyle.FontSize = 10;
        noStyle.BgColor = "#DDDDDD";
        noStyle.FgColor = "#000000";
        noStyle.TextAlign = Gravity.CENTER;

        ColumnStyle ujStyle = new ColumnStyle();
        ujStyle.FontSize = 12;
        ujStyle.BgColor = "#ecfbfc";
        ujStyle.FgColor = "#000000";

        CellStyle lihatButtonStyle = new CellStyle();
        lihatButtonStyle.FontSize = 12;
        lihatButtonStyle.BgColor = "#27b185";
        lihatButtonStyle.FgColor = "#FFFFFF";

        // Header widths follow the row cell order: number, start button, exam info, subject,
        // schedule.
        DataGridLayout header = new DataGridLayout(UjianUmumActivity.this);
        header.addTextView(120, "No", noStyle);
        header.addButton(200, "");
        header.addTextView(700, "Ujian", ujStyle);
        header.addTextView(500, "Pelajaran/Peserta");
        header.addTextView(700, "Jadwal");

        DataGridTable table = new DataGridTable();

        // Row numbers start at 1, because rowNum is pre-incremented.
        int rowNum = 0;
        for (int i = 0; i < daftar.size(); i++) {
            DaftarUjianData ujian = daftar.get(i);
            final UjianDataTag utag = new UjianDataTag();
            utag.IdUjian = ujian.IdUjian;
            utag.IdUjianSerta = ujian.IdUjianSerta;
            utag.IdRemedUjian = ujian.IdRemedUjian;
            utag.IdJadwalUjian = ujian.IdJadwalUjian;

            utag.StatusUjian = ujian.StatusUjian;
            utag.JumlahSoal = ujian.JumlahSoal;
            utag.Judul = ujian.Judul;

            DataGridRow row = DataGridRow.newRow();
            row.addText(String.valueOf(++rowNum));

            //lihat btn
            row.addText("Mulai Ujian", lihatButtonStyle, utag, new CellListener() {
                @Override
                public void OnCellClick(final CellTag ct) {
                    if (_btStartClicked) return;
                    _btStartClicked = true;
                    CellClicked(ct); //start ujian
                }
            });

            //info ujian
            row.addText(ujian.UjianInfo);

            //text pelajaran
            row.addText(ujian.Pelajaran);

            //text jadwal
            row.addText(ujian.JadwalInfo);

            table.add(row);
        }

        //show
        DataGridContainer dataGridContainer = new DataGridContainer(getApplicationContext(), _lyUjUm);
        dataGridContainer.show(header, table);
    }

    /**
     * Clicks after a start request is sent are dropped, and the click flag is released. The prompt
     * depends on StatusUjian: status 2 with title "UTS" gives "Ulangi ujian UTS?"; status 0 gives
     * "Lanjutkan ujian"; any status other than 0, 1 or 2 gives "Mulai ujian".
     */
    private void CellClicked(final CellTag cellTag) {
        if (_ujianStarted) {
            _btStartClicked = false;
            return;
        }

        try {
            final UjianDataTag tag = (UjianDataTag) cellTag.Tag;
            String status, msg;
            if (tag.StatusUjian == 0) {
                //konfirm melanjutkan ujian
                status = "Lanjutkan ujian ";
            } else if (tag.StatusUjian == 1 || tag.StatusUjian == 2) {
                //konfirm mengulang ujian
                status = "Ulangi ujian ";
            } else {
                status = "Mulai ujian ";
            }
            msg = status + tag.Judul + "?";

            new SimpleDialog(UjianUmumActivity.this, "KONFIRMASI", msg, new SimpleDialogListener() {
                @Override
                public void onPositive() {
                    //go next
                    int serta = 0;
                    // For status 1 or 2, IdUjianSerta goes out as 0. Otherwise the row's value is
                    // sent; for example, status 0 with IdUjianSerta 57 sends 57.
                    if (tag.StatusUjian != 1 && tag.StatusUjian != 2) {
                        serta = tag.IdUjianSerta;
                    }
                    // IdRemedUjian is always 0 on this path.
                    startUjian(tag.IdUjian,
                            0,
                            serta,
                            tag.IdJadwalUjian);
                }

                @Override
                public void onNegative() {
                    // Cancelling releases the click flag so another row can be chosen.
                    _btStartClicked = false;
                }
            }).showOkCancel();


        } catch (Exception ex) {
            _btStartClicked = false;
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_CellClicked", ex.getMessage(), ex);
        }
    }

    /**
     * _ujianStarted is set before the request so that replies racing with further taps cannot
     * start twice. The view button stays disabled until a reply or an error comes back.
     */
    private void startUjian(int idUjian, int idRemedUjian, int idUjianSerta, int idJadwalUjian) {
        try {
            _ujianStarted = true;
            _tvStatus.setText("memulai ujian ..");
            setGui("wait");

            StartUjianData req = new StartUjianData();
            req.IdUjian = idUjian;
            req.IdRemedUjian = idRemedUjian;
            req.IdUjianSerta = idUjianSerta;
            req.IdJadwalUjian = idJadwalUjian;

            //setData
            String url = Const.getUrlCbeServer(AppPref.IpCbeServer);
            HttpManager http = new HttpManager(url, new HttpListener());
            // "startujian" routes the reply to processStartUjian.
            http.setData("startujian",
                    String.valueOf(AndroidState.StartUjian),
                    "0",
                    _session.toJson(),
                    req.toJson());
            http.execute();
        } catch (Exception ex) {
            _btStartClicked = false;
            _ujianStarted = false;
            _tvStatus.setText("");
            setGui("ready");

            ErrorHandler.Inform(getApplicationContext(), "UjianUmumSiswa_startUjian", ex.getMessage(), ex);
        }
    }

    /**
     * Only "wait" and "ready" are handled; any other value leaves the button as it is.
     */
    private void setGui(String status) {
        if (status.equals("wait")) {
            _btUjUm.setEnabled(false);
        } else if (status.equals("ready")) {
            _btUjUm.setEnabled(true);
        }
    }

    /**
     * One listener class serves all three requests and dispatches on the code given to setData.
     * Replies with an unknown code are ignored.
     */
    private class HttpListener implements HttpManagerListener {
        @Override
        public void OnResponse(String code, String response) {
            // Each reply goes to its process method, which clears the "memuat .." text set before
            // the request.
            if (code.equals("pilihan")) {
                processPilihanUjian(response);
            } else if (code.equals("daftar")) {
                processDaftarUjian(response);
            } else if (code.equals("startujian")) {
                processStartUjian(response);
            }
        }

        /**
         * For any failed request, this clears both start flags and re-enables the button. It shows
         * the message in the status text and a dialog, then logs it.
         */
        @Override
        public void OnError(String code, String message, Exception ex) {
            _ujianStarted = false;
            _btStartClicked = false;
            _tvStatus.setText(message);
            setGui("ready");
            FailureMessageHandler.Dialog(UjianUmumActivity.this, message);
            ErrorHandler.Log("UjianUmumActivity_HttpListener_OnError", message, ex);
        }
    }

    /**
     * Changing the subject or status filter clears the grid so the rows shown never mismatch the
     * filters. Like the department listener, this one is gated by _userIsInteracting, so the
     * selection events after layout do not clear a grid restored in onCreate.
     */
    private class OnSpinnerChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (!_userIsInteracting) return;

            _lyUjUm.removeAllViews();
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Debug log whose tag gets the prefix "#CBE_UjianUmum_".
     */
    private void Log(String tag, String msg) {
        android.util.Log.d("#CBE_UjianUmum_" + tag, msg);
    }

    /**
     * Long toast on the application context, used for the "no exam found" notices.
     */
    private void Toast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

}
