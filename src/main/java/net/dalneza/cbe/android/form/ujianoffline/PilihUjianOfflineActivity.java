/*
 * Lists the exams stored in the local offline database for the session's user and lets the user
 * start or cancel one. onCreate opens the database, reads preferences, builds the views and takes
 * the session from the intent or the saved bundle. It then fills the subject spinner and shows the
 * chosen subject's exams in a data grid, each row with a start and a cancel button. Start opens a
 * token dialog whose callback launches UjianOfflineActivity. Cancel asks for confirmation, posts a
 * request to the CBE server and, on success, deletes the exam's local rows and reloads both lists.
 * The clicked row's tag is kept in _currentUjianTag or _cancelUjianTag so the later dialog and
 * HTTP callbacks can read it.
 */
package net.dalneza.cbe.android.form.ujianoffline;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.common.GenericCallback;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.data.protocol.RequestSoalData;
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
import net.dalneza.cbe.android.util.SimpleDialog;
import net.dalneza.cbe.android.util.SimpleDialogListener;
import net.dalneza.cbe.android.util.SpinnerLoader;

public class PilihUjianOfflineActivity extends AppCompatActivity {

    /**
     * Taken from the intent or the saved bundle; its UserId and Info filter every local query, and
     * its JSON is sent on in intents and server requests.
     */
    private AndroidSession _session;
    /**
     * Wraps the subject spinner; keys are idpelajaran strings, and the key "0" is a placeholder
     * used when no subject rows exist.
     */
    private SpinnerLoader _spPelajaran;

    private Gson _gson = new Gson();
    /**
     * JSON of the subject map last shown, written out in onSaveInstanceState.
     */
    private String _jsonPelajaran;
    /**
     * JSON of the exam list last loaded, written out in onSaveInstanceState.
     */
    private String _jsonUjian;

    /**
     * Set by mulaiUjianClicked and read by AcceptUjianTokenDialog once the token dialog calls
     * back.
     */
    private UjianOfflineDataTag _currentUjianTag;

