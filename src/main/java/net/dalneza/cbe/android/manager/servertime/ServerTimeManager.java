/*
 * Counts a server time forward on a background thread and hands each new value to the subclass's
 * onTick on the activity's UI thread. start() launches ServerProcess, which waits about a second
 * on _syncToken, advances _serverTime and posts the result. stop() clears the flag and notifies
 * the lock so the wait ends early.
 */
package net.dalneza.cbe.android.manager.servertime;

import android.app.Activity;

import net.dalneza.cbe.android.data.common.EDate;
import net.dalneza.cbe.android.data.common.ServerTime;

public abstract class ServerTimeManager {
    private Activity _activity;
    private ServerTime _serverTime;
    private Boolean _isStarted = false;
    private volatile Thread _thread;
    /**
     * Milliseconds each loop waits, so there is one tick per second unless stop() wakes the wait
     * sooner.
     */
    private final int WaitSecond = 1000;
    private final Object _syncToken = new Object();

    public ServerTimeManager(Activity activity, EDate time) {
        _activity = activity;
        _serverTime = new ServerTime(time);
    }
    public void start() {
        if (_isStarted) return;

        _isStarted = true;
        _thread = new Thread(new ServerProcess());
        _thread.start();
    }

    public void stop() {
        if (!_isStarted) return;

        _isStarted = false;
        // The notify ends the wait at once, but the worker still ticks and posts one more onTick
        // before the loop condition sees the cleared flag.
        synchronized (_syncToken) { _syncToken.notify(); }
    }

    /**
     * Posting through runOnUiThread lets onTick implementations touch views; time is final so the
     * Runnable can capture it.
     */
    private void raiseOnTick(final EDate time) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onTick(time);
            }
        });
    }
    public abstract void onTick(EDate time);

    private class ServerProcess implements Runnable {
        @Override
        public void run() {
            // A start after a stop runs a new thread: this one ends when it wakes.
            while (_isStarted && _thread == Thread.currentThread()) {
                synchronized (_syncToken) {
                    try {
                        _syncToken.wait(WaitSecond);
                    } catch (Exception ex) {  }
                };
                // Runs after every wake, whether timed out or notified, so the time advances once
                // per loop pass.
                _serverTime.tick();
                raiseOnTick(_serverTime.toDate());
            }
        }
    }
}
