/*
 * Shows one exam question with the participant's stored answer, and optionally the answer key and
 * an explanation. onCreate opens the database, binds the views, and reads the question identifiers
 * from the launching intent or from a saved bundle. It then rebuilds the session from JSON and
 * renders. Question and explanation images come from SoalManager, while answers and keys are read
 * from the local hasiljawabanujian and hasilkunciujian tables. They are shown as text or as a
 * Base64-decoded image, depending on the answer data type. onSaveInstanceState writes the same
 * keys that loadInstanceStateData reads, so the two must change together.
 */
package net.dalneza.cbe.android.form.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.cbe.EJenisSoal;
import net.dalneza.cbe.android.data.cbe.ETipeDataJawaban;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.library.photoview.PhotoView;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.manager.soal.SoalManager;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.ImageUtil;

public class ViewSoalActivity extends AppCompatActivity {
    private AndroidSession _session;
    private SoalManager _soalManager;

    private int _idSoal;
    private int _idUjianSerta;
    private int _idPelajaran;
    private EJenisSoal _jenisSoal;
    /**
     * Both act as flags: only the value 1 shows the explanation or key. Any other value, including
     * 0 when the extra is missing, leaves those views as the layout defines them.
     */
    private int _viewExp;
    private int _viewKey;
    private ETipeDataJawaban _tipeDataJawaban;
    /**
     * Raw session JSON, filled by either load path so that initSession can run afterwards.
     */
    private String _jsonSession;

    private PhotoView _pvSoal;

    private TextView _tvJawabanText;

    private PhotoView _pvJawabanImage;

    private TextView _tvKunciText;
    private PhotoView _pvKunciImage;

