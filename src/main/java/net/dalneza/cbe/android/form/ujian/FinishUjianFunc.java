/*
 * Saves, revises and reads back the stored result of one exam attempt in a local SQLite database.
 * Rows are keyed by user id, idujianserta and dbid and spread over four tables: one summary row in
 * hasilinfoujian, plus per-question rows in hasilsoalujian, hasiljawabanujian and hasilkunciujian.
 * Saving deletes earlier rows for the key and rewrites all four tables in one transaction.
 * Updating rewrites the summary scores and each question's result and score, but only when the
 * stored counts or status differ. Loading rebuilds a HasilUjianData from the summary and question
 * rows, then fills each question's answers and keys, reading the plain or "64" column by the same
 * answer-type rule that saving used.
 */
package net.dalneza.cbe.android.form.ujian;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

import net.dalneza.cbe.android.data.cbe.CountResultUjianData;
import net.dalneza.cbe.android.data.cbe.EJenisSoal;
import net.dalneza.cbe.android.data.cbe.ETipeDataJawaban;
import net.dalneza.cbe.android.data.cbe.HasilSoalData;
import net.dalneza.cbe.android.data.cbe.HasilUjianData;
import net.dalneza.cbe.android.data.cbe.UjianData;
import net.dalneza.cbe.android.data.common.EDate;
import net.dalneza.cbe.android.data.common.GenericReturn;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.util.DbCursorReader;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.MathUtil;

