/*
 * Opens or creates the app's private SQLite database in one static connection and brings its
 * schema up to date when it opens. connect opens the file once and then calls prepareDatabase.
 * prepareDatabase checks sqlite_master for each table and, for any that is missing, runs the
 * CREATE, ALTER and INDEX statements tied to it, in a fixed order. Other code uses getConnection
 * or the exec helpers, which all share the same _conn, so connect must run before any of them.
 * dropDatabase removes most tables, and prepareDatabase can then rebuild them on the still-open
 * connection.
 */
package net.dalneza.cbe.android.manager.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Holds only static members, so the whole process shares one connection and one schema state.
 */
public class DbManager {
	/**
	 * Stays null until connect succeeds. Every helper below dereferences it without a check, so
	 * calling them earlier throws NullPointerException.
	 */
	private static SQLiteDatabase _conn = null;
	
	/**
	 * Returns the shared handle, or null if connect has not run yet, so callers can run their own
	 * queries and transactions on the same database.
	 */
	public static SQLiteDatabase getConnection() {
    	return _conn;
    }
	
	/**
	 * Can be called more than once, but only the first call with _conn still null opens the
	 * database and runs the schema checks.
	 */
	public static void connect(Context context) {
		// An early return keeps a second Activity or service from opening a second handle or
		// rerunning the migration steps.
		if (_conn != null) return;
		
		// MODE_PRIVATE keeps the file in this app's own database directory. The file is created if
		// missing, so a first install starts with an empty schema.
		_conn = context.openOrCreateDatabase("jbscbe", Context.MODE_PRIVATE, null);
		
		// Runs right after opening, so callers that go through connect always see the full current
		// table set.
		prepareDatabase();
	}
	
