/*
 * An Android screen where a student narrows down general exams with chained dropdowns (department,
 * subject, grade, semester, status), lists the matching exams in a grid, and starts one. On a
 * fresh start the session comes from the Intent, and a "pilihan" request returns a map from
 * department to subject entries. Each subject entry carries its own grade and semester maps, which
 * fill the lower spinners. A "daftar" request sends the current selections, and its reply fills
 * the grid with a start button on each row. After a confirm dialog, a "startujian" request returns
 * exam data that is handed to the next activity. All three replies come back through one listener
 * and are routed by tag, and two flags keep a second start request from going out while one is
 * pending.
 */
package net.dalneza.cbe.android.form.pilihujian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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

/**
 * Keeps the raw JSON of the options and the list so a recreated activity can redraw them without
 * asking the server again.
 */
public class UjianUmumSiswaActivity extends AppCompatActivity {
    private LinearLayout _lyUjUmSis;
    private SpinnerLoader _spUjUmSisDept;
    private SpinnerLoader _spUjUmSisPel;
    private SpinnerLoader _spUjUmSisTingkat;
    private SpinnerLoader _spUjUmSisSemester;
    private SpinnerLoader _spUjUmSisStatus;
    private TextView _tvStatus;
    private Button _btUjUmSiswa;

    /**
     * Filled from a successful start reply, then serialized and handed over in startUjianActivity.
     */
    private UjianData _ujianData;

    /**
     * Current department key and subject id. initCbPelajaran and initCbTingkatSemester use them to
     * look up entries in _dcPilihan.
     */
    private String _selDept;
    private String _selIdPel;

    /**
     * Raw reply text of the last options and list shown. Both may still be null when
     * onSaveInstanceState runs, and loadFromSaveInstance checks for that.
     */
    private String _jsonPilihan;
    private String _jsonDaftar;

    private AndroidSession _session;

    /**
     * _ujianStarted is set once a start request is sent. _btStartClicked is set on the first tap
     * of any start button. Together they block repeated taps, and the failure and cancel paths
     * clear them.
     */
    private boolean _ujianStarted;
    private boolean _btStartClicked = false;

    /**
     * Keyed by department name. A LinkedHashMap keeps the order of the JSON object, so the spinner
     * lists departments in the order the server sent them.
     */
    private LinkedHashMap<String, List<PilihanUjianUmumSiswa>> _dcPilihan;

