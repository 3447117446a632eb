/*
 * Downloads every soal of one ujian into the local SQLite soal table and then sends a download
 * confirmation to the server, recording both outcomes in offlineujian. onCreate connects the
 * database, restores the session and ujian id, and reads the stored ujian JSON. It then works out
 * which soal are missing locally and starts a background DownloadProcess. That worker sends one
 * HTTP request at a time and blocks on _monitor until HttpListener's response or error path
 * notifies it; those paths update _iDownload, _nError and the success flags the worker reads next.
 * Progress lines are posted to the UI thread into _lsInfo.
 */
package net.dalneza.cbe.android.form.pilihujian;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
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
import net.dalneza.cbe.android.data.cbe.LoadSoalData;
import net.dalneza.cbe.android.data.cbe.UjianData;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.data.protocol.RequestSoalData;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.util.Box;
import net.dalneza.cbe.android.util.DbCursorReader;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.ImageUtil;
import net.dalneza.cbe.android.util.Md5Util;

public class DownloadUjianOfflineActivity extends AppCompatActivity
{
    /**
     * Restored from JSON; its UserId and Info values key every soal and offlineujian query, with
     * Info stored in the dbid column.
     */
    private AndroidSession _session;
    private int _idUjianSerta;

    private UjianData _ujianData = null;
    private ArrayList<DownloadSoalInfo> _lsDownloadSoal;
    /**
     * Backing list of the progress ListView; showDownloadInfo appends to it and notifies _adapter,
     * so changes go through the UI thread.
     */
    ArrayList<String> _lsInfo = new ArrayList<String>();

    /**
     * Compiled once in initStatement, reused for every saved soal, and closed in onDestroy.
     */
    private SQLiteStatement _insSoal;

    private boolean _isDownloading = false;
    ArrayAdapter<String> _adapter;
    /**
     * True once every soal of the ujian exists locally; together with _isSuccessConfirmDownload it
     * decides which phases the worker still runs, and it is written to
     * offlineujian.downloadstatus.
     */
    private boolean _isSuccessDownloadAllSoal = false;
    private boolean _isSuccessConfirmDownload = false;
    /**
     * Lock the worker waits on after each request; the response handlers, the error handler and
     * stopDownloadSoal all notify it.
     */
    private final Object _monitor = new Object();
    /**
     * Counts soal saved in the current run and doubles as the index of the next one to request, so
     * a failed soal is requested again at the same index.
     */
    private int _iDownload = 0;
    /**
     * Failures since the last success; the worker gives up when it reaches 3, and any success
     * resets it to 0.
     */
    private int _nError = 0;
    /**
     * Position of the soal being fetched, used only in progress messages.
     */
    private int _currNoSoal = 0;
    /**
     * Set by stopDownloadSoal so the woken worker returns instead of sending the next request.
     */
    private boolean _isForceStop = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes to onBackPressed, which is empty here, so the arrow does not
        // leave the screen.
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

