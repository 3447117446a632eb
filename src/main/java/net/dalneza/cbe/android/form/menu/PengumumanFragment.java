/*
 * Dialog that shows the stored announcement text for one department and database id, both taken
 * from the fragment's arguments. The text is read from the local welcomeinfo table and placed in a
 * scrollable text view.
 */
package net.dalneza.cbe.android.form.menu;

import android.app.DialogFragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.util.DbCursorReader;

public class PengumumanFragment extends DialogFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_pengumuman, container, false);

		Bundle bundle = getArguments();
		// The arguments must hold "userdept" and "dbid", as set by MenuActivity.showPengumuman.
		String userdept = bundle.getString("userdept");
		String dbid = bundle.getString("dbid");

		String pengumuman = getWelcomeText(userdept, dbid);

		TextView tvContent = view.findViewById(R.id.tvContent);
		tvContent.setText(pengumuman);
		tvContent.setMovementMethod(new ScrollingMovementMethod());

		return view;
	}

	/**
	 * Counts the matching rows first: no match returns a placeholder message, otherwise the first
	 * row's welcome text is returned. Any exception gives an empty string.
	 */
	private String getWelcomeText(String userdept, String dbid)
	{
		try
		{
			SQLiteDatabase db = DbManager.getConnection();

			int cnt = DbManager.execScalarInt(
					String.format("SELECT COUNT(*) FROM welcomeinfo WHERE userdept = '%s' AND dbid = '%s'", escape(userdept), escape(dbid)));

			// With, for example, two matching rows, cnt is 2 and only the first row's text is
			// shown.
			if (cnt == 0) return "(belum ada pengumuman)";

			String sql = String.format(
					"SELECT welcome FROM welcomeinfo WHERE userdept = '%s' AND dbid = '%s'", escape(userdept), escape(dbid));

			Cursor rs = db.rawQuery(sql, null);
			DbCursorReader cursor = new DbCursorReader(rs);

			String result = "";
			if (cursor.moveToFirst())
				result = cursor.getString("welcome");

			cursor.close();

			return result;
		}
		catch (Exception ex) {
			return "";
		}
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escape(String value)
	{
		return String.valueOf(value).replace("'", "''");
	}

}
