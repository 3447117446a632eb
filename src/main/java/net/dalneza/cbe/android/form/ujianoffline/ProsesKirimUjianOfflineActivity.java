/*
 * Uploads an exam stored offline in the local offlineujian table to the CBE server and, on
 * success, saves the result locally and opens the result screen. onCreate restores the session and
 * idUjianSerta from the intent or saved state, loadUjianData reads the stored exam JSON, and
 * startKirimUjianOffline starts a SendingProcess thread. That thread sends the request while
 * holding _monitor and then waits on it. HttpListener and processFinishUjian wake it with notify
 * after setting _isSuccess or incrementing _iSending, and it retries every 2.5 seconds until three
 * attempts fail. onDestroy sets _isForceStop and notifies, so a waiting thread returns without
 * retrying.
 */
package net.dalneza.cbe.android.form.ujianoffline;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.cbe.CountResultUjianData;
import net.dalneza.cbe.android.data.cbe.FinishUjianData;
import net.dalneza.cbe.android.data.cbe.UjianData;
import net.dalneza.cbe.android.data.common.EDate;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.form.ujian.FinishUjianFunc;
import net.dalneza.cbe.android.form.ujian.HasilUjianActivity;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.util.Box;
import net.dalneza.cbe.android.util.DbCursorReader;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.StringUtil;

public class ProsesKirimUjianOfflineActivity extends AppCompatActivity {
    /**
     * Backs the list view's adapter; status lines are appended here and the list is cleared at the
     * start of each send run.
     */
    ArrayList<String> _lsInfo = new ArrayList<>();
    ArrayAdapter<String> _adapter;
    private AndroidSession _session;
    private UjianData _ujianData;
    /**
     * Raw JSON exactly as stored in the database; this string, not a re-serialised _ujianData, is
     * what gets uploaded.
     */
    private String _ujianDataJson;
    /**
     * Value of SQLite length(ujiandata); it decides between single and chunked reading and is
     * shown as the upload size.
     */
    private long _ujianDataLen;
    private int _idUjianSerta;
    private int _idPelajaran;
    private String _ujianTitle;
    /**
     * True while a sending thread is active; both buttons and startKirimUjianOffline do nothing
     * while it is set.
     */
    private boolean _isSending;
    private boolean _isSuccess;
    /**
     * Number of failed attempts in the current run, incremented by every failure path before it
     * notifies _monitor.
     */
    private int _iSending;
    /**
     * Wait/notify handshake between the sending thread and the reply callbacks; every reply path
     * must notify it or the sender waits forever.
     */
    private final Object _monitor = new Object();
    private boolean _isForceStop = false;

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

