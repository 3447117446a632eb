/*
 * Runs a timed exam offline. On a fresh start it loads the exam data from the local offlineujian
 * table, overlays the answers already saved in jawabanoffline, and shows a horizontal strip with
 * one cell per question, holding its number, the saved answer and a color. Picking a cell builds
 * answer widgets for that question's type. Each save writes the answer to jawabanoffline, updates
 * the strip and jumps to the next unanswered question. A ServerTimeManager clock adds one elapsed
 * minute to the exam data every 60 ticks and writes it back to offlineujian. The exam is finished
 * by the confirm button, when no minutes remain, or after repeated leaving of the app; finishing
 * stores the whole exam JSON with ujianstatus = 1 and opens FinishUjianOfflineActivity.
 */
package net.dalneza.cbe.android.form.ujianoffline;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.cbe.EJenisSoal;
import net.dalneza.cbe.android.data.cbe.ETipeDataJawaban;
import net.dalneza.cbe.android.data.cbe.JawabanInfo;
import net.dalneza.cbe.android.data.cbe.SoalUjianInfo;
import net.dalneza.cbe.android.data.cbe.UjianData;
import net.dalneza.cbe.android.data.common.EDate;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.form.ujian.SoalListAdapter;
import net.dalneza.cbe.android.form.ujian.SoalListItem;
import net.dalneza.cbe.android.form.ujian.SoalListListener;
import net.dalneza.cbe.android.form.util.CameraEzActivity;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Tag;
import net.dalneza.cbe.android.include.UserPref;
import net.dalneza.cbe.android.library.photoview.PhotoView;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.manager.db.IntentDataManager;
import net.dalneza.cbe.android.manager.servertime.ServerTimeManager;
import net.dalneza.cbe.android.manager.soal.SoalManager;
import net.dalneza.cbe.android.util.Box;
import net.dalneza.cbe.android.util.DateUtil;
import net.dalneza.cbe.android.util.DbCursorReader;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.ImageUtil;
import net.dalneza.cbe.android.util.SimpleDialog;
import net.dalneza.cbe.android.util.SimpleDialogListener;

public class UjianOfflineActivity extends AppCompatActivity {
    /**
     * Session whose UserId and Info values key every offline row (the userid and dbid columns) and
     * are passed on to the finish screen.
     */
    private AndroidSession _session;
    private Button _btFinishUjian;

    private int _idUjian;
    private int _idRemedUjian;
    /**
     * Key of the exam attempt in both offline tables. It is read from the intent on a fresh start
     * and from _ujianData.Info.IdUjianSerta on restore.
     */
    private int _idUjianSerta;
    private String _ujianTitle;
    private TextView _tvUjianTitle, _tvWaktuServer, _tvDurasi, _tvSisaWaktu, _tvStatusInfo;
    /**
     * Container that displaySoal empties and refills with the answer widgets for the selected
     * question.
     */
    private LinearLayout _lyAnswerEntry;
    private ScrollView _svContentUjian;
    private ImageView _ivImageEssayAnswer;
    private PhotoView _pvGambarSoal;

    private ServerTimeManager _serverTime;
    private EDate _waktuServer;
    private RecyclerView _rcSoal;
    private SoalListAdapter _soalAdapter;
    /**
     * Backs the adapter with one item per entry of _ujianData.LsSoalUjian, in the same order, so a
     * list position equals the question's index. IdSoal is kept as a string and parsed back
     * wherever it is needed.
     */
    private List<SoalListItem> _lsSoal = new ArrayList<>();
    private SoalManager _soalManager;
    /**
     * Position of the selected question in _lsSoal. A value of -1 means no selection, and both
     * updateJawaban methods then return without saving.
     */
    private int _idxSoalSelected = -1;
    /**
     * Id of the selected question. A value of 0 means none: displaySoal draws nothing, and
     * showFirstSoal then picks the first question.
     */
    private int _idSoalSelected = 0;
    private Gson _gson = new Gson();
    private String TAG = UjianOfflineActivity.class.getSimpleName();
    private UjianData _ujianData;
    /**
     * Bitmap currently shown for an image essay answer. It is reset whenever the image entry is
     * built, replaced by a camera result, and Base64-encoded only when a save button is pressed.
     */
    private Bitmap _imImageEssayAnswer;
    private boolean _isCameraStarted;
    /**
     * Once true, list taps, save buttons, clock ticks and the finish button are all ignored.
     * forceDone sets it, and so does the positive choice in the confirm dialog.
     */
    private boolean _examEnd = false;
    /**
     * Counts ticks within the current minute. A value of 0 means the first tick has not yet been
     * handled, and processServerTime then runs its initial check.
     */
    private int _clockCount = 0;
    /**
     * When 0, getTimeLeft limits the remaining time by duration minus elapsed only and ignores
     * EndTime.
     */
    private int _idJadwalUjian;
    /**
     * Remaining-minute values at which showTimeLeftInfo raises a warning toast.
     */
    private int[] _lsTimeLeft = {10, 5, 3, 2, 1};
    /**
     * Starts at -1 so that the onResume that follows onCreate raises it to 0 and is not counted as
     * a return to the app.
     */
    private int _nResume = -1;
    /**
     * Counts returns to this screen that were not caused by the camera. onResume warns at 1 and 2
     * and ends the exam above 2.
     */
    private int _nChance = 0;
    /**
     * Set just before the camera activity starts, so that the onResume after it does not add to
     * _nChance.
     */
    private boolean _skipCheckChanceForCamera = false;
    /**
     * True while simpanJawabanOffline writes to the database. Every tap and save handler returns
     * early while it is set.
     */
    private boolean _savingAnswer = false;
    /**
     * Checked only by the list tap listener; while it is true, taps are ignored.
     */
    private boolean _loadingSoal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in a required order. The database must be connected before any query, the
        // exam data must be loaded before answers are overlaid on it, the manager must exist
        // before showSoal asks it for bitmaps, and the adapter must exist before showSoalList
        // notifies it.
        super.onCreate(savedInstanceState);

