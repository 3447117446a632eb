/*
 * Lists the signed-in user's stored offline exams with status 1 from SQLite in a grid, each row
 * carrying Kirim (send) and Hapus (delete) buttons that share one tag with the exam's ids. Kirim
 * asks the server through HttpManager whether the answers may be submitted; HttpListener hands the
 * "allowsubmit" reply to processAllowSubmit. That reply either shows a message, marks the exam as
 * deletable, or confirms and opens ProsesKirimUjianOfflineActivity. Hapus works only for the exam
 * the last reply marked deletable, removing its rows from the soal and offlineujian tables and
 * rebuilding the grid. _isSending blocks a second check while one is pending.
 */
package net.dalneza.cbe.android.form.ujianoffline;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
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
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.util.DbCursorReader;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.FailureMessageHandler;
import net.dalneza.cbe.android.util.SimpleDialog;
import net.dalneza.cbe.android.util.SimpleDialogListener;

public class KirimUjianOfflineActivity extends AppCompatActivity
{
    /**
     * Loaded from the intent or the saved bundle; supplies the userid and dbid filters and is sent
     * to the server with each check.
     */
    private AndroidSession _session;
    private Gson _gson = new Gson();
    /**
     * True from a Kirim click until the reply, a network error or an exception arrives; further
     * Kirim clicks are ignored meanwhile.
     */
    private boolean _isSending;
    /**
     * Row whose Kirim click started the latest check; processAllowSubmit reads its ids and title.
     */
    private KirimUjianTag _currTag;
    /**
     * 0 means no exam may be deleted; set only by a "DEL" reply and reset on every Kirim click.
     */
    private int _idUjianSertaForDelete = 0;
    /**
     * Grid host; cleared before the grid is rebuilt after a delete.
     */
    private LinearLayout _lyKirimUjianOffline;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            initSetting();
            initComponent();

            if (savedInstanceState == null)
                loadFromIntent();
            else
                loadFromSavedState(savedInstanceState);

