/*
 * Keeps a local copy of the logged-in user, a welcome text for each userdept and dbid pair, and a
 * logo string in SQLite tables, so that login and display can work from the device. Each save
 * counts the matching rows first and then either inserts or updates. Each save reports a
 * GenericReturn: code 1 on success, -1 when there is no connection, and -99 with the exception
 * when something throws. userOfflineLogin and getUserInfo read back the rows saveUserInfo wrote
 * and build an AndroidSession or a UserInfo from them.
 */
package net.dalneza.cbe.android.manager.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import net.dalneza.cbe.android.data.common.GenericReturn;
import net.dalneza.cbe.android.data.common.UserInfo;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.util.DateUtil;
import net.dalneza.cbe.android.util.DbCursorReader;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.ImageUtil;
import net.dalneza.cbe.android.util.SystemInfo;

public class UserInfoManager {

	/**
	 * Parses sessionJson into an AndroidSession and stores its fields with a picture. It returns
	 * that same session in the GenericReturn payload.
	 */
	public static GenericReturn saveUserInfo(String sessionJson, String encPict,
			Bitmap posPict) {
		try {
			SQLiteDatabase cx = DbManager.getConnection();
			if (cx == null)
				return new GenericReturn(-1,
						"tidak dapat menghubungi database!");

			AndroidSession user = AndroidSession.fromJson(sessionJson);

			// save userinfo
			int count = DbManager.execScalarInt(String.format(
					"SELECT COUNT(*) FROM userinfo WHERE userid = '%s'",
					escape(user.UserId)));
			String query;
			// When the count is 0 it inserts. Otherwise it updates the same eight columns,
			// including userid itself, on the row that matches the parsed id.
			if (count == 0)
				query = "INSERT INTO userinfo (userid, username, usertype, password, userdept, userpict, lastlogin, dbid)  VALUES (?,?,?,?,?,?,?,?)";
			else
				query = String
						.format("UPDATE userinfo SET userid=?, username=?, usertype=?, password=?, userdept=?, userpict=?, lastlogin=?, dbid=?  WHERE userid = '%s'",
								escape(user.UserId));

			byte[] buf = ImageUtil.base64ToArray(encPict);
			// If the base64 text decodes to nothing, the posPict bitmap is stored instead.
			if (buf == null || buf.length == 0) // pictnya kosong
				buf = ImageUtil.toByteArray(posPict);

			SQLiteStatement statement = cx.compileStatement(query);
			statement.bindString(1, user.UserId);
			statement.bindString(2, user.UserName);
			statement.bindString(3, user.UserType);
			statement.bindString(4, user.UserPassword);
			statement.bindString(5, user.UserDept);
			statement.bindBlob(6, buf);
			statement.bindString(7, DateUtil.currentDateTime());
			// The dbid column receives user.Info, and userOfflineLogin copies it back into Info.
			statement.bindString(8, user.Info);

			if (count == 0)
				statement.executeInsert();
			else
				statement.executeUpdateDelete();
			statement.close();

			// Mode is set only on the returned object and is never written to the table. Offline
			// login sets it to 0.
			user.Mode = 1;

			return new GenericReturn(1, "OK", user);
		} catch (Exception e) {
			ErrorHandler.Log("UserInfoManager.saveUserInfo", e.getMessage(), e);
			return new GenericReturn(-99, e.getMessage(), e);
		}
	}

	/**
	 * Upserts on the userdept and dbid pair. An existing row gets only its welcome text replaced.
	 */
	public static GenericReturn saveWelcomeInfo(String dept, String dbid,
			String welcome) {
		try {
			SQLiteDatabase cx = DbManager.getConnection();
			
			if (cx == null)
				return new GenericReturn(-1, "tidak dapat menghubungi database!");

			int count = DbManager.execScalarInt(String.format(
					"SELECT COUNT(*) FROM welcomeinfo WHERE userdept = '%s' AND dbid = '%s'", escape(dept), escape(dbid)));

			String query;
			if (count == 0) {
				query = "INSERT INTO welcomeinfo (userdept, welcome, dbid) VALUES (?,?,?)";
				SQLiteStatement statement = cx.compileStatement(query);
				statement.bindString(1, dept);
				statement.bindString(2, welcome);
				statement.bindString(3, dbid);
				statement.executeInsert();
			} else {
				query = String.format("UPDATE welcomeinfo SET welcome=? WHERE userdept = '%s' AND dbid = '%s'", escape(dept), escape(dbid));
				SQLiteStatement statement = cx.compileStatement(query);
				statement.bindString(1, welcome);
				statement.executeUpdateDelete();
			}

			return new GenericReturn(1, "OK");
		} catch (Exception e) {
			ErrorHandler.Log("UserInfoManager.saveWelcomeInfo", e.getMessage(), e);
			return new GenericReturn(-99, e.getMessage(), e);
		}
	}