        // Order matters: DbManager must be connected before the insert statement is compiled, and
        // the session and ujian id must be loaded before any query uses them.
        try
        {
            initPreferences();
            initComponent();
            initStatement();

            loadIntent(savedInstanceState);

            loadUjianData();
            showUjianInfo();

            initDownloadSoal();
            startDownloadSoal();
        }
        catch(Exception e)
        {
            ErrorHandler.Inform(getApplicationContext(), "DownloadUjianOffline_onCreate", e.getMessage(), e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        try
        {
            // Saved so loadIntent can rebuild the session and ujian id when the activity is
            // recreated.
            outState.putString("session", _session.toJson());
            outState.putInt("idUjianSerta", _idUjianSerta);
        }
        catch(Exception e)
        {
            ErrorHandler.Inform(getApplicationContext(), "DownloadUjianOffline_onSaveInstanceState", e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops and wakes the worker before the insert statement it uses is closed.
        stopDownloadSoal();
        if(_insSoal != null)
            _insSoal.close();
    }

    //region INIT
    private void initStatement()
    {
        SQLiteDatabase db = DbManager.getConnection();

        // visible is always inserted as 0; the 24 placeholders are bound in column order in
        // saveSoalToDb.
        _insSoal = db.compileStatement(
                 "INSERT INTO soal (userid, idsoal, idujianserta, jenis, bobot, jenisessay, departemen, "
                +" idpelajaran, pelajaran, idtingkat, tingkat, idsemester, semester, idkategori, kategori, "
                +" idindikator, indikator, idtema, tema, njawaban, soal, soalthumb, penjelasan, dbid, visible) "
                +" VALUES (?,?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,0)");
    }

    /**
     * Builds the list of soal still missing locally. For each id in LsSoalUjian it counts soal
     * rows with the same user, idsoal, idujianserta and dbid, and only a count of 0 is queued,
     * numbered by its 1-based position. Example: ids [10, 20, 30] with 20 already stored queue
     * (1,10) and (3,30).
     */
    private void initDownloadSoal()
    {
        if(_ujianData == null)
            return;

        _lsDownloadSoal = new ArrayList<DownloadSoalInfo>();

        int n = _ujianData.LsSoalUjian.size();
        int idUjianSerta = _ujianData.Info.IdUjianSerta;
        for(int i=0; i < n; i++)
        {
            int idSoal = _ujianData.LsSoalUjian.get(i);
            String sql = "SELECT COUNT(*) FROM soal WHERE userid = ? AND idsoal = ? AND idujianserta = ? AND dbid = ?";
            int count = (int) DatabaseUtils.longForQuery(DbManager.getConnection(), sql,
                    new String[] { _session.UserId, String.valueOf(idSoal), String.valueOf(idUjianSerta), _session.Info });
            if(count == 0)
                _lsDownloadSoal.add(new DownloadSoalInfo(i+1, idSoal));
        }

        if(_lsDownloadSoal.size() > 0)
        {
            _isSuccessDownloadAllSoal = false;
            _isSuccessConfirmDownload = false;
        }
        else
        {
            // With nothing missing only the confirmation can remain, so its status is read from
            // offlineujian; when no row exists it stays false.
            _isSuccessDownloadAllSoal = true;
            _isSuccessConfirmDownload = false;

            // check if offlineujian already confirmed
            String sql = "SELECT confirmstatus FROM offlineujian WHERE userid = ? AND idujianserta = ? AND dbid = ?";

            Cursor cursor = DbManager.getConnection().rawQuery(sql,
                    new String[] { _session.UserId, String.valueOf(idUjianSerta), _session.Info });
            DbCursorReader reader = new DbCursorReader(cursor);
            if(reader.moveToFirst())
            {
                _isSuccessConfirmDownload = (reader.getInt("confirmstatus") == 1);
            }
            reader.close();
        }
    }
    //endregion

    private void startDownloadSoal()
    {
        if(_ujianData == null)
            return;

        if(_isDownloading)
            return;

        // Each run starts with an empty progress log.
        _lsInfo.clear();
        _adapter.notifyDataSetChanged();

        // Both phases already done: no thread is started and _isDownloading stays false.
        if(_isSuccessDownloadAllSoal && _isSuccessConfirmDownload)
        {
            showDownloadInfo("Semua soal sudah di download ... ");
            return;
        }

        try
        {
            // Set before the thread starts so repeated calls and button clicks return early.
            _isDownloading = true;
            _isForceStop = false;
            new Thread(new DownloadProcess()).start();
        }
        catch (Exception e)
        {
            ErrorHandler.Log("DownloadUjianOfflineAct_startDownloadSoal", e.getMessage(), e);
        }
    }

    private void stopDownloadSoal()
    {
        if(!_isDownloading)
            return;

        try
        {
            _isDownloading = false;
            // The notify wakes a worker blocked in wait; it sees _isForceStop and returns without
            // updating offlineujian.
            _isForceStop = true;
            synchronized(_monitor)
            {
                _monitor.notify();
            }
        }
        catch(Exception e)
        {
            ErrorHandler.Log("DownloadUjianOfflineAct_stopDownloadSoal", e.getMessage(), e);
        }
    }

    private void updateOfflineUjian()
    {
        try
        {
            // Writes both flags as 1 or 0 for this user, ujian and dbid; it only changes an
            // existing row.
            String sql = "UPDATE offlineujian SET downloadstatus = ?, confirmstatus = ? WHERE userid = ? AND idujianserta = ? AND dbid = ?";
            DbManager.getConnection().execSQL(sql, new Object[] {
                    _isSuccessDownloadAllSoal ? 1 : 0, _isSuccessConfirmDownload ? 1 : 0,
                    _session.UserId, String.valueOf(_idUjianSerta), _session.Info });
        }
        catch(Exception e)
        {
            ErrorHandler.Inform(getApplicationContext(), "DownloadUjianOffline_updateDownloadStatus()", e.getMessage(), e);
        }
    }

    private void confirmDownloadSoal()
    {
        RequestSoalData pData = new RequestSoalData();
        pData.IdUjianSerta = _ujianData.Info.IdUjianSerta;

        String url = Const.getUrlCbeServer(AppPref.IpCbeServer);
        HttpManager http = new HttpManager(url, new HttpListener());
        // The "confirmdownload" tag routes the reply to processConfirmDownload.
        http.setData("confirmdownload", String.valueOf(AndroidState.ConfirmDownload), "0",
                _session.toJson(), pData.toJson());
        http.execute();
    }

    private void downloadSoal(DownloadSoalInfo downloadSoalInfo)
    {
        // Recorded before sending so the response handlers can name the soal in their messages.
        _currNoSoal = downloadSoalInfo.NoSoal;

        RequestSoalData pData = new RequestSoalData();
        pData.IdUjianSerta = _ujianData.Info.IdUjianSerta;
        pData.IdSoal = downloadSoalInfo.IdSoal;

        String url = Const.getUrlCbeServer(AppPref.IpCbeServer);
        HttpManager http = new HttpManager(url, new HttpListener());
        // The "downloadsoal" tag routes the reply to processDownloadSoal.
        http.setData("downloadsoal", String.valueOf(AndroidState.RequestSoal), "0",
                _session.toJson(), pData.toJson());
        http.execute();
    }

    private class HttpListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String tag, String response)
        {
            // Dispatches on the tag passed to setData; each handler ends by notifying the waiting
            // worker.
            if(tag.equals("downloadsoal"))
            {
                processDownloadSoal(response);
            }
            else if(tag.equals("confirmdownload"))
                processConfirmDownload(response);
        }

        @Override
        public void OnError(String tag, String error, Exception ex)
        {
            try
            {
                if(tag.equals("downloadsoal"))
                    showDownloadInfoFromThread("GAGAL DOWNLOAD SOAL NO " + _currNoSoal + " .. " + error);
                else if(tag.equals("confirmdownload"))
                    showDownloadInfoFromThread("GAGAL KIRIM KONFIRMASI DOWNLOAD .. " + error);
                // A transport error counts toward the three-failure limit just like a bad reply.
                _nError++;
                synchronized(_monitor)
                {
                    _monitor.notify();
                }
            }
            catch(Exception e)
            {
                ErrorHandler.Log("DownloadUjianOffline_HttpListener_OnError", e.getMessage(), e);
            }
        }
    }

    /**
     * Touches the adapter, so it runs on the UI thread; background code calls
     * showDownloadInfoFromThread instead.
     */
    private void showDownloadInfo(String info)
    {
        _lsInfo.add(info);
        _adapter.notifyDataSetChanged();
    }

    private void showFailureDialog()
    {
        try
        {
            String info = "Maaf, koneksi ke Server mengalami gangguan, karena:\n" +
                    "- Server atau Jaringan sekolah sedang sibuk.\n";
            info = info + "- Kualitas sinyal kurang baik.\n";
            info = info + "- Kendala di Server atau Jaringan sekolah.\n\n";
            info = info + "Mohon tunggu beberapa saat lagi atau hubungi Administrator sekolah untuk informasi selanjutnya."
                    + "\n\n";
            Box.Information(this, info);
        }
        catch(Exception e)
        {

        }
    }

    private void showDownloadInfoFromThread(final String info)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDownloadInfo(info);
            }
        });
    }

    private void showUjianInfo()
    {
        if(_ujianData == null)
            return;

        TextView tvData = (TextView)findViewById(R.id.tvDownloadUjianName);
        tvData.setText("Ujian: " + _ujianData.Info.Judul);
    }

    private void loadUjianData()
    {
        String sql = "SELECT ujiandata FROM offlineujian WHERE userid = ? AND idujianserta = ? AND dbid = ?";

        Cursor cursor = DbManager.getConnection().rawQuery(sql,
                new String[] { _session.UserId, String.valueOf(_idUjianSerta), _session.Info });
        DbCursorReader reader = new DbCursorReader(cursor);
        if(reader.moveToFirst())
        {
            _ujianData = UjianData.fromJson(reader.getString("ujiandata"));
        }
        reader.close();
    }

    private void processConfirmDownload(String data)
    {
        try
        {
            AndroidDataProtocol apData = AndroidDataProtocol.fromJson(data);
            if (apData == null)
                throw new Exception(data);

            // Status "1" means the server accepted the confirmation; the worker's confirm loop
            // then ends.
            if (apData.Status.equals("1"))
            {
                _isSuccessConfirmDownload = true;
                _nError = 0;
            }
            else
            {
                _nError++;
                showDownloadInfoFromThread("GAGAL KIRIM KONFIRMASI DOWNLOAD .. ");
                ErrorHandler.Log("processConfirmDownload_ResponseError", apData.Data, null);
            }
        }
        catch(Exception e)
        {
            _nError++;
            showDownloadInfoFromThread("GAGAL KIRIM KONFIRMASI DOWNLOAD .. " + e.getMessage());
            ErrorHandler.Log("processConfirmDownload_Exception", e.getMessage(), e);
            ErrorHandler.Log("processConfirmDownload_Exception", data, null);
        }
        finally
        {
            synchronized(_monitor)
            {
                _monitor.notify();
            }
        }
    }

    private void processDownloadSoal(String data)
    {
        try
        {
            AndroidDataProtocol apData = AndroidDataProtocol.fromJson(data);
            // An unreadable reply counts as a failure in the catch, and the finally block still
            // wakes the worker.
            if(apData == null)
                throw new Exception(data);

            // The payload is accepted only if the MD5 hash of Data equals the Checksum sent with
            // it; a mismatch counts as a failure and the same soal is requested again.
            String cs = Md5Util.Hash(apData.Data);
            if(apData.Checksum.equals(cs))
            {
                if (apData.Status.equals("1"))
                {
                    boolean isSuccess = saveSoalToDb(_session.UserId, _ujianData.Info.IdUjianSerta, apData.Data);
                    if (isSuccess)
                    {
                        showDownloadInfoFromThread("Berhasil download soal no " + _currNoSoal);
                        // Advancing _iDownload moves the worker to the next soal; every failure
                        // branch leaves it unchanged.
                        _iDownload++;
                        _nError = 0;
                    }
                    else
                    {
                        _nError++;
                        showDownloadInfoFromThread("Gagal menyimpan soal no " + _currNoSoal);
                        showDownloadInfoFromThread("Download ulang soal no " + _currNoSoal);
                    }
                }
                else
                {
                    _nError++;
                    showDownloadInfoFromThread("GAGAL DOWNLOAD SOAL NO " + _currNoSoal + " .. " + apData.Data);
                    ErrorHandler.Log("processDownloadSoal_ResponseError", apData.Data, null);
                }
            }
            else
            {
                _nError++;
                showDownloadInfoFromThread("Gagal download soal no " + _currNoSoal + " .. CHECKSUM FAILED");
                showDownloadInfoFromThread("Download ulang soal no " + _currNoSoal);
            }
        }
        catch(Exception e)
        {
            _nError++;
            showDownloadInfoFromThread("GAGAL DOWNLOAD SOAL NO " + _currNoSoal + " .. " + e.getMessage());
            ErrorHandler.Log("downloadSoal_OnResponse:ERROR", e.getMessage(), e);
            ErrorHandler.Log("downloadSoal_OnResponse:ERROR", data, null);
        }
        finally
        {
            synchronized(_monitor)
            {
                _monitor.notify();
            }
        }
    }

    /**
     * Decodes one soal JSON and stores it, replacing any row with the same user, idsoal,
     * idujianserta and dbid. Exceptions from parsing or SQL propagate to processDownloadSoal's
     * catch, where they count as a failure; otherwise it returns true after the insert.
     */
    public boolean saveSoalToDb(String userId, int idUjianSerta, String soalJson)
    {
        LoadSoalData soalData = LoadSoalData.fromJson(soalJson);

        byte[] soal = ImageUtil.base64Decode(soalData.Soal);
        byte[] soalThumb = ImageUtil.base64Decode(soalData.SoalThumb);
        byte[] penjelasan = ImageUtil.base64Decode(soalData.Penjelasan);

        // When decoding yields null, the bytes of a 2x2 blank bitmap are stored so every blob
        // column gets a value.
        if(soal == null)
            soal = ImageUtil.toByteArray(ImageUtil.createBlankBitmap(2, 2));

        if(soalThumb == null)
            soalThumb = ImageUtil.toByteArray(ImageUtil.createBlankBitmap(2, 2));

        if(penjelasan == null)
            penjelasan = ImageUtil.toByteArray(ImageUtil.createBlankBitmap(2, 2));

        // Deleting first means a re-downloaded soal replaces its row instead of adding a second
        // one.
        String sql = "DELETE FROM soal WHERE userid = ? AND idsoal = ? AND idujianserta = ? AND dbid = ?";
        DbManager.getConnection().execSQL(sql, new Object[] {
                userId, String.valueOf(soalData.IdSoal), String.valueOf(idUjianSerta), _session.Info });

        _insSoal.bindString(1, userId);
        _insSoal.bindLong(2, soalData.IdSoal);
        _insSoal.bindLong(3, idUjianSerta);
        _insSoal.bindLong(4, soalData.Jenis);
        _insSoal.bindLong(5, soalData.Bobot);
        _insSoal.bindLong(6, soalData.JenisEssay);
        _insSoal.bindString(7, soalData.Departemen);
        _insSoal.bindLong(8, soalData.IdPelajaran);
        _insSoal.bindString(9, soalData.Pelajaran);
        _insSoal.bindLong(10, soalData.IdTingkat);
        _insSoal.bindString(11, soalData.Tingkat);
        _insSoal.bindLong(12, soalData.IdSemester);
        _insSoal.bindString(13, soalData.Semester);
        _insSoal.bindLong(14, soalData.IdKategori);
        _insSoal.bindString(15, soalData.Kategori);
        _insSoal.bindLong(16, soalData.IdIndikator);
        _insSoal.bindString(17, soalData.Indikator);
        _insSoal.bindLong(18, soalData.IdTema);
        _insSoal.bindString(19, soalData.Tema);
        _insSoal.bindLong(20, soalData.NJawaban);
        _insSoal.bindBlob(21, soal);
        _insSoal.bindBlob(22, soalThumb);
        _insSoal.bindBlob(23, penjelasan);
        // dbid comes from the session, matching the key used by every other query here.
        _insSoal.bindString(24, _session.Info);

        _insSoal.executeInsert();

        return true;
    }

    /**
     * NoSoal is the 1-based position in the ujian; IdSoal is the id sent to the server.
     */
    private class DownloadSoalInfo
    {
        int NoSoal;
        public int IdSoal;

        DownloadSoalInfo(int noSoal, int idSoal)
        {
            NoSoal = noSoal;
            IdSoal = idSoal;
        }
    }

    private class DownloadProcess implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // Phase one runs only when soal were missing; otherwise the worker goes straight
                // to confirmation.
                if(!_isSuccessDownloadAllSoal)
                {
                    _nError = 0;
                    _iDownload = 0;
                    int n = _lsDownloadSoal.size();

                    showDownloadInfoFromThread("Mulai download " + n + " soal ..");

                    do
                    {
                        try
                        {
                            // Sent while holding the monitor, so a reply cannot notify before the wait.
                            synchronized (_monitor)
                            {
                                downloadSoal(_lsDownloadSoal.get(_iDownload));
                                _monitor.wait();
                            }

                            if (_isForceStop)
                                return;

                            // Pause between requests, skipped when a stop was requested.
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    } while (_nError < 3 && _iDownload < n);

                    // Three failures in a row end the run: downloadstatus is written as 0, the
                    // failure dialog appears and confirmation is skipped. Example: fail, fail,
                    // success, fail keeps going because the success reset _nError; fail, fail,
                    // fail stops.
                    if (_nError >= 3)
                    {
                        // update offlineujian table (set download status = 0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                updateOfflineUjian();
                                showDownloadInfo("-- GAGAL --");
                                showFailureDialog();
                            }
                        });
                        // Cleared so the start and menu buttons respond again.
                        _isDownloading = false;
                        return;
                    }

                    // Set before the UI update so updateOfflineUjian writes downloadstatus 1.
                    _isSuccessDownloadAllSoal = true;

                    // update offlineujian table (set download status = 1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            updateOfflineUjian();
                        }
                    });
                }

                if (!_isSuccessConfirmDownload)
                {
                    // Confirmation gets its own budget of three failures.
                    _nError = 0;
                    showDownloadInfoFromThread("Menyelesaikan download ..");
                    do
                    {
                        try
                        {
                            // Sent while holding the monitor, so a reply cannot notify before the wait.
                            synchronized (_monitor)
                            {
                                confirmDownloadSoal();
                                _monitor.wait();
                            }

                            if (_isForceStop)
                                return;

                            Thread.sleep(2000); // wait 2 sec
                        } catch (InterruptedException e){}
                    } while (_nError < 3 && !_isSuccessConfirmDownload);

                    // A nonzero count here means the loop stopped after three failures, since a
                    // successful confirmation resets _nError to 0.
                    final String msg = _nError != 0 ? "-- GAGAL --" : "-- SELESAI --";

                    // update offlineujian table
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            updateOfflineUjian();
                            showDownloadInfo(msg);
                            if(_nError != 0)
                                showFailureDialog();
                        }
                    });
                }

                // Reached when both phases finish; clears the busy flag so the buttons respond
                // again.
                _isDownloading = false;
            }
            catch (Exception e)
            {
                ErrorHandler.Log("DownloadUjianOffline_DownloadProcess", e.getMessage(), e);
            }
        }
    }

    private void initComponent()
    {
        setContentView(R.layout.activity_download_ujian_offline);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keeps the screen on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ListView lvInfo = (ListView)findViewById(R.id.lvDownloadInfoList);
        // The adapter reads _lsInfo directly, so appending to the list and notifying is enough to
        // show a line.
        _adapter = new ArrayAdapter<String>(this, R.layout.listview_style, _lsInfo);
        lvInfo.setAdapter(_adapter);

        Button btMenuUtama = (Button)findViewById(R.id.btDownloadMenuUtama);
        btMenuUtama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                btDownloadMenuUtama_Clicked();
            }
        });

        Button btStart = (Button)findViewById(R.id.btDownloadStart);
        btStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                btDownloadStart_Clicked();
            }
        });
    }

    private void loadIntent(Bundle savedInstanceState)
    {
        String sessionJson = null;
        // First launch reads the starting intent's extras, where a missing id defaults to 0; after
        // recreation the values from onSaveInstanceState are used.
        if(savedInstanceState == null)
        {
            sessionJson = getIntent().getStringExtra("session");
            _idUjianSerta = getIntent().getIntExtra("idUjianSerta", 0);
        }
        else
        {
            sessionJson = savedInstanceState.getString("session");
            _idUjianSerta = savedInstanceState.getInt("idUjianSerta");
        }
        _session = AndroidSession.fromJson(sessionJson);
    }

    private void initPreferences()
    {
        // Connects DbManager, which initStatement and every later query depend on.
        DbManager.connect(getApplicationContext());
    }

    private void btDownloadStart_Clicked()
    {
        if(_isDownloading)
            return;

        try
        {
            // Rebuilds the missing-soal list from the database, so a restart after a failure
            // requests only soal not yet saved.
            initDownloadSoal();
            startDownloadSoal();
        }
        catch(Exception e)
        {
            ErrorHandler.Inform(getApplicationContext(), "DownloadUjianOffline_btDownloadMenuUtama_Clicked()", e.getMessage(), e);
        }
    }

    private void btDownloadMenuUtama_Clicked()
    {
        // Leaving is refused while the worker is running.
        if(_isDownloading)
            return;

        try
        {
            Intent menuUtama = new Intent(getApplicationContext(), MenuActivity.class);
            // Passes the same session on to MenuActivity.
            menuUtama.putExtra("session", _session.toJson());
            startActivity(menuUtama);
            finish();
        }
        catch(Exception e)
        {
            ErrorHandler.Inform(getApplicationContext(), "DownloadUjianOffline_btDownloadMenuUtama_Clicked()", e.getMessage(), e);
        }
    }

    @Override
    public void onBackPressed() {}
}
