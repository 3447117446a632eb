/*
 * Static helpers over the local SQLite tables for offline exams, all keyed by userid, idujianserta
 * and dbid through execUjianStatement. SaveUjianOfflineData replaces any stored copy of an exam by
 * deleting first and then inserting a single offlineujian row. DeleteOfflineUjian removes both the
 * offlineujian row and the jawabanoffline answers, and SetVisibleSoalUjianOffline sets visible on
 * the exam's soal rows. The upload screen calls those last two after a successful submit.
 */
package net.dalneza.cbe.android.form.ujianoffline;

import android.database.sqlite.SQLiteStatement;

import net.dalneza.cbe.android.data.cbe.UjianData;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.util.DateUtil;

public class UjianOfflineFunc {
    public static void SetVisibleSoalUjianOffline(String dbId, String userId, int idUjianSerta) {
        // Sets visible = 1 on every soal row of this exam for this user and database; matching no
        // rows is not an error.
        String sql = "UPDATE soal SET visible = 1 WHERE userid = ? AND idujianserta = ? AND dbid = ?";
        execUjianStatement(sql, dbId, userId, idUjianSerta);
    }

    /**
     * The parameters arrive as dbId, userId, id but are bound as userId, id, dbId, which is the
     * placeholder order of every statement in this class; new statements must use that same order.
     */
    private static void execUjianStatement(String sql, String dbId, String userId, int idUjianSerta) {
        DbManager.getConnection().execSQL(sql, new Object[] { userId, String.valueOf(idUjianSerta), dbId });
    }

    /**
     * Two separate statements remove the stored exam and its offline answers; they do not run in
     * one transaction here.
     */
    public static void DeleteOfflineUjian(String dbId, String userId, int idUjianSerta) {
        String sql;

        sql = "DELETE FROM offlineujian WHERE userid = ? AND idujianserta = ? AND dbid = ?";
        execUjianStatement(sql, dbId, userId, idUjianSerta);

        sql = "DELETE FROM jawabanoffline WHERE userid = ? AND idujianserta = ? AND dbid = ?";
        execUjianStatement(sql, dbId, userId, idUjianSerta);
    }

    public static void SaveUjianOfflineData(String dbId, String userId, UjianData ujianData, String ujianDataJson) {
        // Deleting first means saving the same IdUjianSerta again leaves exactly one row instead
        // of a duplicate.
        DeleteOfflineUjian(dbId, userId, ujianData.Info.IdUjianSerta);

        String sql = "INSERT INTO offlineujian (" +
                "userid, idujian, idujianserta, idremedujian, idjadwalujian, " +
                " judul, idpengujian, pengujian, statuspengujian, idpelajaran, pelajaran, viewkey, viewexp, " +
                " viewresult, viewsoal, viewafter, nsoal, waktu, tanggal, jumlahbenar, jumlahsalah, totalbobot, " +
                " totalnilai, nilai, skalanilai, statusujian, idujianremed, " +
                " ujiandata, ujiantoken, ujianstatus, downloadstatus, durasi, submitdate, " +
                " nilaikkm, idpemilik, pemilik, confirmstatus, dbid) " +
                " VALUES (?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?)";
        SQLiteStatement stStatement = DbManager.getConnection().compileStatement(sql);

        // idx advances by one per bind, so the 38 binds below must follow the 38 listed columns
        // exactly; inserting or removing a column means changing the list, the placeholders and
        // the binds together.
        int idx = 1;
        stStatement.bindString(idx++, userId);
        stStatement.bindLong(idx++, ujianData.Info.IdUjian);
        stStatement.bindLong(idx++, ujianData.Info.IdUjianSerta);
        stStatement.bindLong(idx++, ujianData.Info.IdRemedUjian);
        stStatement.bindLong(idx++, ujianData.Info.IdJadwalUjian);

        stStatement.bindString(idx++, ujianData.Info.Judul);
        stStatement.bindLong(idx++, ujianData.Info.IdPengujian);
        stStatement.bindString(idx++, ujianData.Info.Pengujian);
        stStatement.bindLong(idx++, ujianData.Info.StatusPengujian);
        stStatement.bindLong(idx++, ujianData.Info.IdPelajaran);
        stStatement.bindString(idx++, ujianData.Info.Pelajaran);

        // Booleans are stored as 1 or 0.
        stStatement.bindLong(idx++, ujianData.Info.ViewKey ? 1 : 0);
        stStatement.bindLong(idx++, ujianData.Info.ViewExp ? 1 : 0);
        stStatement.bindLong(idx++, ujianData.Info.ViewResult ? 1 : 0);
        stStatement.bindLong(idx++, ujianData.Info.ViewSoal ? 1 : 0);
        stStatement.bindLong(idx++, ujianData.Info.ViewAfter);
        stStatement.bindLong(idx++, ujianData.Info.NSoal);

        // Elapsed is stored in waktu and the current date-time in tanggal.
        stStatement.bindLong(idx++, ujianData.Info.Elapsed);
        stStatement.bindString(idx++, DateUtil.currentDateTime());

        // jumlahbenar through nilai start at zero, skalanilai comes from the exam, and statusujian
        // starts at 0.
        stStatement.bindLong(idx++, 0);
        stStatement.bindLong(idx++, 0);
        stStatement.bindDouble(idx++, 0.0);
        stStatement.bindDouble(idx++, 0.0);
        stStatement.bindDouble(idx++, 0.0);
        stStatement.bindDouble(idx++, ujianData.Info.SkalaNilai);
        stStatement.bindLong(idx++, 0);
        stStatement.bindLong(idx++, ujianData.Info.IdUjianRemed);

        // The full exam JSON goes into ujiandata; the upload screen later reads it back and sends
        // it unchanged.
        stStatement.bindString(idx++, ujianDataJson);
        stStatement.bindString(idx++, ujianData.Info.UjianToken);
        // ujianstatus and downloadstatus both start at 0.
        stStatement.bindLong(idx++, 0);
        stStatement.bindLong(idx++, 0);
        stStatement.bindLong(idx++, ujianData.Info.Durasi);
        // Android's bindString rejects null, so Judul, Pengujian, Pelajaran, UjianToken,
        // SubmitDate, IdPemilik and Pemilik must all be non-null or the insert throws.
        stStatement.bindString(idx++, ujianData.Info.SubmitDate);
        stStatement.bindDouble(idx++, ujianData.Info.NilaiKkm);
        stStatement.bindString(idx++, ujianData.Info.IdPemilik);
        stStatement.bindString(idx++, ujianData.Info.Pemilik);
        // confirmstatus starts at 0, and dbid is bound last to match the end of the column list.
        stStatement.bindLong(idx++, 0);
        stStatement.bindString(idx++, dbId);
        stStatement.executeInsert();
        stStatement.close();
    }
}
