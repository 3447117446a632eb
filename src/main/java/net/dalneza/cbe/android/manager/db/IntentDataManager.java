/*
 * Stores a text or binary payload in the intentdata table, keyed by an activity name and a random
 * 10-character id, so that data can be handed over by passing only the id. save returns the new
 * id, and getString, getBlob and delete find a row by the activity and id together. count and
 * clear act on every row of one activity. All methods use DbManager's shared connection.
 */
package net.dalneza.cbe.android.manager.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import net.dalneza.cbe.android.util.StringUtil;

public class IntentDataManager {

	public static String save(String activity, byte[] blob) {
		return save(activity, null, blob);
	}

	public static String save(String activity, String text) {
		return save(activity, text, null);
	}

	/**
	 * The two-argument overloads delegate here. A null text or blob leaves that parameter unbound,
	 * so SQLite stores NULL in that column.
	 */
	public static String save(String activity, String text, byte[] blob) {
		String id = StringUtil.randomString(10);

		SQLiteDatabase connection = DbManager.getConnection();
		String query = "INSERT INTO intentdata (activity, intentid, tdata, bdata) VALUES (?,?,?,?)";
		SQLiteStatement statement = connection.compileStatement(query);

		statement.bindString(1, activity);
		statement.bindString(2, id);
		if (text != null)
			statement.bindString(3, text);
		if (blob != null)
			statement.bindBlob(4, blob);

		statement.executeInsert();
		// The statement is compiled again on every call and released here once the insert runs.
		statement.close();

		return id;
	}

	public static String getString(String activity, String id) {
		SQLiteDatabase connection = DbManager.getConnection();
		// Values are passed through escape() and placed inside quoted literals rather than bound
		// as parameters.
		String query = String.format(
				"SELECT tdata FROM intentdata WHERE activity = '%s' AND intentid = '%s'", escape(activity), escape(id));

		Cursor cursor = connection.rawQuery(query, null);
		String result = null;
		// Only the first matching row is read, so the result is null when nothing matches or when
		// tdata is NULL.
		if (cursor.moveToFirst())
			result = cursor.getString(0);
		
		cursor.close();

		return result;
	}

	public static byte[] getBlob(String activity, String id) {
		SQLiteDatabase connection = DbManager.getConnection();
		String query = String.format(
				"SELECT bdata FROM intentdata WHERE activity = '%s' AND intentid = '%s'", escape(activity), escape(id));

		Cursor cursor = connection.rawQuery(query, null);
		byte[] result = null;
		if (cursor.moveToFirst())
			result = cursor.getBlob(0);
		
		cursor.close();

		return result;
	}

	public static void delete(String activity, String id) {
		String query = String.format(
				"DELETE FROM intentdata WHERE activity = '%s' AND intentid = '%s'", escape(activity), escape(id));

		DbManager.execNonQuery(query);
	}
	
	public static int count(String activity) {
		String query = String.format(
				"SELECT COUNT(*) FROM intentdata WHERE activity = '%s'", escape(activity));

		return DbManager.execScalarInt(query);
	}
	
	public static void clear(String activity) {
		String query = String.format(
				"DELETE FROM intentdata WHERE activity = '%s'", escape(activity));

		DbManager.execNonQuery(query);
	}

	public static void clearAll() {
		DbManager.execNonQuery("DELETE FROM intentdata");
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escape(String value) {
		// A null value stays null, and String.format then writes the text null inside the quotes.
		// Example: O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}

}
