/*
 * Sends one POST to a fixed URL on a background thread and hands the reply body to an
 * HttpManagerListener on the UI thread. The caller builds it with a URL and a listener, calls
 * setData and optionally the timeout setters, then executes it. doInBackground either returns the
 * body or stores the exception in _exception. onPostExecute uses that to choose between OnResponse
 * and OnError.
 */
package net.dalneza.cbe.android.manager.http;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.dalneza.cbe.android.include.AppInfo;

public class HttpManager extends AsyncTask<String, Void, String> {
	/**
	 * These are timeouts in milliseconds: 5 s to connect and 10 s to read. Change them before
	 * execute, because doInBackground reads them once.
	 */
	private int CONN_TIME_OUT = 5000;
	private int READ_TIME_OUT = 10000;
	private String METHOD = "POST";
	private String USER_AGENT = "CbeAndroid/" + AppInfo.Version;

	private String _url;
	private HttpManagerListener _listener;
	/**
	 * _execCode is never sent. It is only passed back to the listener, so the caller can tell
	 * which request answered.
	 */
	private String _execCode;
	private String _state;
	private String _status;
	private String _session;
	private String _data;
	private Exception _exception;

	public HttpManager(String url, HttpManagerListener listener) {
		_url = url;
		_listener = listener;
	}

	public void SetConnectionTimeOut(int time) {
		CONN_TIME_OUT = time;
	}

	public void SetReadTimeOut(int time) {
		READ_TIME_OUT = time;
	}

	/**
	 * Must be called before execute. A null state, status, session or data makes URLEncoder.encode
	 * throw, which ends in OnError.
	 */
	public void setData(String execCode, String state, String status,
			String session, String data) {
		_execCode = execCode;
		_state = state;
		_status = status;
		_session = session;
		_data = data;
	}

	/**
	 * Joins the four fields as key=value pairs with &. Example: state "A B" gives State=A+B,
	 * because URLEncoder turns a space into +.
	 */
	private String BuildParam() throws UnsupportedEncodingException {
		return "State=" + URLEncoder.encode(_state, "UTF-8")
				+ "&Status=" + URLEncoder.encode(_status, "UTF-8") + "&Session="
				+ URLEncoder.encode(_session, "UTF-8") + "&Data="
				+ URLEncoder.encode(_data, "UTF-8");
	}

	@Override
	protected String doInBackground(String... args) {
		HttpURLConnection conn = null;

		try {
			URL url = new URL(_url);

			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod(METHOD);
				conn.setConnectTimeout(CONN_TIME_OUT);
				conn.setReadTimeout(READ_TIME_OUT);
				conn.setRequestProperty("User-Agent", USER_AGENT);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("Connection", "close");

				conn.setDoInput(true);
				conn.setDoOutput(true);

				conn.connect();

				// build post param
				String param = BuildParam();

				OutputStream os = null;
				BufferedWriter writer = null;
				try {
					os = conn.getOutputStream();
					writer = new BufferedWriter(new OutputStreamWriter(os,
							"UTF-8"));
					writer.write(param);
					writer.flush();
				} finally {
					if (writer != null)
						writer.close();
					if (os != null)
						os.close();
				}

				// start receiving message
				int response = conn.getResponseCode();
				BufferedReader reader = null;
				try {
					// A 200 or 201 reply is read from the input stream, and any other code from
					// the error stream. Either body is returned as a normal result. A null error
					// stream throws and is reported as an error.
					if (response == HttpURLConnection.HTTP_OK
							|| response == HttpURLConnection.HTTP_CREATED)
						reader = new BufferedReader(new InputStreamReader(
								conn.getInputStream()));
					else
						reader = new BufferedReader(new InputStreamReader(
								conn.getErrorStream()));

					StringBuilder result = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						// Every line gets a trailing \n, so a non-empty result always ends with
						// one, whatever line endings the server sent.
						result.append(line).append("\n");
					}

					return result.toString();
				} finally {
					if (reader != null)
						reader.close();
				}
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		} catch (Exception e) {
			_exception = e;
		}

		// This is reached only after an exception was caught and stored.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (_listener == null) {
			return;
		}

		// Any non-null body goes to OnResponse, even when the server answered with an error
		// status.
		if (result != null) {
			_listener.OnResponse(_execCode, result);
		} else {
			// oops... error...
			if (_exception != null)
				_listener.OnError(_execCode, _exception.getMessage(),
						_exception);
		}
	}
	
	private void Log(String tag, String message) {
		android.util.Log.d("#CBE_HttpManager_" + tag, message);
	}

}
