/*
 * Android screen that lists a user's exam results for a chosen month, year, exam kind and subject,
 * in a tappable data grid. The session's Mode picks the source: Mode 1 sends HTTP requests to the
 * CBE server, and any other value queries the local SQLite tables. Subjects are loaded first to
 * fill the subject spinner. The button then loads the result list, and tapping a row opens
 * HasilUjianActivity with that exam's detail. Online replies come back through HttpListener, which
 * routes them by their tag ("pelajaran", "daftar" or "detail"). `_isLoading` blocks overlapping
 * requests, and `_jsonPelajaran` and `_jsonRekap` keep the last shown JSON so it can be redrawn
 * after the activity is recreated.
 */
package net.dalneza.cbe.android.form.rekap;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.common.EDate;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.form.ujian.HasilUjianActivity;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Config;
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
import net.dalneza.cbe.android.util.ColorTransition;
import net.dalneza.cbe.android.util.DateUtil;
import net.dalneza.cbe.android.util.DbCursorReader;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.FailureMessageHandler;
import net.dalneza.cbe.android.util.SpinnerLoader;

public class RekapUjianActivity extends AppCompatActivity {
    private SpinnerLoader _spRekapBulan;
    private SpinnerLoader _spRekapTahun;
    private SpinnerLoader _spRekapJenis;
    private SpinnerLoader _spRekapPelajaran;
    private Button _btRekapUjian;
    private LinearLayout _lyRekapUjian;
    private TextView _tvStatus;
    private TextView _tvHintRekapUjian;

    private AndroidSession _session;

    /**
     * Set true by onUserInteraction and never reset. The spinner listeners ignore every selection
     * made before the first touch, so the setPosition calls made during setup do not clear the
     * grid or reload subjects.
     */
    private boolean _userIsInteracting = false;
    /**
     * Set true when a query or request starts and cleared on its response, error or exception.
     * btLihatOnClick and getDetailUjian return at once while it is true.
     */
    private boolean _isLoading = false;

    /**
     * Taken from the tapped cell's tag and read again in displayDetailUjian when the online detail
     * reply arrives, so it must keep the id for the whole asynchronous request.
     */
    private int _idUjianSerta;

    // save state
    private String _jsonPelajaran;
    /**
     * Written only by the JSON overload of displayRekapUjian. The offline path builds its list
     * from a cursor and leaves this value unchanged.
     */
    private String _jsonRekap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The database connection and preferences must be ready before any local query runs or
            // any server URL is built from AppPref.IpCbeServer.
            initSetting();
            initComponent();

            // Data is fetched only on a fresh start. After recreation the saved JSON is
            // redisplayed instead (offline subjects are read from the device again).
            if (savedInstanceState == null) {
                loadFromIntent();
                // In online mode this reads the month, year and kind spinner keys, so
                // initComponent must have filled those spinners first.
                getDataPelajaran();
            } else {
                loadFromSaveInstance(savedInstanceState);
            }