	/**
	 * Runs DDL that is allowed to fail. Any exception is caught and only its message is logged,
	 * and the result is false instead of a thrown error. prepareDatabase ignores the returned
	 * value, so one failed statement does not stop the statements after it.
	 */
	private static Boolean execIgnore(String sql) {
		try {
			_conn.execSQL(sql);
			Log("execIgnore", "OK");
			return true;
		} catch (Exception ex) {
			Log("execIgnore", ex.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Returns column 0 of the first row as bytes. The query must return at least one row, because
	 * moveToFirst's result is not checked before the read.
	 */
	public static byte[] execScalarBlob(String sql) {
		Cursor cur = _conn.rawQuery(sql, null);
		// Without this call the cursor sits before the first row and the getBlob below would fail.
		cur.moveToFirst();
		
		byte[] value = cur.getBlob(0);
		cur.close();
		
		return value;
	}
	
	/**
	 * Works the same way as execScalarBlob but reads an int. A SELECT COUNT(*) always yields
	 * exactly one row, which is why prepareDatabase can call it without checking for an empty
	 * result.
	 */
	public static int execScalarInt(String sql) {
		Cursor cur = _conn.rawQuery(sql, null);
		cur.moveToFirst();
		
		int value = cur.getInt(0);
		cur.close();
		
		return value;
	}
	
	/**
	 * Runs a statement that returns no rows. Unlike execIgnore, an SQL error is thrown to the
	 * caller.
	 */
	public static void execNonQuery(String sql) {
		_conn.execSQL(sql);
	}
	
	/**
	 * Removes the app's data tables and indexes through execNonQuery, so the first failing
	 * statement stops the rest. IF EXISTS keeps missing objects from counting as failures. The
	 * intentdata table is not in this list and keeps its rows. _conn stays open, so connect will
	 * return early, and prepareDatabase must be called directly to rebuild the schema.
	 */
	public static void dropDatabase() {
		execNonQuery("DROP TABLE IF EXISTS soal");
		Log("dropDatabase", "DROP TABLE IF EXISTS soal");
		execNonQuery("DROP TABLE IF EXISTS userinfo");
		Log("dropDatabase", "DROP TABLE IF EXISTS userinfo");
		execNonQuery("DROP TABLE IF EXISTS welcomeinfo");
		Log("dropDatabase", "DROP TABLE IF EXISTS welcomeinfo");		
		execNonQuery("DROP TABLE IF EXISTS hasilinfoujian");
		Log("dropDatabase", "DROP TABLE IF EXISTS hasilinfoujian");
		execNonQuery("DROP TABLE IF EXISTS hasilsoalujian");
		Log("dropDatabase", "DROP TABLE IF EXISTS hasilsoalujian");
		execNonQuery("DROP TABLE IF EXISTS hasiljawabanujian");
		Log("dropDatabase", "DROP TABLE IF EXISTS hasiljawabanujian");
		execNonQuery("DROP TABLE IF EXISTS hasilkunciujian");
		Log("dropDatabase", "DROP TABLE IF EXISTS hasilkunciujian");
		execNonQuery("DROP TABLE IF EXISTS offlineujian");
		Log("dropDatabase", "DROP TABLE IF EXISTS offlineujian");
		execNonQuery("DROP TABLE IF EXISTS updateinfo");
		Log("dropDatabase", "DROP TABLE IF EXISTS updateinfo");
		execNonQuery("DROP TABLE IF EXISTS jawabanoffline");
		Log("dropDatabase", "DROP TABLE IF EXISTS jawabanoffline");
		
		// SQLite drops a table's indexes together with the table, so by this point these indexes
		// are normally gone already. IF EXISTS turns each of these drops into a no-op.
		execNonQuery("DROP INDEX IF EXISTS ix_offlineujian");
		Log("dropDatabase", "DROP INDEX IF EXISTS ix_offlineujian");
		execNonQuery("DROP INDEX IF EXISTS ix_soal");
		Log("dropDatabase", "DROP INDEX IF EXISTS ix_soal");
		execNonQuery("DROP INDEX IF EXISTS ix_userinfo");
		Log("dropDatabase", "DROP INDEX IF EXISTS ix_userinfo");
		execNonQuery("DROP INDEX IF EXISTS ix_hasilinfoujian");		
		Log("dropDatabase", "DROP INDEX IF EXISTS ix_hasilinfoujian");		
		execNonQuery("DROP INDEX IF EXISTS ix_hasilsoalujian");
		Log("dropDatabase", "DROP INDEX IF EXISTS ix_hasilsoalujian");
		execNonQuery("DROP INDEX IF EXISTS ix_hasiljawabanujian");
		Log("dropDatabase", "DROP INDEX IF EXISTS ix_hasiljawabanujian");
		execNonQuery("DROP INDEX IF EXISTS ix_hasilkunciujian");		
		Log("dropDatabase", "DROP INDEX IF EXISTS ix_hasilkunciujian");		
		
		// logosekolah is dropped last, after the index drops, but it is otherwise handled like the
		// other tables.
		execNonQuery("DROP TABLE IF EXISTS logosekolah");
		Log("dropDatabase", "DROP TABLE IF EXISTS logosekolah");
	}
	
	/**
	 * Brings the schema up to date by checking, one after another, whether each table exists. The
	 * missing-table branches also carry the later column and index changes. Each block depends on
	 * tables made by the blocks above it, so their order must be kept.
	 */
	public static void prepareDatabase() {
		// sqlite_master's tbl_name is the owning table for both the table row and its index rows.
		// If soal and ix_soal both exist, the count is 2. Only a count of 0 means the table is
		// absent.
		int i = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'soal'");
		Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'soal'");
		
		// An existing soal table is never changed here. Any later column additions are done by the
		// offlineujian and updateinfo blocks below.
		if (i == 0) {
			Log("prepareDatabase", "CREATE TABLE soal (userid VARCHAR(30) NOT NULL, idsoal INT NOT NULL, idujianserta INT NOT NULL, jenis INT NOT NULL, bobot INT NOT NULL, " +
					" jenisessay INT NOT NULL, departemen VARCHAR(50) NOT NULL, idpelajaran INT NOT NULL, pelajaran VARCHAR(100) NOT NULL, " +
					" idtingkat INT NOT NULL, tingkat VARCHAR(100) NOT NULL, idsemester INT NOT NULL, semester VARCHAR(100) NOT NULL, " +
					" idkategori INT NOT NULL, kategori VARCHAR(255) NOT NULL, idindikator INT NOT NULL, indikator VARCHAR(255) NOT NULL, " +
					" idtema INT NOT NULL, tema VARCHAR(255) NOT NULL, njawaban INT NOT NULL, soal BLOB NOT NULL, soalthumb BLOB NOT NULL, " +
					" penjelasan BLOB NOT NULL)");
			
			// Each CREATE statement is logged first and then run, so the log shows what was tried
			// even when execIgnore catches the failure.
			execIgnore("CREATE TABLE soal (userid VARCHAR(30) NOT NULL, idsoal INT NOT NULL, idujianserta INT NOT NULL, jenis INT NOT NULL, bobot INT NOT NULL, " +
					" jenisessay INT NOT NULL, departemen VARCHAR(50) NOT NULL, idpelajaran INT NOT NULL, pelajaran VARCHAR(100) NOT NULL, " +
					" idtingkat INT NOT NULL, tingkat VARCHAR(100) NOT NULL, idsemester INT NOT NULL, semester VARCHAR(100) NOT NULL, " +
					" idkategori INT NOT NULL, kategori VARCHAR(255) NOT NULL, idindikator INT NOT NULL, indikator VARCHAR(255) NOT NULL, " +
					" idtema INT NOT NULL, tema VARCHAR(255) NOT NULL, njawaban INT NOT NULL, soal BLOB NOT NULL, soalthumb BLOB NOT NULL, " +
					" penjelasan BLOB NOT NULL)");			
		}
		
		// intentdata has no index and gets no later dbid column, and dropDatabase leaves it in
		// place.
		i = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'intentdata'");
		Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'intentdata'");
		if (i == 0) {
			Log("prepareDatabase", "CREATE TABLE intentdata (activity VARCHAR(50) NOT NULL, intentid VARCHAR(10) NOT NULL, " +
					" tdata TEXT, bdata BLOB)");			
			
			execIgnore("CREATE TABLE intentdata (activity VARCHAR(50) NOT NULL, intentid VARCHAR(10) NOT NULL, " +
					" tdata TEXT, bdata BLOB)");
		}
		
		i = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'userinfo'");
		Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'userinfo'");
		if (i == 0) {
			Log("prepareDatabase", "CREATE TABLE userinfo (userid VARCHAR(30), username VARCHAR(255), usertype TINYINT, " +
					"password VARCHAR(50), userdept VARCHAR(100), userpict BLOB, lastlogin DATETIME)");
			
			execIgnore("CREATE TABLE userinfo (userid VARCHAR(30), username VARCHAR(255), usertype TINYINT, " +
					"password VARCHAR(50), userdept VARCHAR(100), userpict BLOB, lastlogin DATETIME)");			
		}
		
		i = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'welcomeinfo'");
		Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'welcomeinfo'");
		if (i == 0) {
			Log("prepareDatabase", "CREATE TABLE welcomeinfo (userdept VARCHAR(100), welcome TEXT)");
			
			execIgnore("CREATE TABLE welcomeinfo (userdept VARCHAR(100), welcome TEXT)");
		}
		
		i = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'hasilinfoujian'");
		Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'hasilinfoujian'");
		if (i == 0) {
			Log("prepareDatabase", "CREATE TABLE hasilinfoujian (userid VARCHAR(20), idujian INT, idujianserta INT, " +
					" idremedujian INT, idjadwalujian INT, judul VARCHAR(500), idpengujian INT, " +
					" pengujian VARCHAR(500), statuspengujian TINYINT, idpelajaran INT, pelajaran VARCHAR(500), viewkey TINYINT, " +
					" viewexp TINYINT, viewresult TINYINT, viewsoal TINYINT, viewafter TINYINT, nsoal SMALLINT, waktu SMALLINT, " +
					" tanggal DATETIME, jumlahbenar SMALLINT, jumlahsalah SMALLINT, totalbobot FLOAT, " +
					" totalnilai FLOAT, nilai FLOAT, skalanilai TINYINT, statusujian TINYINT, idujianremed INT)");			
			
			execIgnore("CREATE TABLE hasilinfoujian (userid VARCHAR(20), idujian INT, idujianserta INT, " +
					" idremedujian INT, idjadwalujian INT, judul VARCHAR(500), idpengujian INT, " +
					" pengujian VARCHAR(500), statuspengujian TINYINT, idpelajaran INT, pelajaran VARCHAR(500), viewkey TINYINT, " +
					" viewexp TINYINT, viewresult TINYINT, viewsoal TINYINT, viewafter TINYINT, nsoal SMALLINT, waktu SMALLINT, " +
					" tanggal DATETIME, jumlahbenar SMALLINT, jumlahsalah SMALLINT, totalbobot FLOAT, " +
					" totalnilai FLOAT, nilai FLOAT, skalanilai TINYINT, statusujian TINYINT, idujianremed INT)");			
		}		

		i = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'hasilsoalujian'");
		Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'hasilsoalujian'");
		if (i == 0) {
			Log("prepareDatabase", "CREATE TABLE hasilsoalujian (userid VARCHAR(20), idsoal INT, idujianserta INT, " +
					" idremedujian INT, jenissoal TINYINT, hasil TINYINT, nilai VARCHAR(10), " +
					" tipedatajawaban TINYINT)");
			
			execIgnore("CREATE TABLE hasilsoalujian (userid VARCHAR(20), idsoal INT, idujianserta INT, " +
					" idremedujian INT, jenissoal TINYINT, hasil TINYINT, nilai VARCHAR(10), " +
					" tipedatajawaban TINYINT)");					
		}
		
		i = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'hasiljawabanujian'");
		Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'hasiljawabanujian'");
		if (i == 0) {
			Log("prepareDatabase", "CREATE TABLE hasiljawabanujian (userid VARCHAR(20), idsoal INT, idujianserta INT, " +
					" idremedujian INT, jawaban VARCHAR(2), jawaban64 TEXT)");
			
			execIgnore("CREATE TABLE hasiljawabanujian (userid VARCHAR(20), idsoal INT, idujianserta INT, " +
					" idremedujian INT, jawaban VARCHAR(2), jawaban64 TEXT)");					
		}		
		
		i = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'hasilkunciujian'");
		Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'hasilkunciujian'");
		if (i == 0) {
			Log("prepareDatabase", "CREATE TABLE hasilkunciujian(userid VARCHAR(20), idsoal INT, idujianserta INT, " +
					" idremedujian INT, kunci VARCHAR(2), kunci64 TEXT)");
			
			execIgnore("CREATE TABLE hasilkunciujian(userid VARCHAR(20), idsoal INT, idujianserta INT, " +
					" idremedujian INT, kunci VARCHAR(2), kunci64 TEXT)");
		}
		
		i = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'offlineujian'");
		Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'offlineujian'");
		// A missing offlineujian table also stands for a database that has not yet had the visible
		// column or the first set of indexes. That is why all of those steps live in this branch
		// and run only once.
		if (i == 0) {
			Log("prepareDatabase", "CREATE TABLE offlineujian (userid VARCHAR(20), idujian INT, idujianserta INT, " +
					" idremedujian INT, idjadwalujian INT, judul VARCHAR(500), idpengujian INT, " +
					" pengujian VARCHAR(500), statuspengujian TINYINT, idpelajaran INT, pelajaran VARCHAR(500), viewkey TINYINT, " +
					" viewexp TINYINT, viewresult TINYINT, viewsoal TINYINT, viewafter TINYINT, nsoal SMALLINT, waktu SMALLINT, " +
					" tanggal DATETIME, jumlahbenar SMALLINT, jumlahsalah SMALLINT, totalbobot FLOAT, " +
					" totalnilai FLOAT, nilai FLOAT, skalanilai TINYINT, statusujian TINYINT, idujianremed INT, " +
					" ujiandata TEXT, ujiantoken VARCHAR(40), ujianstatus INT, downloadstatus INT, durasi SMALLINT, " +
					"submitdate VARCHAR(25), nilaikkm FLOAT, idpemilik VARCHAR(30), pemilik VARCHAR(100), confirmstatus INT)");			
			
			execIgnore("CREATE TABLE offlineujian (userid VARCHAR(20), idujian INT, idujianserta INT, " +
					" idremedujian INT, idjadwalujian INT, judul VARCHAR(500), idpengujian INT, " +
					" pengujian VARCHAR(500), statuspengujian TINYINT, idpelajaran INT, pelajaran VARCHAR(500), viewkey TINYINT, " +
					" viewexp TINYINT, viewresult TINYINT, viewsoal TINYINT, viewafter TINYINT, nsoal SMALLINT, waktu SMALLINT, " +
					" tanggal DATETIME, jumlahbenar SMALLINT, jumlahsalah SMALLINT, totalbobot FLOAT, " +
					" totalnilai FLOAT, nilai FLOAT, skalanilai TINYINT, statusujian TINYINT, idujianremed INT, " +
					" ujiandata TEXT, ujiantoken VARCHAR(40), ujianstatus INT, downloadstatus INT, durasi SMALLINT, " +
					"submitdate VARCHAR(25), nilaikkm FLOAT, idpemilik VARCHAR(30), pemilik VARCHAR(100), confirmstatus INT)");
			
			// SQLite only allows a NOT NULL column to be added when the column has a non-null
			// default, which the DEFAULT 1 supplies. soal must already exist, which the first
			// block makes sure of on a new install.
			Log("prepareDatabase", "ALTER TABLE soal ADD visible INT DEFAULT 1 NOT NULL");
			execIgnore("ALTER TABLE soal ADD visible INT DEFAULT 1 NOT NULL");
			
			// Sets visible to 1 in every row soal holds at this point.
			Log("prepareDatabase", "UPDATE soal SET visible = 1");
			execIgnore("UPDATE soal SET visible = 1");
			
			// These indexes use the old key columns without dbid. The updateinfo block below drops
			// each of them by name and creates it again, so this block has to run first.
			Log("prepareDatabase", "CREATE INDEX ix_offlineujian ON offlineujian(userid, idujian, idujianserta, idremedujian)");
			execIgnore("CREATE INDEX ix_offlineujian ON offlineujian(userid, idujian, idujianserta, idremedujian)");
			
			Log("prepareDatabase", "CREATE INDEX ix_soal ON soal(userid, idsoal, idujianserta)");
			execIgnore("CREATE INDEX ix_soal ON soal(userid, idsoal, idujianserta)");
			
			Log("prepareDatabase", "CREATE INDEX ix_userinfo ON userinfo(userid)");
			execIgnore("CREATE INDEX ix_userinfo ON userinfo(userid)");
			
			Log("prepareDatabase", "CREATE INDEX ix_hasilinfoujian ON hasilinfoujian(userid, idujian, idujianserta, idremedujian, idpelajaran)");
			execIgnore("CREATE INDEX ix_hasilinfoujian ON hasilinfoujian(userid, idujian, idujianserta, idremedujian, idpelajaran)");
			
			Log("prepareDatabase", "CREATE INDEX ix_hasilsoalujian ON hasilsoalujian(userid, idsoal, idujianserta, idremedujian)");
			execIgnore("CREATE INDEX ix_hasilsoalujian ON hasilsoalujian(userid, idsoal, idujianserta, idremedujian)");					
			
			Log("prepareDatabase", "CREATE INDEX ix_hasiljawabanujian ON hasiljawabanujian(userid, idsoal, idujianserta, idremedujian)");
			execIgnore("CREATE INDEX ix_hasiljawabanujian ON hasiljawabanujian(userid, idsoal, idujianserta, idremedujian)");					
			
			Log("prepareDatabase", "CREATE INDEX ix_hasilkunciujian ON hasilkunciujian(userid, idsoal, idujianserta, idremedujian)");
			execIgnore("CREATE INDEX ix_hasilkunciujian ON hasilkunciujian(userid, idsoal, idujianserta, idremedujian)");			
		}
		
		// A missing updateinfo table is the sign that the dbid migration has not run yet. The
		// branch adds dbid to the tables made above and rebuilds their indexes to include it.
		i = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'updateinfo'");
		Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'updateinfo'");
		// updateinfo is created first in the branch, so on the next start the count is 1 and none
		// of the ALTERs run again. This holds even if one of them fails here.
		if (i == 0) {
			Log("prepareDatabase", "CREATE TABLE updateinfo (code VARCHAR(3), info VARCHAR(50))");
			execIgnore("CREATE TABLE updateinfo (code VARCHAR(3), info VARCHAR(50))");
			
			// Adding a column that already exists raises an error, which execIgnore only logs.
			Log("prepareDatabase", "ALTER TABLE soal ADD dbid VARCHAR(6)");
			execIgnore("ALTER TABLE soal ADD dbid VARCHAR(6)");
			
			// An index's columns cannot be changed in place, so each index is dropped and created
			// again with dbid added. If the drop fails, the CREATE that follows fails on the name
			// that is already taken.
			Log("prepareDatabase", "DROP INDEX ix_soal");
			execIgnore("DROP INDEX ix_soal");			
			Log("prepareDatabase", "CREATE INDEX ix_soal ON soal(userid, idsoal, idujianserta, dbid)");
			execIgnore("CREATE INDEX ix_soal ON soal(userid, idsoal, idujianserta, dbid)");						
			
			// The same add-column, drop-index and recreate-index steps repeat for offlineujian,
			// userinfo and the three hasil tables.
			Log("prepareDatabase", "ALTER TABLE offlineujian ADD dbid VARCHAR(6)");
			execIgnore("ALTER TABLE offlineujian ADD dbid VARCHAR(6)");
			
			Log("prepareDatabase", "DROP INDEX ix_offlineujian");
			execIgnore("DROP INDEX ix_offlineujian");
			Log("prepareDatabase", "CREATE INDEX ix_offlineujian ON offlineujian(userid, idujian, idujianserta, idremedujian, dbid)");
			execIgnore("CREATE INDEX ix_offlineujian ON offlineujian(userid, idujian, idujianserta, idremedujian, dbid)");
			
			Log("prepareDatabase", "ALTER TABLE userinfo ADD dbid VARCHAR(6)");
			execIgnore("ALTER TABLE userinfo ADD dbid VARCHAR(6)");
			
			Log("prepareDatabase", "DROP INDEX ix_userinfo");
			execIgnore("DROP INDEX ix_userinfo");
			Log("prepareDatabase", "CREATE INDEX ix_userinfo ON userinfo(userid, dbid)");
			execIgnore("CREATE INDEX ix_userinfo ON userinfo(userid, dbid)");
			
			Log("prepareDatabase", "ALTER TABLE hasilinfoujian ADD dbid VARCHAR(6)");
			execIgnore("ALTER TABLE hasilinfoujian ADD dbid VARCHAR(6)");
			
			Log("prepareDatabase", "DROP INDEX ix_hasilinfoujian");
			execIgnore("DROP INDEX ix_hasilinfoujian");
			Log("prepareDatabase", "CREATE INDEX ix_hasilinfoujian ON hasilinfoujian(userid, idujian, idujianserta, idremedujian, idpelajaran, dbid)");
			execIgnore("CREATE INDEX ix_hasilinfoujian ON hasilinfoujian(userid, idujian, idujianserta, idremedujian, idpelajaran, dbid)");
			
			Log("prepareDatabase", "ALTER TABLE hasilsoalujian ADD dbid VARCHAR(6)");
			execIgnore("ALTER TABLE hasilsoalujian ADD dbid VARCHAR(6)");
			
			Log("prepareDatabase", "DROP INDEX ix_hasilsoalujian");
			execIgnore("DROP INDEX ix_hasilsoalujian");
			Log("prepareDatabase", "CREATE INDEX ix_hasilsoalujian ON hasilsoalujian(userid, idsoal, idujianserta, idremedujian, dbid)");
			execIgnore("CREATE INDEX ix_hasilsoalujian ON hasilsoalujian(userid, idsoal, idujianserta, idremedujian, dbid)");
			
			Log("prepareDatabase", "ALTER TABLE hasiljawabanujian ADD dbid VARCHAR(6)");
			execIgnore("ALTER TABLE hasiljawabanujian ADD dbid VARCHAR(6)");
			
			Log("prepareDatabase", "DROP INDEX ix_hasiljawabanujian");
			execIgnore("DROP INDEX ix_hasiljawabanujian");
			Log("prepareDatabase", "CREATE INDEX ix_hasiljawabanujian ON hasiljawabanujian(userid, idsoal, idujianserta, idremedujian, dbid)");
			execIgnore("CREATE INDEX ix_hasiljawabanujian ON hasiljawabanujian(userid, idsoal, idujianserta, idremedujian, dbid)");
			
			Log("prepareDatabase", "ALTER TABLE hasilkunciujian ADD dbid VARCHAR(6)");
			execIgnore("ALTER TABLE hasilkunciujian ADD dbid VARCHAR(6)");
			
			Log("prepareDatabase", "DROP INDEX ix_hasilkunciujian");
			execIgnore("DROP INDEX ix_hasilkunciujian");
			Log("prepareDatabase", "CREATE INDEX ix_hasilkunciujian ON hasilkunciujian(userid, idsoal, idujianserta, idremedujian, dbid)");
			execIgnore("CREATE INDEX ix_hasilkunciujian ON hasilkunciujian(userid, idsoal, idujianserta, idremedujian, dbid)");
			
			// welcomeinfo gets the dbid column but no index.
			Log("prepareDatabase", "ALTER TABLE welcomeinfo ADD dbid VARCHAR(6)");
			execIgnore("ALTER TABLE welcomeinfo ADD dbid VARCHAR(6)");
		}
		
		i = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'jawabanoffline'");
		Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'jawabanoffline'");
		// The composite primary key makes userid, idujianserta, idsoal and dbid unique together,
		// so a plain INSERT of a second answer for the same question in the same exam is rejected.
		if (i == 0) {
			Log("prepareDatabase", "CREATE TABLE jawabanoffline (userid VARCHAR(30), idujianserta INT, idsoal INT, dbid VARCHAR, " +
					"jenis INT, jawaban TEXT, " +
					"PRIMARY KEY(userid, idujianserta, idsoal, dbid))");
			
			execIgnore("CREATE TABLE jawabanoffline (userid VARCHAR(30), idujianserta INT, idsoal INT, dbid VARCHAR, " +
					"jenis INT, jawaban TEXT, " +
					"PRIMARY KEY(userid, idujianserta, idsoal, dbid))");
		}
		
		// This is the last check, so on every start a new install ends with all of its tables in
		// place.
		i = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'logosekolah'");
		Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'logosekolah'");
		if (i == 0) {
			Log("prepareDatabase", "CREATE TABLE logosekolah (logo TEXT)");
			
			execIgnore("CREATE TABLE logosekolah (logo TEXT)");
		}		
	}
	
	/**
	 * The calls to Log(...) in this class go to this helper. Inside it, Log.d refers to
	 * android.util.Log. Each tag gets the origin method name added, such as
	 * #CBE_DbManager_prepareDatabase.
	 */
	private static void Log(String origin, String msg) {
		Log.d("#CBE_DbManager_" + origin, msg);
	}
}
