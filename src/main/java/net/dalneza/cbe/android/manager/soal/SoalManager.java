/*
 * Works out which soal entries of an exam are missing from the local soal table, starts a
 * SoalDownloader for them, and reads stored images back as Bitmaps. startDownloadSoal walks
 * LsSoalUjian in order, looks each id up in DcSoalUjian and queues only those that isDbContain
 * does not find under the session's dbid. Each getter counts matching rows first, then reads one
 * blob column and decodes it, with a fallback result when the row is missing or a step throws.
 * saveSoalToDb2 deletes any matching row and then inserts a fresh one with visible set to 1.
 */
package net.dalneza.cbe.android.manager.soal;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.cbe.android.data.cbe.EJenisSoal;
import net.dalneza.cbe.android.data.cbe.LoadSoalData;
import net.dalneza.cbe.android.data.cbe.SoalUjianInfo;
import net.dalneza.cbe.android.data.cbe.UjianData;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.ImageUtil;

public class SoalManager {

    private AndroidSession _session;
    private SoalDownloader _downloader;

    public SoalManager(Context context, AndroidSession session) {
        try {
            _session = session;
            // Opening the DbManager connection here lets SoalDownloader's constructor find it
            // later through getConnection.
            DbManager.connect(context);
        } catch (Exception ex) { ErrorHandler.Log("SoalManager", ex.getMessage(), ex); }
    }

    public void startDownloadSoal(UjianData ujianData) {

        try {
            int idUjianSerta = ujianData.Info.IdUjianSerta;
            int idPelajaran = ujianData.Info.IdPelajaran;

            List<DownloadSoalInfo> lsDownload = new ArrayList<>();
            for (int i = 0; i < ujianData.LsSoalUjian.size(); i++) {
                int idSoal = ujianData.LsSoalUjian.get(i);

                // Ids listed in LsSoalUjian but absent from DcSoalUjian are skipped, because their
                // type and answer count come from that map.
                if (!ujianData.DcSoalUjian.containsKey(idSoal)) continue;

                SoalUjianInfo soal = ujianData.DcSoalUjian.get(idSoal);
                // Stored entries are not queued; for example, with ids 5, 7 and 9 listed and only
                // 7 stored, the downloader gets 5 then 9.
                if (!isDbContain(_session.Info, idSoal, idUjianSerta, idPelajaran, soal.Jenis))
                    lsDownload.add(new DownloadSoalInfo(idSoal, idUjianSerta, soal.Jenis, soal.NJawaban));
            }

            // When nothing is missing, no downloader is created and _downloader keeps whatever it
            // held before.
            if (lsDownload.size() == 0) return;

            // A new call replaces the reference to an earlier downloader without stopping it, so
            // stopDownloadSoal reaches only the latest one.
            _downloader = new SoalDownloader(lsDownload, _session);
            _downloader.start();
        } catch (Exception ex) { ErrorHandler.Log("checkDownloadSoal", ex.getMessage(), ex); }
    }

