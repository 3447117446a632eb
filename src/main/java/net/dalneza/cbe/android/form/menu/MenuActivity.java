/*
 * Main menu shown after login. It rebuilds the user's session from JSON, shows the user card, and
 * wires each menu tile to a screen that receives the same session JSON. Features that need the
 * server are refused with a toast when the session is offline (Mode 0). While the session is
 * online, a foreground ping service runs, and it is stopped when the activity is destroyed for
 * good. Logout asks for confirmation, tells the server first when Mode is 1, then returns to the
 * login screen.
 */
package net.dalneza.cbe.android.form.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.dalneza.cbe.android.LoginActivity;
import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.common.Action;
import net.dalneza.cbe.android.data.common.UserInfo;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.form.banksoal.BankSoalActivity;
import net.dalneza.cbe.android.form.banksoal.CariSoalActivity;
import net.dalneza.cbe.android.form.jadwal.JadwalActivity;
import net.dalneza.cbe.android.form.pengaturan.TestConnActivity;
import net.dalneza.cbe.android.form.pilihujian.UjianKhususActivity;
import net.dalneza.cbe.android.form.pilihujian.UjianRemedialActivity;
import net.dalneza.cbe.android.form.pilihujian.UjianUmumActivity;
import net.dalneza.cbe.android.form.pilihujian.UjianUmumSiswaActivity;
import net.dalneza.cbe.android.form.rekap.RekapLastActivity;
import net.dalneza.cbe.android.form.rekap.RekapUjianActivity;
import net.dalneza.cbe.android.form.ujianoffline.KirimUjianOfflineActivity;
import net.dalneza.cbe.android.form.ujianoffline.PilihUjianOfflineActivity;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.manager.db.UserInfoManager;
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.service.PingServerService;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.FailureMessageHandler;
import net.dalneza.cbe.android.util.SimpleDialog;
import net.dalneza.cbe.android.util.SimpleDialogListener;

public class MenuActivity extends AppCompatActivity
{
	/**
	 * The order of steps matters: the layout is set before the session is loaded, because
	 * showUserInfo looks up views. The database connection and preferences are opened before the
	 * user info is read. The session must exist before the tiles can use it or the ping service
	 * can start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			initComponent();

			initSetting();

			// A null bundle means a fresh launch, so the session comes from the "session" extra
			// set by the caller. After the activity is recreated, it comes from the copy written
			// in onSaveInstanceState, with an empty string if that key is absent.
			String json = savedInstanceState == null ?
					getIntent().getStringExtra("session") :
					savedInstanceState.getString("session", "");

			initSession(json);

			initUi();

			startPingServerService();
		}
		catch (Exception ex)
		{
			// Any failure during setup is only reported, and the activity stays on screen in
			// whatever state it reached.
			ErrorHandler.Inform(getApplicationContext(), "MenuAct_onCreate", ex.getMessage() , ex);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stores the session under the same "session" key that onCreate reads back, so a recreated
		// instance restores it without the original intent.
		outState.putString("session", _session.toJson());
	}

	/**
	 * Set once in initSession and read by every menu action. Mode 0 is the offline session, as the
	 * OFFLINE label and the refusal toasts show.
	 */
	private AndroidSession _session;

	/**
	 * Does nothing for an offline session or when the service already reports that it is running,
	 * so repeated calls from recreated instances do not start a second copy.
	 */
	private void startPingServerService()
	{
		if (_session.Mode == 0)
			return;

		if (PingServerService.IsRunning()) return;

		Intent intent = new Intent(getApplicationContext(), PingServerService.class);
		intent.putExtra("session", _session.toJson());
		intent.setAction(Action.STARTFOREGROUND_ACTION);

		// From API 26 (Android 8.0), a service meant to run in the foreground is started with
		// startForegroundService, and older releases use plain startService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForegroundService(intent);
		else
			startService(intent);
	}

	/**
	 * Stopping is requested by sending STOPFOREGROUND_ACTION through startService, so the service
	 * itself handles shutting down. Any exception is ignored because this runs from onDestroy.
	 */
	private void stopPingServerService()
	{
		if (_session.Mode == 0)
			return;

		try
		{
			if (!PingServerService.IsRunning()) return;

			Intent intent = new Intent(getApplicationContext(), PingServerService.class);
			intent.putExtra("session", _session.toJson());
			intent.setAction(Action.STOPFOREGROUND_ACTION);

			startService(intent);
		}
		catch (Exception ex) { }
	}

