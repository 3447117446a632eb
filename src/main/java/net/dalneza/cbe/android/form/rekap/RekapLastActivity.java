/*
 * Shows a paged grid of result rows fetched from the CBE server and, on a tap, opens the tapped
 * row's detail in HasilUjianActivity. Each page of ten rows is requested through HttpManager, and
 * one shared HttpListener sends "lastujian" replies to the grid and "detail" replies to the detail
 * screen. The fields _page, _lastOp and _lastDataSize work together for paging: the direction is
 * recorded before a request, and _page moves only when a non-empty page arrives. _isLoading stops
 * taps from starting a second request while one is pending. The shown rows, page and session
 * survive recreation through the saved-instance Bundle.
 */
package net.dalneza.cbe.android.form.rekap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.data.protocol.RequestLastUjian;
import net.dalneza.cbe.android.form.ujian.HasilUjianActivity;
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

public class RekapLastActivity extends AppCompatActivity {
    /**
     * Session restored from the launching Intent or the saved Bundle, and sent as JSON with every
     * request.
     */
    private AndroidSession _session;
    private TextView _tvPrev, _tvNext, _tvStatus;
    private LinearLayout _lyRekapLast;
    /**
     * JSON of the rows now on screen; it stays null until a non-empty page arrives and is saved so
     * recreation can redraw without a request.
     */
    private String _jsonRekap;
    /**
     * _page is the page on screen and moves only after a non-empty reply; _lastDataSize is the row
     * count of the latest page reply, 0 when it was empty; _idUjianSerta is the id from the last
     * tapped row, read again when its detail reply arrives.
     */
    private int _page = 1, _idUjianSerta, _lastDataSize = 0;
    /**
     * Direction of the latest page request, one of "init", "prev" or "next";
     * displayHasilUjian(String) uses it to move _page.
     */
    private String _lastOp = "init";
    /**
     * True while a request is pending; paging and row taps are ignored until a reply or an error
     * clears it.
     */
    private boolean _isLoading = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            initSetting();
            initComponent();