        try {
            initSetting();
            initComponent();

            // No bundle means a fresh launch: the intent and the exam row supply the data, and the
            // end time is computed anew in setCurrentTime.
            if (savedInstanceState == null) {
                loadIntentData();
                loadJawabanOffline();
                loadElapsedTime();
                initStartUjian();
            } else {
                // On restore the exam data comes from the bundle, but answers and elapsed minutes
                // are read again from the database. Those rows are written on every save and every
                // minute, so they win over the bundled JSON.
                loadSavedState(savedInstanceState);
                loadJawabanOffline();
                loadElapsedTime();
                // The restore path skips initStartUjian and restarts the clock from the time saved
                // in the bundle.
                startServerTimeManager();
            }

            initManager();
            initRecyclerView();
            // Rebuilds the strip from DcJawaban after loadJawabanOffline has merged the stored
            // answers, so saved answers show up straight away.
            showSoalList();
            showFirstSoal();
            _tvUjianTitle.setText(_ujianTitle);
        } catch (Exception e) {
            // Any failure during setup is reported through ErrorHandler.Inform, and the screen can
            // be left partly built.
            ErrorHandler.Inform(getApplicationContext(), "UjianOffline_onCreate", e.getMessage(), e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) return;

        try {
            // Only an id goes into the bundle; the exam JSON itself is parked in IntentDataManager
            // under TAG. loadSavedState reads it with the same TAG and then deletes it.
            String intentid = IntentDataManager.save(TAG, _ujianData.toJson());

            outState.putString("session", _session.toJson());
            outState.putString("ujianTitle", _ujianTitle);
            // loadSavedState parses this string back with the pattern "yyyy-MM-dd HH:mm:ss".
            outState.putString("waktuServer", _waktuServer.toDateTimeString());
            outState.putString("intentDataId", intentid);
            // Both the id and the index of the selected question are kept, so that showFirstSoal
            // reopens the same question after a restore.
            outState.putInt("idSoalSelected", _idSoalSelected);
            outState.putInt("idxSoalSelected", _idxSoalSelected);
        } catch (Exception e) {
            ErrorHandler.Log("UjianOffline_onSaveInstanceState", e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Trace: onCreate is followed by a resume that takes _nResume from -1 to 0 and
            // returns. Each later resume counts as a return to the app unless the camera set the
            // skip flag.
            _nResume++;
            if (_nResume == 0) return;

            if (!_skipCheckChanceForCamera) _nChance++;
            // The skip flag covers exactly one resume and is cleared each time.
            _skipCheckChanceForCamera = false;

            // When NFollow is 0, returns are still counted, but no warning is shown and the exam
            // is not ended.
            if (_ujianData.Info.NFollow == 0) return;

            // Example: the first return shows the first warning, the second return shows the
            // "(2x)" warning, and the third return calls forceDone.
            if (_nChance == 1) {
                Box.Warning(UjianOfflineActivity.this, "Tidak boleh keluar dari aplikasi saat sedang ujian. Bila keluar lagi, ujian akan diakhiri!");
            } else if (_nChance == 2) {
                Box.Warning(UjianOfflineActivity.this, "Tidak boleh keluar dari aplikasi saat sedang ujian. Bila keluar lagi, ujian akan diakhiri! (2x)");
            } else if (_nChance > 2) {
                forceDone();
            }

        } catch (Exception e) {
            ErrorHandler.Log("UjianOffline_onResume()", e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stops the clock so that no more ticks reach processServerTime after the activity is
            // gone.
            _serverTime.stop();
        } catch (Exception e) {
            ErrorHandler.Log("UjianOffline_onDestroy", e.getMessage(), e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Only the camera request is handled. A cancelled capture returns null data and leaves
            // the previous image in place.
            if (requestCode == Tag.REQUEST_CAMERA) { // rekam pict
                _isCameraStarted = false;
                if (data == null) return;

                String id = data.getExtras().getString("intentid");
                // The captured bytes are fetched from IntentDataManager under the "UjianActivity"
                // key, using the id returned in the extras.
                byte[] array = IntentDataManager.getBlob("UjianActivity", id);
                if (array != null) {
                    // The decoded image is only displayed here. It becomes an answer only when a
                    // save button on the image entry is pressed.
                    _imImageEssayAnswer = BitmapFactory.decodeByteArray(array, 0, array.length);
                    _ivImageEssayAnswer.setImageBitmap(_imImageEssayAnswer);
                }
                _isCameraStarted = false;
            }
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "UjianOffline_onActivityResult", e.getMessage(), e);
        }
    }

    private void initSetting() {
        // Must run before loadIntentData, loadElapsedTime and loadJawabanOffline, which all use
        // DbManager.getConnection().
        DbManager.connect(getApplicationContext());
        AppPref.ReadPref(getApplicationContext());
    }

    private void initComponent() {
        // FLAG_SECURE stops screenshots and screen recording of this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_ujian_offline);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        _tvUjianTitle = (TextView) findViewById(R.id.tvOfflineUjianTitle);
        _tvWaktuServer = (TextView) findViewById(R.id.tvOfflineWaktuServer);
        _tvDurasi = (TextView) findViewById(R.id.tvOfflineDurasi);
        _tvSisaWaktu = (TextView) findViewById(R.id.tvOfflineSisaWaktu);
        _pvGambarSoal = (PhotoView) findViewById(R.id.pvOfflineGambarSoal);
        _lyAnswerEntry = (LinearLayout) findViewById(R.id.lyOfflineAnswerEntry);
        _svContentUjian = (ScrollView) findViewById(R.id.svOfflineContentUjian);
        _tvStatusInfo = (TextView) findViewById(R.id.tvOfflineStatusInfo);
        _btFinishUjian = (Button) findViewById(R.id.btOfflineFinishUjian);
        // The finish button always goes through the confirm dialog; confirmFinishUjian returns
        // early once the exam has ended.
        _btFinishUjian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmFinishUjian();
            }
        });
        // FLAG_KEEP_SCREEN_ON stops the display from sleeping during the exam.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initManager() {
        // showSoal later asks this manager for the bitmap of each question.
        _soalManager = new SoalManager(UjianOfflineActivity.this, _session);
        _soalManager.startDownloadSoal(_ujianData);
    }

    private void initRecyclerView() {
        _soalAdapter = new SoalListAdapter(_lsSoal);
        // The question strip scrolls horizontally, one cell per question.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        _rcSoal = (RecyclerView) findViewById(R.id.rv_offline_soal_list);
        _rcSoal.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        _rcSoal.setLayoutManager(mLayoutManager);
        _rcSoal.setItemAnimator(new DefaultItemAnimator());
        _rcSoal.setAdapter(_soalAdapter);

        _rcSoal.addOnItemTouchListener(new SoalListListener(getApplicationContext(), _rcSoal, new SoalListListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Taps are ignored once the exam has ended, while a question is loading, while an
                // answer is being saved, or when the position falls outside the list.
                if (_examEnd) return;
                if (_loadingSoal) return;
                if (_savingAnswer) return;
                if (position >= _lsSoal.size()) return;
                if (position < 0) return;

                final SoalListItem item = _lsSoal.get(position);
                // The selection changes before displaySoal runs, because every display step reads
                // _idSoalSelected.
                _idxSoalSelected = position;
                _idSoalSelected = Integer.parseInt(item.IdSoal);
                // Changing question drops any unsaved input in the current answer widgets, since
                // displaySoal rebuilds them.
                displaySoal();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    private void displaySoal() {
        if (_idSoalSelected == 0) return;

        try {
            // Order of steps: clear the status text, remove the old widgets, draw the question
            // image, build the answer entry, scroll to the top, then highlight the strip cell.
            clearStatusInfo();
            _lyAnswerEntry.removeAllViews();
            showSoal();
            showAnswerEntry();
            scrollContentView();
            setSelectedSoalColor();
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "UjianOffline_displaySoal", e.getMessage(), e);
        }
    }

    private void showSoalList() {
        if (_ujianData == null) return;
        // The list is rebuilt in place rather than replaced, because the adapter was constructed
        // over this same list object.
        _lsSoal.clear();
        String nomor, jawaban, color;

        for (int i = 0; i < _ujianData.LsSoalUjian.size(); i++) {
            int idSoal = _ujianData.LsSoalUjian.get(i);
            nomor = String.valueOf(i + 1);

            // Cell text and color depend only on the stored answer. Text answers show their first
            // entry, table answers show "{..}", and a missing or empty answer shows "-" on
            // #dddddd. Any stored answer gets the flag-0 color #87cefa here, whichever save button
            // produced it.
            if (_ujianData.DcJawaban.containsKey(idSoal)) {
                JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(idSoal);
                if (jawabanInfo.TipeData == ETipeDataJawaban.Teks) {
                    if (jawabanInfo.Jawaban.size() > 0) {
                        jawaban = jawabanInfo.Jawaban.get(0);
                        color = getButtonColor(0);
                    } else {
                        jawaban = "-";
                        color = "#dddddd";
                    }

                } else if (jawabanInfo.TipeData == ETipeDataJawaban.TabelTeks || jawabanInfo.TipeData == ETipeDataJawaban.TabelGambar) {
                    if (jawabanInfo.Jawaban.size() > 0) {
                        jawaban = "{..}";
                        color = getButtonColor(0);
                    } else {
                        jawaban = "-";
                        color = "#dddddd";
                    }
                } else {
                    jawaban = "-";
                    color = "#dddddd";
                }

            } else {
                jawaban = "-";
                color = "#dddddd";
            }

            // The list index i maps to display number i + 1, so the third question in LsSoalUjian
            // is labelled "3".
            _lsSoal.add(new SoalListItem(String.valueOf(idSoal), nomor, jawaban, color));
        }

        _soalAdapter.notifyDataSetChanged();
    }

    private void showFirstSoal() {
        // Only a fresh start, where the id is still 0, falls back to the first question; a
        // restored selection is kept. get(0) throws on an empty list, and onCreate's catch then
        // reports it.
        if (_idSoalSelected == 0) {
            SoalListItem item = _lsSoal.get(0);
            _idxSoalSelected = 0;
            _idSoalSelected = Integer.parseInt(item.IdSoal);
        }

        displaySoal();
    }

    /**
     * Searches right of the current index for the first question with an empty answer list, then
     * wraps round from index 0 up to the one before the current. The current question itself is
     * never picked.
     */
    private void showNextSoal() {
        boolean found = false;
        // cari ke kanan
        for (int i = _idxSoalSelected + 1; i < _lsSoal.size(); i++) {
            int idSoal = Integer.parseInt(_lsSoal.get(i).IdSoal);
            JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(idSoal);
            if (jawabanInfo.Jawaban.size() == 0) {
                found = true;
                _idxSoalSelected = i;
                _idSoalSelected = idSoal;
                break;
            }
        }

        // Example: with 5 questions, current index 3 and unanswered indices 1 and 4, the
        // right-hand search finds 4. If only index 1 were unanswered, the wrap-round search would
        // pick 1.
        if (!found) {
            // cari ke kiri
            for (int i = 0; i < _idxSoalSelected; i++) {
                int idSoal = Integer.parseInt(_lsSoal.get(i).IdSoal);
                JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(idSoal);
                if (jawabanInfo.Jawaban.size() == 0) {
                    found = true;
                    _idxSoalSelected = i;
                    _idSoalSelected = idSoal;
                    break;
                }
            }
        }

        // When every other question is answered, nothing is redisplayed and the current question
        // stays on screen.
        if (found) {
            displaySoal();
            // Scrolls the strip so that the newly selected cell is visible.
            _rcSoal.scrollToPosition(_idxSoalSelected);
        }
    }

    private void showSoal() {
        SoalUjianInfo soalUjianInfo = _ujianData.DcSoalUjian.get(_idSoalSelected);
        // The bitmap is looked up by the session info, the question id, the attempt id, the
        // subject id and the question type.
        Bitmap imSoal = _soalManager.getSoalBitmap(_session.Info, _idSoalSelected, _ujianData.Info.IdUjianSerta, _ujianData.Info.IdPelajaran, soalUjianInfo.Jenis, true);
        // A null bitmap leaves whatever image was shown before.
        if (imSoal != null) {
            _pvGambarSoal.setScaleType(ImageView.ScaleType.FIT_START);
            _pvGambarSoal.setImageBitmap(imSoal);
        }
    }

    private void showAnswerEntry() {
        SoalUjianInfo soalUjianInfo = _ujianData.DcSoalUjian.get(_idSoalSelected);
        // Each choice type passes the first stored answer, upper-cased, or "-" when there is none.
        // "-" matches no letter, so no option starts checked.
        if (soalUjianInfo.Jenis == EJenisSoal.PilihanGanda) {
            JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(_idSoalSelected);
            String jawaban = "-";
            if (jawabanInfo.Jawaban.size() > 0) jawaban = jawabanInfo.Jawaban.get(0);
            showAnswerPilihanGanda(jawaban.toUpperCase(), soalUjianInfo.NJawaban, soalUjianInfo.SoalGabungJawaban);
        } else if (soalUjianInfo.Jenis == EJenisSoal.PilihanKompleks) {
            JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(_idSoalSelected);
            String jawaban = "-";
            if (jawabanInfo.Jawaban.size() > 0) jawaban = jawabanInfo.Jawaban.get(0);
            showAnswerPilihanKompleks(jawaban.toUpperCase(), soalUjianInfo.NJawaban);
        } else if (soalUjianInfo.Jenis == EJenisSoal.SebabAkibat) {
            JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(_idSoalSelected);
            String jawaban = "-";
            if (jawabanInfo.Jawaban.size() > 0) jawaban = jawabanInfo.Jawaban.get(0);
            showAnswerSebabAkibat(jawaban.toUpperCase(), soalUjianInfo.NJawaban);
        } else if (soalUjianInfo.Jenis == EJenisSoal.Essay) {
            JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(_idSoalSelected);
            List<String> ls = new ArrayList<>();

            // The stored entries are copied into a new list before being handed to the essay
            // builders.
            if (jawabanInfo.Jawaban.size() > 0) {
                for (int i = 0; i < jawabanInfo.Jawaban.size(); i++) ls.add(jawabanInfo.Jawaban.get(i));
            }

            // Only TabelTeks answers get text fields; every other data type, including none yet
            // saved, gets the image entry.
            if (jawabanInfo.TipeData == ETipeDataJawaban.TabelTeks) {
                showAnswerEssayText(ls, soalUjianInfo.NJawaban);
            } else {
                showAnswerEssayImage(ls, soalUjianInfo.NJawaban);
            }
        }
    }

    private void scrollContentView() {
        // Scrolls the content back to the top so that a new question starts at its beginning.
        _svContentUjian.fullScroll(View.FOCUS_UP);
    }

    private void setSelectedSoalColor() {
        if (_soalAdapter == null) return;

        // Tells the adapter which question id to highlight, then redraws every cell.
        _soalAdapter.setCurrentIdSoal(_idSoalSelected);
        _soalAdapter.notifyDataSetChanged();
    }

    // ---------------------------------------------------------------------------
    // PILIHAN GANDA
    // ---------------------------------------------------------------------------
    private void showAnswerPilihanGanda(String jawaban, int nJawaban, boolean gabungJawaban) {
        // A combined question or an option count of 0 both fall back to five options.
        if (gabungJawaban) nJawaban = 5;
        if (nJawaban == 0) nJawaban = 5;

        // Radio buttons are added in letter order, so an index in lsRB maps directly to lsHuruf in
        // btSimpanPilihanClicked.
        List<RadioButton> lsRB = new ArrayList<>();

        TextView tvJawaban = new TextView(UjianOfflineActivity.this);
        tvJawaban.setText("Jawaban:");

        RadioGroup rgJawaban = new RadioGroup(UjianOfflineActivity.this);

        // A and B are always present; C, D and E are added when nJawaban is at least 3, 4 and 5.
        // For example, nJawaban 3 gives A, B and C.
        RadioButton rbA = new RadioButton(UjianOfflineActivity.this);
        rbA.setText("A");
        rgJawaban.addView(rbA);
        lsRB.add(rbA);
        rbA.setChecked(jawaban.equals("A"));

        RadioButton rbB = new RadioButton(UjianOfflineActivity.this);
        rbB.setText("B");
        rgJawaban.addView(rbB);
        lsRB.add(rbB);
        rbB.setChecked(jawaban.equals("B"));

        if (nJawaban >= 3) {
            RadioButton rbC = new RadioButton(UjianOfflineActivity.this);
            rbC.setText("C");
            rgJawaban.addView(rbC);
            lsRB.add(rbC);
            rbC.setChecked(jawaban.equals("C"));
        }

        if (nJawaban >= 4) {
            RadioButton rbD = new RadioButton(UjianOfflineActivity.this);
            rbD.setText("D");
            rgJawaban.addView(rbD);
            lsRB.add(rbD);
            rbD.setChecked(jawaban.equals("D"));
        }

        if (nJawaban >= 5) {
            RadioButton rbE = new RadioButton(UjianOfflineActivity.this);
            rbE.setText("E");
            rgJawaban.addView(rbE);
            lsRB.add(rbE);
            rbE.setChecked(jawaban.equals("E"));
        }

        LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButton.setMargins(0, 10, 0, 0);

        LinearLayout lyButtonSimpan = new LinearLayout(UjianOfflineActivity.this);
        lyButtonSimpan.setOrientation(LinearLayout.HORIZONTAL);
        lyButtonSimpan.setLayoutParams(lpButton);
        lyButtonSimpan.requestLayout();

        Button btSimpan = new Button(UjianOfflineActivity.this);
        btSimpan.setText("Simpan");
        btSimpan.setBackgroundColor(getResources().getColor(R.color.SimpanYakin));
        btSimpan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flag 0 saves a sure answer with color #87cefa.
                btSimpanPilihanClicked(lsRB, 0);
            }
        });

        lpButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButton.setMargins(10, 0, 0, 0);

        Button btRagu = new Button(UjianOfflineActivity.this);
        btRagu.setText("  Simpan Ragu-ragu  ");
        btRagu.setLayoutParams(lpButton);
        btRagu.setBackgroundColor(getResources().getColor(R.color.SimpanRagu));
        btRagu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flag 1 saves a doubtful answer, with getButtonColor returning #ffd700.
                btSimpanPilihanClicked(lsRB, 1);
            }
        });

        lyButtonSimpan.addView(btSimpan);
        lyButtonSimpan.addView(btRagu);

        _lyAnswerEntry.addView(tvJawaban);
        _lyAnswerEntry.addView(rgJawaban);
        _lyAnswerEntry.addView(lyButtonSimpan);
    }

    // ------------------------------------------------------------------------------
    // PILIHAN KOMPLEKS
    // ------------------------------------------------------------------------------
    private void showAnswerPilihanKompleks(String jawaban, int nJawaban) {
        // Always builds five fixed options, whose labels say which numbered statements are true.
        // Their order A to E matches lsHuruf in btSimpanPilihanClicked.
        List<RadioButton> lsRB = new ArrayList<>();

        TextView tvJawaban = new TextView(UjianOfflineActivity.this);
        tvJawaban.setText("Jawaban:");

        RadioGroup rgJawaban = new RadioGroup(UjianOfflineActivity.this);

        RadioButton rbA = new RadioButton(UjianOfflineActivity.this);
        rbA.setText("A. Jika hanya (1), (2) dan (3) benar");
        rgJawaban.addView(rbA);
        lsRB.add(rbA);
        rbA.setChecked(jawaban.equals("A"));

        RadioButton rbB = new RadioButton(UjianOfflineActivity.this);
        rbB.setText("B. Jika hanya (1) dan (3) benar");
        rgJawaban.addView(rbB);
        lsRB.add(rbB);
        rbB.setChecked(jawaban.equals("B"));

        RadioButton rbC = new RadioButton(UjianOfflineActivity.this);
        rbC.setText("C. Jika hanya (2) dan (4) benar");
        rgJawaban.addView(rbC);
        lsRB.add(rbC);
        rbC.setChecked(jawaban.equals("C"));

        RadioButton rbD = new RadioButton(UjianOfflineActivity.this);
        rbD.setText("D. Jika hanya (4) benar");
        rgJawaban.addView(rbD);
        lsRB.add(rbD);
        rbD.setChecked(jawaban.equals("D"));

        RadioButton rbE = new RadioButton(UjianOfflineActivity.this);
        rbE.setText("E. Jika semuanya benar");
        rgJawaban.addView(rbE);
        lsRB.add(rbE);
        rbE.setChecked(jawaban.equals("E"));

        LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButton.setMargins(0, 10, 0, 0);

        LinearLayout lyButtonSimpan = new LinearLayout(UjianOfflineActivity.this);
        lyButtonSimpan.setOrientation(LinearLayout.HORIZONTAL);
        lyButtonSimpan.setLayoutParams(lpButton);
        lyButtonSimpan.requestLayout();

        Button btSimpan = new Button(UjianOfflineActivity.this);
        btSimpan.setText("Simpan");
        btSimpan.setBackgroundColor(getResources().getColor(R.color.SimpanYakin));
        btSimpan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btSimpanPilihanClicked(lsRB, 0);
            }
        });

        lpButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButton.setMargins(10, 0, 0, 0);

        Button btRagu = new Button(UjianOfflineActivity.this);
        btRagu.setText("  Simpan Ragu-ragu  ");
        btRagu.setLayoutParams(lpButton);
        btRagu.setBackgroundColor(getResources().getColor(R.color.SimpanRagu));
        btRagu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btSimpanPilihanClicked(lsRB, 1);
            }
        });

        lyButtonSimpan.addView(btSimpan);
        lyButtonSimpan.addView(btRagu);

        _lyAnswerEntry.addView(tvJawaban);
        _lyAnswerEntry.addView(rgJawaban);
        _lyAnswerEntry.addView(lyButtonSimpan);
    }

    // ------------------------------------------------------------------------------
    // SEBAB AKIBAT
    // ------------------------------------------------------------------------------
    private void showAnswerSebabAkibat(String jawaban, int nJawaban) {
        // Always builds five fixed options, whose labels combine whether the statement and the
        // reason are true. Their order A to E matches the letters used when saving.
        List<RadioButton> lsRB = new ArrayList<>();

        TextView tvJawaban = new TextView(UjianOfflineActivity.this);
        tvJawaban.setText("Jawaban:");

        RadioGroup rgJawaban = new RadioGroup(UjianOfflineActivity.this);

        RadioButton rbA = new RadioButton(UjianOfflineActivity.this);
        rbA.setText("A. Jika pernyataan benar, alasan benar, keduanya menunjukkan hubungan sebab akibat");
        rgJawaban.addView(rbA);
        lsRB.add(rbA);
        rbA.setChecked(jawaban.equals("A"));

        RadioButton rbB = new RadioButton(UjianOfflineActivity.this);
        rbB.setText("B. Jika pernyataan benar, alasan benar, tetapi keduanya tidak menunjukkan hubungan sebab akibat");
        rgJawaban.addView(rbB);
        lsRB.add(rbB);
        rbB.setChecked(jawaban.equals("B"));

        RadioButton rbC = new RadioButton(UjianOfflineActivity.this);
        rbC.setText("C. Jika pernyataan benar, alasan salah");
        rgJawaban.addView(rbC);
        lsRB.add(rbC);
        rbC.setChecked(jawaban.equals("C"));

        RadioButton rbD = new RadioButton(UjianOfflineActivity.this);
        rbD.setText("D. Jika pernyataan salah, alasan benar");
        rgJawaban.addView(rbD);
        lsRB.add(rbD);
        rbD.setChecked(jawaban.equals("D"));

        RadioButton rbE = new RadioButton(UjianOfflineActivity.this);
        rbE.setText("E. Jika pernyataan dan alasan, keduanya salah");
        rgJawaban.addView(rbE);
        lsRB.add(rbE);
        rbE.setChecked(jawaban.equals("E"));

        LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButton.setMargins(0, 10, 0, 0);

        LinearLayout lyButtonSimpan = new LinearLayout(UjianOfflineActivity.this);
        lyButtonSimpan.setOrientation(LinearLayout.HORIZONTAL);
        lyButtonSimpan.setLayoutParams(lpButton);
        lyButtonSimpan.requestLayout();

        Button btSimpan = new Button(UjianOfflineActivity.this);
        btSimpan.setText("Simpan");
        btSimpan.setBackgroundColor(getResources().getColor(R.color.SimpanYakin));
        btSimpan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btSimpanPilihanClicked(lsRB, 0);
            }
        });

        lpButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButton.setMargins(10, 0, 0, 0);

        Button btRagu = new Button(UjianOfflineActivity.this);
        btRagu.setText("  Simpan Ragu-ragu  ");
        btRagu.setLayoutParams(lpButton);
        btRagu.setBackgroundColor(getResources().getColor(R.color.SimpanRagu));
        btRagu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btSimpanPilihanClicked(lsRB, 1);
            }
        });

        lyButtonSimpan.addView(btSimpan);
        lyButtonSimpan.addView(btRagu);

        _lyAnswerEntry.addView(tvJawaban);
        _lyAnswerEntry.addView(rgJawaban);
        _lyAnswerEntry.addView(lyButtonSimpan);
    }

    // ---------------------------------------------------------------------------
    // UNTUK GAMBAR
    // ---------------------------------------------------------------------------
    private void showAnswerEssayImage(List<String> jawaban, int nJawaban) {
        TextView tvJawaban = new TextView(UjianOfflineActivity.this);
        tvJawaban.setText("Jawaban:");
        _lyAnswerEntry.addView(tvJawaban);

        // Puts the answer image and the camera button side by side.
        LinearLayout lyImage = new LinearLayout(UjianOfflineActivity.this);
        lyImage.setOrientation(LinearLayout.HORIZONTAL);
        lyImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lyImage.requestLayout();

        // Reset first, so that an image from a previously shown question is never carried into
        // this one.
        _imImageEssayAnswer = null;
        if (jawaban.size() > 0) {
            // A saved image answer is held as a Base64 string in the first entry.
            _imImageEssayAnswer = ImageUtil.fromBase64(jawaban.get(0));
        }

        _ivImageEssayAnswer = new ImageView(UjianOfflineActivity.this);
        // The preview is fixed at 400 by 550 pixels, drawn from its top-left corner, on a light
        // grey background.
        _ivImageEssayAnswer.setMinimumHeight(550);
        _ivImageEssayAnswer.setMaxHeight(550);
        _ivImageEssayAnswer.setMinimumWidth(400);
        _ivImageEssayAnswer.setMaxWidth(400);
        _ivImageEssayAnswer.setLayoutParams(new LinearLayout.LayoutParams(400, 550));
        _ivImageEssayAnswer.setScaleType(ImageView.ScaleType.FIT_START);
        _ivImageEssayAnswer.setBackgroundColor(Color.LTGRAY);
        _ivImageEssayAnswer.setImageBitmap(_imImageEssayAnswer);

        lyImage.addView(_ivImageEssayAnswer);

        Button btCamera = new Button(UjianOfflineActivity.this);
        btCamera.setBackgroundResource(R.drawable.camera24);
        btCamera.setLayoutParams(new LinearLayout.LayoutParams(120, 120));
        btCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are set before the camera starts; the skip flag keeps onResume from
                // counting the return.
                _isCameraStarted = true;
                _skipCheckChanceForCamera = true;
                Intent intent = new Intent(getApplicationContext(), CameraEzActivity.class);
                startActivityForResult(intent, Tag.REQUEST_CAMERA);
            }
        });
        lyImage.addView(btCamera);
        _lyAnswerEntry.addView(lyImage);

        // BUTTON SIMPAN
        LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButton.setMargins(0, 10, 0, 0);

        LinearLayout lyButtons = new LinearLayout(UjianOfflineActivity.this);
        lyButtons.setOrientation(LinearLayout.HORIZONTAL);
        lyButtons.setLayoutParams(lpButton);
        lyButtons.requestLayout();

        Button btSimpan = new Button(UjianOfflineActivity.this);
        btSimpan.setText("Simpan");
        btSimpan.setBackgroundColor(getResources().getColor(R.color.SimpanYakin));
        btSimpan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving requires that an image has been captured or loaded;
                // btSimpanEssayGambarClicked checks this.
                btSimpanEssayGambarClicked(0);
            }
        });

        lpButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButton.setMargins(10, 0, 0, 0);

        Button btRagu = new Button(UjianOfflineActivity.this);
        btRagu.setText("  Simpan Ragu-ragu  ");
        btRagu.setLayoutParams(lpButton);
        btRagu.setBackgroundColor(getResources().getColor(R.color.SimpanRagu));
        btRagu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btSimpanEssayGambarClicked(1);
            }
        });

        lyButtons.addView(btSimpan);
        lyButtons.addView(btRagu);

        _lyAnswerEntry.addView(lyButtons);
    }

