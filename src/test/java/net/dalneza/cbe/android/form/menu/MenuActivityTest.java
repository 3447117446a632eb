/*
 * Checks the main menu after a login: every tile starts its screen with the same session extra,
 * the announcement opens a dialog, and staff get the staff Ujian Umum screen. Logging out, or
 * really destroying the menu, must stop PingServerService. Under Robolectric a started service is
 * only recorded, so the ping tests build the service themselves from the start intent the login
 * queued. They then feed it the stop intent the menu queues later. lastPing reads a session's last
 * ping time straight from CbeServer's static sessions map.
 */
package net.dalneza.cbe.android.form.menu;

import static net.dalneza.cbe.android.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;

import net.dalneza.cbe.android.LoginActivity;
import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.common.Action;
import net.dalneza.cbe.android.data.protocol.AndroidSession;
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
import net.dalneza.cbe.android.service.PingServerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import cbestub.CbeServer;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void everyTileOpensItsScreenWithTheSessionAndTheAnnouncementShows() throws Exception {
        MenuActivity menu = login("S001", "123");
        String session = menu.getIntent().getStringExtra("session");
        while (shadowOf(menu).getNextStartedActivity() != null) ; // the permission request
        // Tile IDs and the activities they must start, in pairs; the loop steps by two through
        // them.
        Object[] tiles = {R.id.lyMenuUjianKhusus, UjianKhususActivity.class, R.id.lyMenuUjianRemedial, UjianRemedialActivity.class,
                R.id.lyMenuUjianUmum, UjianUmumSiswaActivity.class, R.id.lyJadwalUjian, JadwalActivity.class,
                R.id.lyHasilUjianLast, RekapLastActivity.class, R.id.lyTestConn, TestConnActivity.class,
                R.id.lyMenuKirimUjianOffline, KirimUjianOfflineActivity.class, R.id.lyBankSoal, BankSoalActivity.class,
                R.id.lyCariSoal, CariSoalActivity.class, R.id.lyHasilUjianSiswa, RekapUjianActivity.class,
                R.id.lyMenuPilihUjianOffline, PilihUjianOfflineActivity.class};
        for (int i = 0; i < tiles.length; i += 2) {
            click(menu, (Integer) tiles[i]);
            Intent it = shadowOf(menu).getNextStartedActivity();
            assertEquals(((Class<?>) tiles[i + 1]).getName(), it.getComponent().getClassName());
            // Every screen gets the menu's own session string, unchanged.
            assertEquals(session, it.getStringExtra("session"));
        }

        click(menu, R.id.tvPengumuman);
        assertTrue(dialogText(), dialogText().contains("Selamat datang di CBE. Ujian semester dimulai Senin depan."));

        // Staff G001 gets UjianUmumActivity from the same tile where a student gets
        // UjianUmumSiswaActivity.
        MenuActivity guru = login("G001", "123");
        click(guru, R.id.lyMenuUjianUmum);
        assertEquals(UjianUmumActivity.class.getName(), shadowOf(guru).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutAsksEndsTheSessionAndStopsThePing() throws Exception {
        MenuActivity menu = login("S001", "123");
        // The first service started after login must carry the start action. Its session extra
        // gives the ID to look up in CbeServer.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Action.STARTFOREGROUND_ACTION, start.getAction());
        String sessionId = AndroidSession.fromJson(start.getStringExtra("session")).SessionId;
        // The ping time from the login is read first and a few milliseconds pass. A ping sent by
        // the service then shows as a strictly later time.
        long loginPing = lastPing(sessionId);
        Thread.sleep(5);
        // This start uses start ID 1; the stop below uses start ID 2.
        ServiceController<PingServerService> ping = Robolectric.buildService(PingServerService.class, start).create().startCommand(0, 1);
        idleUntil("a ping", () -> lastPing(sessionId) > loginPing);
        while (shadowOf(menu).getNextStartedActivity() != null) ;
        // The activities already started were drained just above, so the next one read is
        // TestConnActivity. Its intent is kept for use after logout.
        click(menu, R.id.lyTestConn);
        Intent testConn = shadowOf(menu).getNextStartedActivity();

        click(menu, R.id.tvMenuLagout);
        ok("Keluar dari DALNEZA CBE Android?");

        next(LoginActivity.class);
        assertTrue(menu.isFinishing());
        menu.onDestroy(); // as the system does with the finished menu
        // The stop intent appears only after onDestroy has run, so stopping the ping belongs to
        // the menu's destruction.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Action.STOPFOREGROUND_ACTION, stop.getAction());
        // The stop reaches the same service object, which must then leave the foreground and
        // report that it is not running.
        ping.withIntent(stop).startCommand(0, 2);
        assertFalse(PingServerService.IsRunning());
        assertTrue(shadowOf(ping.get()).isForegroundStopped());
        // a screen still holding the old session is refused by the server
        TestConnActivity stale = Robolectric.buildActivity(TestConnActivity.class, testConn).setup().get();
        click(stale, R.id.btTestConnStart);
        // After logout, CbeServer no longer knows the old session ID, so the stale screen gets a
        // refusal.
        idleUntil("the refusal", () -> toast().equals("Sesi tidak dikenal, silakan login kembali"));
    }

    @Test
    public void rotatingTheMenuKeepsThePingGoing() throws Exception {
        click(loginForm("127.0.0.1", "S001", "123"), R.id.btLoginOnline);
        // The menu is built from the intent the login screen started, so it gets the real session
        // extra.
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, started(MenuActivity.class)).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<PingServerService> ping = Robolectric.buildService(PingServerService.class, start).create().startCommand(0, 1);

        Configuration landscape = new Configuration(menu.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change recreates the activity. Seeing no new service start and a ping
        // that is still running shows the menu neither restarts nor stops the ping on rotation.
        menu.configurationChange(landscape);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(PingServerService.IsRunning());

        // Only a real end of the menu, from pause through destroy, queues the stop.
        menu.pause().stop().destroy();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Action.STOPFOREGROUND_ACTION, stop.getAction());
        ping.withIntent(stop).startCommand(0, 2);
        assertFalse(PingServerService.IsRunning());
    }

    /** When the stand-in last heard from that session. */
    private static long lastPing(String sessionId) {
        synchronized (CbeServer.class) {
            // The sessions map and each entry's ping field are read by reflection. A session ID
            // missing from the map makes the field read fail.
            Map<?, ?> sessions = ReflectionHelpers.getStaticField(CbeServer.class, "sessions");
            return ReflectionHelpers.<Long>getField(sessions.get(sessionId), "ping");
        }
    }
}