    private PhotoView _pvPenjelasan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An exception in any step is passed to ErrorHandler instead of crashing, so the activity
        // stays open with whatever was set up before the failure.
        try {
            initSetting();
            initComponent();

            // A null bundle means a fresh launch, so the values come from the intent. Otherwise
            // they come from the bundle written by onSaveInstanceState.
            if (savedInstanceState == null)
                loadIntentData();
            else
                loadInstanceStateData(savedInstanceState);

            // Order matters: the session needs _jsonSession from the load step, and displaySoal
            // needs the session, the bound views and the database connection opened by
            // initSetting.
            initSession();
            displaySoal();
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "ViewSoalAct_onCreate", ex.getMessage(), ex);
        }
    }

    /**
     * Komponen
     */
    private void initComponent() {
        // The layout must be set before any findViewById call below, or those lookups find no
        // views.
        setContentView(R.layout.activity_view_soal);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden and the Up arrow shown; pressing it is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _pvSoal = (PhotoView)findViewById(R.id.pvViewSoalSoal);

        _tvJawabanText = (TextView)findViewById(R.id.tvViewSoalJawabanText);
        _pvJawabanImage = (PhotoView)findViewById(R.id.pvViewSoalJawabanImage);

        _tvKunciText = (TextView)findViewById(R.id.tvViewSoalKunciText);
        _pvKunciImage = (PhotoView)findViewById(R.id.pvViewSoalKunciImage);

        _pvPenjelasan = (PhotoView)findViewById(R.id.pvViewSoalPenjelasan);

        /**
         * Keep Screen on
         */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Setting awal
     */
    private void initSetting() {
        // Opens the connection that DbManager.getConnection later returns to the answer and key
        // queries.
        DbManager.connect(getApplicationContext());
    }

    /**
     * Init Session
     */
    private void initSession() {
        _session = AndroidSession.fromJson(_jsonSession);
        // SoalManager receives this activity and the session, and supplies the question and
        // explanation bitmaps.
        _soalManager = new SoalManager(this, _session);
    }

    /**
     * Load Data
     */
    private void loadIntentData() {
        // Missing int extras default to 0, so an absent jenisSoal or tipeDataJawaban is passed to
        // valueOf as 0.
        _jsonSession = getIntent().getStringExtra("session");
        _idSoal = getIntent().getIntExtra("idSoal", 0);
        _idUjianSerta = getIntent().getIntExtra("idUjianSerta", 0);
        _idPelajaran = getIntent().getIntExtra("idPelajaran", 0);
        _jenisSoal = EJenisSoal.valueOf(getIntent().getIntExtra("jenisSoal", 0));
        _viewExp = getIntent().getIntExtra("viewExp", 0);
        _viewKey = getIntent().getIntExtra("viewKey", 0);
        _tipeDataJawaban = ETipeDataJawaban.valueOf(getIntent().getIntExtra("tipeDataJawaban", 0));
    }

    /**
     * Restore Last State Data
     */
    private void loadInstanceStateData(Bundle savedInstanceState) {
        // Keys match those written in onSaveInstanceState, and getInt returns 0 for a key that is
        // absent.
        _jsonSession = savedInstanceState.getString("session");
        _idSoal = savedInstanceState.getInt("idSoal");
        _idUjianSerta = savedInstanceState.getInt("idUjianSerta");
        _idPelajaran = savedInstanceState.getInt("idPelajaran");
        _jenisSoal = EJenisSoal.valueOf(savedInstanceState.getInt("jenisSoal"));
        _viewExp = savedInstanceState.getInt("viewExp");
        _viewKey = savedInstanceState.getInt("viewKey");
        _tipeDataJawaban = ETipeDataJawaban.valueOf(savedInstanceState.getInt("tipeDataJawaban"));
    }

    /**
     * Save State Data
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The session is serialised again from the live object, and both enums are stored as their
        // int values so valueOf can turn them back on restore.
        outState.putString("session", _session.toJson());
        outState.putInt("idSoal", _idSoal);
        outState.putInt("idUjianSerta", _idUjianSerta);
        outState.putInt("idPelajaran", _idPelajaran);
        outState.putInt("jenisSoal", _jenisSoal.getValue());
        outState.putInt("viewExp", _viewExp);
        outState.putInt("viewKey", _viewKey);
        outState.putInt("tipeDataJawaban", _tipeDataJawaban.getValue());
    }

    /**
     * Display Soal
     */
    private void displaySoal() {
        //-- soal
        Bitmap soal = _soalManager.getSoalBitmap(_session.Info, _idSoal, _idUjianSerta, _idPelajaran, _jenisSoal, true);
        _pvSoal.setImageBitmap(soal);

        //-- jawaban & kunci
        if (_tipeDataJawaban == ETipeDataJawaban.Teks || _tipeDataJawaban == ETipeDataJawaban.TabelTeks) {
            // Teks and TabelTeks answers go into the TextView with the image view hidden. Every
            // other answer type takes the image branch.
            _tvJawabanText.setVisibility(View.VISIBLE);
            _pvJawabanImage.setVisibility(View.GONE);
            _tvJawabanText.setText(loadJawabanTeks());

            // The key uses the same form as the answer, text or image, and is queried only when
            // _viewKey is 1.
            if (_viewKey == 1) {
                _tvKunciText.setVisibility(View.VISIBLE);
                _pvKunciImage.setVisibility(View.GONE);
                _tvKunciText.setText(loadKunciTeks());
            }
        } else {
            _tvJawabanText.setVisibility(View.GONE);
            _pvJawabanImage.setVisibility(View.VISIBLE);
            _pvJawabanImage.setImageBitmap(loadJawabanGambar());

            if (_viewKey == 1) {
                _tvKunciText.setVisibility(View.GONE);
                _pvKunciImage.setVisibility(View.VISIBLE);
                _pvKunciImage.setImageBitmap(loadKunciGambar());
            }
        }

        //-- penjelasan
        if (_viewExp == 1) {
            // The explanation bitmap is fetched only when it will be shown, using the same
            // identifiers as the question image.
            _pvPenjelasan.setVisibility(View.VISIBLE);
            _pvPenjelasan.setImageBitmap(_soalManager.getPenjelasanBitmap(_session.Info, _idSoal, _idUjianSerta, _idPelajaran, _jenisSoal));
        }
    }

    //-- query parameters: idsoal, idujianserta, dbid
    private String[] getQueryArgs() {
        // Argument order matches the three placeholders of every query in this class: idsoal,
        // idujianserta, then dbid from _session.Info.
        return new String[] { String.valueOf(_idSoal), String.valueOf(_idUjianSerta), String.valueOf(_session.Info) };
    }

    /**
     * Load Jawaban Teks
     */
    private String loadJawabanTeks() {
        // Each matching row's text is appended, with a blank line between rows. If no row matches,
        // moveToFirst is false and the loop never runs.
        String query = "SELECT jawaban FROM hasiljawabanujian WHERE idsoal = ? AND idujianserta = ? AND dbid = ?";
        Cursor cursor = DbManager.getConnection().rawQuery(query, getQueryArgs());
        String content = "";

        if (cursor.moveToFirst())
            do {
                if (content != "")
                    content += "\n\n";

                content += cursor.getString(0);
            } while (cursor.moveToNext());

        cursor.close();

        // For these two question types the letter is followed by its meaning. For example, a
        // single row "B" on a PilihanKompleks question becomes "B. " plus the second message of
        // getPilihanKompleksInfo.
        if (_jenisSoal == EJenisSoal.PilihanKompleks)
            content += ". " + getPilihanKompleksInfo(content);
        else if (_jenisSoal == EJenisSoal.SebabAkibat)
            content += ". " + getSebabAkibatInfo(content);

        return content;
    }

    /**
     * Kunci Teks
     */
    private String loadKunciTeks() {
        // Works like loadJawabanTeks, but reads the kunci column from the key table.
        String query = "SELECT kunci FROM hasilkunciujian WHERE idsoal = ? AND idujianserta = ? AND dbid = ?";
        Cursor cursor = DbManager.getConnection().rawQuery(query, getQueryArgs());
        String content = "";

        if (cursor.moveToFirst())
            do {
                if (content != "")
                    content += "\n\n";

                content += cursor.getString(0);
            } while (cursor.moveToNext());

        cursor.close();

        if (_jenisSoal == EJenisSoal.PilihanKompleks)
            content += ". " + getPilihanKompleksInfo(content);
        else if (_jenisSoal == EJenisSoal.SebabAkibat)
            content += ". " + getSebabAkibatInfo(content);

        return content;
    }

    /**
     * Pilihan Kompleks Info
     */
    private String getPilihanKompleksInfo(String jawaban) {
        // A letter from A to D picks one of the first four messages. Anything else, including a
        // joined multi-row string, falls through to the last one.
        if (jawaban.equals("A"))
            return "Hanya (1), (2)  dan (3) betul";
        else if (jawaban.equals("B"))
            return "Hanya (1)  dan (3) betul";
        else if (jawaban.equals("C"))
            return "Hanya (2) dan (4) betul";
        else if (jawaban.equals("D"))
            return "Hanya (4) betul";
        else
            return "Semuanya betul";
    }

    /**
     * Sebab Akibat Info
     */
    private String getSebabAkibatInfo(String jawaban) {
        // Same mapping scheme as getPilihanKompleksInfo: A to D each select a message and any
        // other value gets the final one.
        if (jawaban.equals("A"))
            return "Pernyataan benar, alasan benar, keduanya menunjukkan hubungan sebab akibat";
        else if (jawaban.equals("B"))
            return "Pernyataan benar, alasan benar, tetapi keduanya tidak menunjukkan hubungan sebab akibat";
        else if (jawaban.equals("C"))
            return "Pernyataan benar, alasan salah";
        else if (jawaban.equals("D"))
            return "Pernyataan salah, alasan benar";
        else
            return "Pernyataan dan alasan, keduanya salah";
    }

    /**
     * Load Jawaban Gambar
     */
    private Bitmap loadJawabanGambar() {
        String query = "SELECT jawaban64 FROM hasiljawabanujian WHERE idsoal = ? AND idujianserta = ? AND dbid = ?";
        Cursor cursor = DbManager.getConnection().rawQuery(query, getQueryArgs());
        String content = "";

        // Only the first matching row is decoded; any further rows are ignored.
        if (cursor.moveToFirst())
            content = cursor.getString(0);

        cursor.close();

        return ImageUtil.fromBase64(content);
    }

    /**
     * Load Kunci Gambar
     */
    private Bitmap loadKunciGambar() {
        String query = "SELECT kunci64 FROM hasilkunciujian WHERE idsoal = ? AND idujianserta = ? AND dbid = ?";
        Cursor cursor = DbManager.getConnection().rawQuery(query, getQueryArgs());
        String content = "";

        // As in loadJawabanGambar, only the first row's kunci64 value is decoded.
        if (cursor.moveToFirst())
            content = cursor.getString(0);

        cursor.close();

        return ImageUtil.fromBase64(content);
    }

    //-- Overriden
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's Up button finishes this activity, returning to the screen that launched
        // it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //-- toast
    private void Toast(String message) {
        android.widget.Toast.makeText(getApplicationContext(), message, android.widget.Toast.LENGTH_LONG).show();
    }

    //-- log
    private void Log(String tag, String msg) {
        // Tags are prefixed "#CBE_ViewSoalAct_" so this activity's debug lines can be filtered
        // together.
        android.util.Log.d("#CBE_ViewSoalAct_" + tag, msg);
    }
}