// ---------------------------------------------------------------------------
// UNTUK TEXT
// ---------------------------------------------------------------------------

    private void showAnswerEssayText(List<String> jawaban, int nJawaban) {
        // One EditText is built for each of nJawaban entries, in order, so that a field's index
        // matches its position in the saved list.
        List<EditText> lsET = new ArrayList<>();

        TextView tvJawaban = new TextView(UjianOfflineActivity.this);
        tvJawaban.setText("Jawaban:");
        _lyAnswerEntry.addView(tvJawaban);

        // Fields are prefilled from stored entries by index; fields past the end of the stored
        // list start empty. With nJawaban 0 no fields are built, and saving then always shows the
        // "not filled" toast.
        for (int i = 0; i < nJawaban; i++) {
            String txt = "";
            if (i < jawaban.size()) txt = jawaban.get(i);

            LinearLayout lyJawaban = new LinearLayout(UjianOfflineActivity.this);
            lyJawaban.setOrientation(LinearLayout.HORIZONTAL);
            lyJawaban.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lyJawaban.requestLayout();

            TextView tvNomor = new TextView(UjianOfflineActivity.this);
            tvNomor.setText("#" + String.valueOf(i + 1) + " ");
            lyJawaban.addView(tvNomor);

            EditText etJawaban = new EditText(UjianOfflineActivity.this);
            etJawaban.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            etJawaban.setText(txt);
            etJawaban.requestLayout();
            lyJawaban.addView(etJawaban);
            lsET.add(etJawaban);

            _lyAnswerEntry.addView(lyJawaban);
        }

        LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButton.setMargins(0, 10, 0, 0);

        LinearLayout lyButtons = new LinearLayout(UjianOfflineActivity.this);
        lyButtons.setOrientation(LinearLayout.HORIZONTAL);
        lyButtons.setLayoutParams(lpButton);
        lyButtons.requestLayout();

        Button btSimpan = new Button(UjianOfflineActivity.this);
        btSimpan.setText("Simpan");
        btSimpan.setBackgroundColor(getResources().getColor(R.color.SimpanYakin));
        btSimpan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field list is captured by the listener, so the save button reads whatever is
                // typed at click time.
                btSimpanEssayTeksClicked(lsET, 0);
            }
        });

        lpButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpButton.setMargins(10, 0, 0, 0);

        Button btRagu = new Button(UjianOfflineActivity.this);
        btRagu.setText("  Simpan Ragu-ragu  ");
        btRagu.setLayoutParams(lpButton);
        btRagu.setBackgroundColor(getResources().getColor(R.color.SimpanRagu));
        btRagu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btSimpanEssayTeksClicked(lsET, 1);
            }
        });

        lyButtons.addView(btSimpan);
        lyButtons.addView(btRagu);

        _lyAnswerEntry.addView(lyButtons);
    }

    private void btSimpanPilihanClicked(List<RadioButton> lsRB, int flagRagu) {
        if (_examEnd) return;
        if (_savingAnswer) return;

        try {
            // Letters are indexed in the same order as the radio buttons were added.
            String[] lsHuruf = new String[]{"A", "B", "C", "D", "E"};
            String jawaban = "-";
            Boolean picked = false;
            int idx;

            // The first checked button wins. The loop leaves idx at that button's index; for
            // example, C checked gives idx 2, which maps to "C".
            for (idx = 0; idx < lsRB.size(); idx++) {
                if (lsRB.get(idx).isChecked()) {
                    picked = true;
                    break;
                }
            }

            if (picked) {
                jawaban = lsHuruf[idx];
                updateJawabanPilihan(jawaban, getButtonColor(flagRagu));

            } else {
                // Nothing is saved when no option is checked.
                Toast("Jawaban belum dipilih!");
                return;
            }
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "UjianOffline_btSimpanPilihan", e.getMessage(), e);
        }
    }

    private void btSimpanEssayGambarClicked(int flagRagu) {
        if (_examEnd) return;
        if (_savingAnswer) return;
        try {
            // Requires a captured or previously saved image; otherwise nothing is written.
            if (_imImageEssayAnswer == null) {
                Toast("Gambar jawaban belum diisikan!");
                return;
            }

            List<String> ls = new ArrayList<>();

            // The image is stored as a single Base64 string in a one-entry list, matching how
            // showAnswerEssayImage reads it back.
            String encoded_gambar = ImageUtil.toBase64(_imImageEssayAnswer);
            ls.add(encoded_gambar);
            updateJawabanEssay(ls, getButtonColor(flagRagu), ETipeDataJawaban.TabelGambar);
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "UjianOffline_btSimpanEssayGambar", e.getMessage(), e);
        }
    }

    private void btSimpanEssayTeksClicked(List<EditText> lsET, int flagRagu) {
        if (_examEnd) return;
        if (_savingAnswer) return;
        try {
            List<String> ls = new ArrayList<>();

            Boolean picked = false;
            // Every trimmed field is kept, including empty ones, so positions are preserved. At
            // least one non-empty field is needed to save; for example, ["abc", ""] is saved as
            // both entries.
            for (int i = 0; i < lsET.size(); i++) {
                String jawaban = lsET.get(i).getText().toString().trim();
                ls.add(jawaban);
                if (jawaban.length() > 0) picked = true;
            }

            if (picked) {
                updateJawabanEssay(ls, getButtonColor(flagRagu), ETipeDataJawaban.TabelTeks);
            } else {
                Toast("Jawaban belum diisi!");
                return;
            }
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "UjianOffline_btSimpanEssayTeks", e.getMessage(), e);
        }
    }

    private void updateJawabanPilihan(String jawaban, String color) {
        // Returns silently when no question is selected.
        if (_idxSoalSelected == -1) return;

        showStatusInfo(EStatusInfo.Info, "menyimpan ... ");
        // The answer object in DcJawaban is changed in place, so the in-memory exam data, which is
        // later written out by finishUjian, always holds the newest answer.
        JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(_idSoalSelected);

        // An empty answer gets a fresh one-entry list and is marked as Teks; an existing answer
        // only has its first entry replaced.
        if (jawabanInfo.Jawaban.size() == 0) {
            jawabanInfo.Jawaban = new ArrayList<>();
            jawabanInfo.Jawaban.add(jawaban);
            jawabanInfo.TipeData = ETipeDataJawaban.Teks;
        } else {
            jawabanInfo.Jawaban.set(0, jawaban);
        }

        // Update list view soal
        SoalListItem soalUjianItem = _lsSoal.get(_idxSoalSelected);
        soalUjianItem.JwbSoal = jawaban;
        soalUjianItem.Color = color;
        _soalAdapter.notifyDataSetChanged();

        // simpan jawaban offline
        simpanJawabanOffline(_idSoalSelected, ETipeDataJawaban.Teks.getValue(), _gson.toJson(jawabanInfo.Jawaban));
    }

    private void updateJawabanEssay(List<String> lsJawaban, String color, ETipeDataJawaban tipeDataJawaban) {
        if (_idxSoalSelected == -1) return;

        showStatusInfo(EStatusInfo.Info, "menyimpan ... ");
        JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(_idSoalSelected);

        // The data type is set only when the stored list was empty; an existing answer keeps its
        // earlier type.
        if (jawabanInfo.Jawaban.size() == 0) {
            jawabanInfo.Jawaban = new ArrayList<>();
            for (String jawaban : lsJawaban) jawabanInfo.Jawaban.add(jawaban);
            jawabanInfo.TipeData = tipeDataJawaban;
        } else {
            // Entries past the end of the stored list are added.
            for (int i = 0; i < lsJawaban.size(); i++) {
                String jawaban = lsJawaban.get(i);
                if (i < jawabanInfo.Jawaban.size())
                    jawabanInfo.Jawaban.set(i, jawaban);
                else
                    jawabanInfo.Jawaban.add(jawaban);
            }
        }

        // Update list soal
        SoalListItem soalUjianItem = _lsSoal.get(_idxSoalSelected);
        // Essay answers always show "{..}" in the strip, whatever their content.
        soalUjianItem.JwbSoal = "{..}";
        soalUjianItem.Color = color;
        _soalAdapter.notifyDataSetChanged();

        // simpan jawaban offline
        simpanJawabanOffline(_idSoalSelected, tipeDataJawaban.getValue(), _gson.toJson(jawabanInfo.Jawaban));
    }

    private void simpanJawabanOffline(int idSoal, int tipeData, String json) {
        // The flag blocks every save handler and list tap until this write finishes or fails; both
        // paths clear it.
        _savingAnswer = true;

        try {
            SQLiteDatabase db = DbManager.getConnection();
            String sql;

            // Acts as an upsert keyed on user, attempt, session info and question: count the
            // matching rows, then insert or update.
            sql = "SELECT COUNT(*) FROM jawabanoffline WHERE userid = ? AND idujianserta = ? AND dbid = ? AND idsoal = ?";
            SQLiteStatement stmtCount = db.compileStatement(sql);
            stmtCount.bindString(1, String.valueOf(_session.UserId));
            stmtCount.bindString(2, String.valueOf(_idUjianSerta));
            stmtCount.bindString(3, String.valueOf(_session.Info));
            stmtCount.bindString(4, String.valueOf(idSoal));
            int count = (int) stmtCount.simpleQueryForLong();
            stmtCount.close();

            // A new row also stores the data type in the jenis column, which loadJawabanOffline
            // maps back with ETipeDataJawaban.valueOf.
            if (count == 0) {
                sql = "INSERT INTO jawabanoffline (userid, idujianserta, idsoal, dbid, jenis, jawaban) VALUES (?, ?, ?, ?, ?, ?)";
                SQLiteStatement stmt = db.compileStatement(sql);
                stmt.bindString(1, _session.UserId);
                stmt.bindLong(2, _idUjianSerta);
                stmt.bindLong(3, idSoal);
                stmt.bindString(4, _session.Info);
                stmt.bindLong(5, tipeData);
                stmt.bindString(6, json);
                stmt.executeInsert();
                stmt.close();

            } else {
                // An update changes only the jawaban column, so the jenis stored with the first
                // insert is kept.
                sql = "UPDATE jawabanoffline SET jawaban = ? WHERE userid = ? AND idujianserta = ? AND idsoal = ? AND dbid = ?";
                SQLiteStatement stmt = db.compileStatement(sql);
                stmt.bindString(1, json);
                stmt.bindString(2, String.valueOf(_session.UserId));
                stmt.bindString(3, String.valueOf(_idUjianSerta));
                stmt.bindString(4, String.valueOf(idSoal));
                stmt.bindString(5, String.valueOf(_session.Info));
                stmt.executeUpdateDelete();
                stmt.close();
            }

            clearStatusInfo();
            // After a successful write the screen moves to the next unanswered question; after a
            // failure it stays on the current one.
            showNextSoal();
            _savingAnswer = false;

        } catch (Exception e) {
            _savingAnswer = false;
            ErrorHandler.Inform(getApplicationContext(), "UjianOffline_simpanJawabanOffline()", e.getMessage(), e);
        }
    }

