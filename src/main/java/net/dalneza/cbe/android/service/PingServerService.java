/*
 * Keeps a foreground service running that pings the CBE server with the current session every two
 * minutes until it is told to stop. onStartCommand reads the session JSON from each intent, then
 * either starts the service in the foreground and launches a background ping loop, or stops it.
 * The loop and the stop path share the static _isRunning flag and the _syncToken lock. The loop
 * pings and then waits on the lock; stopping clears the flag and notifies the lock, so the wait
 * ends early and the loop exits.
 */
package net.dalneza.cbe.android.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.common.Action;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Const;
import net.dalneza.cbe.android.manager.http.HttpManager;
import net.dalneza.cbe.android.manager.http.HttpManagerListener;
import net.dalneza.cbe.android.util.ErrorHandler;

public class PingServerService extends Service {

    /**
     * Notification id passed to startForeground; Android rejects an id of zero there.
     */
    private static final int ID_SERVICE = 121;
    /**
     * Static so IsRunning can be read without an instance; it is set true once the service is in
     * the foreground and cleared by a stop action or onDestroy, and the ping loop checks it before
     * each ping.
     */
    private static boolean _isRunning = false;
    private AndroidSession _session = null;
    private final Object _syncToken = new Object();
    /**
     * Wait between pings in milliseconds: 2 * 60000 = 120000, two minutes.
     */
    private int WaitPingTime = (2 * 60000);

    public PingServerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static boolean IsRunning() {
        return _isRunning;
    }

    // Create NotificationChannel supaya service bisa dijalankan
    // pada OS Oreo atau yang lebih baru
    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "CbePingSvc";
        String channelName = "CBE Android Client Ping Service";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        // The importance given to the constructor is replaced here before registration, so the
        // channel is registered with IMPORTANCE_NONE.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A sticky service that the system restarts can receive a null intent; that case is
            // ignored without touching the session or the running state.
            if (intent == null || intent.getAction() == null)
                return START_NOT_STICKY;

            // Replaces the session on every command; the ping loop reads _session at each ping, so
            // a later intent changes what is sent.
            _session = AndroidSession.fromJson(intent.getStringExtra("session"));

            // Any non-null action other than STARTFOREGROUND_ACTION stops the service.
            if (intent.getAction().equals(Action.STARTFOREGROUND_ACTION)) {
                startPingService();
                return START_STICKY;
            }
            else
                stopPingService();
        } catch (Exception ex) {
            ErrorHandler.Log("PingSvc_onStartCommand", ex.getMessage(), ex);
        }

        return START_NOT_STICKY;
    }

    private void startPingService() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Below Oreo there are no channels, so the builder gets an empty id.
            String channelId = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                channelId = createNotificationChannel(notificationManager);

            Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_jibascbe3)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

            startForeground(ID_SERVICE, notification);

            // Set before the thread starts so the loop's first check passes.
            _isRunning = true;

            //
            // Kirim ping + session ke server
            //
            Runnable runnable = new Runnable() {
                public void run() {
                    // An exception thrown out of a ping ends this loop through the outer catch,
                    // and nothing is logged.
                    try {
                        while (_isRunning) {
                            sendPingServer();

                            // Tunggu beberapa saat
                            synchronized(_syncToken) {
                                try {
                                    // Releases the lock while waiting and returns at the timeout,
                                    // or sooner when stopPingService or onDestroy calls notify;
                                    // the loop then rechecks _isRunning.
                                    _syncToken.wait(WaitPingTime);
                                } catch (Exception ignored) { }
                            }
                        }
                    } catch (Exception ignore) { }
                }
            };
            new Thread(runnable).start();
        } catch (Exception ex) {
            ErrorHandler.Log("PingSvc_startPingService", ex.getMessage(), ex);
        }
    }

    private void stopPingService() {
        try {
            // Cleared before notify so the woken thread sees false and leaves its loop instead of
            // pinging again.
            _isRunning = false;

            // Set event untuk membangunkan thread ping
            synchronized(_syncToken) {
                _syncToken.notify();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                stopForeground(true);
            else
                stopSelf();
        } catch (Exception ex) {
            ErrorHandler.Log("PingSvc_stopPingService", ex.getMessage(), ex);
        }
    }

    private void sendPingServer() {
        // The URL is rebuilt from AppPref.IpCbeServer at each ping, so a changed server address
        // applies from the next ping.
        HttpManager httpManager = new HttpManager(Const.getUrlCbeServer(AppPref.IpCbeServer), new HttpListener());
        httpManager.setData("pingserver", String.valueOf(AndroidState.PingServer), "0", _session.toJson(), "");
        httpManager.execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Both callbacks are empty, so ping results and errors are not acted on.
     */
    private class HttpListener implements HttpManagerListener {

        @Override
        public void OnResponse(String execCode, String response) {
        }

        @Override
        public void OnError(String execCode, String message, Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Same wake-up as stopPingService, so the ping thread stops after the service is
            // destroyed.
            _isRunning = false;
            synchronized(_syncToken) {
                _syncToken.notify();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void Log(String title, String msg) {
        Log.d("#CBE_PingSvc_" + title, msg);
    }

}
