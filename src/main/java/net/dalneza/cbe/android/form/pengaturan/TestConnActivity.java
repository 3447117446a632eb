/*
 * Runs a repeated connection test against the CBE server from a settings screen. Pressing Start
 * first asks the server, through HttpManager, whether the test is allowed for the current session.
 * HttpListener routes the reply to processCheckTestConn, which sets _allowTestConn and then calls
 * doTestConn. doTestConn reads the interval, repetition and payload size from three spinners and
 * hands them to TestConnService. The service's callbacks update the success and failure counters
 * and append lines to the on-screen log list. The session JSON arrives as an intent extra and is
 * written back into the saved state so that it survives recreation.
 */
package net.dalneza.cbe.android.form.pengaturan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.service.TestConnService;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.SpinnerLoader;

public class TestConnActivity extends AppCompatActivity
{
    private SpinnerLoader _spInterval;
    private SpinnerLoader _spRepetition;
    private SpinnerLoader _spDataSize;

    private Button _btStart;
    private Button _btStop;
    private TextView _tvSuccess;
    private TextView _tvFailed;
    private ListView _lvTestConnList;

    /**
     * Parsed from the same JSON that is passed to the service, and serialized again both for the
     * permission request and in onSaveInstanceState.
     */
    private AndroidSession _session;
    private TestConnService _testConnService;
    /**
     * Set only by processCheckTestConn from the server reply; doTestConn refuses to start while it
     * is false.
     */
    private boolean _allowTestConn = false;

    /**
     * Backing list for _adapter; every change must be followed by notifyDataSetChanged for the
     * ListView to redraw, as showList and doTestConn do.
     */
    ArrayList<String> _listItems = new ArrayList<>();
    ArrayAdapter<String> _adapter;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in initComponent, behaves like the back button.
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
            // Views must exist before initService, because the service callbacks write to the
            // counters, the buttons and the list adapter.
            initPreferences();
            initComponent();

            String strJsonSession = "";
            // On first launch the session comes from the launching intent; after recreation it
            // comes from the key that onSaveInstanceState stored.
            if (savedInstanceState == null)
                strJsonSession = getIntent().getStringExtra("session");
            else
                strJsonSession = savedInstanceState.getString("session");