	/**
	 * Attaches one click handler to each menu tile. Each handler only calls the matching show
	 * method, where the offline check and the screen launch take place.
	 */
	private void initUi()
	{
		LinearLayout lyExamReg = findViewById(R.id.lyMenuUjianKhusus);
		lyExamReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showUjianKhusus();
			}
		});

		LinearLayout lyBankSoal = findViewById(R.id.lyBankSoal);
		lyBankSoal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBankSoal();
			}
		});

		LinearLayout lyCariSoal = findViewById(R.id.lyCariSoal);
		lyCariSoal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCariSoal();
			}
		});

		LinearLayout lyJadwalExam = findViewById(R.id.lyJadwalUjian);
		lyJadwalExam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showJadwalUjian();
			}
		});

		LinearLayout lyExamGen = findViewById(R.id.lyMenuUjianUmum);
		lyExamGen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The comparison is exact and case-sensitive: only "siswa" opens the student
				// screen, and any other user type opens UjianUmumActivity.
				if (_session.UserType.equals("siswa"))
					showUjianUmumSiswa();
				else
					showUjianUmum();
			}
		});

		LinearLayout lyResultExam = findViewById(R.id.lyHasilUjianSiswa);
		lyResultExam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showHasilUjian();
			}
		});

		LinearLayout lyResultLastExam = findViewById(R.id.lyHasilUjianLast);
		lyResultLastExam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showHasilUjianLast();
			}
		});

		LinearLayout lyExamRemedial = findViewById(R.id.lyMenuUjianRemedial);
		lyExamRemedial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showUjianRemedial();
			}
		});

		LinearLayout lyTestConn = findViewById(R.id.lyTestConn);
		lyTestConn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTestConn();
			}
		});

		LinearLayout lyPilihUjianOffline = findViewById(R.id.lyMenuPilihUjianOffline);
		lyPilihUjianOffline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPilihUjianOffline();
			}
		});

		LinearLayout lyKirimUjianOffline = findViewById(R.id.lyMenuKirimUjianOffline);
		lyKirimUjianOffline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The send tile opens KirimUjianOfflineActivity, which is only reachable when
				// online.
				showKirimUjianOnline();
			}
		});

		TextView tvPengumuman = findViewById(R.id.tvPengumuman);
		// OR-ing in the flag adds the underline and keeps the text view's existing paint flags.
		tvPengumuman.setPaintFlags(tvPengumuman.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tvPengumuman.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPengumuman();
			}
		});
	}

	private void showPengumuman()
	{
		try
		{
			Bundle bundle = new Bundle();
			// The fragment reads these two keys; the session's Info value is passed as "dbid", the
			// same value initSession uses to look up the user.
			bundle.putString("userdept", _session.UserDept);
			bundle.putString("dbid", _session.Info);

			PengumumanFragment frag = new PengumumanFragment();
			frag.setArguments(bundle);
			frag.show(getFragmentManager(), "PengumumanDialogFragment");
		}
		catch (Exception ex) {
			ErrorHandler.Inform(getApplicationContext(), "MenuAct_showPengumuman()", ex.getMessage(), ex);
		}
	}

	private void showPilihUjianOffline()
	{
		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), PilihUjianOfflineActivity.class);
			moveIntent.putExtra("session", _session.toJson());
			startActivity(moveIntent);
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuAct_showPilihUjianOffline()", ex.getMessage(), ex);
		}
	}

	private void showKirimUjianOnline()
	{
		// Sending answers needs the server, so an offline session gets a toast and nothing is
		// opened.
		if (_session.Mode == 0)
		{
			Toast("Tidak dapat mengirim jawaban ujian offline di mode OFFLINE. Login dahulu secara ONLINE");
			return;
		}

		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), KirimUjianOfflineActivity.class);
			moveIntent.putExtra("session", _session.toJson());
			startActivity(moveIntent);
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuAct_showKirimUjianOnline()", ex.getMessage(), ex);
		}
	}

	private void showTestConn()
	{
		if (_session.Mode == 0)
		{
			Toast("Tidak dapat melakukan test koneksi di mode OFFLINE. Login dahulu secara ONLINE");
			return;
		}

		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), TestConnActivity.class);
			moveIntent.putExtra("session", _session.toJson());
			startActivity(moveIntent);
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuActivity_showTestConn", ex.getMessage(), ex);
		}
	}

	/**
	 * There is no mode check here, so the results screen opens for both offline and online
	 * sessions.
	 */
	private void showHasilUjian()
	{
		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), RekapUjianActivity.class);
			moveIntent.putExtra("session", _session.toJson());
			startActivity(moveIntent);
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuActivity_showHasilUjian", ex.getMessage(), ex);
		}
	}

	private void showHasilUjianLast()
	{
		if (_session.Mode == 0)
		{
			Toast("Tidak dapat melihat hasil ujian terakhir di mode OFFLINE. Login dahulu secara ONLINE");
			return;
		}

		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), RekapLastActivity.class);
			moveIntent.putExtra("session", _session.toJson());
			startActivity(moveIntent);
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuActivity_showHasilUjianLast", ex.getMessage(), ex);
		}
	}

	private void showUjianUmumSiswa()
	{
		if (_session.Mode == 0)
		{
			Toast("Tidak dapat memulai ujian di mode OFFLINE. Login dahulu secara ONLINE");
			return;
		}

		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), UjianUmumSiswaActivity.class);
			moveIntent.putExtra("session", _session.toJson());
			// The exam screens are started for a result with REQUEST_EXIT, so onActivityResult can
			// close this menu when one of them returns RESULT_OK.
			startActivityForResult(moveIntent, REQUEST_EXIT);
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuActivity_showUjianUmumSiswa", ex.getMessage(), ex);
		}
	}

	private void showUjianUmum()
	{
		if (_session.Mode == 0)
		{
			Toast("Tidak dapat memulai ujian di mode OFFLINE. Login dahulu secara ONLINE");
			return;
		}

		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), UjianUmumActivity.class);
			moveIntent.putExtra("session", _session.toJson());
			startActivityForResult(moveIntent, REQUEST_EXIT);
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuActivity_showUjianUmumSiswa", ex.getMessage(), ex);
		}
	}

	private void showJadwalUjian()
	{
		if (_session.Mode == 0)
		{
			Toast("Tidak dapat melihat jadwal ujian di mode OFFLINE. Login dahulu secara ONLINE");
			return;
		}

		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), JadwalActivity.class);
			moveIntent.putExtra("session", _session.toJson());
			startActivity(moveIntent);
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuActivity_showJadwalUjian", ex.getMessage(), ex);
		}
	}

	/**
	 * The question bank and the question search open in either mode.
	 */
	private void showBankSoal()
	{
		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), BankSoalActivity.class);
			moveIntent.putExtra("session", _session.toJson());
			startActivity(moveIntent);
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuActivity_showBankSoal", ex.getMessage(), ex);
		}
	}

	private void showCariSoal()
	{
		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), CariSoalActivity.class);
			moveIntent.putExtra("session", _session.toJson());
			startActivity(moveIntent);
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuActivity_showCariSoal", ex.getMessage(), ex);
		}
	}

	/**
	 * Request code shared by the exam screens. A RESULT_OK from any of them also closes this menu.
	 */
	private int REQUEST_EXIT = 879;

	private void showUjianKhusus()
	{
		if (_session.Mode == 0)
		{
			Toast("Tidak dapat memulai ujian di mode OFFLINE. Login dahulu secara ONLINE");
			return;
		}

		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), UjianKhususActivity.class);
			moveIntent.putExtra("session", _session.toJson());
			startActivityForResult(moveIntent, REQUEST_EXIT);
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuActivity_showUjianKhusus", ex.getMessage(), ex);
		}
	}

	private void showUjianRemedial()
	{
		if (_session.Mode == 0)
		{
			Toast("Tidak dapat memulai ujian di mode OFFLINE. Login dahulu secara ONLINE");
			return;
		}

		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), UjianRemedialActivity.class);
			moveIntent.putExtra("session", _session.toJson());
			startActivityForResult(moveIntent, REQUEST_EXIT);
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuActivity_showUjianRemedial", ex.getMessage(), ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only the exam screens use REQUEST_EXIT. Any other result, or a cancel, leaves the menu
		// open.
		if (requestCode == REQUEST_EXIT && resultCode == Activity.RESULT_OK)
			finish();
	}

	private UserInfo _userInfo;

	/**
	 * Parses the JSON and then loads the stored user for the session's UserId and Info before
	 * filling in the header.
	 */
	private void initSession(String jsonSession)
	{
		_session = AndroidSession.fromJson(jsonSession);
		_userInfo = UserInfoManager.getUserInfo(_session.UserId, _session.Info);

		showUserInfo();
	}

	private void showUserInfo()
	{
		// No stored user leaves the header as the layout defines it, including the mode label.
		if (_userInfo == null) return;

		// Without a picture, the image view keeps the image set in the layout.
		if (_userInfo.Picture != null)
		{
			Bitmap bitmap = _userInfo.Picture;

			ImageView imgUser = findViewById(R.id.ivCircleUserPict);
			imgUser.setImageBitmap(bitmap);
		}

		TextView tvName = findViewById(R.id.tvUserName);
		TextView tvId = findViewById(R.id.tvUserId);

		tvName.setText(_userInfo.UserName);
		tvId.setText(_userInfo.UserId);

		TextView tvMode = findViewById(R.id.tvUserMode);
		// Mode 0 shows a red OFFLINE badge. Every other mode value shows a blue ONLINE badge.
		if (_session.Mode == 0) {
			tvMode.setText("  OFFLINE  ");
			tvMode.setBackgroundColor(Color.parseColor("#e74c3c"));
		} else {
			tvMode.setText("  ONLINE  ");
			tvMode.setBackgroundColor(Color.parseColor("#3498db"));
		}
	}

	/**
	 * Sets up the layout, a toolbar without a title, and the logout link.
	 */
	private void initComponent()
	{
		setContentView(R.layout.activity_menu);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		TextView tvLogout = findViewById(R.id.tvMenuLagout);
		tvLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmLogout();
			}
		});

		// Keeps the display on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Back is swallowed, so this menu is left only through logout or by an exam screen returning
	 * RESULT_OK.
	 */
	@Override
	public void onBackPressed() {}

	private void initSetting()
	{
		DbManager.connect(getApplicationContext());
		// Loads the preferences, including IpCbeServer, which doLogout uses to build the server
		// URL.
		AppPref.ReadPref(getApplicationContext());
	}

	private void confirmLogout()
	{
		try
		{
			SimpleDialog dialog =
					new SimpleDialog(this, "KONFIRMASI", "Keluar dari DALNEZA CBE Android?", new SimpleDialogListener() {
								public void onPositive() { doLogout(); }
								public void onNegative() { }
							});
			// Logout runs only from the positive button. The negative button does nothing, so the
			// menu stays.
			dialog.showOkCancel();
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "MenuActivity_doLogout", ex.getMessage() , ex);
		}
	}

	private void doLogout()
	{
		// Only Mode 1 contacts the server. Mode 0, and any other mode value, goes straight to the
		// login screen.
		if (_session.Mode == 1)
		{
			HttpManager http = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
			// Sends the session JSON with the "logout" action name and the AndroidState.Logout
			// code; the listener matches its reply by that same action name.
			http.setData("logout", String.valueOf(AndroidState.Logout), "0", _session.toJson(), "");
			http.execute();
		}
		else
		{
			processLogout();
		}
	}

	/**
	 * Opens the login screen and then finishes this activity. Finishing runs onDestroy, which also
	 * stops the ping service.
	 */
	private void processLogout()
	{
		try
		{
			Intent moveIntent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(moveIntent);

			finish();
		}
		catch (Exception ex)
		{
			ErrorHandler.Inform(getApplicationContext(), "ManuActivity_processLogout", ex.getMessage() , ex);
		}
	}

	/**
	 * Receives the HTTP result of the logout request on this activity.
	 */
	private class HttpListener implements HttpManagerListener
	{
		@Override
		public void OnResponse(String action, String response)
		{
			if (action.equals("logout"))
				processLogout();
		}

		@Override
		public void OnError(String action, String message, Exception ex)
		{
			// A logout error still leads to processLogout, so the user reaches the login screen
			// even when the server cannot be reached. Errors for any other action show a failure
			// dialog.
			if (action.equals("logout"))
				processLogout();
			else
				FailureMessageHandler.Dialog(MenuActivity.this, message);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops the ping service whenever the activity is destroyed, including logout and exam
		// completion, but not for a configuration change: the new instance goes on with it.
		if (!isChangingConfigurations())
			stopPingServerService();
	}

	private void Log(String tag, String message)
	{
		Log.d("#CBE_MenuActivity_" + tag, message);
	}

	/**
	 * Uses the application context and LENGTH_LONG for every message.
	 */
	private void Toast(String text)
	{
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
}
