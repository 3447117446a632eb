/*
 * Lists offline exams that are both downloaded and confirmed, newest first, as a four-column grid.
 * showDataUjianOffline first copies the offlineujian rows into an in-memory DataTable, then looks
 * up each row's user name in userinfo, and finally turns each table row into grid text. It runs
 * once from onCreate, and any database or view error is reported through ErrorHandler.
 */
package net.dalneza.cbe.android.form.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;

import net.dalneza.cbe.android.R;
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

public class DataUjianOfflineActivity extends AppCompatActivity {
    private LinearLayout _lyDataUjianOffline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            initComponent();
            showDataUjianOffline();
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "DataUjianOffline_onCreate", ex.getMessage(), ex);
        }
    }

    private void initComponent() {
        setContentView(R.layout.activity_data_ujian_offline);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _lyDataUjianOffline = (LinearLayout)findViewById(R.id.lyDataUjianOffline);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showDataUjianOffline() {
        try {
            DataTable tb = new DataTable();
            SQLiteDatabase db = DbManager.getConnection();

            // tanggal is cast to text so getString returns it as a string for display.
            String qry = "SELECT userid, judul, pelajaran, pemilik, pengujian, dbid, CAST(tanggal AS text) AS tanggal  FROM offlineujian " +
                    "WHERE downloadstatus = 1 AND confirmstatus = 1 ORDER BY tanggal DESC";
            Cursor c = db.rawQuery(qry, null);

            DbCursorReader r = new DbCursorReader(c);
            if (r.moveToFirst()) {
                do {
                    // Column order in each DataRow: 0 userid, 1 user name (empty until the next
                    // loop), 2 judul, 3 pelajaran, 4 pemilik, 5 pengujian, 6 dbid, 7 tanggal. The
                    // indexes used below depend on this order.
                    DataRow row = new DataRow();
                    row.addString(r.getString("userid"));
                    row.addString("");
                    row.addString(r.getString("judul"));
                    row.addString(r.getString("pelajaran"));
                    row.addString(r.getString("pemilik"));
                    row.addString(r.getString("pengujian"));
                    row.addString(r.getString("dbid"));
                    row.addString(r.getString("tanggal"));

                    tb.add(row);
                } while(r.moveToNext());
            }
            r.close();

            // One query per row matches userid and dbid together; when no userinfo row matches,
            // column 1 stays empty.
            for (int i = 0; i < tb.rowCount(); i++) {
                qry = "SELECT username FROM userinfo WHERE userid = ? AND dbid = ?";

                // Values are bound as query parameters rather than joined into the SQL text.
                c = db.rawQuery(qry, new String[] {
                        String.valueOf(tb.getString(i, 0)),
                        String.valueOf(tb.getString(i, 6)) });
                r = new DbCursorReader(c);
                String username = "";
                if (r.moveToFirst())
                    username = r.getString("username");
                r.close();

                tb.setString(i, 1, username);
            }

            // The header style is given only to the No column; the other three columns use the
            // content style.
            ColumnStyle header = new ColumnStyle();
            header.FontSize = 10;
            header.BgColor = "#DDDDDD";
            header.FgColor = "#000000";
            header.TextAlign = Gravity.CENTER | Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

            ColumnStyle content = new ColumnStyle();
            content.FontSize = 12;
            content.BgColor = "#ecfbfc";
            content.FgColor = "#000000";

            DataGridLayout layout = new DataGridLayout(DataUjianOfflineActivity.this);
            // Widths 120, 400, 700 and 700 apply to No, Peserta, Ujian and Informasi Download in
            // that order. Each grid row must add its texts in the same order.
            layout.addTextView(120, "No", header);
            layout.addTextView(400, "Peserta", content);
            layout.addTextView(700, "Ujian", content);
            layout.addTextView(700, "Informasi Download", content);

            DataGridTable table = new DataGridTable();
            int no = 0;
            for (int i = 0; i < tb.rowCount(); i++) {
                // Numbering starts at 1 for the first row and follows the query's date order.
                no++;

                // Cells span several lines: participant id over user name; exam title over
                // subject, teacher and test lines; database id over time.
                String peserta = tb.getString(i, 0) + "\n" + tb.getString(i, 1);
                String ujian = tb.getString(i, 2) + "\n";
                ujian += "Pelajaran: " + tb.getString(i, 3) + "\n";
                ujian += "Guru: " + tb.getString(i, 4) + "\n";
                ujian += "Pengujian: " + tb.getString(i, 5);
                String informasi = "Database Id: " + tb.getString(i, 6) + "\n";
                informasi += "Waktu: " + tb.getString(i, 7);

                DataGridRow row = DataGridRow.newRow();
                row.addText(String.valueOf(no));
                row.addText(peserta);
                row.addText(ujian);
                row.addText(informasi);

                table.add(row);
            }

            // Old grid views are removed first, so showing the grid again does not stack a second
            // copy.
            _lyDataUjianOffline.removeAllViews();
            DataGridContainer container = new DataGridContainer(getApplicationContext(), _lyDataUjianOffline);
            container.show(layout, table);
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "DataUjianOffline_showDataUjianOffline",ex.getMessage(), ex);
        }
    }
}
