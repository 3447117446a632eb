/*
 * Lets the user pick a month, year and room, then fetches entries from the server and renders them
 * as a grid with one column per weekday. On a fresh start the session JSON comes from the
 * launching intent and the room list is requested at once. After recreation, the session and the
 * last room and grid JSON are restored from the bundle and redrawn without a request. Both
 * requests share HttpListener, which routes replies by request name to processRuangan or
 * processJadwal; those unwrap AndroidDataProtocol and pass Data to the display methods. _isLoading
 * and the button's enabled state keep grid requests from overlapping.
 */
package net.dalneza.cbe.android.form.jadwal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.common.EDate;
import net.dalneza.cbe.android.data.protocol.AndroidDataProtocol;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Config;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.library.datagrid.ColumnStyle;
import net.dalneza.cbe.android.library.datagrid.DataGridContainer;
import net.dalneza.cbe.android.library.datagrid.DataGridLayout;
import net.dalneza.cbe.android.library.datagrid.DataGridRow;
import net.dalneza.cbe.android.library.datagrid.DataGridTable;
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.util.DateUtil;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.FailureMessageHandler;
import net.dalneza.cbe.android.util.SpinnerLoader;

public class JadwalActivity extends AppCompatActivity
{
    /**
     * The month and year spinners are filled locally; the room spinner is filled from the server
     * reply.
     */
    private SpinnerLoader _spJadwalBulan, _spJadwalTahun, _spJadwalRuangan;
    private TextView _tvStatus;
    private LinearLayout _lyJadwalDaftar;
    private Button _btJadwalDaftar;

    /**
     * Restored from the intent or the saved bundle, and sent as JSON with every request.
     */
    private AndroidSession _session;
    /**
     * True from the start of a grid request until its reply, an error or a failed start; clicks
     * are ignored meanwhile.
     */
    private boolean _isLoading;
    /**
     * Raw Data strings of the last successful room and grid replies, kept so onSaveInstanceState
     * can store them and recreation can redraw without new requests.
     */
    private String _jsonRuangan, _jsonJadwal;
    /**
     * Set on the first user touch and never cleared; lets OnSpinnerChanged tell setup-time
     * selections from the user's own.
     */
    private boolean _userIsInteracting;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is the up arrow enabled in initComponenet, and it acts as back.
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
            // Preferences are read first because both requests build their URL from
            // AppPref.IpCbeServer. Views must exist before any load because the display methods
            // and the status text use them.
            initSetting();
            initComponenet();

