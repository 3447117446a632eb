/*
 * Runs one exam session on screen: it builds a numbered strip of questions from the exam data,
 * shows each question as an image, and builds an answer form that fits the question kind. Answers
 * are written into the in-memory exam data first and then posted to the exam server. Every server
 * reply comes back through HttpListener, which routes it by tag and clears the busy flags
 * _loadingSoal, _savingAnswer or _examEnd. A server-time clock drives a per-minute elapsed count,
 * remaining-time warnings and a forced finish at zero. Leaving the app is counted on resume, with
 * two warnings and then a forced finish, and a confirmed finish opens the result screen.
 */
package net.dalneza.cbe.android.form.ujian;

import android.content.Intent;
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.cbe.CountResultUjianData;
import net.dalneza.cbe.android.data.cbe.EJenisSoal;
import net.dalneza.cbe.android.data.cbe.ETipeDataJawaban;
import net.dalneza.cbe.android.data.cbe.FinishUjianData;
import net.dalneza.cbe.android.data.cbe.JawabanInfo;
import net.dalneza.cbe.android.data.cbe.LoadSoalData;
import net.dalneza.cbe.android.data.cbe.SimpanJawabanData;
import net.dalneza.cbe.android.data.cbe.SoalUjianInfo;
import net.dalneza.cbe.android.data.cbe.UjianData;
import net.dalneza.cbe.android.data.cbe.UpdateElapsedTimeData;
import net.dalneza.cbe.android.data.common.EDate;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.data.protocol.RequestSoalData;
import net.dalneza.cbe.android.form.util.CameraEzActivity;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Config;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.include.Tag;
import net.dalneza.cbe.android.include.UserPref;
import net.dalneza.cbe.android.library.photoview.PhotoView;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.manager.db.IntentDataManager;
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.manager.servertime.ServerTimeManager;
import net.dalneza.cbe.android.manager.soal.SoalManager;
import net.dalneza.cbe.android.util.Box;
import net.dalneza.cbe.android.util.DateUtil;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.FailureMessageHandler;
import net.dalneza.cbe.android.util.ImageUtil;
import net.dalneza.cbe.android.util.Md5Util;
import net.dalneza.cbe.android.util.SimpleDialog;
import net.dalneza.cbe.android.util.SimpleDialogListener;

/**
 * Holds all exam state in fields shared by the UI callbacks, the clock callback and the HTTP
 * listener; the flags below gate input while a request is in flight.
 */
public class UjianActivity extends AppCompatActivity
{
    /**
     * Exam data: question order (LsSoalUjian), question info (DcSoalUjian) and answers
     * (DcJawaban), the last two keyed by question id. Answers are changed in place when saved, and
     * the whole object is sent on finish and kept across recreation.
     */
    private UjianData _ujianData;
    /**
     * Copied from _ujianData.Info after loading; an _idJadwalUjian of 0 means no schedule, so
     * getTimeLeft ignores the end time.
     */
    private int _idUjianSerta, _idJadwalUjian;

    private AndroidSession _session;
    private String _ujianTitle;
    /**
     * Latest server time, set by initServerTime and on each clock tick; used as the finish time of
     * the stored result and saved across recreation.
     */
    private EDate _waktuServer;
    private ServerTimeManager _serverTime;
    private SoalManager _soalManager;

    private TextView _tvUjianTitle, _tvWaktuServer, _tvDurasi, _tvSisaWaktu;
    private PhotoView _pvGambarSoal;
    private LinearLayout _lyAnswerEntry;
    private ScrollView _svContentUjian;
    private ImageView _ivImageEssayAnswer;
    private Bitmap _imImageEssayAnswer;
    private TextView _tvStatusInfo;
    private Button _btFinishUjian;

    private RecyclerView _rcSoal;
    private SoalListAdapter _soalAdapter;
    /**
     * One cell per question in LsSoalUjian order, so an index here is the question's position and
     * its number minus one; rebuilt by showSoalList and changed in place after a save.
     */
    private List<SoalListItem> _lsSoal = new ArrayList<>();
    /**
     * -1 and 0 mean nothing is selected; displaySoal does nothing while the id is 0, and
     * showFirstSoal picks the first question only in that case.
     */
    private int _idxSoalSelected = -1, _idSoalSelected = 0;
    /**
     * getSimpleName gives "UjianActivity", the same key string used literally with
     * IntentDataManager in loadIntentData and onActivityResult.
     */
    private String TAG = UjianActivity.class.getSimpleName();

    /**
     * Set once the exam is finishing or over; it blocks list taps, saves, clock handling and a
     * second finish, and is cleared again only when a finish attempt fails.
     */
    private boolean _examEnd = false;
    /**
     * Tick counter inside the current minute; it starts at the server second on the first tick and
     * rolls over at 60 to count one elapsed minute.
     */
    private int _clockCount = 0;
    /**
     * Remaining-minute values that trigger a warning toast in showTimeLeftInfo.
     */
    private int[] _lsTimeLeft = new int[] { 10, 5, 3, 2, 1 };
    /**
     * Starts at -1 so the resume that follows onCreate brings it to 0 and is not counted as
     * leaving the app.
     */
    private int _nResume = -1;
    /**
     * Number of returns to the app while the exam runs; the third return ends the exam in
     * onResume.
     */
    private int _nChance = 0;

    /**
     * Both set by the camera button; the second makes the next onResume skip the exit count and is
     * then cleared there.
     */
    private boolean _isCameraStarted, _skipCheckChanceForCamera = false;
    /**
     * Busy flags set before an answer save or a question download and cleared by its reply or
     * error; while either is true list taps are ignored, and the save buttons also check the
     * first.
     */
    private boolean _savingAnswer = false;
    private boolean _loadingSoal = false;

    /**
     * Checksum failures in a row for a question download; the fifth stops the retries.
     */
    private int _nErrorLoadingSoal = 0;
    /**
     * Failed requests so far; the first two are shown as a dialog, later ones as a toast.
     */
    private int _nFailureShow = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            // Database and preferences come first, since the server URL of every request is built
            // from AppPref.IpCbeServer.
            initSetting();
            // Views must exist before the next steps, which write into _tvDurasi and
            // _tvWaktuServer.
            initComponent();

            // A fresh start reads the exam from the launching intent; a recreated activity reads
            // the state written by onSaveInstanceState and keeps the selected question.
            if (savedInstanceState == null) {
                loadIntentData();
                initStartUjian();
            } else {
                loadSavedState(savedInstanceState);
                // The restore path skips initStartUjian, so the clock is restarted here from the
                // saved server time.
                startServerTimeManager();
            }

            // Needs _session and _ujianData, which either branch above has set.
            initManager();
            // Must run before showSoalList, which notifies the adapter created here.
            initRecyclerView();

