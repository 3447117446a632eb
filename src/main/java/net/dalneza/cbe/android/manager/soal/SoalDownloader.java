/*
 * Fetches a list of soal entries one by one from the CBE server over HTTP on a background thread
 * and inserts each verified reply into the local soal table. start() launches StartDownload, which
 * requests the entry at _iDownload, then waits up to 15 s or until stop() notifies. The HTTP
 * listener checks the MD5 checksum and status, then either advances _iDownload and saves, or adds
 * to _nError. The run ends after five errors, on stop(), or when the index passes the list's end.
 * InitStatement compiles the insert once and leaves it unset when DbManager has no connection.
 */
package net.dalneza.cbe.android.manager.soal;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.List;

import net.dalneza.cbe.android.data.cbe.LoadSoalData;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.data.protocol.RequestSoalData;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.ImageUtil;
import net.dalneza.cbe.android.util.Md5Util;

public class SoalDownloader {
    /**
     * Milliseconds the worker waits after each request before the next pass; stop() cuts this
     * short.
     */
    private final int WAIT_BETWEEN_DOWNLOAD = 15000;

    private boolean _isStarted;
    private Thread _thread;
    private final Object _syncToken = new Object();
    private List<DownloadSoalInfo> _lsDownload;
    private String _urlCbeServer;
    private SQLiteStatement _insSoal;
    /**
     * Index of the entry to request next; only a successful reply advances it, so a failed entry
     * is requested again on the next pass.
     */
    private int _iDownload = 0;
    /**
     * Failures counted over the whole run: a bad checksum, a status other than "1", an exception
     * while handling the reply, and an HTTP error each add one.
     */
    private int _nError = 0;
    private AndroidSession _session;

    public SoalDownloader(List<DownloadSoalInfo> lsDownload, AndroidSession session) {
        try {
            _lsDownload = lsDownload;
            _session = session;

            // The URL is built from the IP preference once, so a later change to that preference
            // does not reach this downloader.
            _urlCbeServer = Const.getUrlCbeServer(AppPref.IpCbeServer);

            InitStatement();
        } catch (Exception ex) { ErrorHandler.Log("SoalDownloader", ex.getMessage(), ex); }
    }

    private void InitStatement() {
        SQLiteDatabase db = DbManager.getConnection();
        if (db == null) return;

        // Compiled once and rebound for every row that saveSoalToDb2 writes, instead of compiling
        // a statement per insert.
        _insSoal = db.compileStatement("INSERT INTO soal " +
                "(userid, " +
                "idsoal, " +
                "idujianserta, " +
                "jenis, " +
                "bobot, " +
                "jenisessay, " +
                "departemen, " +
                " idpelajaran, " +
                "pelajaran, " +
                "idtingkat, " +
                "tingkat, " +
                "idsemester, " +
                "semester, " +
                "idkategori, " +
                "kategori, " +
                " idindikator, " +
                "indikator, " +
                "idtema, " +
                "tema, " +
                "njawaban, " +
                "soal, " +
                "soalthumb, " +
                "penjelasan, " +
                "dbid) " +
                " VALUES (?,?,?, ?,?, ?,?, ?,?, " +
                "?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?)");
    }

    public void start() {
        // A call while a run is active does nothing.
        if (_isStarted) return;

        try {
            _isStarted = true;
            _thread = new Thread(new StartDownload());
            _thread.start();
        } catch (Exception ex) { ErrorHandler.Log("start", ex.getMessage(), ex); }
    }

    public void stop() {
        if (!_isStarted) return;

        try {
            _isStarted = false;
            // The notify ends the 15 s wait early, so the loop condition reads the cleared flag
            // without sitting out the full wait.
            synchronized (_syncToken) { _syncToken.notify(); }
        } catch (Exception ex) { }
    }

    private class StartDownload implements Runnable {
        @Override
        public void run() {
            // Both counters reset on each start, so a new run begins at the first entry with no
            // errors counted.
            _iDownload = 0;
            _nError = 0;
            do
            {
                try {
                    // For an empty list this get throws; the catch logs it and the loop ends
                    // because 0 is not below a size of 0.
                    DownloadSoalInfo ds = _lsDownload.get(_iDownload);
                    // Results reach _iDownload and _nError only through the listener set up in
                    // downloadSoal, not through a return value.
                    downloadSoal(ds);

                    synchronized (_syncToken) {
                        try {
                            _syncToken.wait(WAIT_BETWEEN_DOWNLOAD);
                        } catch (Exception ex) {  }
                    }

                    // give up after five failed downloads
                    if (_nError >= 5) break;
                } catch (Exception ex) {
                    // The failure is logged and the loop goes on, requesting the same index again
                    // because only a success advances it.
                    ErrorHandler.Log("StartDownload_run", ex.getMessage(), ex);
                }
                // stop() clears the flag and wakes the wait, so the run ends here.
            } while (_isStarted && _iDownload < _lsDownload.size());
            // The flag is cleared however the loop ended, so a later start() can launch a new run.
            _isStarted = false;
        }
    }

