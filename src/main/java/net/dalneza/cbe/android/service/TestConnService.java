/*
 * Runs a connection test against the CBE server. A worker thread sends a test request, counts it
 * and waits a set interval, until the requested number has been sent or Stop is called. The HTTP
 * listener counts each response or error, and every result reaches the subclass's abstract
 * callbacks on the activity's UI thread. Start resets the counters and launches a fresh worker
 * each time.
 */
package net.dalneza.cbe.android.service;

import android.app.Activity;

import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.util.ErrorHandler;

public abstract class TestConnService {
    private Boolean _isStarted = false;
    private final Object _syncToken = new Object();

    private Activity _activity;
    private String _jsonSession;

    /**
     * Volatile so a running worker sees the thread that a later Start stored here and can tell it
     * has been replaced.
     */
    private volatile Thread _thread;
    /**
     * Milliseconds passed to Object.wait between requests.
     */
    private int _interval;
    /**
     * Number of requests to send. The check comes after each send, so 3 sends at counts 0, 1 and 2
     * and finishes when _count reaches 3; 0 or a negative value still sends one request.
     */
    private int _repetition;
    private String _data;

    /**
     * Shared by all requests, so elapsed time is measured from the most recent send.
     */
    private long _startTime;

    private int _count;
    private int _success;
    private int _failed;

    public TestConnService(Activity activity, String jsonSession) {
        _activity = activity;
        _jsonSession = jsonSession;
    }

    public void Start(int interval, int repetition, String data) {
        _interval = interval;
        _repetition = repetition;
        _data = data;
        _count = 0;
        _success = 0;
        _failed = 0;

        _isStarted = true;
        _thread = new Thread(new TestConnProcess());
        _thread.start();
    }

    public void Stop() {
        // Only clears the flag. The worker leaves at its next check, after its current wait, and a
        // stopped run raises no onFinish.
        _isStarted = false;
    }

    //
    // Method Private
    // ==================================================================
    //

    private void SendTestConn() {
        try {
            _startTime = System.currentTimeMillis();

            HttpManager httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
            httpManager.setData("testconn", String.valueOf(AndroidState.TestConn), "0", _jsonSession, _data);
            httpManager.execute();
        } catch (Exception ex) {
            // Errors while building or starting the request go to onError, and the loop still
            // counts the attempt.
            raiseOnError(ex.getMessage());
        }
    }

    /**
     * Each raise method posts its callback with runOnUiThread, so subclasses may update views
     * there.
     */
    private void raiseOnSuccess(double elapsed, int nSuccess) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSuccess(elapsed, nSuccess);
            }
        });
    }

    private void raiseOnFailed(int nFailed) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onFailed(nFailed);
            }
        });
    }

    private void raiseOnError(String errmsg) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onError(errmsg);
            }
        });
    }

    private void raiseOnFinish(String message) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onFinish(message);
            }
        });
    }

    //
    // PopUp Event Procedure
    // ==================================================================
    //

    public abstract void onSuccess(double elapsed, int nSuccess);
    public abstract void onFailed(int nFailed);
    public abstract void onError(String errmsg);
    public abstract void onFinish(String message);

    //
    // Inner Private Class : Http Connect Listener
    // =================================================================
    //

    private class HttpListener implements HttpManagerListener {

        @Override
        public void OnResponse(String execCode, String response) {
            // Converts milliseconds to seconds rounded to two decimals: 1234 ms gives 1.234; times
            // 100 is 123.4, which rounds to 123, and 123 / 100 is 1.23.
            double elapsed = (double)(System.currentTimeMillis() - _startTime) / (double)1000;
            elapsed = Math.round(elapsed * 100) / (double)100;

            _success++;
            raiseOnSuccess(elapsed, _success);
        }

        @Override
        public void OnError(String execCode, String message, Exception ex) {
            _failed++;
            raiseOnFailed(_failed);
       }
    }

    //
    // Inner Class : Test Connection Process
    // ===================================================
    private class TestConnProcess implements Runnable {

        @Override
        public void run() {

            try {
                // A Start after a Stop runs a new thread: this one ends when it wakes.
                while(_isStarted && _thread == Thread.currentThread()) {
                    SendTestConn();

                    // Counts requests sent, whether or not they succeed.
                    _count++;

                    // Stop when reach repetition
                    if (_count >= _repetition) {
                        // Clearing the flag and returning skips the last wait, so onFinish follows
                        // the final send directly.
                        _isStarted = false;
                        raiseOnFinish("--- selesai ---");
                        return;
                    }

                    // Tunggu beberapa saat
                    synchronized(_syncToken) {
                        try {
                            _syncToken.wait(_interval);
                        } catch (Exception ignored) { }
                    }
                }
            } catch (Exception ex) {
                ErrorHandler.Log("TestConnProcess", ex.getMessage(), ex);
            }
        }
    }
}