    /**
     * Stays false until the first touch or key press, so the selection callbacks that spinners
     * fire while being filled at setup are ignored. It is never set back to false.
     */
    private boolean _userIsInteracting;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        _userIsInteracting = true;
    }


    /**
     * The toolbar Up arrow behaves exactly like the Back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception during setup is reported through ErrorHandler instead of crashing the
        // activity.
        try {
            initSetting();
            initComponent();

            // A null bundle means a fresh start: the session comes from the Intent and the options
            // are fetched. On recreation, everything is rebuilt from the saved JSON without
            // network calls, unless the options had not come yet.
            if (savedInstanceState == null) {
                loadFromIntent();
                getPilihanUjian();
            } else {
                loadFromSaveInstance(savedInstanceState);
            }
        } catch (Exception e) {
            ErrorHandler.Inform(this.getApplicationContext(), "UjianUmumSiswa_onCreate", e.getMessage(), e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // Null values for "pilihan" or "daftar" are stored as null, and loadFromSaveInstance
            // reads them back as null.
            outState.putString("session", _session.toJson());
            outState.putString("pilihan", _jsonPilihan);
            outState.putString("daftar", _jsonDaftar);
        } catch (Exception e) {
            ErrorHandler.Inform(this.getApplicationContext(), "UjianUmumSiswa_onSaveInstanceState", e.getMessage(), e);
        }
    }

    /**
     * Must run before any request, because AppPref.IpCbeServer builds the server URL for all three
     * calls.
     */
    private void initSetting() {
        DbManager.connect(this.getApplicationContext());
        AppPref.ReadPref(this.getApplicationContext());
    }

    private void initComponent() {
        setContentView(R.layout.activity_ujian_umum_siswa);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _lyUjUmSis = findViewById(R.id.lyUjUmSis);
        _tvStatus = findViewById(R.id.tvStatusUjianUmumSiswa);

        // When the user changes the department, the subjects are refilled, which in turn refills
        // grade and semester. The grid is cleared because it no longer matches the filter.
        _spUjUmSisDept = new SpinnerLoader(this.getApplicationContext(), (Spinner) findViewById(R.id.spUjUmSisDept), new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!_userIsInteracting) return;

                _selDept = _spUjUmSisDept.getSelectedKey();

                initCbPelajaran();
                initCbTingkatSemester();

                _lyUjUmSis.removeAllViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // When the user changes the subject, only grade and semester are refilled for the new
        // subject id, and the grid is cleared.
        _spUjUmSisPel = new SpinnerLoader(this.getApplicationContext(), (Spinner) findViewById(R.id.spUjUmSisPel), new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!_userIsInteracting) return;

                _selDept = _spUjUmSisDept.getSelectedKey();
                _selIdPel = _spUjUmSisPel.getSelectedKey();

                initCbTingkatSemester();

                _lyUjUmSis.removeAllViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Grade, semester and status changes only clear the shown grid; a new list needs another
        // press of the button.
        _spUjUmSisTingkat = new SpinnerLoader(this.getApplicationContext(), (Spinner) findViewById(R.id.spUjUmSisTingkat), new OnSpinnerChange());
        _spUjUmSisSemester = new SpinnerLoader(this.getApplicationContext(), (Spinner) findViewById(R.id.spUjUmSisSemester), new OnSpinnerChange());

        _spUjUmSisStatus = new SpinnerLoader(this.getApplicationContext(), (Spinner) findViewById(R.id.spUjUmSisStatus), new OnSpinnerChange());
        // The keys are what btLihatClicked parses and sends as ViewDaftarUjian; the texts are only
        // what the spinner shows.
        LinkedHashMap<String, String> dcStatus = new LinkedHashMap<>();
        dcStatus.put("0", "Terjadwal");
        dcStatus.put("1", "Belum dikerjakan");
        dcStatus.put("2", "Sudah dikerjakan");
        dcStatus.put("3", "Semua");
        _spUjUmSisStatus.showData(dcStatus);

        _btUjUmSiswa = findViewById(R.id.btUjUmSiswa);
        _btUjUmSiswa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btLihatClicked();
            }
        });

        // agar tidak sleep
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Returns quietly while the department or subject spinner is empty, for example before the
     * options reply has arrived.
     */
    private void btLihatClicked() {
        if (_spUjUmSisDept.count() == 0) return;
        if (_spUjUmSisPel.count() == 0) return;

        try {
            _tvStatus.setText("memuat ..");

            String dept = _spUjUmSisDept.getSelectedKey();
            // Spinner keys are parsed as ints. A key that is not a number throws
            // NumberFormatException, which the catch below handles by clearing the status text.
            int pel = Integer.parseInt(_spUjUmSisPel.getSelectedKey());
            int tingkat = Integer.parseInt(_spUjUmSisTingkat.getSelectedKey());
            int semester = Integer.parseInt(_spUjUmSisSemester.getSelectedKey());
            int viewStatus = Integer.parseInt(_spUjUmSisStatus.getSelectedKey());
            int tahunajaran = 0;

            RequestDaftarData data = new RequestDaftarData();
            data.ViewDaftarUjian = viewStatus;
            data.Departemen = dept;
            data.IdTahunAjaran = tahunajaran;
            data.IdTingkat = tingkat;
            data.IdSemester = semester;
            data.IdPelajaran = pel;

            // The "daftar" tag given to setData comes back in HttpListener.OnResponse and routes
            // the reply to processDaftarUjian.
            HttpManager httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
            httpManager.setData("daftar", String.valueOf(AndroidState.DaftarUjianUmum), "0", _session.toJson(), data.toJson());
            httpManager.execute();
        } catch (Exception e) {
            _tvStatus.setText("");
            ErrorHandler.Inform(this.getApplicationContext(), "UjianUmumSiswa_btLihatClicked", e.getMessage(), e);
        }
    }

    private void loadFromIntent() {
        Intent intent = this.getIntent();
        // Expects the caller to put the session JSON under the "session" extra.
        String jsonSess = intent.getStringExtra("session");
        _session = AndroidSession.fromJson(jsonSess);
    }

    private void loadFromSaveInstance(Bundle savedInstanceState) {
        _session = AndroidSession.fromJson(savedInstanceState.getString("session"));

        _jsonPilihan = savedInstanceState.getString("pilihan");
        // the options reply had not come before the state was saved, so they are asked again
        if (_jsonPilihan == null)
            getPilihanUjian();
        else
            displayPilihanUjian(_jsonPilihan);

        _jsonDaftar = savedInstanceState.getString("daftar");
        // daftar is only saved after it has been shown at least once
        if (_jsonDaftar != null)
            displayDaftarUjian(_jsonDaftar);
    }

    /**
     * Asks for the options with ViewDaftarUjian 0. The reply arrives under the "pilihan" tag.
     * Unlike the other requests, a failure here is only logged and no message is shown to the
     * user.
     */
    private void getPilihanUjian() {
        try {
            _tvStatus.setText("memuat ..");

            RequestPilihanData data = new RequestPilihanData();
            data.ViewDaftarUjian = 0;

            HttpManager httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
            httpManager.setData("pilihan", String.valueOf(AndroidState.PilihanUjianUmum), "0", _session.toJson(), data.toJson());
            httpManager.execute();
        } catch (Exception e) {
            _tvStatus.setText("");
            ErrorHandler.Log("UjianUmumSiswa.getPilihanUjian()", e.getMessage(), e);
        }
    }

    /**
     * The status text is cleared before parsing. An unparsable reply (null) is dropped silently.
     * Status "1" means Data holds the list; any other status means Data holds an error text, which
     * is shown to the user.
     */
    private void processDaftarUjian(String json) {
        _tvStatus.setText("");

        try {
            AndroidDataProtocol stat = AndroidDataProtocol.fromJson(json);
            if (stat == null) return;

            if (stat.Status.equals("1"))
                displayDaftarUjian(stat.Data);
            else
                ErrorHandler.Inform(this.getApplicationContext(), "UjianUmumSiswa_processDaftarUjian:ERR", stat.Data, null);
        } catch (Exception e) {
            ErrorHandler.Inform(this.getApplicationContext(), "UjianUmumSiswa_processDaftarUjian", e.getMessage(), e);
        }
    }

    /**
     * A blank reply only shows a toast. It leaves _jsonDaftar and the current grid untouched.
     */
    private void displayDaftarUjian(String json) {
        if (json.trim().length() == 0) {
            Toast("Tidak ditemukan ujian");
            return;
        }

        displayDaftarUjian(DaftarUjianData.fromJson(json));
        // Saved only after display succeeds, so a reply that fails to parse is not restored after
        // recreation.
        _jsonDaftar = json;
    }

    /**
     * An empty list shows a toast and does not rebuild the grid.
     */
    private void displayDaftarUjian(List<DaftarUjianData> list) {
        if (list.size() == 0) {
            Toast("Tidak ditemukan ujian");
            return;
        }

        ColumnStyle styleNomer = new ColumnStyle();
        styleNomer.FontSize = 10;
        styleNomer.BgColor = "#DDDDDD";
        styleNomer.FgColor = "#000000";
        styleNomer.TextAlign = Gravity.CENTER | Gravity.CENTER_VERTICAL;

        ColumnStyle styleUjian = new ColumnStyle();
        styleUjian.FontSize = 12;
        styleUjian.BgColor = "#ecfbfc";
        styleUjian.FgColor = "#000000";

        CellStyle buttonStyle = new CellStyle();
        buttonStyle.FontSize = 12;
        buttonStyle.BgColor = "#27b185";
        buttonStyle.FgColor = "#FFFFFF";

        // Five columns are declared here, and each row below adds five cells in the same order:
        // number, start button, exam info, subject, schedule.
        DataGridLayout layoutTable = new DataGridLayout(this);
        layoutTable.addTextView(120, "No", styleNomer);
        layoutTable.addButton(200, "");
        layoutTable.addTextView(700, "Ujian", styleUjian);
        layoutTable.addTextView(500, "Pelajaran/Peserta");
        layoutTable.addTextView(700, "Jadwal");

        DataGridTable tbPilihan = new DataGridTable();

        // Row numbers start at 1, so the third item (k = 2) is shown as "3".
        int i = 0;
        for (int k = 0; k < list.size(); k++) {
            final DaftarUjianData data = list.get(k);

            // The tag travels with the button cell and is returned to CellClicked as cellTag.Tag,
            // so the click knows which exam the row holds.
            final UjianDataTag tag = new UjianDataTag();
            tag.IdUjian = data.IdUjian;
            tag.IdUjianSerta = data.IdUjianSerta;
            tag.IdRemedUjian = data.IdRemedUjian;
            tag.IdJadwalUjian = data.IdJadwalUjian;
            tag.StatusUjian = data.StatusUjian;
            tag.JumlahSoal = data.JumlahSoal;
            tag.Judul = data.Judul;

            DataGridRow row = DataGridRow.newRow();

            i++;
            row.addText(String.valueOf(i));
            // The flag is set before CellClicked runs, so a second tap on any row is ignored while
            // the dialog is open or the request is pending.
            row.addText("Mulai Ujian", buttonStyle, tag, new CellListener() {
                @Override
                public void OnCellClick(CellTag cellTag) {
                    if (_btStartClicked) return;
                    _btStartClicked = true;
                    CellClicked(cellTag);
                }
            });

            row.addText(data.UjianInfo);
            row.addText(data.Pelajaran);
            row.addText(data.JadwalInfo);

            tbPilihan.add(row);
        }

        DataGridContainer dataGrid = new DataGridContainer(this.getApplicationContext(), _lyUjUmSis);
        dataGrid.show(layoutTable, tbPilihan);
    }

    /**
     * A tap that arrives after a start request was already sent only clears the tap flag and does
     * nothing else.
     */
    private void CellClicked(CellTag cellTag) {
        if (_ujianStarted) {
            _btStartClicked = false;
            return;
        }

        try {
            final UjianDataTag tag = (UjianDataTag)cellTag.Tag;
            String pesan = "";
            // The prompt depends on StatusUjian: 0 gives the "Lanjutkan" text, 1 or 2 give the
            // "Ulangi" text, and any other value gives the "Mulai" text.
            if (tag.StatusUjian == 0)
                pesan = "Lanjutkan ujian " + tag.Judul + "?";
            else if (tag.StatusUjian == 1 || tag.StatusUjian == 2)
                pesan = "Ulangi ujian " + tag.Judul + "?";
            else
                pesan = "Mulai ujian " + tag.Judul + "?";

            // Cancel clears the tap flag. OK leaves it set, so it stays blocked until startUjian
            // or its reply clears it on failure.
            new SimpleDialog(this, "KONFIRMASI", pesan, new SimpleDialogListener() {
                @Override
                public void onPositive() {
                    // For status 1 or 2 the request sends IdUjianSerta 0. Any other status sends
                    // the row's own IdUjianSerta. For example, status 2 sends 0 and status 0 sends
                    // the row's id.
                    int idUjianSerta = 0;
                    if (tag.StatusUjian == 1 || tag.StatusUjian == 2)
                        idUjianSerta = 0;
                    else
                        idUjianSerta = tag.IdUjianSerta;

                    startUjian(tag.IdUjian, 0, idUjianSerta, tag.IdJadwalUjian);
                }

                @Override
                public void onNegative() {
                    _btStartClicked = false;
                }
            }).showOkCancel();
        } catch (Exception e) {
            _btStartClicked = false;
            ErrorHandler.Inform(this.getApplicationContext(), "UjianKhusus_CellClicked", e.getMessage(), e);
        }
    }

    /**
     * Only "wait" and "ready" are handled, and any other value does nothing. Only the list button
     * is toggled; the grid's start buttons rely on the two flags instead.
     */
    private void setGui(String mode) {
        if (mode.equals("wait")) {
            _btUjUmSiswa.setEnabled(false);
        } else if (mode.equals("ready")) {
            _btUjUmSiswa.setEnabled(true);
        }
    }

    /**
     * _ujianStarted is set before the request goes out, so CellClicked refuses new starts until a
     * failure clears it. The reply arrives under the "startujian" tag.
     */
    private void startUjian(int idUjian, int idRemedUjian, int idUjianSerta, int idJadwalUjian) {
        try {
            _ujianStarted = true;
            setGui("wait");
            _tvStatus.setText("memulai ujian ..");

            StartUjianData data = new StartUjianData();
            data.IdUjian = idUjian;
            data.IdRemedUjian = idRemedUjian;
            data.IdUjianSerta = idUjianSerta;
            data.IdJadwalUjian = idJadwalUjian;

            HttpManager httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
            httpManager.setData("startujian", String.valueOf(AndroidState.StartUjian), "0", _session.toJson(), data.toJson());
            httpManager.execute();
        } catch (Exception e) {
            _btStartClicked = false;
            _ujianStarted = false;
            setGui("ready");
            _tvStatus.setText("");
            ErrorHandler.Inform(this.getApplicationContext(), "UjianUmumSiswa_startUjian", e.getMessage(), e);
        }
    }

    /**
     * A null parse result is turned into an exception carrying the raw reply, so it goes through
     * the same reset path as other failures. On success the flags stay set because this activity
     * then finishes.
     */
    private void processStartUjian(String json) {
        _tvStatus.setText("");

        try {
            AndroidDataProtocol stat = AndroidDataProtocol.fromJson(json);
            if (stat == null) throw new Exception(json);

            if (stat.Status.equals("1")) {
                _ujianData = UjianData.fromJson(stat.Data);
                startUjianActivity();
            } else {
                _btStartClicked = false;
                _ujianStarted = false;
                setGui("ready");
                ErrorHandler.Inform(this.getApplicationContext(), "UjianKhusus_processStartUjian-ERR", stat.Data, null);
            }
        } catch (Exception e) {
            _btStartClicked = false;
            _ujianStarted = false;
            setGui("ready");
            ErrorHandler.Inform(this.getApplicationContext(), "UjianKhusus_processStartUjian", e.getMessage(), e);
        }
    }

    /**
     * Only the id returned by IntentDataManager.save goes into the Intent, not the exam JSON
     * itself. The next activity also receives the session JSON.
     */
    private void startUjianActivity() {
        String idUjianData = IntentDataManager.save("UjianActivity", _ujianData.toJson());

        Intent intent = new Intent(getApplicationContext(), UjianActivity.class);
        intent.putExtra("idUjianData", idUjianData);
        intent.putExtra("session", _session.toJson());

        startActivity(intent);

        // RESULT_OK is returned to the caller, and this screen is closed so Back from the exam
        // does not return here.
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Same pattern as processDaftarUjian. Status "1" means Data holds the options map; anything
     * else is shown as an error.
     */
    private void processPilihanUjian(String json) {
        _tvStatus.setText("");

        try {
            AndroidDataProtocol stat = AndroidDataProtocol.fromJson(json);
            if (stat == null) return;

            if (stat.Status.equals("1"))
                displayPilihanUjian(stat.Data);
            else
                ErrorHandler.Inform(this.getApplicationContext(), "UjianUmumSiswa_processPilihanUjian:ERR", stat.Data, null);
        } catch (Exception e) {
            ErrorHandler.Inform(this.getApplicationContext(), "UjianUmumSiswa_processPilihanUjian", e.getMessage(), e);
        }
    }

    /**
     * The JSON is stored first so it can be saved for recreation. A TypeToken is needed because
     * Gson cannot see generic types at runtime. This method starts the chain initCbDept, then
     * initCbPelajaran, then initCbTingkatSemester.
     */
    private void displayPilihanUjian(String json) {
        _jsonPilihan = json;
        Gson gson = new Gson();
        Type type = new TypeToken<LinkedHashMap<String, List<PilihanUjianUmumSiswa>>>(){}.getType();
        _dcPilihan = gson.fromJson(json, type);

        initCbDept();
    }

    /**
     * Each department name serves as both key and label. _selDept is read back from the spinner
     * right after filling it, so the next step uses whatever entry the spinner has selected.
     */
    private void initCbDept() {
        LinkedHashMap<String, String> list = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<PilihanUjianUmumSiswa>> e : _dcPilihan.entrySet()) {
            String key = e.getKey();
            list.put(key, key);
        }

        _spUjUmSisDept.showData(list);

        _selDept = _spUjUmSisDept.getSelectedKey();
        initCbPelajaran();
    }

    /**
     * Subject ids become string keys and subject names become labels. If an id appears twice, the
     * later name replaces the earlier one but keeps the earlier position. When no subjects remain,
     * the method stops and the grade and semester spinners are left unchanged.
     */
    private void initCbPelajaran() {
        LinkedHashMap<String, String> dc = new LinkedHashMap<>();

        List<PilihanUjianUmumSiswa> list = _dcPilihan.get(_selDept);
        for (int i = 0; i < list.size(); i++) {
            PilihanUjianUmumSiswa data = list.get(i);
            dc.put(String.valueOf(data.IdPelajaran), data.Pelajaran);
        }

        _spUjUmSisPel.showData(dc);

        if (_spUjUmSisPel.count() == 0) return;

        _selIdPel = _spUjUmSisPel.getSelectedKey();
        initCbTingkatSemester();
    }

    /**
     * Looks for the first entry whose IdPelajaran, written as a string, equals _selIdPel. For
     * example, IdPelajaran 12 matches "12". If nothing matches, both spinners keep their old
     * contents.
     */
    private void initCbTingkatSemester() {
        List<PilihanUjianUmumSiswa> list = _dcPilihan.get(_selDept);

        int idx = -1;
        for (int i = 0; i < list.size(); i++) {
            PilihanUjianUmumSiswa data = list.get(i);
            if (String.valueOf(data.IdPelajaran).equals(_selIdPel)) {
                idx = i;
                break;
            }
        }

        if (idx == -1) return;
        PilihanUjianUmumSiswa pel = list.get(idx);

        // Both maps are copied into new LinkedHashMaps in the same order, so the spinners get
        // their own maps rather than the parsed ones.
        LinkedHashMap<String, String> dcTingkat = pel.DcTingkat;
        LinkedHashMap<String, String> cbTingkat = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : dcTingkat.entrySet()) {
            cbTingkat.put(e.getKey(), e.getValue());
        }

        LinkedHashMap<String, String> dcSemester = pel.DcSemester;
        LinkedHashMap<String, String> cbSemester = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : dcSemester.entrySet()) {
            cbSemester.put(e.getKey(), e.getValue());
        }

        _spUjUmSisTingkat.showData(cbTingkat);
        _spUjUmSisSemester.showData(cbSemester);
    }

    /**
     * Routes each reply by the tag given to setData. A tag it does not know is ignored.
     */
    private class HttpListener implements HttpManagerListener {
        @Override
        public void OnResponse(String tag, String result) {
            if (tag.equals("pilihan"))
                processPilihanUjian(result);
            else if (tag.equals("daftar"))
                processDaftarUjian(result);
            else if (tag.equals("startujian"))
                processStartUjian(result);
        }

        @Override
        public void OnError(String tag, String message, Exception e) {
            // Resets the start flags and re-enables the button whichever request failed. It then
            // shows the message in the status line and in a dialog, and logs it.
            _ujianStarted = false;
            _btStartClicked = false;
            _tvStatus.setText(message);
            setGui("ready");
            FailureMessageHandler.Dialog(UjianUmumSiswaActivity.this, message);
            ErrorHandler.Log("UjianUmumSiswaActivity_HttpListener_OnError", message, e);
        }
    }

    /**
     * Shared by the grade, semester and status spinners.
     */
    private class OnSpinnerChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!_userIsInteracting) return;

            _lyUjUmSis.removeAllViews();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Debug log with a fixed tag prefix so this screen's entries can be filtered.
     */
    private void Log(String tag, String message) {
        Log.d("#CBE_UjianUmumSiswa_" + tag, message);
    }

    /**
     * Long-duration toast built on the application context.
     */
    private void Toast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