// ---------------------------------------------------------------------------
// KONTEN UJIAN
// ---------------------------------------------------------------------------

    private void loadIntentData() {
        // The session JSON and the three ids come from the launching intent; a missing int extra
        // defaults to 0.
        _session = AndroidSession.fromJson(getIntent().getStringExtra("session"));
        _idUjian = getIntent().getIntExtra("idUjian", 0);
        _idRemedUjian = getIntent().getIntExtra("idRemedUjian", 0);
        _idUjianSerta = getIntent().getIntExtra("idUjianSerta", 0);

        SQLiteDatabase db = DbManager.getConnection();
        // The exam row is matched on user, attempt and session info. When no row exists,
        // _ujianData stays unset.
        String sql = "SELECT ujiandata, waktu FROM offlineujian WHERE userid = ? AND idujianserta = ? AND dbid = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(_session.UserId), String.valueOf(_idUjianSerta), String.valueOf(_session.Info)});
        DbCursorReader reader = new DbCursorReader(cursor);
        if (reader.moveToFirst()) {
            _ujianData = UjianData.fromJson(reader.getString("ujiandata"));
            _idJadwalUjian = _ujianData.Info.IdJadwalUjian;
            // Elapsed minutes come from the waktu column, which updateElapsedTimeToServer keeps
            // current every minute.
            _ujianData.Info.Elapsed = reader.getInt("waktu");
            // Fresh starts alone recompute ServerTime and EndTime; a restore keeps the values
            // carried in the bundled JSON.
            setCurrentTime();
        }
        reader.close();
    }

    private void loadElapsedTime() {
        try {
            String userid, sql;
            int idujianserta, waktu;

            userid = _session.UserId;
            idujianserta = _idUjianSerta;

            // Reads waktu again and falls back to 0 when no row matches; both startup paths
            // override Elapsed with this value.
            sql = "SELECT waktu  FROM offlineujian WHERE userid = ?   AND idujianserta = ?   AND dbid = ?";
            Cursor cursor = DbManager.getConnection().rawQuery(sql, new String[]{String.valueOf(userid), String.valueOf(idujianserta), String.valueOf(_session.Info)});
            DbCursorReader reader = new DbCursorReader(cursor);
            waktu = reader.moveToFirst() ? reader.getInt("waktu") : 0;
            reader.close();
            _ujianData.Info.Elapsed = waktu;

        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "UjianOffline_loadElapsedTime()", e.getMessage(), e);
        }
    }

    private void loadJawabanOffline() {
        try {
            SQLiteDatabase db = DbManager.getConnection();
            String sqlUjianData = "SELECT idsoal, jenis, jawaban  FROM jawabanoffline WHERE userid = ?   AND idujianserta = ?   AND dbid = ?";

            // The jawaban column holds a JSON array of strings, parsed with this TypeToken.
            Type tyArrayString = new TypeToken<ArrayList<String>>() {
            }.getType();
            Cursor cursor = db.rawQuery(sqlUjianData, new String[]{String.valueOf(_session.UserId), String.valueOf(_idUjianSerta), String.valueOf(_session.Info)});
            DbCursorReader reader = new DbCursorReader(cursor);
            if (reader.moveToFirst()) {
                do {
                    int idsoal = reader.getInt("idsoal");
                    int jenis = reader.getInt("jenis");
                    String json_jawaban = reader.getString("jawaban");

                    JawabanInfo jawabanInfo = new JawabanInfo();
                    jawabanInfo.TipeData = ETipeDataJawaban.valueOf(jenis);
                    jawabanInfo.Jawaban = _gson.fromJson(json_jawaban, tyArrayString);

                    // Each stored row replaces the DcJawaban entry for its question, so local
                    // answers take precedence over those inside the exam JSON.
                    _ujianData.DcJawaban.put(idsoal, jawabanInfo);
                } while (reader.moveToNext());
            }
            reader.close();

        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "UjianOffline_loadJawabanOffline()", e.getMessage(), e);
        }
    }

    private void setCurrentTime() {
        // ServerTime is taken from EDate.currentDateTime(). EndTime is that time in minutes plus
        // Durasi; for example, a minute value M with Durasi 90 gives M + 90.
        _ujianData.Info.ServerTime = EDate.currentDateTime();
        long dt = DateUtil.DateToMinute(_ujianData.Info.ServerTime);
        _ujianData.Info.EndTime = dt + _ujianData.Info.Durasi;
    }

    private void initStartUjian() {
        _ujianTitle = _ujianData.Info.Judul;
        _tvUjianTitle.setText(_ujianTitle);
        // Starts the clock from the ServerTime just set by setCurrentTime.
        initServerTime(_ujianData.Info.ServerTime);

        // A duration of 0 shows "Durasi: tidak ada"; otherwise the label shows the duration
        // followed by "menit".
        String durasi = _ujianData.Info.Durasi == 0 ? "Durasi: tidak ada" : "Durasi: " + String.valueOf(_ujianData.Info.Durasi) + " menit";
        _tvDurasi.setText(durasi);
    }

    private void loadSavedState(Bundle savedInstanceState) throws ParseException {
        _session = AndroidSession.fromJson(savedInstanceState.getString("session"));
        _ujianTitle = savedInstanceState.getString("ujianTitle");

        // Both selection values are restored, so that showFirstSoal keeps the question that was
        // open.
        _idxSoalSelected = savedInstanceState.getInt("idxSoalSelected");
        _idSoalSelected = savedInstanceState.getInt("idSoalSelected");

        String serverTime = savedInstanceState.getString("waktuServer");
        // The pattern must match what EDate.toDateTimeString produced in onSaveInstanceState;
        // otherwise ParseException reaches onCreate's catch.
        _waktuServer = EDate.parseDate(serverTime, "yyyy-MM-dd HH:mm:ss");

        String intentDataId = savedInstanceState.getString("intentDataId");
        String jsonUjianData = IntentDataManager.getString(TAG, intentDataId);
        // The parked data is deleted as soon as it has been read, so each saved id can be used
        // only once.
        IntentDataManager.delete(TAG, intentDataId);

        _ujianData = UjianData.fromJson(jsonUjianData);
        // The attempt id comes from the exam data, because the intent is not read on this path.
        _idUjianSerta = _ujianData.Info.IdUjianSerta;
        _idJadwalUjian = _ujianData.Info.IdJadwalUjian;
        String durasi = _ujianData.Info.Durasi == 0 ? "Durasi: tidak ada" : "Durasi: " + String.valueOf(_ujianData.Info.Durasi) + " menit";
        _tvDurasi.setText(durasi);
    }