	/**
	 * The first call inserts a row. Later calls run an UPDATE with no WHERE clause, which
	 * overwrites the logo on every row. getLogoSekolah later decodes the stored string as base64.
	 */
	public static GenericReturn saveLogoSekolah(String logo) {
		try {
			SQLiteDatabase cx = DbManager.getConnection();
			if (cx == null)
				return new GenericReturn(-1,
						"tidak dapat menghubungi database!");

			int count = DbManager
					.execScalarInt("SELECT COUNT(*) FROM logosekolah");

			String query;
			if (count == 0) {
				query = "INSERT INTO logosekolah (logo) VALUES (?)";
				SQLiteStatement statement = cx.compileStatement(query);
				statement.bindString(1, logo);
				statement.executeInsert();
			} else {
				query = "UPDATE logosekolah SET logo=?";
				SQLiteStatement statement = cx.compileStatement(query);
				statement.bindString(1, logo);
				statement.executeUpdateDelete();
			}

			return new GenericReturn(1, "OK");
		} catch (Exception e) {
			ErrorHandler.Log("UserInfoManager.saveLogoSekolah", e.getMessage(), e);
			return new GenericReturn(-99, e.getMessage(), e);
		}
	}

	public static GenericReturn userOfflineLogin(String userId, String pwd) {
		try {
			// The id is upper-cased before matching, but the password is compared exactly as
			// given. A null userId throws here and comes back as -99.
			userId = userId.toUpperCase();

			SQLiteDatabase cx = DbManager.getConnection();
			if (cx == null)
				return new GenericReturn(-99,
						"Tidak dapat menghubungi database!");

			String query = String
					.format("SELECT COUNT(*) FROM userinfo WHERE userid = '%s' AND password = '%s'",
							escape(userId), escape(pwd));

			// A zero count returns early. The row is then fetched with the same conditions by a
			// second query.
			int count = DbManager.execScalarInt(query);
			if (count == 0)
				return new GenericReturn(-1,
						"User atau PIN tidak ditemukan!");

			query = String
					.format("SELECT * FROM userinfo WHERE userid = '%s' AND password = '%s'",
							escape(userId), escape(pwd));

			Cursor cursor = cx.rawQuery(query, null);
			DbCursorReader reader = new DbCursorReader(cursor);
			if (reader.moveToFirst()) {
				AndroidSession user = new AndroidSession();
				user.UserId = reader.getString("userid");
				user.UserName = reader.getString("username");
				user.UserType = reader.getString("usertype");
				user.UserDept = reader.getString("userdept");

				user.SessionId = "OFFLINE"; // pakai session offline ya bro
				user.UserPassword = reader.getString("password");
				user.LoginTime = reader.getString("lastlogin");
				user.AppCompVersion = Const.APP_COMP_VERSION;

				user.LocalIp = SystemInfo.getLocalIpAddress();
				user.AndroidVersion = SystemInfo.getAndroidVersion();
				user.Mode = 0;
				// dbid goes back into Info, mirroring saveUserInfo, so a later save keeps the same
				// dbid.
				user.Info = reader.getString("dbid");

				reader.close();

				return new GenericReturn(1, "OK", user);
			} else {
				reader.close();
				return new GenericReturn(-1, "User atau PIN tidak ditemukan!");
			}
		} catch (Exception e) {
			return new GenericReturn(-99, e.getMessage(), e);
		}
	}

	/**
	 * Returns null when there is no connection, no matching row or any exception. Unlike
	 * userOfflineLogin, the userId is not upper-cased here.
	 */
	public static UserInfo getUserInfo(String userId, String dbid) {
		try {
			SQLiteDatabase cx = DbManager.getConnection();
			if (cx == null)
				return null;

			String query = String
					.format("SELECT COUNT(*) FROM userinfo WHERE userid = '%s' AND dbid = '%s'", escape(userId), escape(dbid));
			int count = DbManager.execScalarInt(query);

			if (count == 0)
				return null;

			query = String.format("SELECT * FROM userinfo WHERE userid = '%s' AND dbid = '%s'", escape(userId), escape(dbid));

			Cursor cursor = cx.rawQuery(query, null);
			DbCursorReader reader = new DbCursorReader(cursor);
			if (reader.moveToFirst()) {
				UserInfo sess = new UserInfo();
				sess.UserId = reader.getString("userid");
				sess.UserName = reader.getString("username");
				sess.UserType = reader.getString("usertype");
				sess.Password = reader.getString("password");
				sess.UserDept = reader.getString("userdept");

				byte[] buff = reader.getBlob("userpict");
				// The picture is decoded only when the userpict blob is present. Otherwise Picture
				// stays null.
				sess.Picture = (buff == null) ? null : ImageUtil
						.fromByteArray(buff);

				reader.close();

				return sess;
			} else {
				reader.close();
				return null;
			}
		} catch (Exception e) {
			ErrorHandler.Log("UserInfoManager.getUserInfo", e.getMessage(), e);
			return null;
		}
	}

	public static Bitmap getLogoSekolah() {
		try {
			SQLiteDatabase cx = DbManager.getConnection();
			if (cx == null)
				return null;

			String query = "SELECT COUNT(*) FROM logosekolah";
			int count = DbManager
					.execScalarInt(query);
			if (count == 0)
				return null;

			query = "SELECT logo FROM logosekolah";

			Cursor cursor = cx.rawQuery(query, null);
			DbCursorReader reader = new DbCursorReader(cursor);
			// Only the first row's logo is decoded, which matters if the table somehow holds
			// several.
			if (reader.moveToFirst()) {
				Bitmap logo = ImageUtil.fromBase64(reader.getString("logo"));

				reader.close();

				return logo;
			} else {
				reader.close();
				return null;
			}
		} catch (Exception e) {
			ErrorHandler.Log("UserInfoManager.getLogoSekolah", e.getMessage(), e);
			return null;
		}
	}
	
	private static void Log(String tag, String pesan) {
		android.util.Log.d("#CBE_UserInfoMan_" + tag, pesan);
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