            // A null bundle means a fresh start, so the room list has to be fetched; on recreation
            // the saved JSON is redrawn instead.
            if (savedInstanceState == null)
            {
                loadFromIntent();
                getDataRuangan();
            }
            else
            {
                loadFromSavedInstance(savedInstanceState);
            }
        }
        catch (Exception ex)
        {
            // Any setup failure ends up here, such as requireNonNull throwing when there is no
            // action bar, and the activity stays partly set up.
            ErrorHandler.Inform(getApplicationContext(), "JadwalActivity_onCreate", ex.getMessage(), ex);
        }
    }

    private void initSetting()
    {
        AppPref.ReadPref(getApplicationContext());
    }

    private void loadFromIntent()
    {
        Intent intent = this.getIntent();
        String jsonData = intent.getStringExtra("session");
        _session = AndroidSession.fromJson(jsonData);
    }

    private void loadFromSavedInstance(Bundle sinst)
    {
        String jsonData = sinst.getString("session");
        _session = AndroidSession.fromJson(jsonData);

        // Rooms are not fetched again on recreation; displayRuangan skips a null or empty saved
        // string, which leaves the room spinner unfilled.
        _jsonRuangan = sinst.getString("ruangan");
        displayRuangan(_jsonRuangan);

        _jsonJadwal = sinst.getString("jadwal");
        displayJadwalUjian(_jsonJadwal);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in loadFromSavedInstance.
        outState.putString("session", _session.toJson());
        outState.putString("ruangan", _jsonRuangan);
        outState.putString("jadwal", _jsonJadwal);
    }

    private void initComponenet()
    {
        setContentView(R.layout.activity_jadwal);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        final ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        EDate CurDate = DateUtil.Now();

        // Keys are month numbers as strings, so the selected key parses straight into
        // RequestJadwalData.Bulan.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("1", "Januari");
        map.put("2", "Februari");
        map.put("3", "Maret");
        map.put("4", "April");
        map.put("5", "Mei");
        map.put("6", "Juni");
        map.put("7", "Juli");
        map.put("8", "Agustus");
        map.put("9", "September");
        map.put("10", "Oktober");
        map.put("11", "Nopember");
        map.put("12", "Desember");

        _lyJadwalDaftar = findViewById(R.id.lyJadwalDaftar);
        _tvStatus = findViewById(R.id.tvStatusJadwal);

        _spJadwalBulan = new SpinnerLoader(getApplicationContext(), (Spinner)findViewById(R.id.spJadwalBulan), new OnSpinnerChanged());
        _spJadwalBulan.showData(map);
        // Positions are zero-based while Month is one-based: for Month 3 the position is 2, whose
        // key is "3".
        _spJadwalBulan.setPosition(CurDate.Month - 1);

        map = new LinkedHashMap<>();
        // Years run from Config.StartYear to one past the current year. For current year Y, the
        // entries are StartYear..Y+1 and Y is then selected by its text.
        for (int i = Config.StartYear; i <= (CurDate.Year + 1); i++)
            map.put(String.valueOf(i), String.valueOf(i));
        _spJadwalTahun = new SpinnerLoader(getApplicationContext(), (Spinner)findViewById(R.id.spJadwalTahun), new OnSpinnerChanged());
        _spJadwalTahun.showData(map);
        _spJadwalTahun.setPositionByText(String.valueOf(CurDate.Year));

        // Left empty until displayRuangan receives the server's room map.
        _spJadwalRuangan = new SpinnerLoader(getApplicationContext(), (Spinner)findViewById(R.id.spJadwalRuangan), new OnSpinnerChanged());

        _btJadwalDaftar = findViewById(R.id.btJadwalDaftar);
        _btJadwalDaftar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A second guard next to disabling the button, so a click that is already queued
                // while a request runs starts no second request.
                if (_isLoading)
                    return;

                showJadwalUjian();
            }
        });

        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        // Android calls this before it dispatches touch and key events, so selections made in code
        // during setup happen while the flag is still false.
        _userIsInteracting = true;
    }

    private void showJadwalUjian()
    {
        try
        {
            // The loading state is set before parsing so the catch block can roll it back. On
            // success it stays until processJadwal or OnError clears it.
            _isLoading = true;
            _tvStatus.setText("memuat ..");
            _btJadwalDaftar.setEnabled(false);

            String bulan = _spJadwalBulan.getSelectedKey();
            String tahun = _spJadwalTahun.getSelectedKey();
            // All three keys must be integer strings; any other key makes Integer.parseInt throw,
            // and the catch below handles it.
            String ruang = _spJadwalRuangan.getSelectedKey();

            RequestJadwalData data = new RequestJadwalData();
            data.Bulan = Integer.parseInt(bulan);
            data.Tahun = Integer.parseInt(tahun);
            data.IdRuang = Integer.parseInt(ruang);

            HttpManager http = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
            // The first argument names the request; HttpListener gets it back and routes the reply
            // to processJadwal.
            http.setData("jadwal", String.valueOf(AndroidState.JadwalUjian), "0", _session.toJson(), data.toJson());
            http.execute();
        }
        catch (Exception ex)
        {
            // Restores the idle state so the button works again after a failed start.
            _isLoading = false;
            _tvStatus.setText("");
            _btJadwalDaftar.setEnabled(true);

            ErrorHandler.Inform(getApplicationContext(), "JadwalActivity_showJadwalUjian", ex.getMessage(), ex);
        }
    }

    private void Log(String method, String text)
    {
        android.util.Log.d("#CBE_JadwalAct_" + method, text);
    }

    private void Toast(String text)
    {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    private void getDataRuangan()
    {
        try
        {
            // Unlike showJadwalUjian, this touches neither _isLoading nor the button.
            _tvStatus.setText("memuat ..");

            HttpManager http = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
            http.setData("ruangan", String.valueOf(AndroidState.RequestRuangan), "0", _session.toJson(), "");
            http.execute();
        }
        catch (Exception ex)
        {
            _tvStatus.setText("");

            // Failures here are only logged and never shown to the user, and the room spinner
            // stays empty.
            ErrorHandler.Log("Jadwal.getDataRuangan()", ex.getMessage(), ex);
        }
    }

    private void processRuangan(String result)
    {
        // Cleared first so the status text goes away on every outcome, including a null reply or
        // an exception.
        _tvStatus.setText("");

        try
        {
            AndroidDataProtocol ad = AndroidDataProtocol.fromJson(result);
            if (ad == null)
                return;

            // Status "1" means success, with Data holding the room map JSON. Any other status
            // carries a message in Data, which is shown as a toast.
            if (ad.Status.equals("1"))
            {
                // Stored so recreation can redraw the list without another request.
                _jsonRuangan = ad.Data;
                displayRuangan(ad.Data);
            }
            else
            {
                Toast(ad.Data);
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "JadwalAct_processRuangan", ex.getMessage(), ex);
        }
    }

    private void displayRuangan(String result)
    {
        if (result == null || result.length() == 0)
            return;

        try
        {
            Gson json = new Gson();
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            // The LinkedHashMap class is passed as the target type, so Gson fills an ordered map
            // in the JSON object's key order. The keys become spinner keys and must be integer
            // strings for showJadwalUjian.
            Type type = map.getClass();
            map = json.fromJson(result, type);

            _spJadwalRuangan.showData(map);
        }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "JadwalActivity_displayRuangan", ex.getMessage(), ex);
        }
    }

    private void processJadwal(String result)
    {
        // Cleared before parsing so every outcome ends the loading state, including the early
        // return on a null reply; the finally block re-enables the button.
        _isLoading = false;
        _tvStatus.setText("");

        try
        {
            AndroidDataProtocol ad = AndroidDataProtocol.fromJson(result);
            if (ad == null)
                return;

            // Same status convention as processRuangan: on "1", Data is the grid JSON; otherwise
            // it is a message.
            if (ad.Status.equals("1"))
            {
                _jsonJadwal = ad.Data;
                displayJadwalUjian(ad.Data);
            }
            else
            {
                Toast(ad.Data);
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "JadwalActivity_processJadwal", ex.getMessage(), ex);
        }
        finally
        {
            _btJadwalDaftar.setEnabled(true);
        }
    }

    private void displayJadwalUjian(String result)
    {
        // Null or empty input, as from a bundle saved before any grid loaded, leaves the current
        // view unchanged.
        if (result == null || result.length() == 0)
            return;

        try
        {
            Gson json = new Gson();
            // Expects a JSON array, and each element becomes one grid row.
            List<JadwalUjianData> list = json.fromJson(result, new TypeToken<List<JadwalUjianData>>(){}.getType());

            ColumnStyle csStyle1 = new ColumnStyle();
            csStyle1.FontSize = 11;
            csStyle1.BgColor = "#EEEEEE";

            ColumnStyle csStyle2 = new ColumnStyle();
            csStyle2.FontSize = 11;
            csStyle2.BgColor = "#DDDDDD";

            // Seven header columns, each 500 wide, run from Monday to Sunday and alternate the two
            // grey styles so neighbouring columns can be told apart.
            DataGridLayout dgLayout = new DataGridLayout(this);
            dgLayout.addTextView(500, "Senin", csStyle1);
            dgLayout.addTextView(500, "Selasa", csStyle2);
            dgLayout.addTextView(500, "Rabu", csStyle1);
            dgLayout.addTextView(500, "Kamis", csStyle2);
            dgLayout.addTextView(500, "Jum'at", csStyle1);
            dgLayout.addTextView(500, "Sabtu", csStyle2);
            dgLayout.addTextView(500, "Minggu", csStyle1);

            DataGridTable dgTable = new DataGridTable();
            for (int l = 0; l < list.size(); l++)
            {
                JadwalUjianData data = list.get(l);

                DataGridRow dgRow = DataGridRow.newRow();
                // Info values fill the row left to right in insertion order; the keys and Week are
                // not read. A null Info throws here, before the old grid is removed.
                for (Map.Entry<String, String> e : data.Info.entrySet())
                    dgRow.addText(e.getValue());
                dgTable.add(dgRow);
            }

            // Old views are removed only after the whole table is built, so a failure while
            // parsing or building rows keeps the previous grid on screen.
            _lyJadwalDaftar.removeAllViews();

            DataGridContainer dgContainer = new DataGridContainer(getApplicationContext(), _lyJadwalDaftar);
            dgContainer.show(dgLayout, dgTable);
        }
        catch (Exception ex)
        {
            ErrorHandler.Inform(getApplicationContext(), "JadwalActivity_displayJadwalUjian", ex.getMessage(), ex);
        }
    }

    private class OnSpinnerChanged implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Selections fired during setup or restore are ignored. After the first user touch,
            // every selection clears the grid so results for an earlier month, year or room are
            // not left showing.
            if (!_userIsInteracting)
                return;

            _lyJadwalDaftar.removeAllViews();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {  }
    }

    private class HttpListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String requestName, String result)
        {
            // requestName is the first argument passed to setData; replies with any other name are
            // dropped.
            if (requestName.equals("ruangan"))
                processRuangan(result);
            else if (requestName.equals("jadwal"))
                processJadwal(result);
        }

        @Override
        public void OnError(String requestName, String errorMessage, Exception ex)
        {
            // Runs for either request, so a failed room fetch also resets the grid button. The
            // message is shown both in the status line and in a dialog.
            _isLoading = false;
            _btJadwalDaftar.setEnabled(true);
            _tvStatus.setText(errorMessage);
            FailureMessageHandler.Dialog(JadwalActivity.this, errorMessage);
        }
    }
}
