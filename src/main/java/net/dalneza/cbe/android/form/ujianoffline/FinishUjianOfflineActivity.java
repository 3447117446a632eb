/*
 * Screen shown when an offline exam ends: it restores the session, exam title and participant id,
 * then looks up the stored submit date and tells the user from when the answers can be sent. On
 * first launch these values come from the intent, and after recreation from the bundle that
 * onSaveInstanceState wrote under the same keys. The local SQLite connection must be opened in
 * initSetting before showInfo queries it. The main-menu button starts MenuActivity with the
 * session and closes this screen.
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
import android.widget.Button;
import android.widget.TextView;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.util.DbCursorReader;
import net.dalneza.cbe.android.util.ErrorHandler;

public class FinishUjianOfflineActivity extends AppCompatActivity
{
    private AndroidSession _session;
    private String _ujianTitle;
    private int _idUjianSerta;

    private TextView _tvInfo;
    private TextView _tvInfo2;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

        try
        {
            initSetting();
            initComponent();

            // A null bundle means a fresh launch; otherwise the values saved before recreation are
            // used, so the key names here must match the ones in onSaveInstanceState.
            if (savedInstanceState == null)
                loadFromIntent();
            else
                loadFromSavedState(savedInstanceState);

            // Must run after the load step, because the query filters on _session and
            // _idUjianSerta.
            showInfo();
        }
        catch (Exception ex)
        {
            // Any failure in setup is only reported, so the screen can stay open with whatever was
            // set before the exception.
            ErrorHandler.Inform(getApplicationContext(), "FinishUjianOfflineAct_onCreate",
                    ex.getMessage(), ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        try
        {
            // If _session was never set, toJson throws and the catch below reports it, so the
            // remaining values are not saved.
            outState.putString("session", _session.toJson());
            outState.putString("ujianTitle", _ujianTitle);
            outState.putInt("idujianserta", _idUjianSerta);
        }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "FinishUjianOfflineAct_onSaveInstanceState",
                    ex.getMessage(), ex);
        }
    }

    private void initSetting()
    {
        // Opens the database that showInfo later reaches through DbManager.getConnection.
        DbManager.connect(getApplicationContext());
        AppPref.ReadPref(getApplicationContext());
    }

    private void initComponent()
    {
        setContentView(R.layout.activity_finish_ujian_offline);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _tvInfo = findViewById(R.id.tvFinishUjianOfflineInfo);
        _tvInfo2 = findViewById(R.id.tvFinishUjianOfflineInfo2);

        Button btMainMenu = findViewById(R.id.btFinishUjianOfflineMainMenu);
        btMainMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            { btMainMenu_Clicked(); }
        });

        // Keeps the display awake while this screen is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void loadFromIntent()
    {
        String session = getIntent().getStringExtra("session");
        _session = AndroidSession.fromJson(session);

        _ujianTitle = getIntent().getStringExtra("ujianTitle");
        // A missing extra becomes 0, so the lookup then searches for participant id 0.
        _idUjianSerta = getIntent().getIntExtra("idujianserta", 0);
    }

    private void loadFromSavedState(Bundle savedInstanceState)
    {
        String sessionJson = savedInstanceState.getString("session");
        _session = AndroidSession.fromJson(sessionJson);

        _ujianTitle = savedInstanceState.getString("ujianTitle", "");
        _idUjianSerta = savedInstanceState.getInt("idujianserta", 0);
    }

    private void showInfo()
    {
        // Values are bound as parameters; dbid is matched against the session's Info value.
        String sql = "SELECT submitdate FROM offlineujian " +
                "WHERE userid = ? AND idujianserta = ? AND dbid = ?";

        SQLiteDatabase db = DbManager.getConnection();
        Cursor csr = db.rawQuery(sql, new String[] {
                String.valueOf(_session.UserId), String.valueOf(_idUjianSerta), String.valueOf(_session.Info) });

        // Shown as "-" when no row matches; if several rows match, only the first one is read.
        String submitDate = "-";

        DbCursorReader dbr = new DbCursorReader(csr);
        if (dbr.moveToFirst())
            submitDate = dbr.getString("submitdate");

        // Closes the cursor before the text views are filled.
        dbr.close();

        String info = _ujianTitle + " telah berakhir";
        _tvInfo.setText(info);

        String info2 = "Untuk memperoleh nilai hasil ujian, kirim jawaban ujian di menu Kirim Jawaban Ujian Offline " +
                "setelah tanggal " + submitDate;
        _tvInfo2.setText(info2);
    }

    private void btMainMenu_Clicked()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
            intent.putExtra("session", _session.toJson());
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from the menu does not
            // return here.
            finish();
        }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "FinishUjianOffline_btMainMenu_Clicked",
                    ex.getMessage(), ex);
        }
    }

}