public class FinishUjianFunc {
    /**
     * Returns true only after setTransactionSuccessful has run. It returns false when no
     * connection is available, and also when any step throws, in which case the exception is
     * passed to ErrorHandler and the finally block ends the transaction without the success mark.
     */
    public static boolean saveHasilUjian(Context context, String dbid, String userid, String timestamp, CountResultUjianData hasil, UjianData ujian) {
        SQLiteDatabase db = null;
        try {
            db = DbManager.getConnection();
            if (db == null) return false;

            // One transaction: if a step throws, the deletes below are rolled back and the earlier
            // result stays whole.
            db.beginTransaction();

            // The escaped copies are used only where a value is pasted into SQL text. The inserts
            // bind the raw userid and dbid as parameters, so there the quotes must not be doubled.
            // For example, a user id O'Neil is written into the DELETE text as O''Neil.
            String userKey = sqlEscape(userid);
            String dbKey = sqlEscape(dbid);

            String sql;
            // Clearing all four tables for this user, attempt and dbid makes a repeated save
            // replace the earlier result instead of adding a second copy of every row.
            db.execSQL(String.format("DELETE FROM hasilinfoujian WHERE userid = '%s' AND idujianserta = '%d' AND dbid = '%s'", userKey, ujian.Info.IdUjianSerta, dbKey));
            db.execSQL(String.format("DELETE FROM hasilsoalujian WHERE userid = '%s' AND idujianserta = '%d' AND dbid = '%s'", userKey, ujian.Info.IdUjianSerta, dbKey));
            db.execSQL(String.format("DELETE FROM hasiljawabanujian WHERE userid = '%s' AND idujianserta = '%d' AND dbid = '%s'", userKey, ujian.Info.IdUjianSerta, dbKey));
            db.execSQL(String.format("DELETE FROM hasilkunciujian WHERE userid = '%s' AND idujianserta = '%d' AND dbid = '%s'", userKey, ujian.Info.IdUjianSerta, dbKey));

            sql =
                "INSERT INTO hasilinfoujian " +
                    "(userid, idujian, idujianserta, idremedujian, idjadwalujian, " +
                    " judul, idpengujian, pengujian, statuspengujian, idpelajaran, pelajaran, " +
                    " viewkey, viewexp, viewresult, viewsoal, viewafter, nsoal, waktu, tanggal, " +
                    " jumlahbenar, jumlahsalah, totalbobot, totalnilai, nilai, skalanilai, statusujian, " +
                    " idujianremed, dbid) " +
                 " VALUES (?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?)";
            // The 28 parameters are bound by position, so the bind order must follow the column
            // list exactly. Boolean view flags are stored as 1 or 0. The waktu column gets
            // Elapsed, and tanggal gets the caller's timestamp, which loadHasilUjian parses as
            // "yyyy-MM-dd HH:mm:ss" and passes to julianday, so the caller should supply that
            // form.
            SQLiteStatement stmt = db.compileStatement(sql);
            stmt.bindString(1, userid);
                stmt.bindLong(2, ujian.Info.IdUjian);
                stmt.bindLong(3, ujian.Info.IdUjianSerta);
                stmt.bindLong(4, ujian.Info.IdRemedUjian);
                stmt.bindLong(5, ujian.Info.IdJadwalUjian);
                stmt.bindString(6, ujian.Info.Judul);
                stmt.bindLong(7, ujian.Info.IdPengujian);
                stmt.bindString(8, ujian.Info.Pengujian);
                stmt.bindLong(9, ujian.Info.StatusPengujian);
                stmt.bindLong(10, ujian.Info.IdPelajaran);
                stmt.bindString(11, ujian.Info.Pelajaran);
                stmt.bindLong(12, ujian.Info.ViewKey? 1 : 0);
                stmt.bindLong(13, ujian.Info.ViewExp? 1 : 0);
                stmt.bindLong(14, ujian.Info.ViewResult? 1 : 0);
                stmt.bindLong(15, ujian.Info.ViewSoal? 1 : 0);
                stmt.bindLong(16, ujian.Info.ViewAfter);
                stmt.bindLong(17, ujian.Info.NSoal);
                stmt.bindLong(18, ujian.Info.Elapsed);
                stmt.bindString(19, timestamp);
                stmt.bindLong(20, hasil.JumlahBenar);
                stmt.bindLong(21, hasil.JumlahSalah);
                stmt.bindDouble(22, hasil.TotalBobot);
                stmt.bindDouble(23, hasil.TotalNilai);
                stmt.bindDouble(24, hasil.Nilai);
                stmt.bindDouble(25, hasil.SkalaNilai);
                stmt.bindLong(26, hasil.StatusUjian);
                stmt.bindLong(27, ujian.Info.IdUjianRemed);
                stmt.bindString(28, dbid);
            stmt.executeInsert();
            stmt.close();

            sql =
                "INSERT INTO hasilsoalujian " +
                    "(userid, idsoal, idujianserta, idremedujian, jenissoal, " +
                    " hasil, nilai, tipedatajawaban, dbid) " +
                 " VALUES (?,?,?,?,?,?,?,?,?)";
            // The three per-question statements are compiled once and reused for every row. Each
            // row rebinds every placeholder before executeInsert, so no value can carry over from
            // the previous row.
            SQLiteStatement stmtSoal = db.compileStatement(sql);

            sql =
                "INSERT INTO hasiljawabanujian " +
                    "(userid, idsoal, idujianserta, idremedujian, jawaban, jawaban64, dbid) " +
                    " VALUES (?,?, ?,?, ?,?, ?)";
            SQLiteStatement stmtJawab = db.compileStatement(sql);

            sql =
                "INSERT INTO hasilkunciujian " +
                    "(userid, idsoal, idujianserta, idremedujian, kunci, kunci64, dbid) " +
                    " VALUES (?,?, ?,?, ?,?, ?)";
            SQLiteStatement stmtKunci = db.compileStatement(sql);

            // Each question adds one hasilsoalujian row, one hasiljawabanujian row per Jawaban
            // entry and one hasilkunciujian row per Kunci entry. For example, two questions
            // holding 1 and 3 answers and 1 key each give 2 question rows, 4 answer rows and 2 key
            // rows. A question with an empty list gets no rows in that table.
            for (int i = 0; i < hasil.LsHasilSoal.size(); i++) {
                HasilSoalData soal = hasil.LsHasilSoal.get(i);

                stmtSoal.bindString(1, userid);
                    stmtSoal.bindLong(2, soal.IdSoal);
                    stmtSoal.bindLong(3, ujian.Info.IdUjianSerta);
                    stmtSoal.bindLong(4, ujian.Info.IdRemedUjian);
                    // The enums are stored as their getValue integers, and loadHasilUjian turns
                    // them back with valueOf, so the two mappings must stay in step.
                    stmtSoal.bindLong(5, soal.JenisSoal.getValue());
                    stmtSoal.bindLong(6, soal.Hasil);
                    stmtSoal.bindString(7, soal.Nilai);
                    stmtSoal.bindLong(8, soal.TipeDataJawaban.getValue());
                    stmtSoal.bindString(9, dbid);
                stmtSoal.executeInsert();

                String jawab, jawab64;
                for (int j = 0; j < soal.Jawaban.size(); j++) {
                    // Both strings are reset for every entry so the column not in use receives an
                    // empty string. Android's bindString rejects null, so an empty string is
                    // needed rather than null.
                    jawab = ""; jawab64 = "";
                    // Teks and TabelTeks answers go into the jawaban column, and answers of every
                    // other type go into jawaban64. loadHasilUjian uses the same rule to choose
                    // which column to read.
                    if (soal.TipeDataJawaban == ETipeDataJawaban.Teks ||
                        soal.TipeDataJawaban == ETipeDataJawaban.TabelTeks)
                        jawab = soal.Jawaban.get(j);
                    else
                        jawab64 = soal.Jawaban.get(j);

                    stmtJawab.bindString(1, userid);
                        stmtJawab.bindLong(2, soal.IdSoal);
                        stmtJawab.bindLong(3, ujian.Info.IdUjianSerta);
                        stmtJawab.bindLong(4, ujian.Info.IdRemedUjian);
                        stmtJawab.bindString(5, jawab);
                        stmtJawab.bindString(6, jawab64);
                        stmtJawab.bindString(7, dbid);
                    stmtJawab.executeInsert();
                }

                String kunci, kunci64;
                for (int j = 0; j < soal.Kunci.size(); j++) {
                    kunci = ""; kunci64 = "";
                    if (soal.TipeDataJawaban == ETipeDataJawaban.Teks ||
                        soal.TipeDataJawaban == ETipeDataJawaban.TabelTeks)
                        kunci = soal.Kunci.get(j);
                    else
                        kunci64 = soal.Kunci.get(j);

                    stmtKunci.bindString(1, userid);
                        stmtKunci.bindLong(2, soal.IdSoal);
                        stmtKunci.bindLong(3, ujian.Info.IdUjianSerta);
                        stmtKunci.bindLong(4, ujian.Info.IdRemedUjian);
                        stmtKunci.bindString(5, kunci);
                        stmtKunci.bindString(6, kunci64);
                        stmtKunci.bindString(7, dbid);
                    stmtKunci.executeInsert();
                }
            }
            // The statements are closed before the commit mark, once all rows have been inserted.
            stmtSoal.close();
            stmtJawab.close();
            stmtKunci.close();

            // Only this mark makes endTransaction in the finally block commit. Without it, every
            // delete and insert above is rolled back.
            db.setTransactionSuccessful();
            return true;

        } catch (Exception ex) {
            ErrorHandler.Inform(context, "FinishUjianFunc.saveHasilUjian", ex.getMessage(), ex);
            return false;
        } finally {
            // The inTransaction check keeps endTransaction from running when beginTransaction
            // itself was never reached or failed.
            if (db != null && db.inTransaction()) db.endTransaction();
        }
    }