// ---------------------------------------------------------------------------
// PROCESS TIME
// ---------------------------------------------------------------------------

    private void initServerTime(EDate waktuServer) {
        _waktuServer = waktuServer;
        // Stores the starting time in UserPref before the clock begins ticking.
        UserPref.SaveServerTime(getApplicationContext(), _waktuServer);
        _tvWaktuServer.setText(_waktuServer.toTimeString());
        startServerTimeManager();
    }

    private void startServerTimeManager() {
        try {
            // The anonymous subclass routes every onTick to processServerTime.
            _serverTime = new ServerTimeManager(UjianOfflineActivity.this, _waktuServer) {
                @Override
                public void onTick(EDate dateTime) {
                    processServerTime(dateTime);
                }
            };

            _serverTime.start();
        } catch (Exception e) {
            // A start failure is only logged; the screen then has no clock and no automatic end.
            ErrorHandler.Log(TAG, e.getMessage(), e);
        }
    }

    private void processServerTime(EDate waktuServer) {
        // Ticks after the exam has ended are dropped, so nothing more is written to the database.
        if (_examEnd) return;

        try {
            _waktuServer = waktuServer;
            _tvWaktuServer.setText("Waktu: " + waktuServer.toTimeString());

            // First tick: the counter starts at the current Second, and the time left is checked
            // and written at once, without adding an elapsed minute. If Second is 0, the counter
            // stays 0 and the next tick repeats this branch.
            if (_clockCount == 0) {
                _clockCount = waktuServer.Second;
                long menitSisa = getTimeLeft(waktuServer);
                showTimeLeftInfo(menitSisa);
                updateElapsedTimeToServer();

                if (menitSisa == 0) forceDone();
            } else {
                _clockCount++;
            }

            // Example: a first tick at second 45 sets the counter to 45, and 15 later ticks bring
            // it to 60. Elapsed then rises by one, and the counter restarts at 1.
            if (_clockCount >= 60) {
                _clockCount = 1;

                // Update Elapsed Time
                _ujianData.Info.Elapsed++;
                long menitSisa = getTimeLeft(waktuServer);
                showTimeLeftInfo(menitSisa);
                updateElapsedTimeToServer();

                // A remaining time of -1, meaning no duration, never triggers the end; only
                // exactly 0 does.
                if (menitSisa == 0) forceDone();
            }
        } catch (Exception e) {
            ErrorHandler.Log("processServerTime", e.getMessage(), e);
        }
    }

    private long getTimeLeft(EDate serverTime) {
        // Returns -1, meaning no limit, when there is no exam data or the duration is 0.
        if (_ujianData == null) return -1;
        if (_ujianData.Info.Durasi == 0) return -1;

        int dur = 0;
        // dur is Durasi minus Elapsed, floored at 0. For example, Durasi 90 with Elapsed 30 gives
        // 60.
        if (_ujianData.Info.Durasi > _ujianData.Info.Elapsed)
            dur = _ujianData.Info.Durasi - _ujianData.Info.Elapsed;

        // Without a schedule id, only the duration budget counts.
        if (_idJadwalUjian == 0) return dur;

        long time = 0;
        long stime = DateUtil.DateToMinute(serverTime);
        // The minutes until EndTime are floored at 0, and the smaller of the two budgets is
        // returned. For example, 45 minutes to EndTime and a dur of 60 gives 45.
        if (_ujianData.Info.EndTime > stime) time = (_ujianData.Info.EndTime - stime);

        if (time < dur) return time;
        return dur;
    }

    private void showTimeLeftInfo(long menitSisa) {
        // -1 is shown as "-"; any other value is shown as a number of minutes.
        String sWaktu = menitSisa == -1 ? "-" : String.valueOf(menitSisa) + " menit";
        _tvSisaWaktu.setText("Sisa: " + sWaktu);

        // show toast
        for (int i = 0; i < _lsTimeLeft.length; i++) {
            if (menitSisa == _lsTimeLeft[i]) {
                Toast("Waktu tersisa " + String.valueOf(menitSisa) + " menit lagi!");
                break;
            }
        }
    }

    /**
     * Writes Elapsed into the local offlineujian.waktu column, so a restart resumes from the last
     * whole minute written.
     */
    private void updateElapsedTimeToServer() {
        try {
            String sql = "UPDATE offlineujian    SET waktu = ?  WHERE userid = ?    AND idujianserta = ?    AND dbid = ? ";
            SQLiteStatement stmt = DbManager.getConnection().compileStatement(sql);
            stmt.bindString(1, String.valueOf(_ujianData.Info.Elapsed));
            stmt.bindString(2, String.valueOf(_session.UserId));
            stmt.bindString(3, String.valueOf(_idUjianSerta));
            stmt.bindString(4, String.valueOf(_session.Info));
            stmt.executeUpdateDelete();
            stmt.close();

        } catch (Exception e) {
            ErrorHandler.Log("UjianOffline_updateElapsedTimeToServer()", e.getMessage(), e);
        }
    }