    private LinearLayout _lyMulaiUjianOffline;
    private TextView _tvStatus;
    /**
     * Becomes true on the first user interaction and is not reset here, so spinner selection
     * events that arrive before any touch are ignored.
     */
    private boolean _userIsInteracting;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: the database and preferences come first, views must exist before data is
        // shown, and the session must be set before either query reads it.
        try {
            initSetting();
            initComponent();

            if (savedInstanceState == null) {
                loadFromIntent();
            }
            else {
                loadFromSavedState(savedInstanceState);
            }

            // Runs even after a restore, so the restored lists are replaced by fresh query
            // results.
            getDaftarPelajaran();
            // Loads exams for the key the spinner holds after being filled; when it is the
            // placeholder "0", getDaftarUjian returns without querying.
            getDaftarUjian(_spPelajaran.getSelectedKey());
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "PilihUjianOfflineActivity_onCreate", ex.getMessage(), ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // These three strings are what loadFromSavedState reads back to rebuild the session
            // and both lists.
            outState.putString("session", _session.toJson());
            outState.putString("pelajaran", _jsonPelajaran);
            outState.putString("ujian", _jsonUjian);
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "PilihUjianOfflineActivity_onSaveInstanceState", ex.getMessage(), ex);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        _userIsInteracting = true;
    }

    /**
     * Reads distinct subjects from offlineujian rows for this user and dbid whose ujianstatus is 0
     * and whose downloadstatus and confirmstatus are 1.
     */
    private void getDaftarPelajaran() {
        String sql = "SELECT DISTINCT idpelajaran, pelajaran FROM offlineujian WHERE userid = ? AND dbid = ? AND ujianstatus = 0 AND downloadstatus = 1 AND confirmstatus = 1 ORDER BY pelajaran";
        Cursor c = DbManager.getConnection().rawQuery(sql, new String[] { String.valueOf(_session.UserId), String.valueOf(_session.Info) });
        DbCursorReader rdr = new DbCursorReader(c);

        // A LinkedHashMap keeps the ORDER BY pelajaran order in the spinner; a repeated
        // idpelajaran key keeps only the last name read.
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        if (rdr.moveToFirst()) {
            do {
                data.put(rdr.getString("idpelajaran"), rdr.getString("pelajaran"));
            }
            while (rdr.moveToNext());
        }
        else {
            // With no rows, the spinner gets a single placeholder entry whose key "0" makes
            // getDaftarUjian skip its query.
            data.put("0", "Tidak ada ujian offline");
        }
        rdr.close();

        _spPelajaran.showData(data);

        // Cached for onSaveInstanceState.
        _jsonPelajaran = _gson.toJson(data);
    }

    private void loadFromSavedState(Bundle savedInstanceState) {
        _session = AndroidSession.fromJson(savedInstanceState.getString("session"));

        String pel = savedInstanceState.getString("pelajaran", "");
        displayPelajaranUjian(pel);

        // An empty string makes displayDaftarUjian show the no-exam toast instead of parsing.
        String ujian = savedInstanceState.getString("ujian", "");
        displayDaftarUjian(ujian);
    }

    private void displayDaftarUjian(String json) {
        if (json.trim().length() == 0) {
            Toast("Tidak ditemukan ujian!");
            return;
        }

        List<DaftarUjianOfflineData> data = DaftarUjianOfflineData.fromJson(json);
        displayDaftarUjian(data);
    }

    /**
     * Builds a four-column grid with widths 120, 180, 120 and 800 holding row number, start
     * button, cancel button and the exam description.
     */
    private void displayDaftarUjian(List<DaftarUjianOfflineData> data) {
        if (data.size() == 0) {
            Toast("Tidak ditemukan ujian!");
            return;
        }
        else {
            ColumnStyle ncs = new ColumnStyle();
            ncs.FontSize = 10;
            ncs.BgColor = "#DDDDDD";
            ncs.FgColor = "#000000";
            ncs.TextAlign = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

            ColumnStyle ucs = new ColumnStyle();
            ucs.FontSize = 12;
            ucs.BgColor = "#ecfbfc";
            ucs.FgColor = "#000000";

            CellStyle ubs = new CellStyle();
            ubs.FontSize = 12;
            ubs.BgColor = "#27b185";
            ubs.FgColor = "#FFFFFF";

            CellStyle cbs = new CellStyle();
            cbs.FontSize = 12;
            cbs.BgColor = "#b1272e";
            cbs.FgColor = "#FFFFFF";

            DataGridLayout layout = new DataGridLayout(this);
            layout.addTextView(120, "No", ncs);
            layout.addButton(180, "");
            layout.addButton(120, "");
            layout.addTextView(800, "Ujian", ucs);

            DataGridTable table = new DataGridTable();

            // Counts from 1, so the first row shows "1".
            int no = 0;
            for (int i=0; i<data.size(); i++) {
                DaftarUjianOfflineData d = data.get(i);
                // The tag copies the identifiers the start and cancel handlers need and is
                // attached to both button cells, so a click hands back that row's exam.
                UjianOfflineDataTag tag = new UjianOfflineDataTag();
                tag.IdUjian = d.IdUjian;
                tag.IdUjianSerta = d.IdUjianSerta;
                tag.IdRemedUjian = d.IdRemedUjian;
                tag.UjianToken = d.UjianToken;
                tag.Judul = d.Judul;

                // Four lines of text, for example the title, "Guru: " plus owner, "Jumlah: 12
                // soal" and "Durasi: 90 menit", with duration already formatted by getDaftarUjian.
                String text = d.Judul+"\n";
                text += "Guru: "+d.Pemilik+"\n";
                text += "Jumlah: "+d.JumlahSoal+" soal\n";
                text += "Durasi: "+d.Durasi;

                DataGridRow row =  DataGridRow.newRow();
                no++;
                row.addText(String.valueOf(no));
                row.addText("Mulai", ubs, tag, new CellListener() {
                    @Override
                    public void OnCellClick(CellTag tag) {
                        mulaiUjianClicked(tag);
                    }
                });
                row.addText("Batal", cbs, tag, new CellListener() {
                    @Override
                    public void OnCellClick(CellTag tag) {
                        batalUjianClicked(tag);
                    }
                });
                row.addText(text);

                table.add(row);
            }

            // Rendered into _lyMulaiUjianOffline; the code paths that reload first call
            // removeAllViews on that layout.
            new DataGridContainer(getApplicationContext(), _lyMulaiUjianOffline).show(layout, table);
        }
    }

    private void batalUjianClicked(CellTag tag) {
        // Mode 0 is the offline login mode
        if (_session.Mode == 0) {
            // Cancelling needs the server, so it is refused in this mode.
            Toast("Tidak dapat membatalkan ujian di mode OFFLINE. Login dahulu secara ONLINE");
            return;
        }

        try {
            // Kept in a field because startBatalUjian and processCancelUjian run later from the
            // dialog and HTTP callbacks and read it there.
            _cancelUjianTag = (UjianOfflineDataTag)tag.Tag;
            String msg = "Batalkan ujian "+_cancelUjianTag.Judul+"?\nData soal akan dihapus dari perangkat ini!";

            SimpleDialog dlg = new SimpleDialog(PilihUjianOfflineActivity.this, "KONFIRMASI", msg, new SimpleDialogListener() {
                @Override
                public void onPositive() {
                    startBatalUjian();
                }
                @Override
                public void onNegative() {
                }
            });
            dlg.showOkCancel();

        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "PilihUjianOffinle_batalUjianClicked", ex.getMessage(), ex);
        }
    }

    private void startBatalUjian() {
        RequestSoalData requestData = new RequestSoalData();
        // The id is held as a string in the tag and converted to int for the request.
        requestData.IdUjianSerta = Integer.parseInt(_cancelUjianTag.IdUjianSerta);

        HttpManager http = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
        // Sends a request named cancelujianoffline with the CancelUjianOffline state code, the
        // session JSON and the request JSON; the reply arrives asynchronously in HttpListener.
        http.setData("cancelujianoffline", String.valueOf(AndroidState.CancelUjianOffline), "0", _session.toJson(), requestData.toJson());
        http.execute();
    }

    /**
     * Hands a response to processCancelUjian; a transport error becomes a toast that includes the
     * error message.
     */
    private class HttpListener implements HttpManagerListener {
        @Override
        public void OnResponse(String name, String response) {
            processCancelUjian(response);
        }

        @Override
        public void OnError(String name, String message, Exception ex) {
            try {
                Toast("Gagal membatalkan ujian .. " + message);
            }
            catch (Exception ex2) {
                ErrorHandler.Inform(getApplicationContext(), "PilihUjianOffline_OnHttpError", ex2.getMessage(), ex2);
            }
        }
    }

    private void mulaiUjianClicked(CellTag tag) {
        try {
            // Stored so the token dialog's callback can read the chosen exam.
            _currentUjianTag = (UjianOfflineDataTag)tag.Tag;

            Bundle args = new Bundle();
            // The dialog receives the exam title and its token; its callback leads to
            // AcceptUjianTokenDialog.
            args.putString("ujiantitle", _currentUjianTag.Judul);
            args.putString("ujiantoken", _currentUjianTag.UjianToken);
            UjianTokenDialogFragment dlg = new UjianTokenDialogFragment();
            dlg.setCallback(new UjianTokenDialogCallback());
            dlg.setArguments(args);
            dlg.show(getFragmentManager(), "UjianTokenFragment");
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "PilihUjianOffinle_mulaiUjianClicked", ex.getMessage(), ex);
        }
    }

    private class UjianTokenDialogCallback implements GenericCallback {
        @Override
        public void Invoke(Object data) {
            AcceptUjianTokenDialog();
        }
    }

    /**
     * Tag ids are strings, so Integer.valueOf turns them into Integer extras for the exam
     * activity; finish removes this list from the back stack.
     */
    private void AcceptUjianTokenDialog() {
        try {
            Intent i = new Intent(getApplicationContext(), UjianOfflineActivity.class);
            i.putExtra("session", _session.toJson());
            i.putExtra("idUjian", Integer.valueOf(_currentUjianTag.IdUjian));
            i.putExtra("idRemedUjian", Integer.valueOf(_currentUjianTag.IdRemedUjian));
            i.putExtra("idUjianSerta", Integer.valueOf(_currentUjianTag.IdUjianSerta));
            startActivity(i);

            finish();
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "PilihUjianOffinle_AcceptUjianTokenDialog", ex.getMessage(), ex);
        }
    }

    private void displayPelajaranUjian(String json) {
        // The TypeToken gives Gson the full generic type so it builds a LinkedHashMap<String,
        // String>, keeping the saved order.
        Type collectionType = new TypeToken<LinkedHashMap<String, String>>(){}.getType();
        LinkedHashMap<String, String> pel = _gson.fromJson(json, collectionType);

        _spPelajaran.showData(pel);

        // Cached again so a later save writes the same JSON.
        _jsonPelajaran = json;
    }

    private void loadFromIntent() {
        Intent i = getIntent();
        _session = AndroidSession.fromJson(i.getStringExtra("session"));
    }

    private void initComponent() {
        setContentView(R.layout.activity_pilih_ujian_offline);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _tvStatus = (TextView)findViewById(R.id.tvMulaiUjianOfflineStatus);

        Spinner spPel = (Spinner)findViewById(R.id.spMulaiUjianOfflinePelajaran);
        _spPelajaran = new SpinnerLoader(getApplicationContext(), spPel, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips selection events that happen before any user interaction.
                if (!_userIsInteracting) return;

                // Clears the previous subject's grid before loading the new one.
                _lyMulaiUjianOffline.removeAllViews();
                String key = _spPelajaran.getSelectedKey();
                getDaftarUjian(key);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        _lyMulaiUjianOffline = (LinearLayout)findViewById(R.id.lyMulaiUjianOffline);

        // Keeps the screen on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void getDaftarUjian(String idPelajaran) {
        // The placeholder key means there is no subject, so nothing is queried and the grid stays
        // empty.
        if (idPelajaran.equals("0")) return;

        List<DaftarUjianOfflineData> data = null;
        try {
            // Starts empty so zero rows give an empty list, cached as "[]", and displayDaftarUjian
            // shows the no-exam toast.
            data = new ArrayList<>();

            String sql = "SELECT judul, idujian, idremedujian, idujianserta, durasi," +
                    " ujiantoken, nilaikkm, idpemilik, pemilik" +
                    " FROM offlineujian WHERE userid = ? AND idpelajaran = ? AND dbid = ? AND ujianstatus = 0" +
                    " AND downloadstatus = 1 AND confirmstatus = 1" +
                    " ORDER BY judul";
            // Arguments follow the placeholders in order: userid, idpelajaran, dbid.
            Cursor c = DbManager.getConnection().rawQuery(sql, new String[] { String.valueOf(_session.UserId), idPelajaran, String.valueOf(_session.Info) });
            DbCursorReader rdr = new DbCursorReader(c);

            if (rdr.moveToFirst()) {
                do {
                    DaftarUjianOfflineData d = new DaftarUjianOfflineData();
                    d.Judul = rdr.getString("judul");
                    d.IdUjian = rdr.getString("idujian");
                    d.IdRemedUjian = rdr.getString("idremedujian");
                    d.IdUjianSerta = rdr.getString("idujianserta");
                    d.Durasi = rdr.getString("durasi");
                    d.UjianToken = rdr.getString("ujiantoken");
                    d.NilaiKkm = rdr.getString("nilaikkm");
                    d.IdPemilik = rdr.getString("idpemilik");
                    d.Pemilik = rdr.getString("pemilik");

                    // Counts question rows for this exam, user and dbid; one extra query runs per
                    // exam row, so three exams cost three count queries.
                    int n = DbManager.execScalarInt(String.format("SELECT COUNT(*) FROM soal WHERE userid = '%s' AND idujianserta = '%s' AND dbid = '%s'", _session.UserId, d.IdUjianSerta, _session.Info));
                    d.JumlahSoal = n+"";

                    // Duration "0" becomes "tidak ada durasi" and, for example, "90" becomes "90
                    // menit"; the cached JSON therefore holds display text.
                    if (d.Durasi.equals("0")) {
                        d.Durasi = "tidak ada durasi";
                    }
                    else {
                        d.Durasi = d.Durasi+" menit";
                    }

                    data.add(d);
                }
                while (rdr.moveToNext());
            }
            rdr.close();

            // Cached before display so a later save reflects this load.
            _jsonUjian = _gson.toJson(data);
            displayDaftarUjian(data);
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "PilihUjianOffline_getDaftarUjian", ex.getMessage(), ex);
        }
    }

    private void initSetting() {
        // Connects first because every query goes through DbManager; preferences are read so
        // AppPref.IpCbeServer is set for the cancel request URL.
        DbManager.connect(getApplicationContext());
        AppPref.ReadPref(getApplicationContext());
    }

    /**
     * Set in batalUjianClicked and read by startBatalUjian and processCancelUjian.
     */
    private UjianOfflineDataTag _cancelUjianTag;
    private void processCancelUjian(String response) {
        try {
            AndroidDataProtocol data = AndroidDataProtocol.fromJson(response);
            // A response that parses to null is ignored without a message.
            if (data == null) return;

            // Status "1" means the cancel went through; soal rows are deleted before the
            // offlineujian row, both matched on user, idujianserta and dbid.
            if (data.Status.equals("1")) {
                DbManager.execNonQuery(String.format("DELETE FROM soal WHERE userid = '%s' AND idujianserta = '%s' AND dbid = '%s'", _session.UserId, _cancelUjianTag.IdUjianSerta, _session.Info));
                DbManager.execNonQuery(String.format("DELETE FROM offlineujian WHERE userid = '%s' AND idujianserta = '%s' AND dbid = '%s'", _session.UserId, _cancelUjianTag.IdUjianSerta, _session.Info));

                Toast("Berhasil membatalkan ujian!");

                // Clears the spinner and grid, then repeats the onCreate load so the cancelled
                // exam and any subject left without exams disappear.
                _spPelajaran.clear();
                _lyMulaiUjianOffline.removeAllViews();
                getDaftarPelajaran();
                getDaftarUjian(_spPelajaran.getSelectedKey());
            }
            else {
                // Otherwise the server's Data field is appended to the failure toast.
                Toast("Gagal membatalkan ujian .. "+data.Data);
            }
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "PilihUjianOffline_processCancelUjian", ex.getMessage(), ex);
        }
    }

    /**
     * Debug log whose tag is prefixed with the screen name.
     */
    private void Log(String tag, String msg) {
        Log.d("#CBE_PilihUjianOff_" + tag, msg);
    }

    /**
     * Long toast shown on the application context.
     */
    private void Toast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