            showSoalList();
            // After a restore _idSoalSelected is already set, so the saved question is shown
            // again.
            showFirstSoal();
            _tvUjianTitle.setText(_ujianTitle);
        } catch (Exception ex) {
           // A failure in any step lands here, so the steps after it have not run.
           ErrorHandler.Inform(getApplicationContext(), "UjianAct_onCreate", ex.getMessage(), ex);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try {
            // Example: onCreate and the first onResume give 0 and return; leaving and coming back
            // gives 1 and counts one exit.
            _nResume++;
            if (_nResume == 0) return;

            // A return from the camera is not counted as an exit.
            if (! _skipCheckChanceForCamera)
                _nChance++;

            _skipCheckChanceForCamera = false;

            // With NFollow at 0 no warning or forced finish happens, though the count above still
            // grows.
            if (_ujianData.Info.NFollow == 0) return;

            // The first and second returns warn; the third and any later return force the finish.
            if (_nChance == 1) {
                Box.Warning(this, "Tidak boleh keluar dari aplikasi saat sedang ujian. Bila keluar lagi, ujian akan diakhiri!");
            }
            else if (_nChance == 2) {
                Box.Warning(this, "Tidak boleh keluar dari aplikasi saat sedang ujian. Bila keluar lagi, ujian akan diakhiri! (2x)");
            }
            else if (_nChance > 2) {
                forceDone();
            }
        } catch (Exception ex) {
            ErrorHandler.Log("Ujian_onResume", ex.getMessage(), ex);
        }
    }

    private void initSetting()
    {
        DbManager.connect(getApplicationContext());

        AppPref.ReadPref(getApplicationContext());
    }

    private void loadIntentData()
    {
        // The exam data arrives as an id into IntentDataManager, while the session is a JSON
        // string extra.
        String ujianDataString = IntentDataManager.getString("UjianActivity", getIntent().getStringExtra("idUjianData"));
        _ujianData = UjianData.fromJson(ujianDataString);
        _idUjianSerta = _ujianData.Info.IdUjianSerta;
        _idJadwalUjian = _ujianData.Info.IdJadwalUjian;

        String sessionString = getIntent().getStringExtra("session");
        _session = AndroidSession.fromJson(sessionString);
    }

    /**
     * Sets up the horizontal question strip; a tap on a cell selects that question and shows it.
     */
    private void initRecyclerView()
    {
        // The adapter is given _lsSoal itself, so showSoalList and the save methods change that
        // list in place and then only notify.
        _soalAdapter = new SoalListAdapter(_lsSoal);

        int orientation = LinearLayoutManager.HORIZONTAL;
        boolean reverseLayout = false;
        // Horizontal and not reversed, so question 1 sits at the start of the strip.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), orientation, reverseLayout);
        _rcSoal = findViewById(R.id.rv_soal_list);

        _rcSoal.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        _rcSoal.setLayoutManager(layoutManager);
        _rcSoal.setItemAnimator(new DefaultItemAnimator());
        _rcSoal.setAdapter(_soalAdapter);

        _rcSoal.addOnItemTouchListener(new SoalListListener(getApplicationContext(), _rcSoal, new SoalListListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Taps are ignored once the exam has ended, while a question is loading or an
                // answer is being saved, and for positions outside the list.
                if (_examEnd) return;
                if (_loadingSoal) return;
                if (_savingAnswer) return;
                if (position >= _lsSoal.size()) return;
                if (position < 0) return;

                SoalListItem soalItem = _lsSoal.get(position);
                _idxSoalSelected = position;
                // The cell holds the id as a string; it is parsed back to the int key used by
                // DcSoalUjian and DcJawaban.
                _idSoalSelected = Integer.parseInt(soalItem.IdSoal);

                displaySoal();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    /**
     * Picks index 0 only when nothing is selected yet; an empty question list throws here, and
     * onCreate's catch reports it.
     */
    private void showFirstSoal()
    {
        if (_idSoalSelected == 0) {
            SoalListItem soalItem = _lsSoal.get(0);
            _idxSoalSelected = 0;
            _idSoalSelected = Integer.parseInt(soalItem.IdSoal);
        }

        displaySoal();
    }

    private void displaySoal()
    {
        if (_idSoalSelected == 0) return;

        try {
            // The answer area is emptied before the new form is built into it; without this the
            // forms of earlier questions would stack up.
            clearStatusInfo();
            _lyAnswerEntry.removeAllViews();

            // showSoal may start a download instead of showing an image; the answer form below is
            // built either way.
            showSoal();
            showAnswerEntry();
            // Brings the content back to the top for the new question.
            scrollContentView();
            setSelectedSoalColor();
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianActivity_displaySoal", ex.getMessage(), ex);
        }
    }

    private void setSelectedSoalColor()
    {
        // Guards calls made before initRecyclerView has created the adapter.
        if (_soalAdapter == null) return;

        // The adapter marks the cell with this id; notifying redraws every cell, so the mark on
        // the previous question goes away.
        _soalAdapter.setCurrentIdSoal(_idSoalSelected);
        _soalAdapter.notifyDataSetChanged();
    }

    private void showStatusInfo(EStatusInfo status, String message)
    {
        // Only the color depends on the status; the text is always replaced.
        if (status == EStatusInfo.Info)
            _tvStatusInfo.setTextColor(Color.BLUE);
        else if (status == EStatusInfo.Error)
            _tvStatusInfo.setTextColor(Color.RED);

        _tvStatusInfo.setText((message));
    }

    private void clearStatusInfo()
    {
        _tvStatusInfo.setText("");
    }

    /**
     * Runs only on a fresh start: sets the title, starts the clock from the server time sent with
     * the exam, and shows the duration. Example: Durasi 90 shows "Durasi: 90 menit", Durasi 0
     * shows "Durasi: tidak ada".
     */
    private void initStartUjian() {
        _ujianTitle = _ujianData.Info.Judul;

        initServerTime(_ujianData.Info.ServerTime);

        String durasi = _ujianData.Info.Durasi == 0 ? "tidak ada" : _ujianData.Info.Durasi + " menit";
        durasi = "Durasi: " + durasi;
        _tvDurasi.setText(durasi);
    }

    /**
     * Reads the keys written by onSaveInstanceState; a waktuServer value that does not parse
     * throws ParseException into onCreate's catch.
     */
    private void loadSavedState(Bundle savedInstanceState)
            throws ParseException
    {
        String session = savedInstanceState.getString("session");
        _session = AndroidSession.fromJson(session);

        _ujianTitle = savedInstanceState.getString("ujianTitle");

        _idxSoalSelected = savedInstanceState.getInt("idxSoalSelected");
        _idSoalSelected = savedInstanceState.getInt("idSoalSelected");
        // The saved text came from toDateTimeString and is read back with this pattern.
        _waktuServer = EDate.parseDate(savedInstanceState.getString("waktuServer"), "yyyy-MM-dd HH:mm:ss");

        // The exam data is fetched by id and its entry deleted, so each saved copy is read once;
        // onSaveInstanceState writes a new one on every save.
        String intentId = savedInstanceState.getString("intentDataId");
        String ujianDataString = IntentDataManager.getString(TAG, intentId);
        IntentDataManager.delete(TAG, intentId);
        _ujianData = UjianData.fromJson(ujianDataString);

        _idUjianSerta = _ujianData.Info.IdUjianSerta;
        _idJadwalUjian = _ujianData.Info.IdJadwalUjian;

        // Same duration text as initStartUjian, set again because the views are new after
        // recreation.
        String durasi = _ujianData.Info.Durasi == 0 ? "tidak ada" : _ujianData.Info.Durasi + " menit";
        durasi = "Durasi: " + durasi;
        _tvDurasi.setText(durasi);
    }

    private void initManager()
    {
        // Starts the SoalManager download for this exam; finishUjian calls stopDownloadSoal on it.
        _soalManager = new SoalManager(this, _session);
        _soalManager.startDownloadSoal(_ujianData);
    }

    private void initComponent()
    {
        // FLAG_SECURE keeps the exam window out of screenshots and screen recordings; it is set
        // before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_ujian);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        _tvUjianTitle = findViewById(R.id.tvUjianTitle);
        _tvWaktuServer = findViewById(R.id.tvWaktuServer);
        _tvDurasi = findViewById(R.id.tvDurasi);
        _tvSisaWaktu = findViewById(R.id.tvSisaWaktu);

        _pvGambarSoal = findViewById(R.id.pvGambarSoal);
        _lyAnswerEntry = findViewById(R.id.lyAnswerEntry);
        _svContentUjian = findViewById(R.id.svContentUjian);
        _tvStatusInfo = findViewById(R.id.tvStatusInfo);

        _btFinishUjian = findViewById(R.id.btFinishUjian);
        _btFinishUjian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmFinishUjian();
            }
        });

        // Keeps the display on for the whole exam so the device does not lock mid-session.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Asks for confirmation before finishing; a call after the exam has ended does nothing.
     */
    private void confirmFinishUjian()
    {
        if (_examEnd) return;

        try {
            SimpleDialog dialog = new SimpleDialog(this, "KONFIRMASI", "Ujian Selesai?", new SimpleDialogListener() {
                @Override
                public void onPositive() {
                    // Set before the request so no answer can be saved or tapped while the finish
                    // is in flight; processFinishUjian or OnError clear it on failure.
                    _examEnd = true;

                    showStatusInfo(EStatusInfo.Info, "menyimpan hasil ujian ..");
                    finishUjian();
                }

                @Override
                public void onNegative() {
                    _examEnd = false;
                }
            });
            dialog.showOkCancel();
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianAct_confirmFinishUjian", ex.getMessage(), ex);
        }
    }

    /**
     * Sends the finish request with the whole exam data, including every answer and the elapsed
     * minutes; the reply arrives in processFinishUjian. Called from the confirm dialog and from
     * FinishUjianTask after forceDone.
     */
    private void finishUjian()
    {
        try {
            // The question download is stopped before the exam is closed.
            _soalManager.stopDownloadSoal();

            FinishUjianData finishUjianData = new FinishUjianData();
            finishUjianData.IdUjianSerta = _idUjianSerta;
            finishUjianData.UjianData = _ujianData.toJson();

            HttpManager httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
            // The tag "finishujian" routes the reply in HttpListener; the AndroidState code tells
            // the server which action is asked for.
            httpManager.setData("finishujian",
                    String.valueOf(AndroidState.FinishUjian),
                    "0",
                    _session.toJson(),
                    finishUjianData.toJson());
            httpManager.execute();
        } catch (Exception ex) {
            // A request that cannot be built reopens the exam, so finishing can be tried again.
            _examEnd = false;
            ErrorHandler.Inform(getApplicationContext(), "UjianActivity.finishUjian", ex.getMessage(), ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // Tag.REQUEST_CAMERA is the request code used by the camera button in showAnswerEssayImage. The
            // photo bytes come from IntentDataManager under the id the camera activity returns.
            if (requestCode == Tag.REQUEST_CAMERA) { // Camera
                _isCameraStarted = false;
                // A camera result without data leaves the current image in place.
                if (data == null) return;

                Bundle extras = data.getExtras();
                String intentId = extras.getString("intentid");
                byte[] imgBytes = IntentDataManager.getBlob("UjianActivity", intentId);

                // No stored bytes: the current image stays.
                if (imgBytes == null) {
                    _isCameraStarted = false;
                    return;
                }

                // The photo is only shown and kept in _imImageEssayAnswer; it reaches the server
                // only when a Simpan button is pressed.
                _imImageEssayAnswer = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                _ivImageEssayAnswer.setImageBitmap(_imImageEssayAnswer);

                _isCameraStarted = false;
            }
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianAct_onActivityResult", ex.getMessage(), ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (outState == null) return;

        try {
            // State is saved while the camera activity is open too: the process may be killed
            // then, and the restore needs every key.
            String ujianDataString = _ujianData.toJson();
            // The exam data is stored under a new IntentDataManager id and only that id goes into
            // the bundle; loadSavedState reads and deletes the entry.
            String intentId = IntentDataManager.save(TAG, ujianDataString);

            outState.putString("session", _session.toJson());
            outState.putString("ujianTitle", _ujianTitle);
            outState.putString("waktuServer", _waktuServer.toDateTimeString());
            outState.putString("intentDataId", intentId);

            outState.putInt("idSoalSelected", _idSoalSelected);
            outState.putInt("idxSoalSelected", _idxSoalSelected);
        } catch (Exception ex) {
            ErrorHandler.Log("Ujian_onSaveInstanceState", ex.getMessage(), ex);
        }
    }

    /**
     * Not calling super keeps the back key from closing the exam.
     */
    @Override
    public void onBackPressed()
    {
        // Disabled
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try {
            // _serverTime is null if it was never created; the catch logs that case.
            _serverTime.stop();
        } catch (Exception ex) {
            ErrorHandler.Log("UjianActivity.onDestroy", ex.getMessage(), ex);
        }
    }

    /**
     * Handles the finish reply; status "1" means the server accepted the finish and sent the
     * result counts in Data.
     */
    private void processFinishUjian(String dataResult)
    {
        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(dataResult);
            // An unreadable reply clears the flag too, so finishing can be tried again.
            if (protocol == null) {
                _examEnd = false;
                return;
            }

            // Status is compared as text; anything other than "1" is a refusal whose message is
            // carried in Data.
            if (protocol.Status.equals("1")) {
                CountResultUjianData countResultUjianData = CountResultUjianData.fromJson(protocol.Data);

                // The last server time seen by the clock becomes the finish time of the stored
                // result.
                String waktuSelesai = _waktuServer.toDateTimeString();
                String username = _session.UserId;
                String tanggal = _session.Info;
                int ujianSerta = _ujianData.Info.IdUjianSerta;
                // The result is stored on the device before the result screen opens.
                FinishUjianFunc.saveHasilUjian(getApplicationContext(), tanggal, username, waktuSelesai, countResultUjianData, _ujianData);

                Intent intent = new Intent(getApplicationContext(), HasilUjianActivity.class);
                intent.putExtra("userId", _session.UserId);
                intent.putExtra("idUjianSerta", ujianSerta);
                intent.putExtra("idPelajaran", _ujianData.Info.IdPelajaran);
                intent.putExtra("session", _session.toJson());
                intent.putExtra("viewToMainMenu", true);
                intent.putExtra("loadFromIntent", false);
                intent.putExtra("intentId", "");
                startActivity(intent);

                // Closing this screen means the exam cannot be returned to; onDestroy then stops
                // the clock.
                finish();
            } else {
                // The status line is emptied and the flag cleared so finishing can be tried again.
                showStatusInfo(EStatusInfo.Info, "");
                _examEnd = false;

                ErrorHandler.Inform(getApplicationContext(), "UjianActivity.processFinishUjian:ERR", protocol.Data, null);
            }

        } catch (Exception ex) {
            showStatusInfo(EStatusInfo.Info, "");
            _examEnd = false;

            ErrorHandler.Inform(getApplicationContext(), "UjianActivity.processFinishUjian", ex.getMessage(), ex);
        }
    }

    /**
     * Handles the answer-save reply: on status "1" it moves on to the next unanswered question.
     * _savingAnswer is cleared on every path, including an unreadable reply and an exception.
     */
    private void processSimpanJawaban(String dataResult)
    {
        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(dataResult);
            if (protocol == null) {
                _savingAnswer = false;
                return;
            }

            if (protocol.Status.equals("1")) {
                clearStatusInfo();
                // showNextSoal runs while _savingAnswer is still true; it only rebuilds views and
                // does not check the flag.
                showNextSoal();
                _savingAnswer = false;
            } else {
                _savingAnswer = false;
                ErrorHandler.Inform(getApplicationContext(), "Process Simpan Jawaban", protocol.Data, null);
            }

        } catch (Exception ex) {
            _savingAnswer = false;
            ErrorHandler.Inform(getApplicationContext(), "UjianActivity.processSimpanJawaban", ex.getMessage(), ex);
        }
    }

    /**
     * Looks for the first question after the current one whose answer list is empty, then wraps
     * round to the start. Example: with five questions, index 3 selected and only index 1
     * unanswered, index 4 is checked, then 0 to 2, and index 1 is shown. When every question has
     * an answer the current one stays on screen.
     */
    private void showNextSoal()
    {
        boolean done = false;
        for (int i=_idxSoalSelected + 1; i< _lsSoal.size(); i++) {
            SoalListItem soalItem = _lsSoal.get(i);
            int idSoal = Integer.parseInt(soalItem.IdSoal);
            // Every listed question needs a DcJawaban entry here; a missing one makes get return
            // null and the next line throw.
            JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(idSoal);

            if (jawabanInfo.Jawaban.size() == 0) {
                _idxSoalSelected = i;
                _idSoalSelected = idSoal;
                done = true;
                break;
            }
        }

        if (! done) {
            // Second pass, from the start up to but not including the current index.
            for (int i=0; i < _idxSoalSelected; i++) {
                SoalListItem soalItem = _lsSoal.get(i);
                int idSoal = Integer.parseInt(soalItem.IdSoal);
                JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(idSoal);

                if (jawabanInfo.Jawaban.size() == 0) {
                    _idxSoalSelected = i;
                    _idSoalSelected = idSoal;
                    done = true;
                    break;
                }
            }
        }

        if (done) {
            displaySoal();
            // Scrolls the strip so the chosen cell is visible.
            _rcSoal.scrollToPosition(_idxSoalSelected);
        }
    }

    /**
     * Handles a question-image reply. The MD5 of Data must equal the sent Checksum, or the same
     * question is requested again. Example: mismatches one to four each start a new download; the
     * fifth shows a message, resets the count and clears _loadingSoal.
     */
    private void processRequestSoal(String dataResult)
    {
        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(dataResult);
            if (protocol == null) {
                _loadingSoal = false;
                return;
            }

            String checkSum = Md5Util.Hash(protocol.Data);
            if (! checkSum.equals(protocol.Checksum)) {
                _nErrorLoadingSoal++;
                if (_nErrorLoadingSoal < 5) {
                    // downloadSoal uses _idSoalSelected, so the retry asks for whichever question
                    // is selected now.
                    downloadSoal();
                } else {
                    showStatusInfo(EStatusInfo.Info, "GAGAL MEMUAT SOAL: INVALID CHECKSUM .. COBA LAGI");
                    _nErrorLoadingSoal = 0;
                    _loadingSoal = false;
                }
                return;
            }

            // A matching checksum resets the count, so the limit only applies to failures in a
            // row.
            _nErrorLoadingSoal = 0;

            if (protocol.Status.equals("1")) {
                LoadSoalData soalData = LoadSoalData.fromJson(protocol.Data);
                // Soal carries the image as base64; it is decoded and shown, then passed to
                // saveSoalToDb2 with the user id and exam id.
                byte[] imgBytes = ImageUtil.base64Decode(soalData.Soal);
                Bitmap imSoal = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);

                _pvGambarSoal.setScaleType(ImageView.ScaleType.FIT_START);
                _pvGambarSoal.setImageBitmap(imSoal);

                _soalManager.saveSoalToDb2(_session.UserId, _ujianData.Info.IdUjianSerta, soalData);
                _loadingSoal = false;
            } else {
                _loadingSoal = false;
                ErrorHandler.Inform(getApplicationContext(), "Process Request Soal", protocol.Data, null);
            }
        } catch (Exception ex) {
            _loadingSoal = false;
            ErrorHandler.Inform(getApplicationContext(), "UjianActivity.processRequestSoal", ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the strip from the exam data: the cell number is position plus one, and the answer
     * shown is the first text answer, "{..}" for a table answer, or "-". The color is #87cefa when
     * an answer exists and #dddddd otherwise; a null exam leaves the list as it is.
     */
    private void showSoalList()
    {
        if (_ujianData == null) return;

        _lsSoal.clear();

        for (int i = 0; i< _ujianData.LsSoalUjian.size(); i++) {
            int idSoal = _ujianData.LsSoalUjian.get(i);
            String NomSoal = String.valueOf(i+1);
            // This local String named Color hides android.graphics.Color inside the loop body.
            String Color = "#87cefa";
            String JwbSoal = "-";

            if (_ujianData.DcJawaban.containsKey(idSoal)) {
                JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(idSoal);

                if (jawabanInfo.TipeData == ETipeDataJawaban.Teks) {
                    if (jawabanInfo.Jawaban.size() > 0) {
                        JwbSoal = jawabanInfo.Jawaban.get(0);
                    } else {
                        JwbSoal = "-";
                        Color  = "#dddddd";
                    }
                } else if (jawabanInfo.TipeData == ETipeDataJawaban.TabelTeks || jawabanInfo.TipeData == ETipeDataJawaban.TabelGambar) {
                    if (jawabanInfo.Jawaban.size() > 0)
                        JwbSoal = "{..}";
                    else {
                        JwbSoal = "-";
                        Color = "#dddddd";
                    }
                } else {
                    JwbSoal = "-";
                    Color = "#dddddd";
                }
            } else {
                JwbSoal = "-";
                Color = "#dddddd";
            }

            SoalListItem soalItem = new SoalListItem(String.valueOf(idSoal), NomSoal, JwbSoal, Color);
            _lsSoal.add(soalItem);
        }

        // The adapter holds this same list, so a notify is all it needs to redraw.
        _soalAdapter.notifyDataSetChanged();
    }

    /**
     * Gets the image for the selected question from SoalManager; null starts a download whose
     * reply fills the image view in processRequestSoal.
     */
    private void showSoal() {
        SoalUjianInfo soalUjianInfo = _ujianData.DcSoalUjian.get(_idSoalSelected);
        Bitmap imSoal = _soalManager.getSoalBitmap(_session.Info, _idSoalSelected, _ujianData.Info.IdUjianSerta,
                _ujianData.Info.IdPelajaran, soalUjianInfo.Jenis, false);

        if (imSoal == null) {
            downloadSoal();
            return;
        }

        _pvGambarSoal.setScaleType(ImageView.ScaleType.FIT_START);
        _pvGambarSoal.setImageBitmap(imSoal);
    }

    /**
     * Clears the image and marks loading before the request, so list taps wait for the reply,
     * which reaches processRequestSoal through the "requestsoal" tag.
     */
    private void downloadSoal() {
         _loadingSoal = true;
         showStatusInfo(EStatusInfo.Info, "memuat ... ");
        _pvGambarSoal.setImageBitmap(null);

        RequestSoalData requestSoalData = new RequestSoalData();
        requestSoalData.IdUjianSerta = _ujianData.Info.IdUjianSerta;
        requestSoalData.IdSoal = _idSoalSelected;

        HttpManager httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
        httpManager.setData("requestsoal",
                String.valueOf(AndroidState.RequestSoal),
                "0",
                _session.toJson(),
                requestSoalData.toJson());
        httpManager.execute();
    }

    /**
     * Builds the answer form for the selected question's kind. For the three choice kinds the
     * first stored answer is upper-cased, and "-" stands for none; it matches no option, so no
     * button starts checked. An essay stored as TabelTeks gets text fields, any other type gets
     * the image form, and a kind outside these four adds no form.
     */
    private void showAnswerEntry() {
        SoalUjianInfo soalUjianInfo = _ujianData.DcSoalUjian.get(_idSoalSelected);

        if (soalUjianInfo.Jenis == EJenisSoal.PilihanGanda) {
            JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(_idSoalSelected);
            String jwbSoal = "-";

            if (jawabanInfo.Jawaban.size() > 0)
                jwbSoal = jawabanInfo.Jawaban.get(0);

            jwbSoal = jwbSoal.toUpperCase();
            showAnswerPilihanGanda(jwbSoal, soalUjianInfo.NJawaban, soalUjianInfo.SoalGabungJawaban);
        } else if (soalUjianInfo.Jenis == EJenisSoal.PilihanKompleks) {
            JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(_idSoalSelected);
            String jwbSoal = "-";

            if (jawabanInfo.Jawaban.size() > 0)
                jwbSoal = jawabanInfo.Jawaban.get(0);

            jwbSoal = jwbSoal.toUpperCase();
            showAnswerPilihanKompleks(jwbSoal, soalUjianInfo.NJawaban);
        } else if (soalUjianInfo.Jenis == EJenisSoal.SebabAkibat) {
            JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(_idSoalSelected);
            String jwbSoal = "-";

            if (jawabanInfo.Jawaban.size() > 0)
                jwbSoal = jawabanInfo.Jawaban.get(0);

            jwbSoal = jwbSoal.toUpperCase();
            showAnswerSebabAkibat(jwbSoal, soalUjianInfo.NJawaban);
        } else if (soalUjianInfo.Jenis == EJenisSoal.Essay) {
            JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(_idSoalSelected);
            // A separate list, so the form works on its own copy of the stored answers.
            List<String> lsJawaban = new ArrayList<>();
            if (jawabanInfo.Jawaban.size() > 0) {
                for (int i=0; i<jawabanInfo.Jawaban.size(); i++) {
                    lsJawaban.add(jawabanInfo.Jawaban.get(i));
                }
            }

            if (jawabanInfo.TipeData == ETipeDataJawaban.TabelTeks) {
                showAnswerEssayText(lsJawaban, soalUjianInfo.NJawaban);
            } else {
                showAnswerEssayImage(lsJawaban, soalUjianInfo.NJawaban);
            }
        }
    }

    private void scrollContentView()
    {
        _svContentUjian.fullScroll(View.FOCUS_UP);
    }

    /**
     * n is the number of options: NJawaban, or 5 when SoalGabungJawaban is set or NJawaban is 0. A
     * and B are always added and C to E follow while n allows, so NJawaban 4 gives A to D and
     * NJawaban 1 still gives A and B.
     */
    private void showAnswerPilihanGanda(String jawaban, int nJawaban, boolean soalGabungJawaban)
    {
        int n = nJawaban;
        if (soalGabungJawaban) n = 5;
        if (nJawaban == 0) n = 5;

        // Buttons in letter order; btSimpanPilihanClicked maps a position in this list to its
        // letter, so the order must stay A to E.
        final List<RadioButton> lsRb = new ArrayList<>();

        TextView tvJawaban = new TextView(this);
        tvJawaban.setText("Jawaban:");

        RadioGroup radioGroup = new RadioGroup(this);
        RadioButton rbA = new RadioButton(this);
        rbA.setText("A");
        radioGroup.addView(rbA);
        lsRb.add(rbA);
        rbA.setChecked(jawaban.equals("A"));

        RadioButton rbB = new RadioButton(this);
        rbB.setText("B");
        radioGroup.addView(rbB);
        lsRb.add(rbB);
        rbB.setChecked(jawaban.equals("B"));

        if (n >= 3) {
            RadioButton rbC = new RadioButton(this);
            rbC.setText("C");
            radioGroup.addView(rbC);
            lsRb.add(rbC);
            rbC.setChecked(jawaban.equals("C"));
        }

        if (n >= 4) {
            RadioButton rbD = new RadioButton(this);
            rbD.setText("D");
            radioGroup.addView(rbD);
            lsRb.add(rbD);
            rbD.setChecked(jawaban.equals("D"));
        }

        if (n >= 5) {
            RadioButton rbE = new RadioButton(this);
            rbE.setText("E");
            radioGroup.addView(rbE);
            lsRb.add(rbE);
            rbE.setChecked(jawaban.equals("E"));
        }

        LinearLayout.LayoutParams layoutBt = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutBt.setMargins(0, 10, 0, 0);

        LinearLayout lyButton = new LinearLayout(this);
        lyButton.setOrientation(LinearLayout.HORIZONTAL);
        lyButton.setLayoutParams(layoutBt);
        lyButton.requestLayout();

        Button btSimpan = new Button(this);
        btSimpan.setText("Simpan");
        btSimpan.setBackgroundColor(getResources().getColor(R.color.SimpanYakin));
        btSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 saves as sure and 1 as unsure; the value only picks the strip color.
                btSimpanPilihanClicked(lsRb, 0);
            }
        });

        LinearLayout.LayoutParams layoutBt2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutBt2.setMargins(10, 0, 0, 0);

        Button btSimpan2 = new Button(this);
        btSimpan2.setText("  Simpan Ragu-ragu  ");
        btSimpan2.setLayoutParams(layoutBt2);
        btSimpan2.setBackgroundColor(getResources().getColor(R.color.SimpanRagu));
        btSimpan2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btSimpanPilihanClicked(lsRb, 1);
            }
        });

        lyButton.addView(btSimpan);
        lyButton.addView(btSimpan2);

        _lyAnswerEntry.addView(tvJawaban);
        _lyAnswerEntry.addView(radioGroup);
        _lyAnswerEntry.addView(lyButton);
    }

    /**
     * Finds the first checked button and maps its position to a letter, so position 2 gives "C".
     * Nothing checked shows a toast and sends nothing; calls are ignored once the exam has ended
     * or while a save is pending.
     */
    private void btSimpanPilihanClicked(final List<RadioButton> lsRb, int isRagu)
    {
        if (_examEnd) return;
        if (_savingAnswer) return;

        try {
            String[] abc = new String[]{"A", "B", "C", "D", "E"};
            String strJwb = "-";
            Boolean isChecked = false;

            for (int i = 0; i < lsRb.size(); i++) {
                if (lsRb.get(i).isChecked()) {
                    isChecked = true;
                    strJwb = abc[i];
                    break;
                }
            }

            if (isChecked) {
                String bkgColor = getButtonColor(isRagu);
                updateJawabanPilihan(strJwb, bkgColor);
            } else {
                Toast("Jawaban belum dipilih!");
            }
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianAct_btSimpanPilihan", ex.getMessage(), ex);
        }
    }

    /**
     * Writes the letter into the in-memory answer and the strip cell first, then posts the save,
     * so the strip shows the new answer before the server replies. The answer list ends up with
     * one entry and type Teks.
     */
    private void updateJawabanPilihan(String strJawaban, String bkgColor) {
        if (_idxSoalSelected == -1) return;

        showStatusInfo(EStatusInfo.Info, "menyimpan ... ");

        JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(_idSoalSelected);

        // An empty list is replaced by a fresh one holding the letter; otherwise entry 0 is
        // overwritten.
        if (jawabanInfo.Jawaban.size() == 0) {
            jawabanInfo.Jawaban = new ArrayList<>();
            jawabanInfo.Jawaban.add(strJawaban);
        } else
            jawabanInfo.Jawaban.set(0, strJawaban);
        jawabanInfo.TipeData = ETipeDataJawaban.Teks;

        SoalListItem soalListItem = _lsSoal.get(_idxSoalSelected);
        soalListItem.JwbSoal = strJawaban;
        soalListItem.Color = bkgColor;

        _soalAdapter.notifyDataSetChanged();

        SoalUjianInfo soalUjianInfo = _ujianData.DcSoalUjian.get(_idSoalSelected);

        SimpanJawabanData requestSimpanJawaban = new SimpanJawabanData();
        requestSimpanJawaban.IdSoal = _idSoalSelected;
        requestSimpanJawaban.IdUjianSerta = _ujianData.Info.IdUjianSerta;
        requestSimpanJawaban.JenisSoal = soalUjianInfo.Jenis;
        requestSimpanJawaban.Jawaban = jawabanInfo.Jawaban;

        String strJson = requestSimpanJawaban.toJson();
        simpanJawaban(strJson);
    }

    /**
     * When an answer already exists, its entries are overwritten by index; entries past the end of
     * the stored answer are added.
     */
    private void updateJawabanEssay(List<String> lsJawaban, String bkgColor, ETipeDataJawaban tipeDataJawaban)
    {
        if (_idxSoalSelected == -1) return;

        showStatusInfo(EStatusInfo.Info, "menyimpan ... ");

        JawabanInfo jawabanInfo = _ujianData.DcJawaban.get(_idSoalSelected);

        // Example: stored ["a","b","c"] and new ["x","y"] give ["x","y","c"]; stored ["a"] and new
        // ["x","y"] give ["x","y"].
        if (jawabanInfo.Jawaban.size() == 0) {
            jawabanInfo.Jawaban = new ArrayList<>();
            for (String str : lsJawaban) {
                jawabanInfo.Jawaban.add(str);
            }
        } else {
            for (int i=0; i<lsJawaban.size(); i++) {
                String jawaban = lsJawaban.get(i);
                if (i < jawabanInfo.Jawaban.size())
                    jawabanInfo.Jawaban.set(i, jawaban);
                else
                    jawabanInfo.Jawaban.add(jawaban);
            }
        }

        SoalListItem soalListItem = _lsSoal.get(_idxSoalSelected);
        // Table answers show as "{..}", the same mark showSoalList uses.
        soalListItem.JwbSoal = "{..}";
        soalListItem.Color = bkgColor;

        _soalAdapter.notifyDataSetChanged();

        SoalUjianInfo soalUjianInfo = _ujianData.DcSoalUjian.get(_idSoalSelected);

        SimpanJawabanData requestSimpanJawaban = new SimpanJawabanData();
        requestSimpanJawaban.IdSoal = _idSoalSelected;
        requestSimpanJawaban.IdUjianSerta = _ujianData.Info.IdUjianSerta;
        requestSimpanJawaban.JenisSoal = soalUjianInfo.Jenis;
        requestSimpanJawaban.Jawaban = jawabanInfo.Jawaban;
        // Unlike the choice save, the answer type is sent as well, TabelTeks or TabelGambar.
        requestSimpanJawaban.TipeDataJawaban = tipeDataJawaban;

        String strJson = requestSimpanJawaban.toJson();
        simpanJawaban(strJson);
    }

    /**
     * Every save goes through here; the flag set first blocks further saves and list taps until
     * processSimpanJawaban or OnError clears it.
     */
    private void simpanJawaban(String jsonString)
    {
        _savingAnswer = true;

        HttpManager httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
        httpManager.setData("simpanjawaban",
                String.valueOf(AndroidState.SimpanJawaban),
                "0",
                _session.toJson(),
                jsonString);
        httpManager.execute();
    }

    /**
     * Always offers five options A to E with fixed texts about which numbered statements are true;
     * saving goes through btSimpanPilihanClicked, as in the plain choice form.
     */
    private void showAnswerPilihanKompleks(String jawaban, int nJawaban)
    {
        final List<RadioButton> lsRb = new ArrayList<>();

        TextView tvJawaban = new TextView(this);
        tvJawaban.setText("Jawaban:");

        RadioGroup radioGroup = new RadioGroup(this);
        RadioButton rbA = new RadioButton(this);
        rbA.setText("A. Jika hanya (1), (2) dan (3) benar");
        radioGroup.addView(rbA);
        lsRb.add(rbA);
        rbA.setChecked(jawaban.equals("A"));

        RadioButton rbB = new RadioButton(this);
        rbB.setText("B. Jika hanya (1) dan (3) benar");
        radioGroup.addView(rbB);
        lsRb.add(rbB);
        rbB.setChecked(jawaban.equals("B"));

        RadioButton rbC = new RadioButton(this);
        rbC.setText("C. Jika hanya (2) dan (4) benar");
        radioGroup.addView(rbC);
        lsRb.add(rbC);
        rbC.setChecked(jawaban.equals("C"));

        RadioButton rbD = new RadioButton(this);
        rbD.setText("D. Jika hanya (4) benar");
        radioGroup.addView(rbD);
        lsRb.add(rbD);
        rbD.setChecked(jawaban.equals("D"));

        RadioButton rbE = new RadioButton(this);
        rbE.setText("E. Jika semuanya benar");
        radioGroup.addView(rbE);
        lsRb.add(rbE);
        rbE.setChecked(jawaban.equals("E"));

        LinearLayout.LayoutParams layoutBt = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutBt.setMargins(0, 10, 0, 0);

        LinearLayout lyButton = new LinearLayout(this);
        lyButton.setOrientation(LinearLayout.HORIZONTAL);
        lyButton.setLayoutParams(layoutBt);
        lyButton.requestLayout();

        Button btSimpan = new Button(this);
        btSimpan.setText("Simpan");
        btSimpan.setBackgroundColor(getResources().getColor(R.color.SimpanYakin));
        btSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btSimpanPilihanClicked(lsRb, 0);
            }
        });

        LinearLayout.LayoutParams layoutBt2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutBt2.setMargins(10, 0, 0, 0);

        Button btSimpan2 = new Button(this);
        btSimpan2.setText("  Simpan Ragu-ragu  ");
        btSimpan2.setLayoutParams(layoutBt2);
        btSimpan2.setBackgroundColor(getResources().getColor(R.color.SimpanRagu));
        btSimpan2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btSimpanPilihanClicked(lsRb, 1);
            }
        });

        lyButton.addView(btSimpan);
        lyButton.addView(btSimpan2);

        _lyAnswerEntry.addView(tvJawaban);
        _lyAnswerEntry.addView(radioGroup);
        _lyAnswerEntry.addView(lyButton);
    }

    /**
     * Same layout as the complex-choice form, with five fixed options about a statement and its
     * reason.
     */
    private void showAnswerSebabAkibat(String jawaban, int nJawaban)
    {
        final List<RadioButton> lsRb = new ArrayList<>();

        TextView tvJawaban = new TextView(this);
        tvJawaban.setText("Jawaban:");

        RadioGroup radioGroup = new RadioGroup(this);
        RadioButton rbA = new RadioButton(this);
        rbA.setText("A. Jika pernyataan benar, alasan benar, keduanya menunjukkan hubungan sebab akibat");
        radioGroup.addView(rbA);
        lsRb.add(rbA);
        rbA.setChecked(jawaban.equals("A"));

        RadioButton rbB = new RadioButton(this);
        rbB.setText("B. Jika pernyataan benar, alasan benar, tetapi keduanya tidak menunjukkan hubungan sebab akibat");
        radioGroup.addView(rbB);
        lsRb.add(rbB);
        rbB.setChecked(jawaban.equals("B"));

        RadioButton rbC = new RadioButton(this);
        rbC.setText("C. Jika pernyataan benar, alasan salah");
        radioGroup.addView(rbC);
        lsRb.add(rbC);
        rbC.setChecked(jawaban.equals("C"));

        RadioButton rbD = new RadioButton(this);
        rbD.setText("D. Jika pernyataan salah, alasan benar");
        radioGroup.addView(rbD);
        lsRb.add(rbD);
        rbD.setChecked(jawaban.equals("D"));

        RadioButton rbE = new RadioButton(this);
        rbE.setText("E. Jika pernyataan dan alasan, keduanya salah");
        radioGroup.addView(rbE);
        lsRb.add(rbE);
        rbE.setChecked(jawaban.equals("E"));

        LinearLayout.LayoutParams layoutBt = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutBt.setMargins(0, 10, 0, 0);

        LinearLayout lyButton = new LinearLayout(this);
        lyButton.setOrientation(LinearLayout.HORIZONTAL);
        lyButton.setLayoutParams(layoutBt);
        lyButton.requestLayout();

        Button btSimpan = new Button(this);
        btSimpan.setText("Simpan");
        btSimpan.setBackgroundColor(getResources().getColor(R.color.SimpanYakin));
        btSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btSimpanPilihanClicked(lsRb, 0);
            }
        });

        LinearLayout.LayoutParams layoutBt2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutBt2.setMargins(10, 0, 0, 0);

        Button btSimpan2 = new Button(this);
        btSimpan2.setText("  Simpan Ragu-ragu  ");
        btSimpan2.setLayoutParams(layoutBt2);
        btSimpan2.setBackgroundColor(getResources().getColor(R.color.SimpanRagu));
        btSimpan2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btSimpanPilihanClicked(lsRb, 1);
            }
        });

        lyButton.addView(btSimpan);
        lyButton.addView(btSimpan2);

        _lyAnswerEntry.addView(tvJawaban);
        _lyAnswerEntry.addView(radioGroup);
        _lyAnswerEntry.addView(lyButton);
    }

    /**
     * Shows the stored image answer, a camera button and two save buttons. The first stored entry
     * is decoded from base64 into _imImageEssayAnswer, which the camera result replaces and the
     * save buttons send.
     */
    private void showAnswerEssayImage(List<String> lsJawaban, int nJawaban)
    {
        TextView tvJawaban = new TextView(this);
        tvJawaban.setText("Jawaban:");
        _lyAnswerEntry.addView(tvJawaban);

        LinearLayout lyContentLayout = new LinearLayout(this);
        lyContentLayout.setOrientation(LinearLayout.HORIZONTAL);
        lyContentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lyContentLayout.requestLayout();

        // Reset first so an image from the previous question is not saved under this one.
        _imImageEssayAnswer = null;
        if (lsJawaban.size() > 0)
            _imImageEssayAnswer = ImageUtil.fromBase64(lsJawaban.get(0));

        // A fixed 400 by 550 pixel box; FIT_START scales the image to fit and aligns it to the top
        // start corner.
        int w = 400;
        int h = 550;
        _ivImageEssayAnswer = new ImageView(this);

        _ivImageEssayAnswer.setMinimumHeight(h);
        _ivImageEssayAnswer.setMaxHeight(h);
        _ivImageEssayAnswer.setMinimumWidth(w);
        _ivImageEssayAnswer.setMaxWidth(w);

        _ivImageEssayAnswer.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        _ivImageEssayAnswer.setScaleType(ImageView.ScaleType.FIT_START);
        _ivImageEssayAnswer.setBackgroundColor(Color.LTGRAY);
        _ivImageEssayAnswer.setImageBitmap(_imImageEssayAnswer);
        lyContentLayout.addView(_ivImageEssayAnswer);

        Button btCamera = new Button(this);
        btCamera.setBackgroundResource(R.drawable.camera24);
        // A 120 by 120 pixel square drawn with the camera24 drawable.
        btCamera.setLayoutParams(new LinearLayout.LayoutParams(120, 120));
        btCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Config.CameraAccess must be true, otherwise only a toast is shown.
                if (! Config.CameraAccess) {
                    Toast("Tidak dapat membuka kamera karena tidak memiliki izin untuk mengakses kamera");
                    return;
                }

                // The first flag marks the camera activity as open; the second keeps the return
                // from the camera out of the exit count.
                _isCameraStarted = true;
                _skipCheckChanceForCamera = true;

                Intent intent = new Intent(getApplicationContext(), CameraEzActivity.class);
                // The result comes back in onActivityResult under this request code.
                startActivityForResult(intent, Tag.REQUEST_CAMERA);
            }
        });
        lyContentLayout.addView(btCamera);

        _lyAnswerEntry.addView(lyContentLayout);

        LinearLayout.LayoutParams layoutBt = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutBt.setMargins(0, 10, 0, 0);

        LinearLayout lyButton = new LinearLayout(this);
        lyButton.setOrientation(LinearLayout.HORIZONTAL);
        lyButton.setLayoutParams(layoutBt);
        lyButton.requestLayout();

        Button btSimpan = new Button(this);
        btSimpan.setText("Simpan");
        btSimpan.setBackgroundColor(getResources().getColor(R.color.SimpanYakin));
        btSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btSimpanEssayGambarClicked(0);
            }
        });

        LinearLayout.LayoutParams layoutBt2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutBt2.setMargins(10, 0, 0, 0);

        Button btSimpan2 = new Button(this);
        btSimpan2.setText("  Simpan Ragu-ragu  ");
        btSimpan2.setLayoutParams(layoutBt2);
        btSimpan2.setBackgroundColor(getResources().getColor(R.color.SimpanRagu));
        btSimpan2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btSimpanEssayGambarClicked(1);
            }
        });

        lyButton.addView(btSimpan);
        lyButton.addView(btSimpan2);

        _lyAnswerEntry.addView(lyButton);
    }

    /**
     * Sends the current image as one base64 entry with type TabelGambar; with no image, only a
     * toast is shown. Ignored once the exam has ended or while a save is pending.
     */
    private void btSimpanEssayGambarClicked(int isRagu)
    {
        if (_examEnd) return;
        if (_savingAnswer) return;

        try {
            if (_imImageEssayAnswer == null) {
                Toast("Gambar jawaban belum diisikan!");
                return;
            }

            List<String> lsJawaban = new ArrayList<>();
            lsJawaban.add(ImageUtil.toBase64(_imImageEssayAnswer));

            // 0 gives #87cefa and 1 gives #ffd700, the same colors getButtonColor returns.
            String bgColor = isRagu == 0 ? "#87cefa" : "#ffd700";
            updateJawabanEssay(lsJawaban, bgColor, ETipeDataJawaban.TabelGambar);

        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianAct_btSimpanEssayGambar", ex.getMessage(), ex);
        }
    }

    /**
     * Builds one numbered field per expected answer, filled from the stored answers by index.
     * Example: nJawaban 3 with two stored answers gives fields #1 and #2 filled and #3 empty;
     * stored entries past nJawaban are not shown, and nJawaban 0 gives only the buttons.
     */
    private void showAnswerEssayText(List<String> lsJawaban, int nJawaban) {
        List<EditText> lsEt = new ArrayList<>();

        TextView tvJawaban = new TextView(this);
        tvJawaban.setText("Jawaban:");
        _lyAnswerEntry.addView(tvJawaban);

        for (int i = 0 ; i < nJawaban; i++) {
            String jawaban = "";
            if (i < lsJawaban.size())
                jawaban =lsJawaban.get(i);

            LinearLayout lyContentLayout = new LinearLayout(this);
            lyContentLayout.setOrientation(LinearLayout.HORIZONTAL);
            lyContentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lyContentLayout.requestLayout();

            TextView tvNomor = new TextView(this);
            tvNomor.setText("#" + String.valueOf(i+1) + " ");
            lyContentLayout.addView(tvNomor);

            EditText et = new EditText(this);
            et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            et.setText(jawaban);
            et.requestLayout();
            lyContentLayout.addView(et);
            lsEt.add(et);

            _lyAnswerEntry.addView(lyContentLayout);
        }

        LinearLayout.LayoutParams layoutBt = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutBt.setMargins(0, 10, 0, 0);

        LinearLayout lyButton = new LinearLayout(this);
        lyButton.setOrientation(LinearLayout.HORIZONTAL);
        lyButton.setLayoutParams(layoutBt);
        lyButton.requestLayout();

        Button btSimpan = new Button(this);
        btSimpan.setText("Simpan");
        btSimpan.setBackgroundColor(getResources().getColor(R.color.SimpanYakin));
        btSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btSimpanEssayTeksClicked(lsEt, 0);
            }
        });

        LinearLayout.LayoutParams layoutBt2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutBt2.setMargins(10, 0, 0, 0);

        Button btSimpan2 = new Button(this);
        btSimpan2.setText("  Simpan Ragu-ragu  ");
        btSimpan2.setLayoutParams(layoutBt2);
        btSimpan2.setBackgroundColor(getResources().getColor(R.color.SimpanRagu));
        btSimpan2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btSimpanEssayTeksClicked(lsEt, 1);
            }
        });

        lyButton.addView(btSimpan);
        lyButton.addView(btSimpan2);

        _lyAnswerEntry.addView(lyButton);
    }

    /**
     * Collects the trimmed text of every field, empty ones included, so each position in the list
     * matches its field; the list is saved with type TabelTeks.
     */
    private void btSimpanEssayTeksClicked(final List<EditText> lsEt, int isRagu)
    {
        if (_examEnd) return;
        if (_savingAnswer) return;

        try {
            boolean adaJawaban = false;
            List<String> lsJawaban = new ArrayList<>();

            for (int i=0 ; i < lsEt.size(); i++) {
                EditText et = lsEt.get(i);
                String jawaban = et.getText().toString().trim();

                lsJawaban.add(jawaban);

                if (jawaban.length() > 0)
                    adaJawaban = true;
                else
                    adaJawaban = false;

                if (! adaJawaban)
                    adaJawaban = true;
            }

            if (adaJawaban) {
                String bgColor = isRagu == 0 ? "#87cefa" : "#ffd700";
                updateJawabanEssay(lsJawaban, bgColor, ETipeDataJawaban.TabelTeks);
            } else {
                Toast("Jawaban belum diisi!");
            }
        } catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "UjianAct_btSimpanEssayTeks", ex.getMessage(), ex);
        }
    }

    /**
     * Handles a "servertime" reply: Data is parsed as yyyy-MM-dd HH:mm:ss and restarts the clock
     * through initServerTime; an unreadable reply changes nothing.
     */
    private void processServerTime(String dataResult)
    {
        try {
            AndroidDataProtocol protocol = AndroidDataProtocol.fromJson(dataResult);
            if (protocol == null) return;

            EDate waktuServer = EDate.parseDate(protocol.Data, "yyyy-MM-dd HH:mm:ss");
            initServerTime(waktuServer);
        } catch (Exception ex) {
            ErrorHandler.Log(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Stores the time, saves it through UserPref, shows it, and starts a ServerTimeManager from
     * it.
     */
    private void initServerTime(EDate waktuServer)
    {
        _waktuServer = waktuServer;
        UserPref.SaveServerTime(getApplicationContext(), _waktuServer);

        _tvWaktuServer.setText(_waktuServer.toTimeString());
        startServerTimeManager();
    }

    /**
     * Clock tick from the ServerTimeManager's onTick. The first tick seeds _clockCount with the
     * server second and does a full check; later ticks add one, and reaching 60 counts one elapsed
     * minute. Example: a first tick at second 45 checks at once, then 15 ticks later the count
     * reaches 60, Elapsed rises by one, the count restarts at 1, and the time left is checked and
     * sent again.
     */
    private void processServerTime(EDate waktuServer)
    {
        // Ticks after the exam has ended change nothing.
        if (_examEnd) return;

        try {
            _waktuServer = waktuServer;
            _tvWaktuServer.setText("Waktu: " + waktuServer.toTimeString());

            // A first tick at second 0 leaves the count at 0, so the next tick seeds it again.
            if (_clockCount == 0) {
                _clockCount = waktuServer.Second;
                long timeLeft = getTimeLeft(waktuServer);
                showTimeLeftInfo(timeLeft);
                updateElapsedTimeToServer();
                // A time left of 0 ends the exam; -1, meaning no limit, never does.
                if (timeLeft == 0) {
                    forceDone();
                }
            } else
                _clockCount++;

            if (_clockCount < 60) return;

            _clockCount = 1;
            // Elapsed lives in the exam data, so it is sent with the finish request and survives
            // recreation.
            _ujianData.Info.Elapsed++;

            long timeLeft = getTimeLeft(waktuServer);
            showTimeLeftInfo(timeLeft);
            updateElapsedTimeToServer();
            if (timeLeft == 0) {
                forceDone();
            }
        } catch (Exception ex) {
            ErrorHandler.Log("processServerTime", ex.getMessage(), ex);
        }
    }

    /**
     * Ends the exam without asking: the flag stops ticks and input at once, and FinishUjianTask
     * sends the finish request after a pause.
     */
    private void forceDone()
    {
        _examEnd = true;

        Toast("UJIAN TELAH BERAKHIR!");
        showStatusInfo(EStatusInfo.Info, "menyimpan hasil ujian ..");
        Thread finishUjianTask = new Thread(new FinishUjianTask());
        finishUjianTask.start();
    }

    /**
     * Shows the minutes left, or "-" for -1, and warns with a toast at 10, 5, 3, 2 and 1 minutes.
     * It runs on the first tick and once per counted minute.
     */
    private void showTimeLeftInfo(long timeLeft)
    {
        String info = timeLeft == -1 ? "-" : timeLeft + " menit";
        _tvSisaWaktu.setText("Sisa: " + info);

        for (int i=0; i<_lsTimeLeft.length; i++) {
            if (timeLeft == _lsTimeLeft[i]) {
                Toast("Waktu tersisa " + timeLeft + " menit lagi!");
                break;
            }
        }
    }

    /**
     * Posts the elapsed minute count for this exam; the reply reaches processUpdateElapsedTime.
     */
    private void updateElapsedTimeToServer()
    {
        UpdateElapsedTimeData updateElapsedTimeData = new UpdateElapsedTimeData(_idUjianSerta, _ujianData.Info.Elapsed);

        HttpManager httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
        httpManager.setData("updateelapsedtime",
                String.valueOf(AndroidState.UpdateElapsedTime),
                "0",
                _session.toJson(),
                updateElapsedTimeData.toJson());
        httpManager.execute();
    }

    private void processUpdateElapsedTime(String jsonString)
    {
       // Does nothing
    }

    /**
     * Minutes left, or -1 when there is no exam data or no duration. The result is the smaller of
     * duration minus elapsed and, for a scheduled exam, the minutes until EndTime, each floored at
     * 0. Example: Durasi 90 and Elapsed 30 give 60; with EndTime 1000 and the server time at
     * minute 970, 30 is returned.
     */
    private long getTimeLeft(EDate waktuServer)
    {
        if (_ujianData == null) return -1;
        if (_ujianData.Info.Durasi == 0) return -1;

        long sisaDurasi = 0L;
        if (_ujianData.Info.Durasi > _ujianData.Info.Elapsed)
           sisaDurasi = _ujianData.Info.Durasi - _ujianData.Info.Elapsed;

        // No schedule: only the remaining duration counts
        if (_idJadwalUjian == 0) {
            return sisaDurasi;
        }

        // Till Ujian-End Time
        long currentTimeMinute = DateUtil.DateToMinute(waktuServer);

        long endTimeLeft = 0L;
        if (_ujianData.Info.EndTime > currentTimeMinute) {
            endTimeLeft = _ujianData.Info.EndTime - currentTimeMinute;
        }

        // Whichever limit comes first wins; when both are 0 the exam is over.
        return endTimeLeft < sisaDurasi ? endTimeLeft : sisaDurasi;
    }

    /**
     * Asks the server for its current time; the reply restarts the clock through
     * processServerTime(String).
     */
    private void updateServerTimeFromServer()
    {
        try {
            HttpManager httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
            httpManager.setData("servertime",
                    String.valueOf(AndroidState.ServerTime),
                    "0",
                    _session.toJson(),
                    "");
            httpManager.execute();
        } catch (Exception ex) {
            ErrorHandler.Log(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Creates a ServerTimeManager starting from _waktuServer whose onTick feeds processServerTime;
     * onDestroy stops the one held in _serverTime. A failure here is only logged, and no ticks
     * follow.
     */
    private void startServerTimeManager()
    {
        try {
            _serverTime = new ServerTimeManager(this, _waktuServer) {
                @Override
                public void onTick(EDate waktuServer) {
                    processServerTime(waktuServer);
                }
            };
            _serverTime.start();
        } catch (Exception ex) {
            ErrorHandler.Log(TAG, ex.getMessage(), ex);
        }
    }

    private void Toast(String message)
    {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void Log(String tag, String message)
    {
        Log.d("#CBE_UjianActivity_" + tag, message);
    }

    /**
     * 0 gives the sure color #87cefa and any other value the unsure color #ffd700, matching the
     * two Simpan buttons.
     */
    private String getButtonColor(int isRagu) {
        return isRagu == 0 ? "#87cefa" : "#ffd700";
    }

    /**
     * Runs on its own thread: waits 2500 ms, then calls finishUjian from that thread.
     */
    private class FinishUjianTask implements Runnable
    {
        @Override
        public void run() {
            try {
                Thread.sleep(2500);
                finishUjian();
            } catch (Exception ex) {
                ErrorHandler.Inform(getApplicationContext(), "UjianAct_finishUjianTask", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Picks the status line color: Info is blue, Error is red.
     */
    public enum EStatusInfo {
        Info,
        Error;
    }

    /**
     * Routes each reply by the tag given to setData; every request creates its own listener
     * instance.
     */
    private class HttpListener implements HttpManagerListener {
        @Override
        public void OnResponse(String tag, String data) {
            // Every reply clears the status line, clock and elapsed-time replies included.
            clearStatusInfo();

            if (tag.equals("servertime")) {
                processServerTime(data);
            }

            if (tag.equals("requestsoal")) {
                processRequestSoal(data);
            }

            if (tag.equals("simpanjawaban")) {
                processSimpanJawaban(data);
            }

            if (tag.equals("updateelapsedtime")) {
                processUpdateElapsedTime(data);
            }

            if (tag.equals("finishujian")) {
                processFinishUjian(data);
            }
        }

        @Override
        public void OnError(String tag, String message, Exception ex) {
            // A failed request clears only its own flag, so a failed clock or elapsed-time update
            // does not reopen an exam that has ended. Finishing, saving or list taps then become
            // possible again.
            if (tag.equals("finishujian")) _examEnd = false;
            if (tag.equals("requestsoal")) _loadingSoal = false;
            if (tag.equals("simpanjawaban")) _savingAnswer = false;
            showStatusInfo(EStatusInfo.Error, message);

            // The count never resets, so from the third failure on only toasts appear.
            if (_nFailureShow < 2) {
                FailureMessageHandler.Dialog(UjianActivity.this, message);
            } else {
                FailureMessageHandler.Toast(UjianActivity.this, message);
            }
            _nFailureShow++;
        }
    }
}