// ---------------------------------------------------------------------------
// FINISH UJIAN
// ---------------------------------------------------------------------------

    private void forceDone() {
        // Runs only once; later calls, from onResume or from the clock, return here.
        if (_examEnd) return;
        _examEnd = true;
        Toast("UJIAN TELAH BERAKHIR!");
        showStatusInfo(EStatusInfo.Info, "menyimpan hasil ujian ..");
        // Waits 2500 ms on a background thread, then runs finishUjian on the UI thread, which
        // changes views and starts an activity.
        new Thread(new FinishUjianTask()).start();
    }

    private void finishUjian() {
        try {
            // The whole exam data, answers included, is written back, and ujianstatus = 1 marks
            // the attempt as finished.
            String jsonUjianData = _ujianData.toJson();
            String sql = "UPDATE offlineujian SET ujiandata = ?, ujianstatus = 1 WHERE userid = ? AND idujianserta = ? AND dbid = ?";

            SQLiteDatabase db = DbManager.getConnection();
            SQLiteStatement stmt = db.compileStatement(sql);
            stmt.bindString(1, jsonUjianData);
            stmt.bindString(2, String.valueOf(_session.UserId));
            stmt.bindString(3, String.valueOf(_idUjianSerta));
            stmt.bindString(4, String.valueOf(_session.Info));
            stmt.executeUpdateDelete();
            stmt.close();

            // call finish form
            Intent intent = new Intent(getApplicationContext(), FinishUjianOfflineActivity.class);
            intent.putExtra("session", _session.toJson());
            intent.putExtra("ujianTitle", _ujianTitle);
            intent.putExtra("idujianserta", _idUjianSerta);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            // If this step fails, the screen stays open with _examEnd already set, so all further
            // input is ignored.
            ErrorHandler.Inform(getApplicationContext(), "UjianOffline_finishUjian", e.getMessage(), e);
        }
    }