    /**
     * Returns code 1 both when it writes and when nothing has changed, -1 when no connection is
     * available, and -99 with the exception when a step throws. These writes run without a
     * transaction, so an exception partway through leaves the rows already updated in place.
     */
    public static GenericReturn updateHasilUjian(Context context, String userid, String dbid, int idUjianSerta, HasilUjianData hasil) {
        try {
            SQLiteDatabase db = DbManager.getConnection();
            if (db == null) {
                return new GenericReturn(-1, "tidak dapat membuka database!");
            }

            String userKey = sqlEscape(userid);
            String dbKey = sqlEscape(dbid);

            // cek apakah hasil ujian ada?
            int _jumlahbenar = 0, _jumlahsalah = 0;
            int _statusujian = 0;
            String sql;
            Cursor cursor;
            DbCursorReader reader;

            sql = String.format("SELECT jumlahbenar, jumlahsalah, statusujian " +
                                " FROM hasilinfoujian WHERE userid = '%s' AND idujianserta = '%d' AND dbid = '%s'",
                                userKey, idUjianSerta, dbKey);
            cursor = db.rawQuery(sql, null);
            reader = new DbCursorReader(cursor);
            // Only the first matching row is read. If no summary row exists, the three values stay
            // 0, so an incoming result of 0 correct, 0 wrong and status 0 returns OK without
            // writing anything.
            if(reader.moveToFirst()) {
                _jumlahbenar = reader.getInt("jumlahbenar");
                _jumlahsalah = reader.getInt("jumlahsalah");
                _statusujian = reader.getShort("statusujian");
            }
            reader.close();

            // Only these three fields decide whether to write. If they match, for example a stored
            // 8/2/1 against an incoming 8/2/1, the method returns at once, and TotalBobot, Nilai
            // and the per-question values are left as stored even if they differ.
            if (_jumlahbenar == hasil.JumlahBenar &&
                _jumlahsalah == hasil.JumlahSalah &&
                _statusujian == hasil.StatusUjian) {
                return new GenericReturn(1, "OK");
            }

            // update hasil ujian
            sql = String.format(
                "UPDATE hasilinfoujian SET jumlahbenar=?, jumlahsalah=?, totalbobot=?, " +
                " totalnilai=?, nilai=?, skalanilai=?, statusujian=?, dbid=? "+
                " WHERE userid = '%s' AND idujianserta = '%d' AND dbid = '%s'",
                userKey, idUjianSerta, dbKey);
            // The key values are pasted into the WHERE text through their escaped copies, while
            // the new scores are bound as parameters. Parameter 8 writes back the same dbid the
            // WHERE clause matches, so the row keeps its key.
            SQLiteStatement stmt = db.compileStatement(sql);

            stmt.bindLong(1, hasil.JumlahBenar);
                stmt.bindLong(2, hasil.JumlahSalah);
                stmt.bindDouble(3, hasil.TotalBobot);
                stmt.bindDouble(4, hasil.TotalNilai);
                stmt.bindDouble(5, hasil.Nilai);
                stmt.bindDouble(6, hasil.SkalaNilai);
                stmt.bindLong(7, hasil.StatusUjian);
                stmt.bindString(8, dbid);
            stmt.executeInsert();
            stmt.close();

            // update hasil soal ujian
            sql = String.format(
                "UPDATE hasilsoalujian SET hasil=?, nilai=? "+
                " WHERE userid = '%s' AND idujianserta = '%d' AND idsoal=? AND dbid = '%s'",
                userKey, idUjianSerta, dbKey);
            // String.format has already filled in the literal keys, so three placeholders remain:
            // hasil, nilai and idsoal, in that order. A question in the list with no matching row
            // changes nothing.
            SQLiteStatement stmtSoal = db.compileStatement(sql);

            for (int i = 0; i < hasil.LsHasilSoal.size(); i++) {
                HasilSoalData soal = hasil.LsHasilSoal.get(i);

                stmtSoal.bindLong(1, soal.Hasil);
                    stmtSoal.bindString(2, soal.Nilai);
                    stmtSoal.bindLong(3, soal.IdSoal);
                stmtSoal.executeInsert();
            }
            stmtSoal.close();

            return new GenericReturn(1, "OK");

        } catch (Exception ex) {
            ErrorHandler.Inform(context, "FinishUjianFunc.updateHasilUjian", ex.getMessage(), ex);
            return new GenericReturn(-99, ex.getMessage(), ex);
        }
    }

