/*
 * Lists the signed-in user's question bank from the local SQLite database and opens a chosen
 * question in ViewSoalActivity. The session arrives as JSON in the launching intent, or in the
 * saved state after recreation, and must be set before the department spinner is built, because
 * every spinner query filters by its UserId and Info. Spinners cascade: department, then subject,
 * level and semester, each loaded from distinct values in the soal table. The list button builds
 * _dtSoal, one row per question, and renders it as a grid. A tap on a thumbnail is checked against
 * that row's exam rules before the viewer opens.
 */
package net.dalneza.cbe.android.form.banksoal;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Toast;

import java.util.LinkedHashMap;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.cbe.EBobotSoal;
import net.dalneza.cbe.android.data.cbe.EJenisSoal;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.form.util.ViewSoalActivity;
import net.dalneza.cbe.android.library.datagrid.CellListener;
import net.dalneza.cbe.android.library.datagrid.CellStyle;
import net.dalneza.cbe.android.library.datagrid.CellTag;
import net.dalneza.cbe.android.library.datagrid.ColumnStyle;
import net.dalneza.cbe.android.library.datagrid.DataGridContainer;
import net.dalneza.cbe.android.library.datagrid.DataGridLayout;
import net.dalneza.cbe.android.library.datagrid.DataGridRow;
import net.dalneza.cbe.android.library.datagrid.DataGridTable;
import net.dalneza.cbe.android.library.datatable.DataRow;
import net.dalneza.cbe.android.library.datatable.DataTable;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.util.DbCursorReader;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.ImageUtil;
import net.dalneza.cbe.android.util.SpinnerLoader;

/**
 * Fields are shared between the spinner builders, the list builder and the cell click handler;
 * _dtSoal is replaced on each list build, so a click always reads the rows behind the grid now on
 * screen.
 */