            // Needs `_session`, so it must run after the session has been loaded from the Intent
            // or from the saved bundle.
            applySetting();

        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "RekapUjian_onCreate", e.getMessage(), e);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // If `_session` is still null because onCreate failed, the exception is caught below
            // and only logged.
            outState.putString("session", _session.toJson());
            // Both strings may be null. On restore, displayPelajaran and displayRekapUjian return
            // early on null or empty JSON.
            outState.putString("pelajaran", _jsonPelajaran);
            outState.putString("rekap", _jsonRekap);

        } catch (Exception e) {
            ErrorHandler.Log("RekapUjian_onSaveInstanceState", e.getMessage(), e);
        }
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in initComponent closes this screen and returns to the caller.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Called on any touch or key event, so the spinner listeners react only to selections the
        // user makes.
        _userIsInteracting = true;
    }


    // ------------------ INITIALIZE ------------------ //

    private void initSetting() {
        DbManager.connect(getApplicationContext());
        AppPref.ReadPref(getApplicationContext());
    }


    private void initComponent() {
        setContentView(R.layout.activity_rekap_ujian);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is hidden, and the up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _lyRekapUjian = (LinearLayout) findViewById(R.id.lyRekapUjian);
        _tvStatus = (TextView) findViewById(R.id.tvStatusRekapUjian);

        EDate edate = DateUtil.Now();

        // rekap bulan options
        LinkedHashMap<String,String> rekapBulms = new LinkedHashMap<>();
        // Keys are month numbers without a leading zero. The offline query pads them to two
        // digits, and the online request parses them as ints.
        rekapBulms.put("1",  "Januari");
        rekapBulms.put("2",  "Februari");
        rekapBulms.put("3",  "Maret");
        rekapBulms.put("4",  "April");
        rekapBulms.put("5",  "Mei");
        rekapBulms.put("6",  "Juni");
        rekapBulms.put("7",  "Juli");
        rekapBulms.put("8",  "Agustus");
        rekapBulms.put("9",  "September");
        rekapBulms.put("10", "Oktober");
        rekapBulms.put("11", "Nopember");
        rekapBulms.put("12", "Desember");

        _spRekapBulan = new SpinnerLoader(getApplicationContext(), (Spinner) findViewById(R.id.spRekapBulan), new OnSpinnerChange());
        _spRekapBulan.showData(rekapBulms);
        // Positions start at 0 and keys start at "1", so a Month of 3 selects position 2, the
        // entry keyed "3".
        _spRekapBulan.setPosition(edate.Month - 1);

        // rekap tahun options
        LinkedHashMap<String,String> rekapThns = new LinkedHashMap<>();
        // Years run from Config.StartYear up to one year past the current year, inclusive. If the
        // current year is Y, the last entry is Y+1.
        for ( int t = Config.StartYear; t <= edate.Year + 1; t++) {
            rekapThns.put(String.valueOf(t), String.valueOf(t));
        }

        _spRekapTahun = new SpinnerLoader(getApplicationContext(), (Spinner) findViewById(R.id.spRekapTahun), new OnSpinnerChange());
        _spRekapTahun.showData(rekapThns);
        // Selected by text because the position of the current year depends on Config.StartYear.
        _spRekapTahun.setPositionByText(String.valueOf(edate.Year));

        // rekap jenis options
        LinkedHashMap<String,String> rekapJenis = new LinkedHashMap<>();
        // "-1" means no filter. The offline query then leaves out the statuspengujian condition,
        // and the online request sends -1 as JenisUjian.
        rekapJenis.put("-1", "(semua)");
        rekapJenis.put("0",  "Umum");
        rekapJenis.put("1",  "Khusus");

        _spRekapJenis = new SpinnerLoader(getApplicationContext(), (Spinner) findViewById(R.id.spRekapJenis), new OnSpinnerChange());
        _spRekapJenis.showData(rekapJenis);

        // rekap pelajaran
        _spRekapPelajaran = new SpinnerLoader(getApplicationContext(), (Spinner) findViewById(R.id.spRekapPelajaran), new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                if (_userIsInteracting == false) return;
                _lyRekapUjian.removeAllViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        _btRekapUjian = (Button) findViewById(R.id.btRekapUjian);
        _btRekapUjian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btLihatOnClick();
            }
        });

        _tvHintRekapUjian = (TextView) findViewById(R.id.tvHintRekapUjian);

        // The screen stays on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    private void applySetting() {
        TextView tvRekapUserMode = (TextView) findViewById(R.id.tvRekapUserMode);
        // Mode 0 is labelled offline and every other value online.
        if (_session.Mode == 0) {
            tvRekapUserMode.setText("  OFFLINE  ");
            tvRekapUserMode.setBackgroundColor(Color.parseColor("#e74c3c"));

        } else {
            tvRekapUserMode.setText("  ONLINE  ");
            tvRekapUserMode.setBackgroundColor(Color.parseColor("#3498db"));
        }
    }


    // ----------------- VIEW DAFTAR REKAP UJIAN ----------------- //

    private void btLihatOnClick() {
        if (_isLoading) return;

        try {
            _tvHintRekapUjian.setVisibility(View.GONE);

            // Nothing runs while the month, year or subject spinner is empty, for example before
            // any subjects have loaded. The hint has already been hidden at this point.
            if (_spRekapBulan.count() == 0 || _spRekapTahun.count() == 0 || _spRekapPelajaran.count() == 0) return;

            // Only Mode 1 goes to the server. Every other Mode reads the local database.
            if (_session.Mode == 1) lihatUjian_Online();
            else                    lihatUjian_Offline();

        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "RekapUjian_btLihatOnClick", e.getMessage(), e);
        }
    }




    // ----------------- LIHAT UJIAN OFFLINE ----------------- //

    private void lihatUjian_Offline() {
        try {
            _isLoading = true;
            _tvStatus.setText("memuat ..");

            String rkBulan    = _spRekapBulan.getSelectedKey();
            // strftime('%m') yields a two-digit text month, so "3" must become "03" to match. "10"
            // to "12" are left as they are.
            if (rkBulan.length() == 1) rkBulan = "0" + rkBulan;
            String rkTahun    = _spRekapTahun.getSelectedKey();
            String rkJenisUjn = _spRekapJenis.getSelectedKey();
            String rkPelajaran= _spRekapPelajaran.getSelectedKey();

            // query
            String sql = "SELECT * FROM hasilinfoujian "
                        +" WHERE strftime('%m', tanggal) = ? "
                        +"   AND strftime('%Y', tanggal) = ? "
                        +"   AND userid = ? "
                        +"   AND dbid = ? "
                        +"   AND idpelajaran = CAST(? AS NUMERIC)";

            // Arguments are added in placeholder order: month, year, user id, session Info for
            // dbid, then subject. The CAST makes the string-bound subject id compare as a number.
            List<String> sqlArgs = new ArrayList<>();
            sqlArgs.add(rkBulan);
            sqlArgs.add(rkTahun);
            sqlArgs.add(String.valueOf(_session.UserId));
            sqlArgs.add(String.valueOf(_session.Info));
            sqlArgs.add(rkPelajaran);

            // The kind filter's placeholder and argument are appended together after the others,
            // so the argument order still matches the placeholders.
            if (!rkJenisUjn.equals("-1")) {
                sql += " AND statuspengujian = CAST(? AS NUMERIC)";
                sqlArgs.add(rkJenisUjn);
            }
            // Newest exams come first.
            sql += " ORDER BY tanggal DESC";

            // list data
            List<RekapUjianData> dataRekap = new ArrayList<>();

            SQLiteDatabase db = DbManager.getConnection();
            Cursor cursor = db.rawQuery(sql, sqlArgs.toArray(new String[0]));
            DbCursorReader dr = new DbCursorReader(cursor);

            if (dr.moveToFirst()) {
                do {
                    // A non-zero idujianremed marks a remedial attempt, which adds the "Remedial,
                    // " prefix to the info text.
                    boolean isRemed = dr.getInt("idujianremed") != 0;
                    int viewResult = dr.getInt("viewresult");

                    RekapUjianData data = new RekapUjianData();
                    data.IdUjian = dr.getInt("idujian");
                    data.IdUjianSerta = dr.getInt("idujianserta");
                    data.IdUjianRemed = dr.getInt("idujianremed");
                    data.Tanggal = dr.getString("tanggal");
                    data.Judul = dr.getString("judul");
                    data.Waktu = dr.getInt("waktu") + "";

                    // Counts, score and colour are copied only when viewresult is 1. Any other
                    // value shows "?" in grey.
                    if (viewResult == 1) {
                        data.JBenar = dr.getString("jumlahbenar");
                        data.JSalah = dr.getString("jumlahsalah");
                        // The numeric score is shown only when statusujian is 2 (finished). The
                        // colour is still computed from nilai either way.
                        data.Hasil = dr.getInt("statusujian") != 2 ? "--" : dr.getDouble("nilai") + "";
                        data.Warna = getWarnaNilai(dr.getDouble("nilai"), dr.getDouble("skalanilai"));

                    } else {
                        data.JBenar = "?";
                        data.JSalah = "?";
                        data.Hasil = "?";
                        data.Warna = "#b6b6b6";
                    }

                    // skalanilai is used three ways: as the KKM shown in the status cell, as the
                    // pass mark in getStatusNilai, and as the top of the colour scale in
                    // getWarnaNilai.
                    data.NilaiKkm = dr.getDouble("skalanilai") + "";
                    data.Status = getStatusNilai(dr.getDouble("nilai"), dr.getDouble("skalanilai"), dr.getInt("statusujian"));
                    data.Info = getStatusUjian(dr.getInt("statusujian"), isRemed);
                    data.Nilai = dr.getFloat("nilai") + "";
                    data.SkalaNilai = dr.getInt("skalanilai") + "";
                    data.StatusUjian = dr.getShort("statusujian");
                    data.TanggalSort = "";

                    dataRekap.add(data);

                } while (dr.moveToNext());
            }

            // Closes the underlying cursor before the grid is built.
            dr.close();

            // Calls the list overload directly, so `_jsonRekap` is not updated from offline
            // results.
            displayRekapUjian(dataRekap);

            _isLoading = false;
            _tvStatus.setText("");

        } catch (Exception e) {
            // The flag is cleared on failure too, so the button works again.
            _isLoading = false;
            _tvStatus.setText("");
            ErrorHandler.Inform(getApplicationContext(), "RekapUjian_lihatUjian_Offline", e.getMessage(), e);
        }
    }


    /**
     * Both values are truncated to ints before the lookup, so 72.9 on a scale of 75.0 becomes 72
     * on a 0 to 75 transition seeded with white. The mask drops the alpha byte and %06X pads to
     * six hex digits, so 0xFF00FF00 becomes "#00FF00".
     */
    private String getWarnaNilai(double nilai, double skalaNilai) {
        int iSkalaNilai = Double.valueOf(skalaNilai).intValue();
        int iNilai = Double.valueOf(nilai).intValue();

        ColorTransition trColor = new ColorTransition(0, iSkalaNilai, Color.WHITE);
        return String.format("#%06X", (0xFFFFFF & trColor.getColorCode(iNilai)));
    }


    /**
     * Builds the status text from an optional remedial prefix plus a label for the status code. A
     * remedial exam with status 2 gives "Remedial, Selesai". An unknown status gives only the
     * prefix, or an empty string.
     */
    private String getStatusUjian(int statusUjian, boolean isRemed) {
        String info = "";
        if (isRemed) info += "Remedial, ";

        if (statusUjian == 0)  info += "Sedang Berlangsung";
        if (statusUjian == -1) info += "Pending";
        if (statusUjian == 1)  info += "Tunggu Verifikasi Esai";
        if (statusUjian == 2)  info += "Selesai";

        return info;
    }


    // ----------------- LIHAT UJIAN ONLINE ----------------- //


    private void lihatUjian_Online() {
        try {
            _isLoading = true;
            _tvStatus.setText("memuat ..");

            // All four spinner keys are parsed as ints. A "-1" kind is sent unchanged.
            RequestRekapData data = new RequestRekapData();
            data.Bulan       = Integer.parseInt(_spRekapBulan.getSelectedKey());
            data.Tahun       = Integer.parseInt(_spRekapTahun.getSelectedKey());
            data.JenisUjian  = Integer.parseInt(_spRekapJenis.getSelectedKey());
            data.IdPelajaran = Integer.parseInt(_spRekapPelajaran.getSelectedKey());

            HttpManagerListener listener = new HttpListener();

            HttpManager h = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), listener);
            // The "daftar" tag sends the reply to processDaftar through HttpListener.
            // AndroidState.RekapDaftar names the request for the server.
            h.setData("daftar", String.valueOf(AndroidState.RekapDaftar), "0", _session.toJson(), data.toJson());
            h.execute();

        } catch (Exception e) {
            _isLoading = false;
            _tvStatus.setText("");
            ErrorHandler.Log("RekapUjian.lihatUjian_Online()", e.getMessage(), e);
        }
    }


    // ----------------- LOAD FROM INTENT AND RESTORE ----------------- //

    private void loadFromIntent() {
        Intent actIntent = getIntent();
        // The caller must pass the session JSON, because every later step reads `_session`.
        _session = AndroidSession.fromJson(actIntent.getStringExtra("session"));
    }


    private void loadFromSaveInstance(Bundle savedInstanceState) {
        _session = AndroidSession.fromJson(savedInstanceState.getString("session"));

        _jsonPelajaran = savedInstanceState.getString("pelajaran");
        // Offline subjects come from the device and leave no JSON, so they are read again.
        if (_session.Mode == 0) getDataPelajaran_Offline();
        else                    displayPelajaran(_jsonPelajaran);

        // The restored list is redrawn through the JSON overload, which also writes the value back
        // into `_jsonRekap`.
        _jsonRekap = savedInstanceState.getString("rekap");
        displayRekapUjian(_jsonRekap);
    }


    // ----------------- DAFTAR HASIL UJIAN: PELAJARAN ----------------- //

    private void getDataPelajaran() {
        // The same Mode test as btLihatOnClick: only Mode 1 asks the server.
        if (_session.Mode == 1) getDataPelajaran_Online();
        else                    getDataPelajaran_Offline();
    }


    private void getDataPelajaran_Offline() {
        SQLiteDatabase db = DbManager.getConnection();
        LinkedHashMap<String,String> listData = new LinkedHashMap<>();

        // Subjects are the distinct id and name pairs in soal for this user and session database,
        // ordered by name. Keys are ids as text, matching the CAST in the result query.
        String sql = "SELECT DISTINCT idpelajaran, pelajaran  FROM soal WHERE userid = ? AND dbid = ? ORDER BY pelajaran";
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(_session.UserId), String.valueOf(_session.Info) });
        DbCursorReader dr = new DbCursorReader(cursor);

        if (dr.moveToFirst()) {
            do {
                // If one id appears with two names, the map keeps the first position but the later
                // name.
                listData.put(dr.getString("idpelajaran"), dr.getString("pelajaran"));

            } while (dr.moveToNext());
        }

        dr.close();
        // The offline list is not stored in `_jsonPelajaran`, so it is queried again after
        // recreation.
        _spRekapPelajaran.showData(listData);
    }


    private void getDataPelajaran_Online() {
        try {
            _isLoading = true;
            _tvStatus.setText("memuat ..");

            // IdPelajaran is 0 because the subject list itself is being requested. The current
            // month, year and kind are sent with it.
            RequestRekapData requestData = new RequestRekapData();
            requestData.Bulan = Integer.parseInt(_spRekapBulan.getSelectedKey());
            requestData.Tahun = Integer.parseInt(_spRekapTahun.getSelectedKey());
            requestData.JenisUjian = Integer.parseInt(_spRekapJenis.getSelectedKey());
            requestData.IdPelajaran = 0;

            HttpManagerListener listener = new HttpListener();

            HttpManager h = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), listener);
            h.setData("pelajaran", String.valueOf(AndroidState.RekapPelajaran), "0", _session.toJson(), requestData.toJson());
            h.execute();

        } catch (Exception e) {
            _isLoading = false;
            _tvStatus.setText("");
            ErrorHandler.Log("RekapUjian.getDataPelajaran_Online()", e.getMessage(), e);
        }
    }


    private void processPelajaran(String resp) {
        // Cleared before parsing, so a null, failed or broken reply still unlocks the screen.
        _isLoading = false;
        _tvStatus.setText("");

        try {
            AndroidDataProtocol adp = AndroidDataProtocol.fromJson(resp);
            // A null parse result returns without any message.
            if (adp == null) return;

            // Status "1" means Data holds the payload. Any other status shows Data as error text.
            if (adp.Status.equals("1")) displayPelajaran(adp.Data);
            else {
                ErrorHandler.Inform(getApplicationContext(), "RekapUjian_processPelajaran:ERR", adp.Data, null);
            }

        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "RekapUjian_processPelajaran", e.getMessage(), e);
        }
    }


    private void displayPelajaran(String jsonData) {
        // Cleared first, so an empty reply leaves the spinner empty. btLihatOnClick then refuses
        // to run.
        _spRekapPelajaran.clear();

        if (jsonData == null || jsonData.trim().length() == 0) return;

        Gson gson = new Gson();
        // Expects a JSON object whose keys are subject ids and whose values are names. The raw
        // LinkedHashMap keeps the keys in JSON order.
        LinkedHashMap<String,String> listData = gson.fromJson(jsonData, LinkedHashMap.class);
        _spRekapPelajaran.showData(listData);

        // save state
        _jsonPelajaran = jsonData;
    }


    private void processDetail(String resp) {
        _isLoading = false;
        _tvStatus.setText("");

        try {
            AndroidDataProtocol adp = AndroidDataProtocol.fromJson(resp);
            if (adp == null) return;

            if (adp.Status.equals("1")) displayDetailUjian(adp.Data);
            else {
                ErrorHandler.Inform(getApplicationContext(), "RekapUjian_processDetail:ERR", adp.Data, null);
            }

        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "RekapUjian_processDetail", e.getMessage(), e);
        }
    }


    private void displayDetailUjian(String detailData) {
        // An empty detail opens nothing. A null detail throws, and processDetail reports the
        // exception.
        if (detailData.trim().length() == 0) return;

        // The detail is stored through IntentDataManager, and only the returned id goes in the
        // Intent. loadFromIntent true tells HasilUjianActivity to read it from there.
        String intentId = IntentDataManager.save("RekapUjian", detailData);

        Intent intent = new Intent(getApplicationContext(), HasilUjianActivity.class);
        intent.putExtra("userId", _session.UserId);
        intent.putExtra("idUjianSerta", _idUjianSerta);
        intent.putExtra("session", _session.toJson());
        intent.putExtra("viewToMainMenu", false);
        intent.putExtra("loadFromIntent", true);
        intent.putExtra("intentId", intentId);
        startActivity(intent);
    }


    private void processDaftar(String resp) {
        _isLoading = false;
        _tvStatus.setText("");

        try {
            AndroidDataProtocol adp = AndroidDataProtocol.fromJson(resp);
            if (adp == null) return;

            // Same status handling as processPelajaran, but with the result-list payload.
            if (adp.Status.equals("1")) displayRekapUjian(adp.Data);
            else {
                ErrorHandler.Inform(getApplicationContext(), "RekapUjian_processDaftar:ERR", adp.Data, null);
            }

        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "RekapUjian_processDaftar", e.getMessage(), e);
        }
    }


    private void displayRekapUjian(String jsonData) {
        // Null or empty JSON leaves the current grid untouched.
        if (jsonData == null || jsonData.trim().length() == 0) return;

        Gson gson = new Gson();
        // The TypeToken keeps the element type, so each JSON object becomes a RekapUjianData whose
        // fields must match the JSON names.
        List<RekapUjianData> data = gson.fromJson(jsonData, new TypeToken<List<RekapUjianData>>() {}.getType());

        displayRekapUjian(data);

        // save state
        _jsonRekap = jsonData;
    }


    /**
     * Builds a six-column grid: row number, score, exam info, correct, wrong and status. The first
     * argument of addTextView sets each column's width.
     */
    private void displayRekapUjian(List<RekapUjianData> listRekap) {
        ColumnStyle csCommon = new ColumnStyle();
        csCommon.FontSize = 10;
        csCommon.BgColor = "#DDDDDD";
        csCommon.FgColor = "#000000";
        csCommon.TextAlign = Gravity.CENTER;

        ColumnStyle csBenar = new ColumnStyle();
        csBenar.FontSize = 14;
        csBenar.BgColor = "#ecfbfc";
        csBenar.FgColor = "#000000";
        csBenar.TextAlign = Gravity.CENTER;

        ColumnStyle csSalah = new ColumnStyle();
        csSalah.FontSize = 14;
        csSalah.BgColor = "#fcf2ec";
        csSalah.FgColor = "#000000";
        csSalah.TextAlign = Gravity.CENTER;

        ColumnStyle csHasil = new ColumnStyle();
        // The score column takes its colour from each cell's CellStyle, which is the row's Warna.
        csHasil.ColumnColorFromCell = true;


        CellStyle cell = new CellStyle();
        cell.FontSize = 12;
        cell.BgColor = "#27b185";
        cell.FgColor = "#FFFFFF";

        DataGridLayout dgl = new DataGridLayout(this);
        dgl.addTextView(120, "No", csCommon);
        dgl.addTextView(180, "Hasil", csHasil);
        dgl.addTextView(600, "Ujian");
        dgl.addTextView(180, "Benar", csBenar);
        dgl.addTextView(180, "Salah", csSalah);
        dgl.addTextView(400, "Status");

        DataGridTable dgt = new DataGridTable();

        // Row numbers start at 1, so i always equals rw + 1.
        int i = 0;
        for (int rw = 0; rw < listRekap.size(); rw++) {
            RekapUjianData rekap = listRekap.get(rw);

            String infoUjian = rekap.Judul + "\n" + rekap.Tanggal + "\n" + rekap.Waktu + " menit";

            CellStyle cellNilai = new CellStyle();
            cellNilai.BgColor = rekap.Warna;
            cellNilai.FgColor = "#FFFFFF";
            cellNilai.FontSize = 12;
            cellNilai.TextAlign = Gravity.CENTER;

            DataGridRow row = DataGridRow.newRow();
            row.addText(String.valueOf(++i));
            // Every cell except the row number carries IdUjianSerta as its tag and a CellClicked
            // listener. Tapping anywhere else in a row opens that exam, and getDetailUjian casts
            // the tag back to Integer.
            row.addText(rekap.Hasil, cellNilai, rekap.IdUjianSerta, new CellClicked());
            row.addText(infoUjian, rekap.IdUjianSerta, new CellClicked());
            row.addText(String.valueOf(rekap.JBenar), rekap.IdUjianSerta, new CellClicked());
            row.addText(String.valueOf(rekap.JSalah), rekap.IdUjianSerta, new CellClicked());
            row.addText("Nilai KKM: " + rekap.NilaiKkm + "\n" + rekap.Status + "\n" + rekap.Info, rekap.IdUjianSerta, new CellClicked());
            dgt.add(row);
        }

        // The previous grid is removed, so repeated searches do not stack tables.
        _lyRekapUjian.removeAllViews();

        DataGridContainer dgc = new DataGridContainer(getApplicationContext(), _lyRekapUjian);
        dgc.show(dgl, dgt);

        // hint
        if (listRekap.size() > 0 && _session.Mode == 1) _tvHintRekapUjian.setVisibility(View.VISIBLE);
    }


    // ------------- GET DETAIL UJIAN ------------- //

    private void getDetailUjian(CellTag clickedCell) {
        if (_isLoading) return;

        try {
            // Kept in the field because the online detail reply reads it later in
            // displayDetailUjian.
            _idUjianSerta = (Integer) clickedCell.Tag;

            if (_session.Mode == 1) getDetailUjian_Online();
            else                    getDetailUjian_Offline();

        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "RekapUjian_cellClicked", e.getMessage(), e);
        }

    }


    private void getDetailUjian_Offline() {
        // The offline path passes loadFromIntent false and an empty intentId, so
        // HasilUjianActivity works from idUjianSerta and the session alone.
        Intent intent = new Intent(getApplicationContext(), HasilUjianActivity.class);
        intent.putExtra("userId", _session.UserId);
        intent.putExtra("idUjianSerta", _idUjianSerta);
        intent.putExtra("session", _session.toJson());
        intent.putExtra("viewToMainMenu", false);
        intent.putExtra("loadFromIntent", false);
        intent.putExtra("intentId", "");
        startActivity(intent);
    }


    private void getDetailUjian_Online() {
        try {
            _isLoading = true;
            _tvStatus.setText("memuat ..");

            RequestRekapData data = new RequestRekapData();
            // Only the exam attempt id is set. The other request fields keep their defaults.
            data.IdUjianSerta = _idUjianSerta;

            HttpManagerListener listener = new HttpListener();

            HttpManager h = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), listener);
            h.setData("detail", String.valueOf(AndroidState.RekapDetail), "0", _session.toJson(), data.toJson());
            h.execute();

        } catch (Exception e) {
            _isLoading = false;
            _tvStatus.setText("");
            ErrorHandler.Log("RekapUjian.getDetailUjian_Online()", e.getMessage(), e);
        }
    }


    // --------------------- HTTP LISTENER --------------------- //

    private class HttpListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String tag, String jsonResponse) {
            // The tag chooses the handler and must match the tag given to setData. Replies with
            // any other tag are ignored and leave `_isLoading` set.
            if (tag.equals("pelajaran")) processPelajaran(jsonResponse);
            else if (tag.equals("daftar")) processDaftar(jsonResponse);
            else if (tag.equals("detail")) processDetail(jsonResponse);
        }

        @Override
        public void OnError(String tag, String message, Exception e) {
            // On any transport error the screen unlocks and the message shows in the status line
            // and a dialog.
            _isLoading = false;
            _tvStatus.setText(message);
            FailureMessageHandler.Dialog(RekapUjianActivity.this, message);
        }
    }


    private class CellClicked implements CellListener
    {
        @Override
        public void OnCellClick(CellTag cell) {
            // Any tapped result cell leads to the detail view, online or offline.
            getDetailUjian(cell);
        }
    }


    private class OnSpinnerChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // For month, year and kind, a user change clears the grid and reloads subjects.
            // Online, the new values are sent with that request.
            if (_userIsInteracting == false) return;

            _lyRekapUjian.removeAllViews();
            getDataPelajaran();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    }


    private String getStatusNilai(double nilai, double skalaNilai, int statusUjian) {
        // The result is "--" unless the exam is finished (status 2). Then a score at or above the
        // scale passes: 75 against 75 is "Lulus", and 74.5 is "Kurang".
        if (statusUjian != 2)  return "--";

        if (nilai >= skalaNilai) return "Lulus";
        else                     return "Kurang";
    }


    // ------------------- UTILITIES ------------------- //

    private void Log(String tag, String value) {
        // Debug log tags get the "#CBE_RekapUjian_" prefix.
        Log.d("#CBE_RekapUjian_" + tag, value);
    }

    private void Toast(String message) {
        // Shows a long toast on the application context.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