// ---------------------------------------------------------------------------
// UTILITIES
// ---------------------------------------------------------------------------

    private void clearStatusInfo() {
        _tvStatusInfo.setText("");
    }

    private void showStatusInfo(EStatusInfo info, String text) {
        // Info text is blue and Error text is red; the text itself is set in either case.
        if (info == EStatusInfo.Info) {
            _tvStatusInfo.setTextColor(Color.BLUE);
        } else if (info == EStatusInfo.Error) {
            _tvStatusInfo.setTextColor(Color.RED);
        }

        _tvStatusInfo.setText(text);
    }

    private void confirmFinishUjian() {
        if (_examEnd) return;

        try {
            // The positive choice ends the exam and finishes at once, without the delay used by
            // forceDone; the negative choice sets _examEnd back to false.
            new SimpleDialog(UjianOfflineActivity.this, "KONFIRMASI", "Ujian Selesai?", new SimpleDialogListener() {
                @Override
                public void onPositive() {
                    _examEnd = true;
                    showStatusInfo(EStatusInfo.Info, "menyimpan hasil ujian ..");
                    finishUjian();
                }

                @Override
                public void onNegative() {
                    _examEnd = false;
                }
            }).showOkCancel();
        } catch (Exception e) {
            ErrorHandler.Inform(getApplicationContext(), "UjianOffline_confirmFinishUjian", e.getMessage(), e);
        }
    }

    private void Toast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    private void Log(String tag, String text) {
        // Every debug log tag is prefixed with "#CBE_UjianOffline_".
        Log.d("#CBE_UjianOffline_" + tag, text);
    }

    /**
     * Flag 0 gives light blue (#87cefa) for a sure answer; any other flag gives gold (#ffd700) for
     * a doubtful one.
     */
    private String getButtonColor(int flag) {
        if (flag == 0) return "#87cefa";
        else return "#ffd700";
    }

    /**
     * Selects the color that showStatusInfo applies to the status text.
     */
    public enum EStatusInfo {
        Info,
        Error
    }

    /**
     * Sleeps 2500 ms, then posts finishUjian to the UI thread. An interruption or other error is
     * reported through ErrorHandler.Inform, and the finish step is then not posted.
     */
    private class FinishUjianTask implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(2500);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishUjian();
                    }
                });
            } catch (Exception e) {
                ErrorHandler.Inform(getApplicationContext(), "UjianOffline_finishUjianTask", e.getMessage(), e);

            }
        }
    }

    /**
     * Empty on purpose, so the back button does nothing and the exam can only be left through the
     * finish flow.
     */
    @Override
    public void onBackPressed() {
    }
}