public class BankSoalActivity extends AppCompatActivity {
    private AndroidSession _session;
    private SpinnerLoader _spDept, _spPel, _spTingkat, _spSemester;
    private LinearLayout _lyBankSoalDaftar;
    /**
     * Set by onUserInteraction and never cleared, so selection callbacks fired while spinners are
     * first loaded, before any touch, do not clear the list or rebuild dependent spinners.
     */
    private boolean _userIsInteracting;
    private DataTable _dtSoal;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in initComponent reports this id and is treated like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and database connection come first, so the view lookups and queries in
        // initComboBoxes find their targets; any failure is reported through ErrorHandler and
        // leaves the screen partly built.
        try
        {
            initPreferences();
            initComponent();

            // A null bundle means a fresh launch, so the session comes from the intent; after
            // recreation it comes from the copy written in onSaveInstanceState under the same key.
            if (savedInstanceState == null)
            {
                Intent intent = getIntent();
                String jsonSession =  intent.getStringExtra("session");
                _session = AndroidSession.fromJson(jsonSession);
            }
            else
            {
                String jsonSession =  savedInstanceState.getString("session");
                _session = AndroidSession.fromJson(jsonSession);
            }

            initComboBoxes(EComboBox.Departemen);
        }
        catch(Exception e)
        {
            ErrorHandler.Inform(getApplicationContext(),"BankSoal_onCreate",e.getMessage(), e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the session as JSON so onCreate can restore it after the activity is recreated.
        outState.putString("session", _session.toJson());
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        _userIsInteracting = true;
    }

    /**
     * Rebuilds the spinner named by cb and every spinner after it in the cascade, compared by enum
     * value. Departemen (0) passes all three tests: department, then subject, then level and
     * semester. Pelajaran (1) fails the first test, since 1 is neither 0 nor less than 0, so the
     * department spinner keeps its selection while the other three are rebuilt.
     */
    private void initComboBoxes(EComboBox cb)
    {
        try
        {
            if((cb.getValue() == EComboBox.Departemen.getValue()) ||
                    (cb.getValue() < EComboBox.Departemen.getValue()))
                initCbDept();

            if((cb.getValue() == EComboBox.Pelajaran.getValue()) ||
                    (cb.getValue() < EComboBox.Pelajaran.getValue()))
                initCbPel();

            // Level and semester use the same test as subject, so they are rebuilt whenever the
            // subject spinner is.
            if((cb.getValue() == EComboBox.Pelajaran.getValue()) ||
                    (cb.getValue() < EComboBox.Pelajaran.getValue()))
            {
                initCbTingkat();
                initCbSemester();
            }
        }
        catch(Exception e)
        {
            ErrorHandler.Inform(getApplicationContext(),"BankSoalAct_initComboBoxes",
                    e.getMessage(),e);
        }
    }

    private void initCbSemester()
    {
        // The old loader is cleared before it is replaced; when no department exists the method
        // stops here and the spinner stays empty.
        if(_spSemester != null)
            _spSemester.clear();

        if(_spDept.count() == 0)
            return;

        // Lists distinct semesters of visible questions for the selected department, user and
        // dbid. sqlEscapeString wraps each value in quotes, and the id 0 rows are left out so they
        // cannot clash with the "(semua)" entry added below.
        String query = String.format(
                "SELECT DISTINCT idsemester, semester " +
                        " FROM soal " +
                        " WHERE visible = %d " +
                        " AND departemen = %s " +
                        " AND userid = %s " +
                        " AND dbid = %s " +
                        " AND idsemester <> 0 "+
                        " ORDER BY semester",
                1,
                DatabaseUtils.sqlEscapeString(_spDept.getSelectedKey()),
                DatabaseUtils.sqlEscapeString(String.valueOf(_session.UserId)),
                DatabaseUtils.sqlEscapeString(String.valueOf(_session.Info)));

        Spinner sp = (Spinner)findViewById(R.id.spBankSoalSemester);
        _spSemester = new SpinnerLoader(getApplicationContext(), sp, new OnSpinnerChanged());

        // The "0" entry is shown ahead of the query results; showDaftarSoal treats key "0" as no
        // semester filter.
        LinkedHashMap<String, String> allRec = new LinkedHashMap<>();
        allRec.put("0", "(semua)");
        _spSemester.showData(allRec, query);
    }

    private void initCbTingkat()
    {
        if(_spTingkat != null)
            _spTingkat.clear();

        if(_spDept.count() == 0)
            return;

        // Same shape as the semester query, using idtingkat and tingkat; id 0 is excluded for the
        // same reason.
        String query = String.format(
                "SELECT DISTINCT idtingkat, tingkat " +
                        " FROM soal " +
                        "WHERE visible = %d " +
                        "AND departemen = %s " +
                        "AND userid = %s " +
                        "AND dbid = %s " +
                        "AND idtingkat <> 0 " +
                        " ORDER BY tingkat",
                1,
                DatabaseUtils.sqlEscapeString(_spDept.getSelectedKey()),
                DatabaseUtils.sqlEscapeString(String.valueOf(_session.UserId)),
                DatabaseUtils.sqlEscapeString(String.valueOf(_session.Info)));

        Spinner sp = (Spinner)findViewById(R.id.spBankSoalTingkat);
        _spTingkat = new SpinnerLoader(getApplicationContext(), sp, new OnSpinnerChanged());

        // Key "0" again means all levels when the list is built.
        LinkedHashMap<String, String> allRec = new LinkedHashMap<>();
        allRec.put("0", "(semua)");
        _spTingkat.showData(allRec, query);
    }

    private void initCbPel()
    {
        if(_spPel != null)
            _spPel.clear();

        if(_spDept.count() == 0)
            return;

        // Subjects have no "(semua)" entry, so a subject is always selected when the department
        // has any questions; showDaftarSoal parses its key as an integer.
        String query = String.format(
                "SELECT DISTINCT idpelajaran, pelajaran FROM soal " +
                        "WHERE visible = %d " +
                        "AND departemen = %s " +
                        "AND userid = %s " +
                        "AND dbid = %s " +
                        "ORDER BY pelajaran",
                1,
                DatabaseUtils.sqlEscapeString(_spDept.getSelectedKey()),
                DatabaseUtils.sqlEscapeString(String.valueOf(_session.UserId)),
                DatabaseUtils.sqlEscapeString(String.valueOf(_session.Info)));

        Spinner sp = (Spinner) findViewById(R.id.spBankSoalPel);
        _spPel = new SpinnerLoader(getApplicationContext(), sp, new OnSpinnerChanged());
        _spPel.showData(query);
    }

    private void initCbDept()
    {
        // The department name serves as both key and label, which is why the same column is
        // selected twice.
        String query = String.format(
                        "SELECT DISTINCT departemen, departemen FROM soal " +
                        "WHERE visible = %d " +
                        "AND userid = %s " +
                        "AND dbid = %s " +
                        "ORDER BY departemen",
                1,
                DatabaseUtils.sqlEscapeString(String.valueOf(_session.UserId)),
                DatabaseUtils.sqlEscapeString(String.valueOf(_session.Info)));

        Spinner sp = (Spinner)findViewById(R.id.spBankSoalDept);
        // Only a department picked by the user clears the list and rebuilds subject, level and
        // semester for the new department; the department spinner itself is left alone.
        _spDept = new SpinnerLoader(getApplicationContext(), sp, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!_userIsInteracting)
                    return;

                _lyBankSoalDaftar.removeAllViews();
                initComboBoxes(EComboBox.Pelajaran);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        _spDept.showData(query);
    }

    private void initPreferences()
    {
        DbManager.connect(getApplicationContext());
    }

    private void initComponent()
    {
        setContentView(R.layout.activity_bank_soal);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _lyBankSoalDaftar = (LinearLayout)findViewById(R.id.lyBankSoalDaftar);

        Button btDaftarSoal = (Button)findViewById(R.id.btBankSoalDaftar);
        // The list is built only on this button press, not when a spinner changes.
        btDaftarSoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDaftarSoal();
            }
        });

        // Keeps the display on while this activity's window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The numeric values set the cascade order that initComboBoxes compares; a new spinner
     * inserted into the chain needs a value between or after these.
     */
    private enum EComboBox {
        Departemen(0), Pelajaran(1);

        private int _value;
        EComboBox(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Used by the subject, level and semester spinners: a user change empties the grid, so no list
     * built under the old filters stays on screen, without reloading any other spinner.
     */
    private class OnSpinnerChanged implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (!_userIsInteracting)
                return;

            _lyBankSoalDaftar.removeAllViews();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    private void showDaftarSoal()
    {
        // With no department, the subject, level and semester loaders may be null; the
        // short-circuit || keeps _spPel from being touched in that case.
        if ((_spDept.count() == 0) ||
                (_spPel.count() == 0))
            return;

        try
        {

            String dept = _spDept.getSelectedKey();
            String idpel = _spPel.getSelectedKey();
            String idtingkat = _spTingkat.getSelectedKey();
            String idsemester = _spSemester.getSelectedKey();

            // Department, user and dbid are bound as ? parameters, in the same order as the array
            // passed to rawQuery. The subject key is run through Integer.parseInt, and a
            // non-numeric key throws into the catch below.
            String query = String.format(
                            "SELECT DISTINCT idsoal, idujianserta, soalthumb, tingkat, semester, jenis, bobot " +
                            "  FROM soal  " +
                            "WHERE visible = %d " +
                            "AND userid = ? " +
                            "AND departemen = ? " +
                            "AND idpelajaran = %d " +
                            "AND dbid = ?",
                    1,
                    Integer.parseInt(idpel));

            // Level and semester filter apart: "(semua)" in one leaves the other in force.
            if(!idtingkat.equals("0"))
                query += " AND idtingkat = " + Integer.parseInt(idtingkat);

            if(!idsemester.equals("0"))
                query += " AND idsemester = " + Integer.parseInt(idsemester);

            _dtSoal = new DataTable();
            SQLiteDatabase db = DbManager.getConnection();
            // Binding order must match the three ? marks: userid, departemen, dbid.
            Cursor cursor = db.rawQuery(query, new String[] {
                    String.valueOf(_session.UserId),
                    dept,
                    String.valueOf(_session.Info) });

            DbCursorReader dbReader = new DbCursorReader(cursor);
            if(dbReader.moveToFirst())
            {
                do {
                    // Thumb
                    byte[] bytes = dbReader.getBlob("soalthumb");
                    Bitmap thumb;

                    // Questions stored without a thumbnail get a 400 by 200 text bitmap instead,
                    // so every row has an image to show and tap.
                    if(bytes != null)
                        thumb = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    else
                    {
                        String notavailable = "Soal tidak tersedia di perangkat ini!";
                        thumb = ImageUtil.createTextBitmap(notavailable, 400, 200);
                    }

                    // Column layout of _dtSoal: 0 idsoal, 1 idujianserta, 2 thumbnail, 3 jenis, 4
                    // bobot, 5 tingkat, 6 semester, 7 exam title, 8 test group, 9 statuspengujian,
                    // 10 viewkey, 11 viewexp, 12 viewsoal, 13 viewafter, 14 date, 15 days since
                    // the date, 16 answer data type. The values added after semester are defaults
                    // that stay in place when hasilinfoujian has no matching row.
                    DataRow record = DataRow.newRow();
                    record.addInt(dbReader.getInt("idsoal"));
                    record.addInt(dbReader.getInt("idujianserta"));
                    record.addBitmap(thumb);
                    record.addInt(dbReader.getInt("jenis"));
                    record.addInt(dbReader.getInt("bobot"));
                    record.addString(dbReader.getString("tingkat"));
                    record.addString(dbReader.getString("semester"));
                    record.addString("JUDUL UJIAN");
                    record.addString("PENGUJIAN");
                    record.addInt(0);
                    // View flag
                    record.addInt(1);
                    record.addInt(1);
                    record.addInt(1);
                    record.addInt(1);
                    record.addString("");
                    record.addFloat(1);
                    record.addInt(0);

                    _dtSoal.add(record);
                } while (dbReader.moveToNext());
            }
            dbReader.close();

            // An empty result shows a toast and returns before the grid is touched, so any earlier
            // list stays on screen.
            if(_dtSoal.rowCount() == 0)
            {
                Toast("Tidak ada data soal");
                return ;
            }

            // Second pass: each row is filled in from the answer history and the exam info tables,
            // reading its ids back from the columns above.
            for (int i = 0; i < _dtSoal.rowCount(); i++) {
                int idsoal = _dtSoal.getInt(i, 0);

                // Takes the most recent answer row for this question (highest rowid) and reads its
                // tipedatajawaban; if none exists, datajawaban stays 0.
                Cursor cursorAlreadyAnswered = db.rawQuery(String.format(
                        "SELECT idujianserta, tipedatajawaban FROM hasilsoalujian " +
                                "WHERE userid = ? " +
                                "AND idsoal = %d " +
                                "AND dbid = ? " +
                                "ORDER BY rowid DESC LIMIT 1",
                        idsoal),
                        new String[] {
                                String.valueOf(_session.UserId),
                                String.valueOf(_session.Info) });

                int datajawaban = 0;
                int idujianserta = 0;

                if(cursorAlreadyAnswered.moveToFirst()) {
                    idujianserta = cursorAlreadyAnswered.getInt(0);
                    datajawaban = cursorAlreadyAnswered.getInt(1);
                }

                cursorAlreadyAnswered.close();
                // The exam info lookup below uses the idujianserta stored in column 1 of this
                // question's row.
                idujianserta = _dtSoal.getInt(i, 1);

                // Update info soal
                query = "SELECT judul, pengujian, statuspengujian, viewkey, viewexp, " +
                        " viewsoal, viewafter, " +
                        " tanggal, (julianday('now') - julianday(tanggal)) AS datediff, " +
                        " date('now') AS curdate " +
                        " FROM hasilinfoujian WHERE idujianserta = %d AND dbid = ?";
                query = String.format(query, idujianserta);

                cursor = db.rawQuery(query, new String[] { String.valueOf(_session.Info) });
                dbReader = new DbCursorReader(cursor);
                // Only when the exam info row exists are columns 7 to 16 overwritten; otherwise
                // the defaults remain, including statuspengujian 0, which lets the click handler
                // open the question without further checks.
                if (dbReader.moveToFirst()) {
                    _dtSoal.setInt(i, 1, idujianserta);
                    _dtSoal.setString(i, 7, dbReader.getString("judul"));
                    _dtSoal.setString(i, 8, dbReader.getString("pengujian"));
                    _dtSoal.setInt(i, 9, dbReader.getInt("statuspengujian"));
                    _dtSoal.setInt(i, 10, dbReader.getInt("viewkey"));
                    _dtSoal.setInt(i, 11, dbReader.getInt("viewexp"));
                    _dtSoal.setInt(i, 12, dbReader.getInt("viewsoal"));
                    _dtSoal.setInt(i, 13, dbReader.getInt("viewafter"));
                    _dtSoal.setString(i, 14, dbReader.getString("tanggal"));
                    _dtSoal.setFloat(i, 15, dbReader.getFloat("datediff"));
                    _dtSoal.setInt(i, 16, datajawaban);
                }
                dbReader.close();
            }

            // Widths 120, 650 and 500 set the number, thumbnail and info columns in the order
            // cells are added to each row below.
            ColumnStyle numberColumn = new ColumnStyle();
            numberColumn.FontSize = 10;
            numberColumn.BgColor = "#DDDDDD";
            numberColumn.FgColor = "#000000";
            numberColumn.TextAlign = Gravity.CENTER;

            ColumnStyle infoColumn = new ColumnStyle();
            infoColumn.FontSize = 12;
            infoColumn.BgColor = "#ecfbfc";
            infoColumn.FgColor = "#000000";

            CellStyle cellHeader = new CellStyle();
            cellHeader.FontSize = 12;
            cellHeader.BgColor = "#27b185";
            cellHeader.FgColor = "#FFFFFF";

            DataGridLayout layout = new DataGridLayout(this);
            layout.addTextView(120, "No",numberColumn);
            layout.addImageView(650, "Soal", true);
            layout.addTextView(500, "Informasi",infoColumn);

            DataGridTable table = new DataGridTable();

            // no gives a 1-based row number, for example 1 for the row at index 0.
            int no = 0;
            for (int i = 0; i < _dtSoal.rowCount(); i++)
            {
                no++;

                int idsoal = _dtSoal.getInt(i,0);
                Bitmap soalthumb= _dtSoal.getBitmap(i, 2);
                String kategori = EJenisSoal.stringOf(_dtSoal.getInt(i, 3));
                String kesulitan = EBobotSoal.stringOf(_dtSoal.getInt(i, 4));

                String info = "ID Soal: "+idsoal+"\n";
                info += "Ujian: " + _dtSoal.getString(i, 7) + "\n";
                info += "Tanggal: " + _dtSoal.getString(i, 14) + "\n";
                info += "Kelompok: "+_dtSoal.getString(i, 8) + "\n";
                info += "Jenis: " + kategori + "\n";
                info += "Kesulitan: " + kesulitan;

                DataGridRow row = DataGridRow.newRow();
                row.addText(String.valueOf(no));
                // The row index i is stored as the cell tag; OnCellClick casts it back to index
                // _dtSoal, which matches because grid rows are added in _dtSoal order.
                row.addBitmap(soalthumb, i, new OnCellClick());
                row.addText(info);
                table.add(row);
            }

            // Clears the previous grid before the container draws the new one into the same
            // layout.
            _lyBankSoalDaftar.removeAllViews();
            DataGridContainer container = new DataGridContainer(this.getApplicationContext(), _lyBankSoalDaftar);
            container.show(layout, table);
        }
        catch(Exception e)
        {
            ErrorHandler.Inform(getApplicationContext(),"BankSoalAct_showDaftarSoal",
                    e.getMessage(),e);
        }
    }

    /**
     * Applies the exam's viewing rules to a tapped question and, if they allow it, passes its ids
     * and flags to ViewSoalActivity.
     */
    private class OnCellClick implements CellListener {
        @Override
        public void OnCellClick(CellTag data) {
            try
            {
                int idx = (int)data.Tag;

                // The subject comes from the spinner's current selection, not from _dtSoal; a user
                // change of subject empties the grid through OnSpinnerChanged.
                int idPelajaran = Integer.parseInt(_spPel.getSelectedKey());

                int idsoal = _dtSoal.getInt(idx, 0);
                int idUjianSerta = _dtSoal.getInt(idx, 1);

                int jenisSoal = _dtSoal.getInt(idx, 3);
                int statusPengujian = _dtSoal.getInt(idx, 9);
                int viewKey = _dtSoal.getInt(idx, 10);
                int viewExp = _dtSoal.getInt(idx, 11);
                int viewSoal = _dtSoal.getInt(idx, 12);
                int viewAfter = _dtSoal.getInt(idx, 13);
                float dateDiff = _dtSoal.getFloat(idx, 15);
                int datajawaban = _dtSoal.getInt(idx, 16);

                // Rules apply only when statuspengujian is 1: viewsoal 0 blocks outright, and a
                // nonzero viewafter blocks until that many days have passed. For example,
                // viewafter 3 with datediff 1.5 shows the three-day message, while datediff 3.2
                // lets the question open.
                if(statusPengujian == 1)
                {
                    if(viewSoal == 0)
                    {
                        Toast("Maaf, tidak diijinkan melihat soal!");
                        return;
                    }
                    else
                    {
                        if (viewAfter != 0) {
                            if (dateDiff < viewAfter) {
                                String msg = "Soal dapat dilihat setelah %d hari setelah tanggal ujian";
                                msg = String.format(msg, viewAfter);

                                Toast(msg);
                                return;
                            }
                        }
                    }
                }

                // The session goes along as JSON together with the ids and view flags read from
                // the tapped row.
                Intent form = new Intent(getApplicationContext(),ViewSoalActivity.class);
                form.putExtra("session",_session.toJson());
                form.putExtra("idSoal",idsoal);
                form.putExtra("idUjianSerta", idUjianSerta);
                form.putExtra("idPelajaran", idPelajaran);
                form.putExtra("jenisSoal", jenisSoal);
                form.putExtra("viewExp", viewExp);
                form.putExtra("viewKey", viewKey);
                form.putExtra("tipeDataJawaban", datajawaban);

                startActivity(form);
            }
            catch(Exception e)
            {
                // Any failure, including a bad tag cast or a non-numeric subject key, is reported
                // instead of starting the viewer.
                ErrorHandler.Inform(getApplicationContext(),"BankSoalAct_OnCellClick",e.getMessage(),e);
            }
        }
    }

    /**
     * Debug log helper; each tag gets a fixed prefix so this screen's entries can be filtered
     * together.
     */
    private void Log(String tag, String message) {
        android.util.Log.d("#CBE_BankSoalAct_" + tag, message);
    }

    /**
     * Shows a long toast on the application context; used for the empty-list and access-denied
     * messages.
     */
    private void Toast(String message)
    {
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