    public void stopDownloadSoal() {
        try {
            if (_downloader != null) _downloader.stop();
        } catch(Exception ex) { }
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Any count above zero means present, so duplicate rows still read as stored; a value such as
     * it's goes into the query as it''s.
     */
    private Boolean isDbContain(String info, int idSoal, int idUjianSerta, int idPelajaran, EJenisSoal jenisSoal) {
        int result = DbManager.execScalarInt("SELECT COUNT(*) FROM soal WHERE dbid = '" + escapeSql(info) + "' AND " +
            "idsoal = " + idSoal + "   AND idujianserta = " + idUjianSerta + " AND idpelajaran = " + idPelajaran
        );
        return (result != 0);
    }

    /**
     * withText picks the not-found result: a 400x200 text bitmap when true, null when false. The
     * lookup matches dbid, idsoal and idujianserta only, unlike isDbContain, which also checks
     * idpelajaran.
     */
    public Bitmap getSoalBitmap(String info, int idSoal, int idUjianSerta, int idPelajaran, EJenisSoal jenisSoal, boolean withText) {
        try {
                int result = DbManager.execScalarInt("SELECT COUNT(*) FROM soal WHERE dbid = '" + escapeSql(info) + "' AND " +
                    "idsoal = " + idSoal +
                    " AND idujianserta = " + idUjianSerta
                );
                if (result == 0) {
                    if (withText)
                        return ImageUtil.createTextBitmap("Data soal tidak ditemukan di perangkat ini!", 400, 200);
                    else
                        return null;
                }
                // If the read yields null, taking .length throws, the catch logs it, and the
                // caller gets a 2x2 blank bitmap.
                byte[] bitmapBytes = DbManager.execScalarBlob("SELECT soal FROM soal WHERE " +
                    "idsoal = " + idSoal + " AND idujianserta = " + idUjianSerta +
                    " AND dbid = '" + escapeSql(info) + "'"
                );
                // decodeByteArray returns null when the bytes are not a decodable image, so a
                // stored row can still give a null result.
                return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
        } catch (Exception ex) {
            ErrorHandler.Log("SoalManager.", ex.getMessage(), ex);
            return ImageUtil.createBlankBitmap(2,2);
        }
    }
    public Bitmap getSoalThumbBitmap(String info, int idSoal, int idUjianSerta, int idPelajaran, EJenisSoal jenisSoal) {
        try {
            int result = DbManager.execScalarInt("SELECT COUNT(*) FROM soal WHERE " +
                "idsoal = " + idSoal + " AND idujianserta = " + idUjianSerta +
                " AND dbid = '" + escapeSql(info) + "'"
            );
            // A missing thumbnail row always gets the text bitmap; this getter has no withText
            // choice.
            if (result == 0)
                return ImageUtil.createTextBitmap("Data soal tidak ditemukan di perangkat ini!", 400, 200);
            byte[] bitmapBytes = DbManager.execScalarBlob("SELECT soalthumb FROM soal WHERE " +
                "idsoal = " + idSoal + " AND idujianserta = " + idUjianSerta +
                " AND dbid = '" + escapeSql(info) + "'"
            );
            return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
        } catch (Exception ex) {
            ErrorHandler.Log("SoalManager.", ex.getMessage(), ex);
            return ImageUtil.createBlankBitmap(2,2);
        }
    }

    public Bitmap getPenjelasanBitmap(String info, int idSoal, int idUjianSerta, int idPelajaran, EJenisSoal jenisSoal) {
        try {
            int result = DbManager.execScalarInt("SELECT COUNT(*) FROM soal WHERE " +
                "idsoal = " + idSoal + " AND idujianserta = " + idUjianSerta +
                " AND dbid = '" + escapeSql(info) + "'"
            );
            // A missing penjelasan row returns null rather than a placeholder, so callers must
            // handle null.
            if (result == 0)
                return null;
            byte[] bitmapBytes = DbManager.execScalarBlob("SELECT penjelasan FROM soal WHERE " +
                "idsoal = " + idSoal + " AND idujianserta = " + idUjianSerta +
                " AND dbid = '" + escapeSql(info) + "'"
            );
            return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
        } catch (Exception ex) {
            ErrorHandler.Log("SoalManager.", ex.getMessage(), ex);
            return ImageUtil.createBlankBitmap(2,2);
        }
    }

    /**
     * Null or malformed input makes Base64.decode throw; the error is logged and null is returned,
     * which saveSoalToDb2 turns into a blank bitmap.
     */
    private byte[] decodeBase64(String base64String) {
        try {
            return Base64.decode(base64String, Base64.DEFAULT);
        } catch (Exception ex) {
            ErrorHandler.Log("SoalManager.DecodeBase64", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Takes reply data the caller has already parsed; dbid always comes from the session rather
     * than from a parameter.
     */
    public void saveSoalToDb2(String userid, int idUjianSerta, LoadSoalData lsd) {

        byte[] soal = decodeBase64(lsd.Soal);
        byte[] soalThumb = decodeBase64(lsd.SoalThumb);
        byte[] penjelasan = decodeBase64(lsd.Penjelasan);

        if (soal == null)
            soal = ImageUtil.toByteArray(ImageUtil.createBlankBitmap(2,2));
        if (soalThumb == null)
            soalThumb = ImageUtil.toByteArray(ImageUtil.createBlankBitmap(2,2));
        if (penjelasan == null)
            penjelasan = ImageUtil.toByteArray(ImageUtil.createBlankBitmap(2,2));

        // Deleting first turns the save into an overwrite, so saving the same entry twice for the
        // same user and dbid leaves one row.
        String del = String.format("DELETE FROM soal WHERE userid = '%s' AND idsoal = '%d' AND idujianserta = '%d' AND dbid = '%s'",
                escapeSql(userid), lsd.IdSoal, idUjianSerta, escapeSql(_session.Info));
        DbManager.execNonQuery(del);

        String sql = "INSERT INTO soal " +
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
                "visible, " +
                "dbid) " +
                " VALUES (?,?,?, ?,?, ?,?, ?,?, " +
                "?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?)";

        // A statement is compiled for each call and closed after its insert, unlike
        // SoalDownloader, which reuses one.
        SQLiteStatement stmt = DbManager.getConnection().compileStatement(sql);

        stmt.bindString(1, userid);
        stmt.bindLong(2, lsd.IdSoal);
        stmt.bindLong(3, idUjianSerta);
        stmt.bindLong(4, lsd.Jenis);
        stmt.bindLong(5, lsd.Bobot);
        stmt.bindLong(6, lsd.JenisEssay);
        stmt.bindString(7, lsd.Departemen);
        stmt.bindLong(8, lsd.IdPelajaran);
        stmt.bindString(9, lsd.Pelajaran);
        stmt.bindLong(10, lsd.IdTingkat);
        stmt.bindString(11, lsd.Tingkat);
        stmt.bindLong(12, lsd.IdSemester);
        stmt.bindString(13, lsd.Semester);
        stmt.bindLong(14, lsd.IdKategori);
        stmt.bindString(15, lsd.Kategori);
        stmt.bindLong(16, lsd.IdIndikator);
        stmt.bindString(17, lsd.Indikator);
        stmt.bindLong(18, lsd.IdTema);
        stmt.bindString(19, lsd.Tema);
        stmt.bindLong(20, lsd.NJawaban);
        stmt.bindBlob(21, soal);
        stmt.bindBlob(22, soalThumb);
        stmt.bindBlob(23, penjelasan);
        // visible is written as 1 for every row saved here.
        stmt.bindLong(24, 1);
        stmt.bindString(25, _session.Info);

        stmt.executeInsert();
        stmt.close();
    }

    private void Log(String func, String msg) {
        Log.d("#CBE_SoalManager_" + func, msg);
    }


}