    //region LOADING HASIL UJIAN
    public static GenericReturn loadHasilUjian(Context context, String userid, String dbid, int idUjianSerta) {
        // Returns code 1 with the filled HasilUjianData as the payload, -1 when no connection is
        // available or no summary row exists, and -99 with the exception when a step throws.
        try {
            SQLiteDatabase db = DbManager.getConnection();
            if (db == null) {
                return new GenericReturn(-1, "tidak dapat membuka database!");
            }

            String userKey = sqlEscape(userid);
            String dbKey = sqlEscape(dbid);

            String sql;
            Cursor cursor;
            DbCursorReader reader;

            sql = String.format("SELECT COUNT(*) FROM hasilinfoujian WHERE userid = '%s' AND idujianserta = '%d' AND dbid = '%s'", userKey, idUjianSerta, dbKey);
            // The count check turns a missing result into a -1 return, rather than an object whose
            // fields were never set.
            int count = DbManager.execScalarInt(sql);

            if (count == 0) {
                return new GenericReturn(-1, "tidak ditemukan data hasil ujian!");
            }

            HasilUjianData hasil = new HasilUjianData();
            // The datediff column gives the days elapsed since tanggal, as a fraction. A result
            // saved 36 hours earlier reads as 1.5. julianday treats the stored text as UTC, the
            // same as 'now'.
            sql = String.format("SELECT *, (julianday('now') - julianday(tanggal)) AS datediff "+
                                " FROM hasilinfoujian WHERE userid = '%s' AND idujianserta = '%d' AND dbid = '%s'",
                                userKey, idUjianSerta, dbKey);
            cursor = db.rawQuery(sql, null);
            reader = new DbCursorReader(cursor);
            if(reader.moveToFirst()) {
                hasil.UserId = reader.getString("userid");

                hasil.IdUjian = reader.getInt("idujian");
                hasil.IdUjianSerta = reader.getInt("idujianserta");
                hasil.IdRemedUjian = reader.getInt("idremedujian");
                hasil.IdJadwalUjian = reader.getInt("idjadwalujian");

                hasil.Judul = reader.getString("judul");
                hasil.IdPengujian = reader.getInt("idpengujian");
                hasil.Pengujian = reader.getString("pengujian");
                hasil.StatusPengujian = reader.getShort("statuspengujian");

                hasil.IdPelajaran = reader.getInt("idpelajaran");
                hasil.Pelajaran = reader.getString("pelajaran");
                hasil.ViewKey = reader.getShort("viewkey") == 1 ? true : false;
                hasil.ViewExp = reader.getShort("viewexp") == 1 ? true : false;
                hasil.ViewSoal = reader.getShort("viewsoal") == 1 ? true : false;
                hasil.ViewResult = reader.getShort("viewresult") == 1 ? true : false;
                hasil.ViewSoal = reader.getShort("viewsoal") == 1 ? true : false;
                hasil.ViewAfter = reader.getShort("viewafter");
                hasil.NSoal = reader.getShort("nsoal");
                hasil.Waktu = reader.getShort("waktu");
                // The parse pattern must match the timestamp text that saveHasilUjian stored in
                // tanggal.
                hasil.Tanggal = EDate.parseDate(reader.getString("tanggal"), "yyyy-MM-dd HH:mm:ss");

                hasil.JumlahBenar = reader.getInt("jumlahbenar");
                hasil.JumlahSalah = reader.getInt("jumlahsalah");
                hasil.TotalBobot = reader.getFloat("totalbobot");
                hasil.TotalNilai = reader.getFloat("totalnilai");
                hasil.Nilai = reader.getFloat("nilai");
                hasil.SkalaNilai = reader.getInt("skalanilai");
                hasil.StatusUjian = reader.getShort("statusujian");
                hasil.DateDiff = reader.getFloat("datediff");

                // Only the loaded copy is rounded to two decimals. The stored value keeps the
                // precision it was saved with.
                hasil.Nilai = MathUtil.round(hasil.Nilai, 2);
            }
            reader.close();

            HasilSoalData soal;
            hasil.LsHasilSoal = new ArrayList<HasilSoalData>();
            // Ordering by rowid returns the questions in the order they were inserted, which is
            // the LsHasilSoal order saveHasilUjian used.
            sql = String.format(
                "SELECT * "+
                " FROM hasilsoalujian WHERE userid = '%s' AND idujianserta = '%d' AND dbid = '%s'"+
                " ORDER BY rowid",
                userKey, idUjianSerta, dbKey);
            cursor = db.rawQuery(sql, null);
            reader = new DbCursorReader(cursor);
            if(reader.moveToFirst()) {
                do {
                    soal = new HasilSoalData();
                    soal.IdSoal = reader.getInt("idsoal");
                    // The enums are rebuilt from the integers that saveHasilUjian stored through
                    // getValue.
                    soal.JenisSoal = EJenisSoal.valueOf(reader.getInt("jenissoal"));
                    soal.TipeDataJawaban = ETipeDataJawaban.valueOf(reader.getInt("tipedatajawaban"));
                    soal.Hasil = reader.getShort("hasil");
                    soal.Nilai = reader.getString("nilai");

                    hasil.LsHasilSoal.add(soal);
                } while (reader.moveToNext());
            }
            reader.close();

            String columnname;
            int idSoal;
            // This runs one answer query per question, so n questions cost n extra queries. The
            // column is chosen by the same Teks or TabelTeks rule used when saving, and the answer
            // rows come back in no declared order.
            for (int i = 0; i < hasil.LsHasilSoal.size(); i++) {
                soal = hasil.LsHasilSoal.get(i);
                idSoal = soal.IdSoal;
                columnname = soal.TipeDataJawaban == ETipeDataJawaban.Teks ||
                             soal.TipeDataJawaban == ETipeDataJawaban.TabelTeks ? "jawaban" : "jawaban64";

                soal.Jawaban = new ArrayList<String>();
                sql = String.format(
                    "SELECT * "+
                    " FROM hasiljawabanujian WHERE userid = '%s' AND idujianserta = '%d' AND idsoal = '%d' AND dbid = '%s'",
                    userKey, idUjianSerta, idSoal, dbKey);
                cursor = db.rawQuery(sql, null);
                reader = new DbCursorReader(cursor);
                if(reader.moveToFirst()) {
                    do {
                        String jawaban = reader.getString(columnname);
                        soal.Jawaban.add(jawaban);
                    } while (reader.moveToNext());
                }
                reader.close();
            }

            // Keys are loaded the same way as answers, reading the kunci column for Teks and
            // TabelTeks and kunci64 for every other type.
            for (int i = 0; i < hasil.LsHasilSoal.size(); i++) {
                soal = hasil.LsHasilSoal.get(i);
                idSoal = soal.IdSoal;
                columnname = soal.TipeDataJawaban == ETipeDataJawaban.Teks ||
                             soal.TipeDataJawaban == ETipeDataJawaban.TabelTeks ? "kunci" : "kunci64";

                soal.Kunci = new ArrayList<String>();
                sql = String.format(
                    "SELECT * "+
                    " FROM hasilkunciujian WHERE userid = '%s' AND idujianserta = '%d' AND idsoal = '%d' AND dbid = '%s'",
                    userKey, idUjianSerta, idSoal, dbKey);
                cursor = db.rawQuery(sql, null);
                reader = new DbCursorReader(cursor);
                if(reader.moveToFirst()) {
                    do {
                        String kunci = reader.getString(columnname);
                        soal.Kunci.add(kunci);
                    } while (reader.moveToNext());
                }
                reader.close();
            }

            return new GenericReturn(1, "OK", hasil);

        } catch (Exception ex) {
            ErrorHandler.Inform(context, "FinishUjianFunc.saveHasilUjian", ex.getMessage(), ex);
            return new GenericReturn(-99, ex.getMessage(), ex);
        }
    }

    //endregion

    // Doubles single quotes so the value can sit inside a quoted SQL literal.
    private static String sqlEscape(String value) {
        // A null value stays null, and String.format then writes the text null into the SQL.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Writes a debug-level log entry under a tag built from the source name. For example, source
     * "load" gives the tag #CBE_FinishUjianFunc_load.
     */
    private static void Log(String source, String msg) {
        Log.d( "#CBE_FinishUjianFunc_" + source, msg);
    }
}
