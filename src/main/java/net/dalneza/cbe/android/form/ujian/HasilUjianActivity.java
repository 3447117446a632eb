/*
 * Shows the result of one exam. onCreate reads its parameters from the saved-state bundle or from
 * the launching intent, then parses the session. It then gets the result in one of two ways: from
 * JSON stored in IntentDataManager, which it passes on to FinishUjianFunc.updateHasilUjian, or
 * from FinishUjianFunc.loadHasilUjian. It fills the summary labels, the score colour and the
 * status, then builds a grid with one row per question. Tapping a question thumbnail opens
 * ViewSoalActivity when that row's tag allows it. The ViewResult and ViewKey flags hide values
 * throughout, and the view lookups need initComponent to run before every other step.
 */
package net.dalneza.cbe.android.form.ujian;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.cbe.EJenisSoal;
import net.dalneza.cbe.android.data.cbe.ETipeDataJawaban;
import net.dalneza.cbe.android.data.cbe.HasilSoalData;
import net.dalneza.cbe.android.data.cbe.HasilUjianData;
import net.dalneza.cbe.android.data.common.GenericReturn;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.form.util.ViewSoalActivity;
import net.dalneza.cbe.android.include.AppPref;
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
import net.dalneza.cbe.android.manager.soal.SoalManager;
import net.dalneza.cbe.android.util.ColorTransition;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.MathUtil;

public class HasilUjianActivity extends AppCompatActivity {

    /**
     * Both load methods overwrite this before it is read, and both fall back to 0 when the key is
     * absent.
     */
    private int _idUjianSerta = 8;
    private String _userId;

    private int _idPelajaran;

    private AndroidSession _session;

    /**
     * Serialized session taken from the intent or bundle; it is parsed into _session in
     * processHasilUjian.
     */
    private String _jsonSession;
    /**
     * Key used together with "RekapUjian" to fetch the result JSON from IntentDataManager when
     * _loadFromIntent is set.
     */
    private String _intentId;

    private HasilUjianData _hasilUjian;

    /**
     * When true (the default), Back is ignored and the main-menu button replaces the up arrow, so
     * the user can only leave toward MenuActivity.
     */
    private boolean _viewToMainMenu;

    /**
     * Selects the result source: JSON stored under _intentId when true,
     * FinishUjianFunc.loadHasilUjian when false (the default).
     */
    private boolean _loadFromIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            initSetting();
            initComponent();

            // A non-null bundle means the activity is being re-created, so the values written by
            // onSaveInstanceState take priority over the intent extras.
            if (savedInstanceState != null)
            {
                loadFromSaveInstance(savedInstanceState);
            } else {
                loadFromIntent();
            }

            // Must follow the load step, since it parses _jsonSession and uses the ids read there.
            processHasilUjian();

