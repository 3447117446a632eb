/*
 * Searches the local SQLite store for a question by the id typed in, and lists matches in a data
 * grid of number, thumbnail and an info text. The session is read from the start intent or from
 * saved state, and its user and database ids scope every query. Each matching question is copied
 * into `_dtSoal`, then filled in with its latest answer type and its exam details. Tapping a
 * thumbnail looks up that row by its index, checks the exam's viewing rules, and opens
 * `ViewSoalActivity` with the row's values.
 */
package net.dalneza.cbe.android.form.banksoal;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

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

public class CariSoalActivity extends AppCompatActivity
{
    //region ### VARIABLE

    private AndroidSession _session;
    /**
     * Set only by the search button, as the trimmed text of the id field, and bound as a query
     * parameter in `showCariSoal`.
     */
    private String _idSoal;
    /**
     * Rows use fixed column positions 0 to 17, written in `showCariSoal` and read by index in
     * `OnCellClick`, so changing the order means changing both places.
     */
    private DataTable _dtSoal;

    /**
     * Hidden when a search finds nothing, and cleared and shown again before each new grid is
     * drawn.
     */
    private LinearLayout _lyCariSoalDaftar;

    //endregion

    //region ### CYCLE

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // The database is connected and the views are built before the session is parsed, so a
        // failure in either one skips the session parse.
        try
        {
            initPreferences();
            initComponent();

            String session;
            // A null `savedState` means a fresh start, so the session comes from the launching
            // intent rather than from a restored bundle.
            if (savedState == null)
            {
                Intent intent = getIntent();
                session = intent.getStringExtra("session"); // activity is started from other activity
            }
            else
                session = savedState.getString("session"); // from screen rotation

            _session = AndroidSession.fromJson(session);
        }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "CariSoal_onCreate", ex.getMessage(), ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stores the session under the same key that `onCreate` reads back after the activity is
        // recreated.
        outState.putString("session", _session.toJson());
    }

    private void initPreferences()
    {
        // Opens the connection that `showCariSoal` later gets from `DbManager.getConnection()`.
        DbManager.connect(getApplicationContext());
    }

    private void initComponent()
    {
        setContentView(R.layout.activity_cari_soal);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final EditText etIdSoal = (EditText) findViewById(R.id.etIdSoal);
        _lyCariSoalDaftar = (LinearLayout) findViewById(R.id.lyCariSoalDaftar);

        Button btCariSoal = (Button)findViewById(R.id.btCariSoal);
        btCariSoal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty or whitespace-only id runs no query, so any grid already shown stays on
                // screen unchanged.
                _idSoal = etIdSoal.getText().toString().trim();
                if (TextUtils.isEmpty(_idSoal)) return;

                showCariSoal();
            }
        });

        //Keep Screen ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //endregion

    //region ### SHOW DATA

    private void showCariSoal()
    {
        try
        {
            // Session values are turned into strings because `rawQuery` takes its bound arguments
            // as a `String` array.
            String userId = String.valueOf(_session.UserId);
            String dbId = String.valueOf(_session.Info);

            SQLiteDatabase db = DbManager.getConnection();
            // A count query runs first so that an empty result can hide the grid and show a toast,
            // without building a table.
            Cursor cCount = db.rawQuery("SELECT COUNT(*) " +
                                        "FROM soal " +
                                        "WHERE visible = 1 AND " +
                                        "      userid = ? AND " +
                                        "      idsoal = ? AND " +
                                        "      dbid = ?",
                                        new String[] { userId, _idSoal, dbId });
            int found = 0;
            // If the cursor has no row, `found` stays 0 and is treated as not found.
            if (cCount.moveToFirst())
                found = cCount.getInt(0);
            cCount.close();
            if (found == 0)
            {
                _lyCariSoalDaftar.setVisibility(View.GONE);
                Toast("Tidak ditemukan soal dengan id " + _idSoal);

                return;
            }

            // A fresh table is built on each search, replacing the rows that earlier thumbnail
            // clicks looked up.
            _dtSoal = new DataTable();

            // `DISTINCT` only drops rows identical in every selected column, so one id can still
            // give several rows, for example one per `idujianserta`.
            String querySoal =
                    "SELECT DISTINCT idsoal, idujianserta, soalthumb, tingkat, semester, jenis, bobot, idpelajaran  " +
                    "FROM soal " +
                    "WHERE visible = 1 AND " +
                    "      userid = ? AND " +
                    "      idsoal = ? AND " +
                    "      dbid = ?";

            Cursor cSoal = db.rawQuery(querySoal, new String[] { userId, _idSoal, dbId });
            DbCursorReader rsSoal = new DbCursorReader(cSoal);

            if (rsSoal.moveToFirst())
            {
                do
                {
                    byte[] buff = rsSoal.getBlob("soalthumb");
                    Bitmap bmp;
                    // A missing thumbnail blob gets a generated 400 by 200 text bitmap instead, so
                    // every row still has an image cell.
                    if (buff != null)
                        bmp = BitmapFactory.decodeByteArray(buff, 0, buff.length);
                    else
                        bmp = ImageUtil.createTextBitmap("Soal tidak tersedia di perangkat ini!", 400, 200);

                    // Columns 7 to 16 start with placeholder values. With these defaults
                    // `statusPengujian` is 0, so a click applies no viewing restriction unless
                    // exam details overwrite them.
                    DataRow row = DataRow.newRow();
                    row.addInt(rsSoal.getInt("idsoal")); //0
                    row.addInt(rsSoal.getInt("idujianserta")); //1
                    row.addBitmap(bmp);  //2 => soal
                    row.addInt(rsSoal.getInt("jenis")); //3
                    row.addInt(rsSoal.getInt("bobot")); //4
                    row.addString(rsSoal.getString("tingkat")); //5
                    row.addString(rsSoal.getString("semester")); //6
                    row.addString("JUDUL UJIAN"); //7 - init, could be real if exist on db
                    row.addString("PENGUJIAN"); //8 - init, could be real if exist on db
                    row.addInt(0); //9 - init, could be real if exist on db
                    row.addInt(1); //10 - init, could be real if exist on db
                    row.addInt(1); //11 - init, could be real if exist on db
                    row.addInt(1); //12 - init, could be real if exist on db
                    row.addInt(1); //13 - init, could be real if exist on db
                    row.addString(""); //14 - tanggal - init, could be real if exist on db
                    row.addFloat(1); //15 - datediff - init
                    row.addInt(0); //16 - tipeDataJawaban - sudah diupload ?
                    row.addInt(rsSoal.getInt("idpelajaran")); //17

                    _dtSoal.add(row);
                } while (rsSoal.moveToNext());
            }
            rsSoal.close();

            // The second pass adds per-row details that need separate queries keyed by the row's
            // question and exam ids.
            for (int i = 0; i < _dtSoal.rowCount(); i++)
            {
                // get tipeDataJawaban
                int idSoal = _dtSoal.getInt(i, 0);
                // `rowid DESC LIMIT 1` picks the most recently inserted answer row. If there is
                // none, `tipeDataJawaban` stays 0.
                String queryDataJawaban =
                        "SELECT idujianserta, tipedatajawaban " +
                        "FROM hasilsoalujian " +
                        " WHERE userid = ? AND " +
                        "      idsoal = ? AND " +
                        "      dbid = ? " +
                        "ORDER BY rowid DESC LIMIT 1";
                Cursor c = db.rawQuery(queryDataJawaban, new String[] { userId, String.valueOf(idSoal), dbId });
                int tipeDataJawaban = 0;
                if (c.moveToFirst())
                {
                    c.getInt(0);
                    tipeDataJawaban = c.getInt(1);
                }
                c.close();

                // get pengujian info
                int idUjianSerta = _dtSoal.getInt(i, 1);
                // `datediff` is the number of days, possibly fractional, from `tanggal` to now.
                // For example, 3.5 means three and a half days have passed since the exam date.
                String queryUji =
                        "SELECT judul, pengujian, statuspengujian, viewkey, viewexp, viewsoal, viewafter,        tanggal, (julianday('now') - julianday(tanggal)) AS datediff " +
                        "  FROM hasilinfoujian" +
                        " WHERE idujianserta = ? AND " +
                        "       dbid = ?";

                c = db.rawQuery(queryUji, new String[] { String.valueOf(idUjianSerta), dbId });
                DbCursorReader rsUji = new DbCursorReader(c);

                // Exam details, including column 16, are written only when a `hasilinfoujian` row
                // exists. Otherwise the row keeps its placeholder values and column 16 stays 0.
                if (rsUji.moveToFirst())
                {
                    _dtSoal.setInt(i, 1, idUjianSerta);
                    _dtSoal.setString(i, 7, rsUji.getString("judul"));
                    _dtSoal.setString(i, 8, rsUji.getString("pengujian"));
                    _dtSoal.setInt(i, 9, rsUji.getInt("statuspengujian"));
                    _dtSoal.setInt(i, 10, rsUji.getInt("viewkey"));
                    _dtSoal.setInt(i, 11, rsUji.getInt("viewexp"));
                    _dtSoal.setInt(i, 12, rsUji.getInt("viewsoal"));
                    _dtSoal.setInt(i, 13, rsUji.getInt("viewafter"));
                    _dtSoal.setString(i, 14, rsUji.getString("tanggal"));
                    _dtSoal.setFloat(i, 15, rsUji.getFloat("datediff"));
                    _dtSoal.setInt(i, 16, tipeDataJawaban);
                }
                rsUji.close();
            }

            // Style for the "No" column: smaller, centred text on grey.
            ColumnStyle lblSty = new ColumnStyle();
            lblSty.FontSize = 10;
            lblSty.BgColor = "#DDDDDD";
            lblSty.FgColor = "#000000";
            lblSty.TextAlign = Gravity.CENTER | Gravity.CENTER_VERTICAL;

            ColumnStyle colSty = new ColumnStyle();
            colSty.FontSize = 12;
            colSty.BgColor = "#ecfbfc";
            colSty.FgColor = "#000000";

            CellStyle cellSty = new CellStyle();
            cellSty.FontSize = 12;
            cellSty.BgColor = "#27b185";
            cellSty.FgColor = "#FFFFFF";

            // The three columns added here must match the three cells each `DataGridRow` adds
            // below, in the same order.
            DataGridLayout layout = new DataGridLayout(this);
            layout.addTextView(120, "No", lblSty);
            layout.addImageView(650, "Soal", true);
            layout.addTextView(500, "Informasi", colSty);

            // `idx` is the 1-based number shown to the user, while `i` stays the 0-based position
            // in `_dtSoal`.
            int idx = 0;
            DataGridTable table = new DataGridTable();
            for (int i = 0; i < _dtSoal.rowCount(); i++)
            {
                ++idx;

                int idSoal = _dtSoal.getInt(i, 0);
                Bitmap soal = _dtSoal.getBitmap(i, 2);
                String jenis = EJenisSoal.stringOf(_dtSoal.getInt(i, 3));
                String kesulitan = EBobotSoal.stringOf(_dtSoal.getInt(i, 4));

                String info = "ID Soal: " + idSoal + "\n";
                info += "Ujian: " + _dtSoal.getString(i, 7) + "\n";
                info += "Tanggal: " + _dtSoal.getString(i, 14) + "\n";
                info += "Kelompok: " + _dtSoal.getString(i, 8) + "\n";
                info += "Jenis: " + jenis + "\n";
                info += "Kesulitan: " + kesulitan;

                DataGridRow row = DataGridRow.newRow();
                row.addText(String.valueOf(idx));
                // Passing `i` as the cell tag is what lets `OnCellClick` find this row in
                // `_dtSoal`.
                row.addBitmap(soal, i, new OnCellClick());
                row.addText(info);
                table.add(row);
            }

            // Old results are removed first so that repeated searches don't stack grids in the
            // container.
            _lyCariSoalDaftar.removeAllViews();
            _lyCariSoalDaftar.setVisibility(View.VISIBLE);

            DataGridContainer container = new DataGridContainer(getApplicationContext(), _lyCariSoalDaftar);
            container.show(layout, table);
        }
        catch(Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "CariSoal_showCariSoal", ex.getMessage(), ex);
        }
    }

    //endregion

    private void Log(String context, String info)
    {
        // Prefixes the tag so this activity's messages can be filtered by context.
        Log.d("#CBE_CariSoalAct_" + context, info);
    }

    private void Toast(String info)
    {
        // Shows the message as a long toast tied to the application context.
        android.widget.Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG).show();
    }

    /**
     * Handles taps on the thumbnail column, using only data already loaded in `_dtSoal`, with no
     * new queries.
     */
    private class OnCellClick implements CellListener
    {
        @Override
        public void OnCellClick(CellTag info)
        {
            try
            {
                // `Tag` holds the 0-based row index that `showCariSoal` attached to the bitmap
                // cell.
                int idx = (int)info.Tag;
                int idSoal = _dtSoal.getInt(idx, 0);
                int idUjianSerta = _dtSoal.getInt(idx, 1);
                int jenisSoal = _dtSoal.getInt(idx, 3);
                int statusPengujian = _dtSoal.getInt(idx, 9);
                int viewKey = _dtSoal.getInt(idx, 10);
                int viewExp = _dtSoal.getInt(idx, 11);
                int viewSoal = _dtSoal.getInt(idx, 12);
                int viewAfter = _dtSoal.getInt(idx, 13);
                float dateDiff = _dtSoal.getFloat(idx, 15);
                int tipeDataJawaban = _dtSoal.getInt(idx, 16);
                int idPelajaran = _dtSoal.getInt(idx, 17);

                // Viewing rules apply only when `statusPengujian` is 1. In that case `viewSoal` 0
                // blocks viewing, and a nonzero `viewAfter` blocks it until enough days have
                // passed. For example, with `viewAfter` 7 and `datediff` 3.2 the question is
                // refused, while `datediff` 7.0 lets it through.
                if (statusPengujian == 1)
                {
                    if (viewSoal == 0)
                    {
                        Toast("Maaf, tidak diijinkan melihat soal!");
                        return;
                    }
                    else if (viewAfter != 0 && dateDiff < viewAfter)
                    {
                        String message = String.format("Soal dapat dilihat setelah %d hari setelah tanggal ujian", viewAfter);
                        Toast(message);
                        return;
                    }
                }

                // The session and the row's values are passed as extras, so the next screen gets
                // this row's data from the intent.
                Intent intent = new Intent(getApplicationContext(), ViewSoalActivity.class);
                intent.putExtra("session", _session.toJson());
                intent.putExtra("idSoal", idSoal);
                intent.putExtra("idUjianSerta", idUjianSerta);
                intent.putExtra("idPelajaran", idPelajaran);
                intent.putExtra("jenisSoal", jenisSoal);
                intent.putExtra("viewExp", viewExp);
                intent.putExtra("viewKey", viewKey);
                intent.putExtra("tipeDataJawaban", tipeDataJawaban);
                startActivity(intent);
            }
            catch(Exception ex)
            {
                // Any failure reading the row or starting the activity is reported through
                // `ErrorHandler` instead of crashing the activity.
                ErrorHandler.Inform(getApplicationContext(), "CariSoal_OnCellClick", ex.getMessage(), ex);
            }
        }
    }
}