            showUjianOffline();
        }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "KirimUjianOffline_onCreate",
                    ex.getMessage(), ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the session is saved, so after recreation the delete permission and current tag
        // start empty and a new check is needed.
        try
        { outState.putString("session", _session.toJson()); }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "KirimUjianOffline_onSaveInstanceState",
                    ex.getMessage(), ex);
        }
    }

    private void showUjianOffline()
    {
        try
        {
            ColumnStyle csColumnHeader = new ColumnStyle();
            {
                csColumnHeader.FontSize = 10;
                csColumnHeader.BgColor = "#DDDDDD";
                csColumnHeader.FgColor = "#000000";
                csColumnHeader.TextAlign = Gravity.CENTER;
            }

            ColumnStyle csColumnContent = new ColumnStyle();
            {
                csColumnContent.FontSize = 12;
                csColumnContent.BgColor = "#ecfbfc";
                csColumnContent.FgColor = "#000000";
            }

            CellStyle csKirim = new CellStyle();
            {
                csKirim.FontSize = 12;
                csKirim.BgColor = "#27b185";
                csKirim.FgColor = "#FFFFFF";
            }

            CellStyle csHapus = new CellStyle();
            {
                csHapus.FontSize = 12;
                csHapus.BgColor = "#b1272e";
                csHapus.FgColor = "#FFFFFF";
            }

            // Five columns in the same order as the cells added per row: number, Kirim, Hapus,
            // exam, submit date.
            DataGridLayout layout = new DataGridLayout(this);
            {
                layout.addTextView(120, "No", csColumnHeader);
                layout.addButton(180, "");
                layout.addButton(120, "");
                layout.addTextView(500, "Ujian", csColumnContent);
                layout.addTextView(450, "Jadwal Kirim Jawaban\n(mulai tanggal)",
                        csColumnContent);
            }

            // Only exams with ujianstatus 1 for this user and dbid are listed, sorted by title.
            String sql = "SELECT judul, pelajaran, idujianserta, idujian, submitdate " +
                    "FROM offlineujian WHERE userid = ? AND dbid = ? AND ujianstatus = 1 ORDER BY judul";

            SQLiteDatabase db = DbManager.getConnection();
            Cursor csr = db.rawQuery(sql, new String[] {
                    String.valueOf(_session.UserId), String.valueOf(_session.Info) });

            int no = 0;
            DbCursorReader dbr = new DbCursorReader(csr);

            DataGridTable table = new DataGridTable();

            if (dbr.moveToFirst())
            {
                do
                {
                    // One tag per row, shared by the Kirim and Hapus cells so both clicks know
                    // which exam they refer to.
                    KirimUjianTag tag = new KirimUjianTag();
                    tag.Judul = dbr.getString("judul");
                    tag.Pelajaran = dbr.getString("pelajaran");
                    tag.IdUjianSerta = dbr.getInt("idujianserta");
                    tag.IdUjian = dbr.getInt("idujian");

                    String submitdate = dbr.getString("submitdate");

                    DataGridRow row = DataGridRow.newRow();
                    // Pre-increment numbers the rows from 1.
                    row.addText(String.valueOf(++no));
                    row.addText("Kirim", csKirim, tag, new CellListener()
                    {
                        @Override
                        public void OnCellClick(CellTag tag)
                        { kirimUjianClicked(tag); }
                    });
                    row.addText("Hapus", csHapus, tag, new CellListener()
                    {
                        @Override
                        public void OnCellClick(CellTag tag)
                        { hapusUjianClicked(tag); }
                    });
                    // Title and subject share one cell, on two lines.
                    row.addText(tag.Judul +
                            "\nPelajaran: " + tag.Pelajaran);
                    row.addText(submitdate);

                    table.add(row);
                }
                while (dbr.moveToNext());
            }

            dbr.close();

            // Renders the grid into _lyKirimUjianOffline; an empty query still shows the header
            // row layout with no data rows.
            DataGridContainer container = new DataGridContainer(
                    getApplicationContext(), _lyKirimUjianOffline);

            container.show(layout, table);


        }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "KirimUjianOffline_showUjianOffline",
                    ex.getMessage(), ex);
        }
    }

    private void hapusUjianClicked(CellTag tag)
    {
        // No "DEL" reply since the last Kirim, so the user is told to check with Kirim first.
        if (_idUjianSertaForDelete == 0)
        {
            Toast("Periksa dahulu apakah ujian ini " +
                    "bisa dihapus.\n\nJawaban ujian bisa dihapus bila " +
                    "Guru atau Admin menghapus data ujiannya di aplikasi " +
                    "CBE Server atau CBE Editor");

            return;
        }

        try
        {
            KirimUjianTag currTag = (KirimUjianTag) tag.Tag;
            // The "DEL" reply was for another exam; deleting this row is refused.
            if (currTag.IdUjianSerta != _idUjianSertaForDelete)
            {
                Toast("Periksa dahulu apakah ujian ini bisa dihapus." +
                        "\nJawaban ujian bisa dihapus bila Guru atau Admin menghapus" +
                        " data ujiannya di aplikasi CBE Server atau CBE Editor");

                return;
            }

            String message = "Hapus jawaban ujian " + currTag.Judul + "?\n" +
                    "Karena data ujian di server sudah dihapus oleh guru / admin";

            // Deletion happens only after confirmation; cancel does nothing.
            SimpleDialog dialog = new SimpleDialog(this, "KONFIRMASI", message, new SimpleDialogListener()
            {
                @Override
                public void onPositive()
                { startHapusUjian(); }

                @Override
                public void onNegative()
                { return; }
            });

            dialog.showOkCancel();
        }
        catch (Exception ex)
        {
            _isSending = false;
            ErrorHandler.Inform(getApplicationContext(), "KirimUjianOffline_hapusUjianClicked",
                    ex.getMessage(), ex);
        }
    }

    private void startHapusUjian()
    {
        try
        {
            // Deletes the exam's question rows first, then its offlineujian row, both limited to
            // this user, participant id and dbid; the id used is the one the last "DEL" reply
            // approved, which was checked to equal this row's id.
            String sqlDelSoal = String.format("DELETE FROM soal WHERE userid = '%s' " +
                "AND idujianserta = '%s' AND dbid = '%s'", _session.UserId, _idUjianSertaForDelete,
                _session.Info);

            DbManager.execNonQuery(sqlDelSoal);

            String sqlDelUjian = String.format("DELETE FROM offlineujian WHERE userid = '%s' " +
                "AND idujianserta = '%s' AND dbid = '%s'", _session.UserId, _idUjianSertaForDelete,
                    _session.Info);

            DbManager.execNonQuery(sqlDelUjian);

            // Clears the old grid and rebuilds it from the database so the deleted exam
            // disappears.
            _lyKirimUjianOffline.removeAllViews();
            showUjianOffline();

            Toast("Jawaban ujian telah dihapus");
        }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "KirimUjianOffline_startHapusUjian",
                    ex.getMessage(), ex);
        }
    }

    private void kirimUjianClicked(CellTag tag)
    {
        // A check is already pending; the click is dropped.
        if (_isSending)
            return;

        try
        {
            _isSending = true;
            // Revokes any earlier delete permission, so a previous "DEL" reply cannot be reused
            // once a new check begins.
            _idUjianSertaForDelete = 0;
            _currTag = (KirimUjianTag) tag.Tag;
            CheckSubmitUjianData data = new CheckSubmitUjianData();
            data.IdUjian = _currTag.IdUjian;
            data.IdUjianSerta = _currTag.IdUjianSerta;

            // The server address comes from preferences; the "allowsubmit" request type is what
            // HttpListener.OnResponse matches to route the reply. The session JSON and the exam
            // ids JSON are sent as data.
            String url = Const.getUrlCbeServer(AppPref.IpCbeServer);
            HttpManager hm = new HttpManager(url, new HttpListener());
            hm.setData("allowsubmit",
                    String.valueOf(AndroidState.CheckAllowSubmitUjianOffline),
                    "0", _session.toJson(), data.toJson());
            hm.execute();
        }
        catch (Exception ex)
        {
            // Clears the flag so the user can retry after a setup failure.
            _isSending = false;
            ErrorHandler.Inform(getApplicationContext(), "KirimUjianOffline_kirimUjianClicked",
                    ex.getMessage(), ex);
        }
    }

    private void kirimHasilUjian(int idUjianSerta)
    {
        try
        {
            // Hands the participant id and session to the sending screen and finishes this one.
            Intent intent = new Intent(getApplicationContext(), ProsesKirimUjianOfflineActivity.class);
            intent.putExtra("session", _session.toJson());
            intent.putExtra("idUjianSerta", idUjianSerta);
            startActivity(intent);
            finish();
        }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "KirimUjianOffline_kirimHasilUjian",
                    ex.getMessage(), ex);
        }
    }

    private void initSetting()
    {
        // Opens the database before showUjianOffline queries it.
        DbManager.connect(getApplicationContext());
        AppPref.ReadPref(getApplicationContext());
    }

    private void initComponent()
    {
        setContentView(R.layout.activity_kirim_ujian_offline);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _lyKirimUjianOffline = findViewById(R.id.lyKirimUjianOffline);
    }

    private void loadFromIntent()
    {
        String session = getIntent().getStringExtra("session");
        _session = AndroidSession.fromJson(session);
    }

    private void loadFromSavedState(Bundle savedInstanceState)
    {
        String sessionJson = savedInstanceState.getString("session");
        _session = AndroidSession.fromJson(sessionJson);
    }

    private void processAllowSubmit(String resp)
    {
        // Cleared before parsing so any outcome, including a failure, allows another Kirim click.
        _isSending = false;

        try
        {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(resp);
            // An unparsable reply is ignored without a message.
            if (protocol == null)
                return;

            // Status "1" means Data holds a JSON array of two strings, option then message, e.g.
            // ["SOON", text] only shows text, ["DEL", text] shows text and enables Hapus for this
            // exam, and any other option asks to confirm sending.
            if (protocol.Status.equals("1"))
            {
                Type type = new TypeToken<List<String>>() { }.getType();
                List<String> result = _gson.fromJson(protocol.Data, type);
                // Any array length other than 2 is reported as "Invalid return".
                if (result.size() == 2)
                {
                    String option = result.get(0);
                    String message = result.get(1);

                    if (option.equals("SOON"))
                        Toast(message);
                    else if (option.equals("DEL"))
                    {
                        // Records the checked exam so a following Hapus on the same row is
                        // accepted.
                        _idUjianSertaForDelete = _currTag.IdUjianSerta;
                        Toast(message);
                    }
                    else
                    {
                        String confMsg = "Kirim jawaban ujian " + _currTag.Judul + "?";
                        SimpleDialog diag = new SimpleDialog(this, "KONFIRMASI", confMsg,
                                new SimpleDialogListener()
                        {
                            @Override
                            public void onPositive()
                            { kirimHasilUjian(_currTag.IdUjianSerta); }

                            @Override
                            public void onNegative()
                            { return; }
                        });

                        diag.showOkCancel();
                    }
                }
                else
                    Toast("Invalid return");
            }
            else
            {
                // Any other status treats Data as the error text to report.
                ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_processCheckAllowUjianOffline:ERR",
                        protocol.Data, null);
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "UjianKhusus_processCheckAllowUjianOffline",
                    ex.getMessage(), ex);
        }
    }

    /**
     * Shows text as a long-duration toast; this method shares the name of the Android Toast class,
     * which is reached here by its static makeText.
     */
    private void Toast(String text)
    {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Payload stored in each grid cell and cast back from CellTag.Tag on click.
     */
    private class KirimUjianTag
    {
        public int IdUjian;
        public int IdUjianSerta;
        public String Judul;
        public String Pelajaran;
    }

    private class HttpListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String requestType, String resp)
        {
            // Only "allowsubmit" replies are handled; other request types are ignored.
            if (requestType.equals("allowsubmit"))
                processAllowSubmit(resp);
        }

        @Override
        public void OnError(String requestType, String message, Exception ex)
        {
            // A network failure also releases the send lock before the error dialog is shown.
            _isSending = false;
            FailureMessageHandler.Dialog(KirimUjianOfflineActivity.this, message);
        }
    }
}