            // Only a fresh start fetches page 1; after recreation the saved JSON is redrawn
            // without a new request, unless no page was saved.
            if (savedInstanceState == null) {
                loadFromIntent();
                getDataHasilUjianLast(1);
            } else {
                loadFromSaveInstance(savedInstanceState);
            }

        } catch (Exception ex) {
            // Any failure during setup is reported to the user through ErrorHandler.Inform.
            ErrorHandler.Inform(this.getApplicationContext(), "RekapLast_onCreate", ex.getMessage(), ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // These keys must match those read in loadFromSaveInstance; _jsonRekap is still null
            // when no rows have arrived yet.
            String sesi = _session.toJson();
            outState.putString("session", sesi);
            outState.putString("rekap", _jsonRekap);
            outState.putString("lastop", _lastOp);
            outState.putInt("page", _page);
            outState.putInt("lastdatasize", _lastDataSize);

        } catch (Exception ex) {
            ErrorHandler.Log("RekapLast_onSaveInstanceState", ex.getMessage(), ex);
        }
    }

    /**
     * Restores what onSaveInstanceState wrote, so _page and _lastOp carry on paging from where
     * they were.
     */
    private void loadFromSaveInstance(Bundle savedInstanceState) {
        String sesi = savedInstanceState.getString("session");
        _session = AndroidSession.fromJson(sesi);
        _page = savedInstanceState.getInt("page");
        _lastDataSize = savedInstanceState.getInt("lastdatasize");
        _lastOp = savedInstanceState.getString("lastop");

        _jsonRekap = savedInstanceState.getString("rekap");
        // The saved page already names these rows, so only the rows are drawn again. With no rows
        // yet (none arrived, or the first page was empty) the page is asked for again.
        if (_jsonRekap != null)
            displayHasilUjian((List<List<String>>) new Gson().fromJson(_jsonRekap, new TypeToken<List<List<String>>>(){}.getType()));
        else
            getDataHasilUjianLast(_page);
    }

    /**
     * Runs before any request, because the server URL is built from AppPref.IpCbeServer.
     */
    private void initSetting() {
        DbManager.connect(getApplicationContext());
        AppPref.ReadPref(getApplicationContext());
    }

    /**
     * Binds the views that later calls write to, so it must run before any page is loaded; every
     * request writes to _tvStatus.
     */
    private void initComponent() {
        setContentView(R.layout.activity_rekap_last);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _tvPrev = (TextView) findViewById(R.id.tvRekapLastPrev);
        _tvPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPrev();
            }
        });

        _tvNext = (TextView) findViewById(R.id.tvRekapLastNext);
        _tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });

        _tvStatus = (TextView) findViewById(R.id.tvStatusUjianLast);
        _lyRekapLast = (LinearLayout) findViewById(R.id.lyRekapLast);

        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void loadFromIntent() {
        Intent intent = getIntent();
        String sesi = intent.getStringExtra("session");
        _session = AndroidSession.fromJson(sesi);
    }

    /**
     * Requests one page of ten rows asynchronously; the reply comes back through HttpListener as
     * op "lastujian". _page is not changed here, only when the reply has rows.
     */
    private void getDataHasilUjianLast(int page) {
        try {
            // Set before sending so that goPrev, goNext and row taps are ignored until the reply
            // comes.
            _isLoading = true;
            _tvStatus.setText("memuat ..");

            RequestLastUjian reqHasil = new RequestLastUjian();
            reqHasil.Page = page;
            reqHasil.NRowPerPage = 10;

            Gson gson = new Gson();
            String req = gson.toJson(reqHasil);

            String svrUrl = Const.getUrlCbeServer(AppPref.IpCbeServer);
            HttpManager http = new HttpManager(svrUrl, new HttpListener());
            // The first argument is the op name that HttpListener dispatches on.
            http.setData("lastujian", String.valueOf(AndroidState.RekapLastUjianInfo), "0", _session.toJson(), req);
            http.execute();

        } catch (Exception ex) {
            // If the request can't be started, the busy state is cleared so the user can try
            // again.
            _isLoading = false;
            _tvStatus.setText("");

            ErrorHandler.Log("RekapUjian.getDataHasilUjianLast()", ex.getMessage(), ex);
        }
    }

    /**
     * Handles a "detail" reply: status "1" opens the result screen, any other status shows
     * resp.Data as the error text, and a null parse result does nothing.
     */
    private void processDetail(String respon) {
        // Cleared before parsing so a bad reply never leaves taps blocked.
        _isLoading = false;
        _tvStatus.setText("");

        try {
            AndroidDataProtocol resp = AndroidDataProtocol.fromJson(respon);
            if (resp == null) return;

            if (resp.Status.equals("1")) {
                displayDetailUjian(resp.Data);

            } else
                ErrorHandler.Inform(this.getApplicationContext(), "RekapLast_processDetail:ERR", resp.Data, null);

        } catch (Exception ex) {
            ErrorHandler.Inform(this.getApplicationContext(), "RekapLast_processDetail", ex.getMessage(), ex);
        }
    }

    /**
     * A blank payload opens nothing.
     */
    private void displayDetailUjian(String json_ujian) {
        if (json_ujian.trim().length() == 0)
            return;

        final String INTENT_TAG = "RekapUjian";
        // The detail JSON is stored through IntentDataManager, and only the returned id travels in
        // the Intent, under "intentId".
        String intentId = IntentDataManager.save(INTENT_TAG, json_ujian);

        Intent intent = new Intent(this.getApplicationContext(), HasilUjianActivity.class);
        intent.putExtra("userId", _session.UserId);
        // _idUjianSerta was set by getDetailUjian when the row was tapped.
        intent.putExtra("idUjianSerta", _idUjianSerta);
        intent.putExtra("session", _session.toJson());
        intent.putExtra("viewToMainMenu", false);
        intent.putExtra("loadFromIntent", true);
        intent.putExtra("intentId", intentId);
        startActivity(intent);
    }

    /**
     * Handles a "lastujian" reply the same way processDetail handles a detail reply, but draws the
     * rows instead of opening a screen.
     */
    private void processDataUjian(String respon) {
        _isLoading = false;
        _tvStatus.setText("");

        try {
            AndroidDataProtocol resp = AndroidDataProtocol.fromJson(respon);
            if (resp == null) return;

            if (resp.Status.equals("1")) {
                displayHasilUjian(resp.Data);

            } else
                ErrorHandler.Inform(this.getApplicationContext(), "RekapLast_processDataUjian:ERR", resp.Data, null);

        } catch (Exception ex) {
            ErrorHandler.Inform(this.getApplicationContext(), "RekapLast_processDataUjian", ex.getMessage(), ex);
        }
    }

    /**
     * Parses the page as a list of string rows. Example: on page 3, a "next" reply with 10 rows is
     * drawn and _page becomes 4; an empty reply shows a toast, sets _lastDataSize to 0 and leaves
     * both _page and the grid as they were.
     */
    private void displayHasilUjian(String jsonText) {
        Gson gson = new Gson();
        Type type = new TypeToken<List<List<String>>>(){}.getType();
        List<List<String>> rows = gson.fromJson(jsonText, type);

        _lastDataSize = rows.size();

        if (_lastDataSize == 0) {
            Toast("Tidak ditemukan data ujian!");
            return;
        }

        _jsonRekap = jsonText;
        displayHasilUjian(rows);

        // _page follows the direction recorded by goPrev or goNext; the first load keeps "init",
        // so it stays on page 1.
        if (_lastOp.equals("prev"))
            _page -= 1;

        else if (_lastOp.equals("next"))
            _page += 1;
    }

    private void Toast(String msg) {
        android.widget.Toast.makeText(getApplicationContext(), msg, android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds the whole grid from rows. Each row needs at least seven strings: 0 number, 1 row
     * id, 2 title, 3 date, 4 value, 5 cell colour, 6 time.
     */
    private void displayHasilUjian(List<List<String>> rows) {
        final int COL_NO = 120, COL_NILAI = 200, COL_UJIAN = 720, COL_TANGGAL = 260;

        ColumnStyle cellHeaderStyle = new ColumnStyle();
        cellHeaderStyle.FontSize = 10;
        cellHeaderStyle.BgColor = "#DDDDDD";
        cellHeaderStyle.FgColor = "#000000";
        cellHeaderStyle.TextAlign = Gravity.CENTER;

        ColumnStyle cellStyle = new ColumnStyle();
        cellStyle.ColumnColorFromCell = true;

        // Columns appear as No, Hasil, Tanggal, Ujian, using the widths set above.
        DataGridLayout layout = new DataGridLayout(this);
        layout.addTextView(COL_NO, "No", cellHeaderStyle);
        layout.addTextView(COL_NILAI, "Hasil", cellStyle);
        layout.addTextView(COL_TANGGAL, "Tanggal");
        layout.addTextView(COL_UJIAN, "Ujian");

        DataGridTable table = new DataGridTable();
        for (int i = 0; i < rows.size(); i++) {
            List<String> cols = rows.get(i);

            String no = cols.get(0);
            String idUjianSerta = cols.get(1);
            String judul = cols.get(2);
            String nilai = cols.get(4);
            String tanggal = cols.get(3);
            String waktu = cols.get(6);
            String warna = cols.get(5);

            // Titles may hold <br> breaks, which are shown as real newlines in the cell.
            judul = judul.replace("<br>", "\n");

            CellStyle st = new CellStyle();
            // Each value cell takes its background colour from its own row.
            st.BgColor = warna;
            st.FgColor = "#FFFFFF";
            st.FontSize = 12;
            st.TextAlign = Gravity.CENTER;

            DataGridRow r = DataGridRow.newRow();
            r.addText(no);
            // The three right-hand cells carry the row id as their tag and open the detail on tap;
            // the number cell has no listener.
            r.addText(nilai, st, idUjianSerta, new CellClicked());
            r.addText(tanggal + "\n" + waktu, idUjianSerta, new CellClicked());
            r.addText(judul, idUjianSerta, new CellClicked());
            table.add(r);
        }

        // Clears the previous page before the new grid is shown.
        _lyRekapLast.removeAllViews();
        DataGridContainer container = new DataGridContainer(getApplicationContext(), _lyRekapLast);
        container.show(layout, table);
    }

    /**
     * Forwards a tap on a tagged cell to getDetailUjian.
     */
    private class CellClicked implements CellListener {
        @Override
        public void OnCellClick(CellTag tag) {
            getDetailUjian(tag);
        }
    }

    /**
     * Ignored while any request is pending. The tag must parse as an int; otherwise the error is
     * shown and nothing is sent.
     */
    private void getDetailUjian(CellTag tag) {
        if (_isLoading) return;

        try {
            String idUjianSerta = tag.Tag.toString();
            // Kept in a field because displayDetailUjian reads it when the reply arrives.
            _idUjianSerta = Integer.parseInt(idUjianSerta);

            getDetailUjian_Online();

        } catch (Exception ex) {
            ErrorHandler.Inform(this.getApplicationContext(), "RekapLast_cellClicked", ex.getMessage(), ex);
        }
    }

    private void Log(String tag, String msg) {
        Log.d("#CBE_RekapLast_"+tag, msg);
    }

    /**
     * Asks the server for one row's detail by id; the reply comes back to HttpListener as op
     * "detail".
     */
    private void getDetailUjian_Online() {
        try {
            _isLoading = true;
            _tvStatus.setText("memuat ..");

            RequestRekapData reqData = new RequestRekapData();
            reqData.IdUjianSerta = _idUjianSerta;

            String svrUrl = Const.getUrlCbeServer(AppPref.IpCbeServer);
            HttpManager http = new HttpManager(svrUrl, new HttpListener());
            http.setData("detail", String.valueOf(AndroidState.RekapDetail), "0", _session.toJson(), reqData.toJson());
            http.execute();

        } catch (Exception ex) {
            _isLoading = false;
            _tvStatus.setText("");

            ErrorHandler.Log("RekapLast.getDetailUjian_Online()", ex.getMessage(), ex);
        }
    }

    /**
     * Page 1 is the lowest page, so prev does nothing there.
     */
    private void goPrev() {
        if (_isLoading) return;

        if (_page == 1)
            return;

        // Recorded before the request so the reply knows which way to move _page.
        _lastOp = "prev";
        getDataHasilUjianLast(_page - 1);
    }

    private void goNext() {
        if (_isLoading) return;

        // After a "next" request came back empty, further next taps are ignored until another
        // direction is requested. For example, on page 3 with page 4 empty, next stays blocked
        // until prev is used.
        if (_lastOp.equals("next") && _lastDataSize == 0)
            return;

        _lastOp = "next";
        getDataHasilUjianLast(_page + 1);
    }

    /**
     * One listener serves both request kinds and tells them apart by the op name given to setData.
     */
    private class HttpListener implements HttpManagerListener {
        @Override
        public void OnResponse(String op, String respon) {
            if (op.equals("lastujian"))
                processDataUjian(respon);

            else if (op.equals("detail"))
                processDetail(respon);
        }

        @Override
        public void OnError(String op, String message, Exception ex) {
            // Clears the busy state and shows the error both in the status line and in a dialog.
            _isLoading = false;
            _tvStatus.setText(message);

            FailureMessageHandler.Dialog(RekapLastActivity.this, message);
        }
    }
}