            initService(strJsonSession);
            _session = AndroidSession.fromJson(strJsonSession);
        }
        catch (Exception e)
        {
            // Any failure during setup is reported through ErrorHandler instead of escaping
            // onCreate.
            ErrorHandler.Inform(getApplicationContext(), "TestConn_onCreate", e.getMessage(), e);
        }
    }

    private void initPreferences()
    {
        DbManager.connect(getApplicationContext());
    }

    private void initService(String strJsonSession)
    {
        // The anonymous subclass supplies the callbacks through which the service reports
        // progress; each one updates the screen and appends a line to the log list.
        _testConnService = new TestConnService(this, strJsonSession) {
            @Override
            public void onSuccess(double rTime, int rSuccess)
            {
                // rSuccess is shown as given, so the running count comes from the service and is
                // not tallied here.
                _tvSuccess.setText("Berhasil: " + rSuccess);
                showList("Berhasil koneksi ke CBE Server dalam waktu " + rTime + " detik");
            }

            @Override
            public void onFailed(int rFailed) {
                _tvFailed.setText("Gagal: " + rFailed);
                showList("GAGAL KONEKSI KE CBE SERVER");
            }

            @Override
            public void onError(String errorMessage) {
                Toast(errorMessage);
                showList("ERROR: " + errorMessage);
            }

            @Override
            public void onFinish(String message) {
                // When a run ends, Start becomes usable again and Stop is disabled, the same state
                // stopTestConn sets.
                _btStart.setEnabled(true);
                _btStop.setEnabled(false);
                showList(message);
            }
        };
    }

    private void showList(String stringItem)
    {
        _listItems.add(stringItem);
        _adapter.notifyDataSetChanged();
    }

    private void initComponent()
    {
        setContentView(R.layout.activity_test_conn);
        Toolbar tbTestConn = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tbTestConn);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _tvSuccess = (TextView) findViewById(R.id.tvTestConnDataSuccess);
        _tvFailed = (TextView) findViewById(R.id.tvTestConnDataFailed);

        _btStart = (Button) findViewById(R.id.btTestConnStart);
        _btStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startTestConn();
            }
        });
        // Initial state: only Start is usable until a run begins; doTestConn and the finish paths
        // swap the pair.
        _btStart.setEnabled(true);

        _btStop = (Button) findViewById(R.id.btTestConnStop);
        _btStop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stopTestConn();
            }
        });
        _btStop.setEnabled(false);

        _lvTestConnList = (ListView) findViewById(R.id.lvTestConnList);
        // The adapter wraps _listItems directly, so showList only needs to add to the list and
        // notify.
        _adapter = new ArrayAdapter<>(
                TestConnActivity.this, R.layout.listview_style, _listItems);
        _lvTestConnList.setAdapter(_adapter);

        // Keeps the screen on while tests run; with the largest choices a run spans 50 repetitions
        // at 15-second intervals.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initComboBoxes();
    }

    private void initComboBoxes()
    {
        // LinkedHashMap keeps insertion order, so the spinner lists the choices in the order put
        // here, and position 0 selects the first, 5 seconds. Keys are the numbers parsed in
        // doTestConn; values are the labels shown.
        LinkedHashMap<String, String> mapInterval = new LinkedHashMap<>();
        mapInterval.put("5", "per 5 detik");
        mapInterval.put("10", "per 10 detik");
        mapInterval.put("15", "per 15 detik");
        _spInterval = new SpinnerLoader(getApplicationContext(), (Spinner)findViewById(R.id.spTestConnInterval), new OnSpinnerChange());
        _spInterval.showData(mapInterval);
        _spInterval.setPosition(0);

        LinkedHashMap<String, String> mapRepetition = new LinkedHashMap<>();
        mapRepetition.put("10", "10 kali");
        mapRepetition.put("20", "20 kali");
        mapRepetition.put("30", "30 kali");
        mapRepetition.put("40", "40 kali");
        mapRepetition.put("50", "50 kali");
        _spRepetition = new SpinnerLoader(getApplicationContext(), (Spinner)findViewById(R.id.spTestConnRepetition), new OnSpinnerChange());
        _spRepetition.showData(mapRepetition);
        _spRepetition.setPosition(0);

        LinkedHashMap<String, String> mapDataSize = new LinkedHashMap<>();
        mapDataSize.put("32", "32 KB");
        mapDataSize.put("64", "64 KB");
        _spDataSize = new SpinnerLoader(getApplicationContext(), (Spinner)findViewById(R.id.spTestConnDataSize), new OnSpinnerChange());
        _spDataSize.showData(mapDataSize);
        _spDataSize.setPosition(0);
    }

    /**
     * Listener given to each SpinnerLoader; doTestConn reads the selections on demand through
     * getSelectedKey.
     */
    private class OnSpinnerChange implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops any run in progress when the activity is destroyed, since the service callbacks
        // touch this activity's views.
        _testConnService.Stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back after recreation.
        outState.putString("session", _session.toJson());
    }

    private void stopTestConn()
    {
        _testConnService.Stop();
        _btStart.setEnabled(true);
        _btStop.setEnabled(false);

        showList("--- selesai ---");
    }

    /**
     * Does not run the test directly: it asks the server for permission first, and the flow
     * continues when HttpListener.OnResponse receives the reply.
     */
    private void startTestConn()
    {
        HttpManager http = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
        // The function name "checktestconn" is what OnResponse matches to route the reply; the
        // request carries the CheckTestConn state code and the session JSON.
        http.setData("checktestconn", String.valueOf(AndroidState.CheckTestConn), "0", _session.toJson(), "");
        http.execute();
    }

    private void doTestConn()
    {
        // Blocks the run whenever the server's permission check did not return true.
        if (!_allowTestConn)
        {
            Toast("Tidak diperkenankan melakukan Test Koneksi ke CBE Server. Hubungi Administrator DALNEZA.");
            return;
        }

        try
        {
            // Buttons, counters and the log are reset so that each run starts from zero.
            _btStart.setEnabled(false);
            _btStop.setEnabled(true);
            _tvSuccess.setText("Berhasil: 0");
            _tvFailed.setText("Gagal: 0");
            _listItems.clear();
            _adapter.notifyDataSetChanged();

            // Spinner keys are whole seconds; for example, key "10" gives 10 * 1000 = 10000 ms.
            int interval = Integer.parseInt(_spInterval.getSelectedKey()) * 1000; //milisecond
            int repetition = Integer.parseInt(_spRepetition.getSelectedKey());
            int dataSize = Integer.parseInt(_spDataSize.getSelectedKey());

            // The payload is the data32 string resource, appended to itself for the 64 KB option
            // so that its length doubles.
            String data32Kb = getString(R.string.data32);
            if (dataSize == 64)
                data32Kb += data32Kb;

            _testConnService.Start(interval, repetition, data32Kb);
        }
        catch (Exception e)
        {
            // On failure the buttons return to the idle state so the user can try again.
            _btStart.setEnabled(true);
            _btStop.setEnabled(false);
            ErrorHandler.Inform(getApplicationContext(), "TestConn_startTestConn()", e.getMessage(), e);
        }
    }

    private void Toast(String message)
    {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void processCheckTestConn(String json)
    {
        try
        {
            // Cleared first so that a null, rejected or unparseable reply leaves the test
            // disallowed.
            _allowTestConn = false;
            AndroidDataProtocol data = AndroidDataProtocol.fromJson(json);
            if (data == null) return;

            // With status "1", Data decides permission: only "true", in any letter case, allows
            // the run. doTestConn is called either way and shows the refusal message when the run
            // is not allowed.
            if (data.Status.equals("1"))
            {
                _allowTestConn = data.Data.toLowerCase().equals("true");
                doTestConn();
            }
            else
                ErrorHandler.Inform(getApplicationContext(), "TestConn_processCheckTestConn-ERR", data.Data, null);
        }
        catch (Exception e)
        {
            ErrorHandler.Inform(getApplicationContext(), "TestConn_processCheckTestConn", e.getMessage(), e);
        }
    }

    private class HttpListener implements HttpManagerListener
    {
        @Override
        public void OnError(String funcName, String message, Exception e)
        {

        }

        @Override
        public void OnResponse(String funcName, String response)
        {
            // Only the checktestconn reply is handled; other function names are ignored.
            if (funcName.equals("checktestconn"))
                processCheckTestConn(response);
        }
    }

}