        try {
            initSetting();
            initComponent();

            // A null bundle means a fresh launch, so values come from the intent extras; otherwise
            // they come from the keys written in onSaveInstanceState.
            if (savedInstanceState == null)
                loadFromIntent();
            else
                loadFromSavedState(savedInstanceState);

            // Sending starts automatically only when the data loaded; a load failure has already
            // been reported by loadUjianData.
            if (loadUjianData()) {
                showUjianInfo();
                startKirimUjianOffline();
            }
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "ProsesKirimUjianOffline_onCreate", e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the force-stop flag and wakes the sending thread so it returns instead of waiting
        // or retrying after the activity is gone.
        stopKirimUjianOffline();
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // Only the session and idUjianSerta are kept; everything else is reloaded from the
            // database in onCreate.
            outState.putString("session", _session.toJson());
            outState.putInt("idUjianSerta", _idUjianSerta);
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "ProsesKirimUjianOffline_onSaveInstanceState", e.getMessage(), e);
        }
    }

    private void initSetting() {
        DbManager.connect(getApplicationContext());
        AppPref.ReadPref(getApplicationContext());
    }

    private void initComponent() {
        setContentView(R.layout.activity_proses_kirim_ujian_offline);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keeps the screen on while the upload and its retries run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _adapter = new ArrayAdapter<String>(this, R.layout.listview_style, _lsInfo);
        ListView lvInfo = (ListView) findViewById(R.id.lvProsesKirimUjianOfflineInfoList);
        lvInfo.setAdapter(_adapter);

        Button btMainMenu = (Button) findViewById(R.id.btProsesKirimUjianOfflineMainMenu);
        btMainMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btDownloadMenuUtama_Clicked();
            }
        });

        Button btStart = (Button) findViewById(R.id.btProsesKirimUjianOfflineStart);
        btStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btKirim_Clicked();
            }
        });
    }

    private void btKirim_Clicked() {
        if (_isSending)
            return;

        try {
            startKirimUjianOffline();
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "ProsesKirimUjianOffline_btKirim_Clicked()", e.getMessage(), e);
        }
    }

    private void btDownloadMenuUtama_Clicked() {
        if (_isSending)
            return;

        try {
            Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
            intent.putExtra("session", _session.toJson());
            startActivity(intent);
            finish();
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "ProsesKirimUjianOffline_btDownloadMenuUtama_Clicked()", e.getMessage(), e);
        }
    }

    private void loadFromIntent() {
        _session = AndroidSession.fromJson(getIntent().getStringExtra("session"));
        // A missing extra gives 0, which then matches no offlineujian row.
        _idUjianSerta = getIntent().getIntExtra("idUjianSerta", 0);
    }

    private void loadFromSavedState(Bundle savedInstanceState) {
        _session = AndroidSession.fromJson(savedInstanceState.getString("session"));
        _idUjianSerta = savedInstanceState.getInt("idUjianSerta", 0);
    }

    private boolean loadUjianData() {
        try {
            String sql;
            Cursor cur;
            DbCursorReader cr;

            // Argument order matches the userid, idujianserta, dbid placeholders; the same array
            // is reused by every query below.
            String[] args = new String[] {
                    String.valueOf(_session.UserId), String.valueOf(_idUjianSerta), String.valueOf(_session.Info)
            };

            _ujianDataLen = 0;
            // The first query fetches only metadata and the column length, so the possibly large
            // ujiandata is not pulled through a cursor yet.
            sql = "SELECT judul, idpelajaran, length(ujiandata) as datalen FROM offlineujian WHERE userid = ? AND idujianserta = ? AND dbid = ?";
            SQLiteDatabase db = DbManager.getConnection();
            cur = db.rawQuery(sql, args);
            cr = new DbCursorReader(cur);
            if (cr.moveToFirst()) {
                _ujianTitle = cr.getString("judul");
                _idPelajaran = cr.getInt("idpelajaran");
                // If no row matches, _ujianDataLen stays 0 and the title stays unset; the
                // small-data path then also finds no row and _ujianDataJson stays null.
                _ujianDataLen = cr.getInt("datalen");
            }
            cr.close();

            // Data under 1048576 (1 MB) is read in one query; anything larger goes through the
            // chunked loop below.
            if (_ujianDataLen < 1048576) {
                sql = "SELECT ujiandata FROM offlineujian WHERE userid = ? AND idujianserta = ? AND dbid = ?";
                cur = db.rawQuery(sql, args);
                cr = new DbCursorReader(cur);
                if (cr.moveToFirst()) {
                    _ujianDataJson = cr.getString("ujiandata");
                    _ujianData = UjianData.fromJson(_ujianDataJson);
                }
                cr.close();
            } else {
                // large data is read in chunks of 1 MB
                StringBuilder ujianData = new StringBuilder();
                // SUBSTR is 1-based, so i starts at 1 and advances by 1048576; for a length of
                // 2500000 the reads start at 1, 1048577 and 2097153, and the last returns the
                // remaining 402848 characters.
                for (int i = 1; i <= _ujianDataLen; ) {
                    sql = String.format("SELECT SUBSTR(ujiandata, '%d', '%d') AS subdata FROM offlineujian WHERE userid = ? AND idujianserta = ? AND dbid = ?",
                            i, 1048576);
                    cur = db.rawQuery(sql, args);
                    cr = new DbCursorReader(cur);
                    if (cr.moveToFirst()) {
                        String subData = cr.getString("subdata");
                        i += 1048576;
                        ujianData.append(subData);
                    }
                    cr.close();
                }

                // Chunks are joined in order and parsed once, so the large path yields the same
                // JSON string as the single read.
                _ujianDataJson = ujianData.toString();
                _ujianData = UjianData.fromJson(_ujianDataJson);
            }

            // Returns true even when no row was found; only an exception gives false.
            return true;
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "PRocessKirimUjianOffline.loadUjianData()", e.getMessage(), e);
            return false;
        }
    }

    private void kirimUjianOfflineToServer() {
        FinishUjianData finishUjianData = new FinishUjianData();
        finishUjianData.IdUjianSerta = _idUjianSerta;
        finishUjianData.UjianData = _ujianDataJson;

        HttpManager httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
        // The reply or failure arrives through HttpListener, which must notify _monitor for the
        // waiting sending thread to continue.
        httpManager.setData("finishujian", String.valueOf(AndroidState.SubmitUjianOffline), "0", _session.toJson(), finishUjianData.toJson());
        httpManager.execute();
    }

    private void showUjianInfo() {
        TextView tvUjianInfo = (TextView) findViewById(R.id.tvProsesKirimUjianOfflineUjianName);
        tvUjianInfo.setText("Ujian: " + _ujianTitle);
    }

    private void startKirimUjianOffline() {
        if (_isSending)
            return;

        // Clears the log from any earlier run before a manual retry.
        _lsInfo.clear();
        _adapter.notifyDataSetChanged();

        try {
            // Reset so that a stop from an earlier run does not abort this one.
            _isForceStop = false;
            // Set on the calling thread before the thread starts, so a quick second click cannot
            // start a second sending thread.
            _isSending = true;
            Thread sendingThread = new Thread(new SendingProcess());
            sendingThread.start();
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "ProsesKirimUjianOffline_startKirimUjianOffline", e.getMessage(), e);
        }
    }

    private void stopKirimUjianOffline() {
        if (!_isSending)
            return;

        try {
            // Both flags are set before notify, so the woken thread sees _isForceStop and returns.
            _isSending = false;
            _isForceStop = true;

            synchronized (_monitor) {
                _monitor.notify();
            }
        } catch (Exception e) {
            ErrorHandler.Log("ProsesKirimUjianOffline_stopKirimUjianOffline", e.getMessage(), e);
        }
    }

    private void processFinishUjian(String data) {
        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(data);
            // An unparsable reply counts as a failed attempt: count it and wake the sender so it
            // can retry.
            if (protocol == null) {
                showStatusInfo("");
                _iSending++;
                synchronized (_monitor) {
                    _monitor.notify();
                }
                return;
            }

            // Status "1" means the server accepted the submission; _isSuccess is set before notify
            // so the woken sender breaks out of its loop.
            if (protocol.Status.equals("1")) {
                _isSuccess = true;
                synchronized (_monitor) {
                    _monitor.notify();
                }

                CountResultUjianData ujianData = CountResultUjianData.fromJson(protocol.Data);
                // After success, the exam's soal rows are made visible and its offline rows and
                // answers are deleted, so the same exam is not offered for upload again.
                UjianOfflineFunc.SetVisibleSoalUjianOffline(_session.Info, _session.UserId, _idUjianSerta);
                UjianOfflineFunc.DeleteOfflineUjian(_session.Info, _session.UserId, _idUjianSerta);

                String submitDate = EDate.currentDateTime().toDateTimeString();
                String userId = _session.UserId, dbId = _session.Info;
                // Stores the result locally from the server's counts in protocol.Data together
                // with the parsed exam.
                FinishUjianFunc.saveHasilUjian(getApplicationContext(), dbId, userId, submitDate, ujianData, _ujianData);

                Intent intent = new Intent(getApplicationContext(), HasilUjianActivity.class);
                intent.putExtra("userId", _session.UserId);
                intent.putExtra("idUjianSerta", _idUjianSerta);
                intent.putExtra("idPelajaran", _idPelajaran);
                intent.putExtra("session", _session.toJson());
                intent.putExtra("viewToMainMenu", true);
                intent.putExtra("loadFromIntent", false);
                intent.putExtra("intentId", "");
                startActivity(intent);
                // Finishing this activity stops it from reappearing under the result screen.
                finish();
            } else {
                // Any other status is a failed attempt; the server's message in protocol.Data is
                // passed to the error handler.
                showStatusInfo("");
                _iSending++;
                synchronized (_monitor) {
                    _monitor.notify();
                }
                ErrorHandler.Inform(getApplicationContext(), "ProsesKirimUjianOffline_processFinishUjian:ERR", protocol.Data, null);
            }
        } catch (Exception e) {
            // An exception while handling the reply also counts as a failed attempt, so the sender
            // is never left waiting.
            showStatusInfo("");
            _iSending++;
            synchronized (_monitor) {
                _monitor.notify();
            }
            ErrorHandler.Inform(getApplicationContext(), "ProsesKirimUjianOffline_processFinishUjian", e.getMessage(), e);
        }
    }

    /**
     * Touches the adapter, so it must run on the UI thread; background code calls
     * showStatusInfoFromThread instead.
     */
    private void showStatusInfo(final String status) {
        _lsInfo.add(status);
        _adapter.notifyDataSetChanged();
    }

    private void showStatusInfoFromThread(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showStatusInfo(status);
            }
        });
    }

    private void showFailureDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String message = "Maaf, koneksi ke Server mengalami gangguan, karena:\n";
                    message += "- Server atau Jaringan sekolah sedang sibuk.\n";
                    message += "- Kualitas sinyal kurang baik.\n";
                    message += "- Kendala di Server atau Jaringan sekolah.\n\n";
                    message += "Mohon tunggu beberapa saat lagi atau hubungi Administrator sekolah untuk informasi selanjutnya.\n\n";
                    // Exceptions are swallowed, so a failure to show the dialog does not disturb
                    // the ending of the sending thread.
                    Box.Information(ProsesKirimUjianOfflineActivity.this, message);
                } catch (Exception e) {
                }
            }
        });
    }

    private class SendingProcess implements Runnable {
        @Override
        public void run() {
            try {
                String ujianSize = StringUtil.humanReadableByteCount(_ujianDataLen, true);
                showStatusInfoFromThread("Mengirim jawaban ujian ke CBE Server (" + ujianSize + ") .. ");

                _isSending = true;
                _isSuccess = false;
                _iSending = 0;
                // With maxSending 3, the loop ends once three attempts have failed.
                int maxSending = 3;

                while (true) {
                    try {
                        // Sent while holding the monitor, so a reply cannot notify before the wait.
                        synchronized (_monitor) {
                            kirimUjianOfflineToServer();
                            _monitor.wait();
                        }

                        // On force stop the thread returns without posting a status;
                        // stopKirimUjianOffline has already cleared _isSending.
                        if (_isForceStop)
                            return;
                    } catch (InterruptedException e) {
                        // do nothing
                    }

                    if (_isSuccess) {
                        _iSending = 4;
                        break;
                    }

                    // Trace: the first failure sets _iSending to 1, sleeps 2.5 s and sends again;
                    // the third failure makes it 3, and after the sleep 3 >= 3 ends the loop, so
                    // at most three requests are made.
                    Thread.sleep(2500);

                    if (_iSending >= maxSending)
                        break;
                }

                // Cleared before the final status is posted, so the buttons work again for a
                // manual retry or leaving.
                _isSending = false;
                if (_isSuccess)
                    showStatusInfoFromThread("-- BERHASIL --");
                else {
                    showStatusInfoFromThread("-- GAGAL --");
                    showFailureDialog();
                }
            } catch (Exception e) {
                // Any unexpected error ends the run with the flag cleared so the user can retry.
                _isSending = false;
                showStatusInfoFromThread("ERROR: " + e.getMessage());
                ErrorHandler.Inform(getApplicationContext(), "ProsesKirimUjianOffline_SendingProcess", e.getMessage(), e);
            }
        }
    }

    private class HttpListener implements HttpManagerListener {
        @Override
        public void OnResponse(String tag, String data) {
            processFinishUjian(data);
        }

        @Override
        public void OnError(String tag, String error, Exception ex) {
            try {
                showStatusInfoFromThread("GAGAL MENGIRIM JAWABAN UJIAN .. " + error);
                // Counted before notify, so the count is current when the sending thread wakes and
                // checks it.
                _iSending++;

                synchronized (_monitor) {
                    _monitor.notify();
                }
            } catch (Exception e) {
                ErrorHandler.Log("ProsesKirimUjianOffline_onHttpError", e.getMessage(), e);
            }
        }
    }
}