            // Runs after processHasilUjian because the main-menu click handler serializes
            // _session.
            applySetting();

        } catch (Exception e) {
            // Any failure is reported and the activity stays open with whatever was already shown.
            ErrorHandler.Inform(getApplicationContext(),"HasilUjian_onCreate", e.getMessage(), e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the main-menu button is the intended exit.
        if (! _viewToMainMenu)
            super.onBackPressed();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow is only enabled when _viewToMainMenu is false (see applySetting), and it
        // simply closes this screen.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initSetting()
    {
        // The database connection and preferences are set up before any result or question data is
        // read.
        DbManager.connect(getApplicationContext());
        AppPref.ReadPref(getApplicationContext());
    }

    private void initComponent()
    {
        setContentView(R.layout.activity_hasil_ujian);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Keeps the display awake while the result is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void applySetting()
    {
        Button btMainMenu = (Button) findViewById(R.id.btMainMenu);
        btMainMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), MenuActivity.class);
                i.putExtra("session", _session.toJson());
                startActivity(i);
                // Finishing removes this screen from the back stack, so Back from the menu does
                // not return here.
                finish();
            }
        });

        if (_viewToMainMenu) {
            btMainMenu.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        else {
            btMainMenu.setVisibility(View.GONE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void loadFromIntent()
    {
        _userId = getIntent().getStringExtra("userId");
        _idUjianSerta = getIntent().getIntExtra("idUjianSerta", 0);
        _jsonSession = getIntent().getStringExtra("session");
        // Defaults for missing extras: viewToMainMenu true, loadFromIntent false, idUjianSerta 0.
        _viewToMainMenu = getIntent().getBooleanExtra("viewToMainMenu", true);
        _loadFromIntent = getIntent().getBooleanExtra("loadFromIntent", false);
        _intentId = getIntent().getStringExtra("intentId");
    }

    private void loadFromSaveInstance(Bundle savedInstanceState)
    {
        // Unlike getStringExtra, a missing userId here becomes "" instead of null.
        _userId = savedInstanceState.getString("userId", "");
        _idUjianSerta = savedInstanceState.getInt("idUjianSerta", 0);
        _jsonSession = savedInstanceState.getString("session");
        _viewToMainMenu = savedInstanceState.getBoolean("viewToMainMenu", true);
        _loadFromIntent = savedInstanceState.getBoolean("loadFromIntent", false);
        _intentId = savedInstanceState.getString("intentId");
    }

    private void processHasilUjian()
    {
        try {
            _session = AndroidSession.fromJson(_jsonSession);

            boolean canContinue = getHasilUjian();
            // A false result (load failure or exception) leaves the labels and grid unfilled.
            if (canContinue) {
                showHasilUjian();
                showHasilUjianRekap();
            }
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "HasilUjian_processHasilUjian", e.getMessage(), e);
        }
    }

    private boolean getHasilUjian()
    {
        try {
            if (_loadFromIntent) {
                // The stored recap JSON is parsed, then handed to FinishUjianFunc.updateHasilUjian
                // with the user, session info and participant id.
                String json = IntentDataManager.getString("RekapUjian", _intentId);
                _hasilUjian = HasilUjianData.fromJson(json);
                FinishUjianFunc.updateHasilUjian(getApplicationContext(),_userId, _session.Info,_idUjianSerta, _hasilUjian);
            } else {
                GenericReturn rs = FinishUjianFunc.loadHasilUjian(getApplicationContext(), _userId,_session.Info, _idUjianSerta);
                // Only Value 1 counts as success; any other value shows rs.Text and stops further
                // display.
                if (rs.Value != 1)
                {
                    Toast(rs.Text);
                    return false;
                }

                _hasilUjian = (HasilUjianData) rs.Data;
            }
            // Cached for the per-question thumbnail lookup in showHasilUjianRekap.
            _idPelajaran = _hasilUjian.IdPelajaran;

            return true;
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "HasilUjian_getHasilUjian", e.getMessage(), e);
            return false;
        }
    }

    private void showHasilUjian()
    {
        TextView tv = (TextView) findViewById(R.id.tvJudulUjian);
        tv.setText(_hasilUjian.Judul);

        tv = (TextView) findViewById(R.id.tvPelajaranUjian);
        tv.setText(_hasilUjian.Pelajaran);

        tv = (TextView) findViewById(R.id.tvWaktuUjian);
        tv.setText(String.valueOf(_hasilUjian.Waktu));

        // When ViewResult is false, the correct and wrong counts, total score and total weight all
        // read "?". The grading scale is still shown.
        String benar = _hasilUjian.ViewResult ? "" + _hasilUjian.JumlahBenar : "?";
        tv = (TextView) findViewById(R.id.tvJumlahBenar);
        tv.setText(benar);

        String salah = _hasilUjian.ViewResult ? "" + _hasilUjian.JumlahSalah : "?";
        tv = (TextView) findViewById(R.id.tvJumlahSalah);
        tv.setText(salah);

        String totalnilai = _hasilUjian.ViewResult ? "" + MathUtil.round(_hasilUjian.TotalNilai, 2) : "?";
        tv = (TextView) findViewById(R.id.tvTotalNilai);
        tv.setText(totalnilai);

        String bobot = _hasilUjian.ViewResult ? "" + _hasilUjian.TotalBobot : "?";
        tv = (TextView) findViewById(R.id.tvTotalBobot);
        tv.setText(bobot);

        String skalanilai = "" + _hasilUjian.SkalaNilai;
        tv = (TextView) findViewById(R.id.tvSkalaNilai);
        tv.setText(skalanilai);

        int bgcolor = Color.parseColor("#DDDDDD");
        String nilai = "--";
        String status = "--";
        // Only status 2 shows a score. The background colour comes from a ColorTransition over
        // 0..SkalaNilai, using the truncated score; for example, Nilai 78.6 passes 78 to
        // getColorCode while the label shows 78.6.
        if (_hasilUjian.StatusUjian == 2)
        {
            ColorTransition transition = new ColorTransition(0, _hasilUjian.SkalaNilai, 0xffffffff);
            int nilaiInt = Double.valueOf(_hasilUjian.Nilai).intValue();
            bgcolor = transition.getColorCode(nilaiInt);
            nilai = String.valueOf(_hasilUjian.Nilai);
            status = "SELESAI";
        }
        else {
            // Status 0 with zero correct, zero wrong and at least one question gets the "Berakhir"
            // message. Every other status except 2 gets the essay-verification message.
            if (_hasilUjian.StatusUjian == 0 && _hasilUjian.JumlahBenar == 0
                    && _hasilUjian.JumlahSalah == 0 && _hasilUjian.LsHasilSoal.size() != 0)
                status = "Berakhir, hasil belum dihitung";
            else status = "Tunggu Verifikasi Essay";
        }

        // A hidden result overrides the status branch above, resetting the colour to grey and the
        // texts to "--".
        if (! _hasilUjian.ViewResult)
        {
            bgcolor = Color.parseColor("#DDDDDD");
            nilai = "--";
            status = "--";
        }

        LinearLayout ly = (LinearLayout) findViewById(R.id.lyNilai);
        ly.setBackgroundColor(bgcolor);

        tv = (TextView) findViewById(R.id.tvNilai);
        tv.setText(nilai);

        tv = (TextView) findViewById(R.id.tvStatusUjian);
        tv.setText(status);

        // The whole score block disappears when results are hidden.
        ly = (LinearLayout) findViewById(R.id.lyNilaiUjian);
        if (_hasilUjian.ViewResult)
            ly.setVisibility(View.VISIBLE);
        else
            ly.setVisibility(View.GONE);

    }

    private void showHasilUjianRekap()
    {
        ColumnStyle coDefStyle = new ColumnStyle();
        coDefStyle.FontSize = 10;
        coDefStyle.BgColor = "#DDDDDD";
        coDefStyle.FgColor = "#000000";
        coDefStyle.TextAlign = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;

        ColumnStyle coSoalStyle = new ColumnStyle();
        coSoalStyle.FontSize = 12;
        coSoalStyle.BgColor = "#ecfbfc";
        coSoalStyle.FgColor = "#000000";
        coSoalStyle.ImageAutoFit = false;

        CellStyle hidestyle = new CellStyle();
        hidestyle.FontSize = 12;
        hidestyle.BgColor = "#27b185";
        hidestyle.FgColor = "#FFFFFF";

        ColumnStyle coAnsStyle = new ColumnStyle();
        coAnsStyle.FontSize = 14;
        coAnsStyle.TextAlign = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;

        DataGridLayout layout = new DataGridLayout(this);
        layout.addTextView(120, "No", coDefStyle);
        layout.addImageView(150, "Hasil", coSoalStyle);
        layout.addImageView(650, "Soal", true);
        layout.addTextView(180, "Jawab", coAnsStyle);
        layout.addTextView(180, "Kunci", coAnsStyle);
        layout.addTextView(180, "Nilai", coAnsStyle);

        SoalManager soalman = new SoalManager(getApplicationContext(), _session);
        DataGridTable table = new DataGridTable();
        for (int i = 0; i < _hasilUjian.LsHasilSoal.size(); i++)
        {
            HasilSoalData hasilSoal = _hasilUjian.LsHasilSoal.get(i);
            // Hasil -1 shows a cross and 1 shows a check; any other value shows the wait icon.
            int hasil = hasilSoal.Hasil == -1 ?  R.drawable.cross24 :  (hasilSoal.Hasil == 1) ? R.drawable.check24 : R.drawable.wait24;
            Bitmap bmhasil = BitmapFactory.decodeResource(getResources(), hasil);
            Bitmap bmsoal = soalman.getSoalThumbBitmap(_session.Info, hasilSoal.IdSoal, _idUjianSerta, _idPelajaran, hasilSoal.JenisSoal);

            String jawab = "{..}";
            String kunci = "{..}";

            // Only text answers are shown, using the first element of each list. Other answer
            // types, and a question left unanswered, keep the "{..}" placeholder.
            if (hasilSoal.TipeDataJawaban == ETipeDataJawaban.Teks) {
                if (!hasilSoal.Jawaban.isEmpty()) jawab = hasilSoal.Jawaban.get(0);
                if (!hasilSoal.Kunci.isEmpty()) kunci = hasilSoal.Kunci.get(0);
            }

            String nilai = hasilSoal.Nilai;

            // ViewKey hides only the key; the answer and score still show when results are
            // visible.
            if (! _hasilUjian.ViewKey) kunci = "?";

            // Hidden results mask the icon, the score and the key for every row.
            if (! _hasilUjian.ViewResult)
            {
                bmhasil = BitmapFactory.decodeResource(getResources(), R.drawable.wait24);
                nilai = "..";
                kunci = "?";
            }

            // The tag travels with the thumbnail cell, so showSoal has everything it needs without
            // the row index. Boolean flags are stored as 0/1 because they are passed on as int
            // extras.
            SoalTag st = new SoalTag();
            st.IdSoal = hasilSoal.IdSoal;
            st.IdUjianSerta = _hasilUjian.IdUjianSerta;
            st.IdPelajaran = _hasilUjian.IdPelajaran;
            st.JenisSoal = hasilSoal.JenisSoal.getValue();
            st.StatusUjian = _hasilUjian.StatusUjian;
            st.ViewKey = (_hasilUjian.ViewKey) ? 1 : 0;
            st.ViewExp = (_hasilUjian.ViewExp) ? 1 : 0;
            st.ViewSoal = _hasilUjian.ViewSoal ? 1 : 0;
            st.ViewAfter = _hasilUjian.ViewAfter;
            st.DateDiff = _hasilUjian.DateDiff;
            st.TipeDataJawaban = hasilSoal.TipeDataJawaban.getValue();

            DataGridRow row = DataGridRow.newRow();
            row.addText(String.valueOf(i + 1));
            row.addBitmap(bmhasil);
            // Only the question thumbnail cell is clickable; the other cells carry no tag or
            // listener.
            row.addBitmap(bmsoal, st, new CellClicked());
            row.addText(jawab);
            row.addText(kunci);
            row.addText(nilai);
            table.add(row);
        }

        LinearLayout lyDataGrid = (LinearLayout) findViewById(R.id.lyHasilUjianContainer);
        // The grid is rendered into the lyHasilUjianContainer layout.
        DataGridContainer container = new DataGridContainer(getApplicationContext(), lyDataGrid);
        container.show(layout, table);

    }

    private void showSoal(CellTag cells)
    {
        try {
            SoalTag st = (SoalTag) cells.Tag;
            // Two checks run in order: viewing must be allowed, then a waiting period must have
            // passed. For example, ViewAfter 3 with DateDiff 1.5 is refused. A ViewAfter of 0
            // disables the wait.
            if (st.ViewSoal == 0) {
                Toast("Tidak diijinkan melihat soal ujian!");
                return;
            }

            if (st.ViewAfter != 0 && st.DateDiff < st.ViewAfter) {
                String s = String.format("Soal dapat dilihat setelah %d hari setelah tanggal ujian", st.ViewAfter);
                Toast(s);
                return;
            }

            // These extra keys are the ones read by ViewSoalActivity.
            Intent intent;
            intent = new Intent(getApplicationContext(), ViewSoalActivity.class);
            intent.putExtra("session", _session.toJson());
            intent.putExtra("idSoal", st.IdSoal);
            intent.putExtra("idUjianSerta", st.IdUjianSerta);
            intent.putExtra("idPelajaran", st.IdPelajaran);
            intent.putExtra("jenisSoal", st.JenisSoal);
            intent.putExtra("viewExp", st.ViewExp);
            intent.putExtra("viewKey", st.ViewKey);
            intent.putExtra("tipeDataJawaban", st.TipeDataJawaban);
            startActivity(intent);

        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "HasilUjian_cellClicked", e.getMessage(), e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the same keys loadFromSaveInstance reads. The session is re-serialized from the
        // parsed object, and a failure here is only logged.
        super.onSaveInstanceState(outState);

        try {
            outState.putString("userId", _userId);
            outState.putInt("idUjianSerta", _idUjianSerta);
            outState.putString("session", _session.toJson());
            outState.putBoolean("viewToMainMenu", _viewToMainMenu);
            outState.putBoolean("loadFromIntent", _loadFromIntent);
            outState.putString("intentId", _intentId);

        } catch (Exception e) {
            ErrorHandler.Log("HasilUjian_onSaveInstanceState", e.getMessage(), e);
        }
    }

    private void Log(String tag, String msg)
    {
        // Debug output is tagged with "#CBE_HasilUjian_" plus the given tag.
        android.util.Log.d("#CBE_HasilUjian_"+ tag, msg);
    }

    private void Toast(String msg)
    {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Per-question data attached to each thumbnail cell and read back in showSoal.
     */
    private class SoalTag {
        public int IdSoal;
        public int IdUjianSerta;
        public int IdPelajaran;
        public int JenisSoal;
        public int StatusUjian;
        public int ViewKey;
        public int ViewExp;
        public int ViewSoal;
        public int TipeDataJawaban;
        public int ViewAfter;
        public float DateDiff;
    }

    /**
     * A new listener is created for each row, and each one forwards the clicked cell to showSoal.
     */
    private class CellClicked implements CellListener {

        @Override
        public void OnCellClick(CellTag cellTag) {
            showSoal(cellTag);
        }
    }

}