    private void downloadSoal(final DownloadSoalInfo info) {
        RequestSoalData requestSoal = new RequestSoalData();
        requestSoal.IdUjianSerta = info.IdUjianSerta;
        requestSoal.IdSoal = info.IdSoal;

        HttpManager hm = new HttpManager(_urlCbeServer, new HttpManagerListener() {
            @Override
            public void OnResponse(String tag, String response) {
                try {
                    AndroidDataProtocol dp = AndroidDataProtocol.fromJson(response);
                    // A reply that fromJson turns into null is dropped without counting an error,
                    // so it does not move the run toward the five-error limit, but the entry is
                    // still retried.
                    if (dp == null) return;
                    // The MD5 of the Data payload must equal the Checksum field sent with it; on a
                    // mismatch the index stays, so the entry is fetched again.
                    String checksum = Md5Util.Hash(dp.Data);
                    if (!checksum.equals(dp.Checksum)) {
                        _nError+=1;
                    } else {
                        if (dp.Status.equals("1")) {
                            // The index moves on before the save, so if saveSoalToDb2 throws, the
                            // catch counts an error but the entry is not fetched again.
                            _iDownload += 1;
                            saveSoalToDb2(_session.Info, _session.UserId, info.IdUjianSerta, dp.Data);
                        } else {
                            _nError+=1;
                            ErrorHandler.Log("downloadSoal_OnResponse", dp.Data, null);
                        }
                    }
                } catch (Exception ex) {
                    _nError+=1;
                    ErrorHandler.Log("downloadSoal_OnResponse:ERROR", ex.getMessage(), ex);
                }
            }
            @Override
            public void OnError(String tag, String message, Exception ex) {
                _nError += 1;
                ErrorHandler.Log("downloadSoal_OnResponse:ERROR", message, ex);
            }
        });
        hm.setData("requestsoal",
                String.valueOf(AndroidState.RequestSoal),
                "0",
                _session.toJson(),
                requestSoal.toJson());
        hm.execute();
    }


    /**
     * Parses the reply JSON and inserts one row through the shared statement, with info as dbid
     * and userId as userid; unlike SoalManager.saveSoalToDb2, no existing row is deleted first.
     */
    public void saveSoalToDb2(String info, String userId, int idUjianSerta, String json) {

        LoadSoalData lsd = LoadSoalData.fromJson(json);
        byte[] soal = ImageUtil.base64Decode(lsd.Soal);
        byte[] soalThumb = ImageUtil.base64Decode(lsd.SoalThumb);
        byte[] penjelasan = ImageUtil.base64Decode(lsd.Penjelasan);

        // A missing or undecodable image is stored as an encoded 2x2 blank bitmap, so every blob
        // column gets image bytes.
        if (soal == null)
            soal = ImageUtil.toByteArray(ImageUtil.createBlankBitmap(2,2));
        if (soalThumb == null)
            soalThumb = ImageUtil.toByteArray(ImageUtil.createBlankBitmap(2,2));
        if (penjelasan == null)
            penjelasan = ImageUtil.toByteArray(ImageUtil.createBlankBitmap(2,2));


        _insSoal.bindString(1, userId);
        _insSoal.bindLong(2, lsd.IdSoal);
        _insSoal.bindLong(3, idUjianSerta);
        _insSoal.bindLong(4, lsd.Jenis);
        _insSoal.bindLong(5, lsd.Bobot);
        _insSoal.bindLong(6, lsd.JenisEssay);
        // SQLiteStatement.bindString throws on a null value, so a null text field in the reply
        // aborts the insert and the listener's catch counts an error.
        _insSoal.bindString(7, lsd.Departemen);
        _insSoal.bindLong(8, lsd.IdPelajaran);
        _insSoal.bindString(9, lsd.Pelajaran);
        _insSoal.bindLong(10, lsd.IdTingkat);
        _insSoal.bindString(11, lsd.Tingkat);
        _insSoal.bindLong(12, lsd.IdSemester);
        _insSoal.bindString(13, lsd.Semester);
        _insSoal.bindLong(14, lsd.IdKategori);
        _insSoal.bindString(15, lsd.Kategori);
        _insSoal.bindLong(16, lsd.IdIndikator);
        _insSoal.bindString(17, lsd.Indikator);
        _insSoal.bindLong(18, lsd.IdTema);
        _insSoal.bindString(19, lsd.Tema);
        _insSoal.bindLong(20, lsd.NJawaban);
        _insSoal.bindBlob(21, soal);
        _insSoal.bindBlob(22,soalThumb);
        _insSoal.bindBlob(23,penjelasan);
        _insSoal.bindString(24, info);

        _insSoal.executeInsert();
    }

    private void Log(String func, String msg) {
        Log.d("#CBE_SoalDownloader_" + func, msg);
    }
}
