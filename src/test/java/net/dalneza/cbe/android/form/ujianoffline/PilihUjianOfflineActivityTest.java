/*
 * Covers choosing and cancelling a downloaded offline exam. The first test logs in offline after
 * the download and checks the list text, the offline refusal of Batal and the token dialog's
 * checks. The second cancels online and then downloads again. token() and start() are shared with
 * the other offline tests: start() goes from the menu to the list, taps Mulai, enters the token
 * and returns the exam screen.
 */
package net.dalneza.cbe.android.form.ujianoffline;

import static net.dalneza.cbe.android.AppDriver.*;
import static net.dalneza.cbe.android.form.pilihujian.DownloadUjianOfflineActivityTest.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.form.pilihujian.DownloadUjianOfflineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cbestub.CbeServer;

@RunWith(RobolectricTestRunner.class)
public class PilihUjianOfflineActivityTest {
    @Before
    public void setUp() throws Exception {
        CbeServer.stop(); // a fresh stand-in: the offline sittings of earlier tests are gone
        reset();
    }

    @Test
    public void offlineLoginChoosesTheExamAndOnlyTheRightTokenOpensIt() throws Exception {
        waitLog(download(login("S001", "123"), true), "-- SELESAI --");
        // Signing in with the offline login button, not the online one, is what puts OFFLINE in
        // the menu's mode line.
        click(loginForm(null, "S001", "123"), R.id.btLoginOffline);
        MenuActivity menu = next(MenuActivity.class);
        assertEquals("OFFLINE", text(menu, R.id.tvUserMode).trim());

        click(menu, R.id.lyMenuPilihUjianOffline);
        PilihUjianOfflineActivity p = next(PilihUjianOfflineActivity.class);
        String s = screen(p);
        assertTrue(s, s.contains("Remedial Matematika Bab 1\nGuru: Rina Guru\nJumlah: 2 soal\nDurasi: 40"));
        // Cancelling needs the server, so in offline mode Batal only shows the toast and the exam
        // stays on the list for Mulai.
        tap(p, "Batal");
        assertEquals("Tidak dapat membatalkan ujian di mode OFFLINE. Login dahulu secara ONLINE", toast());

        tap(p, "Mulai");
        // Five characters fail the length rule before the token is compared. Six wrong characters
        // reach the comparison and fail it. RMD201 passes, opens the exam and closes the list.
        assertEquals("Panjang token harus 6 digit", token("RMD20"));
        assertEquals("Token salah", token("RMD209"));
        token("RMD201");
        UjianOfflineActivity u = next(UjianOfflineActivity.class);
        assertEquals("Remedial Matematika Bab 1", text(u, R.id.tvOfflineUjianTitle));
        assertTrue(p.isFinishing());
    }

    @Test
    public void batalOnlineCancelsOnTheServerAndRemovesTheExamFromTheDevice() throws Exception {
        DownloadUjianOfflineActivity d = download(login("S001", "123"), true);
        waitLog(d, "-- SELESAI --");
        click(d, R.id.btDownloadMenuUtama);
        MenuActivity menu = next(MenuActivity.class);
        click(menu, R.id.lyMenuPilihUjianOffline);
        PilihUjianOfflineActivity p = next(PilihUjianOfflineActivity.class);

        tap(p, "Batal");
        // Accepting the confirm sends the cancel to the server. The toast is awaited with
        // idleUntil because it does not appear within the tap.
        ok("Batalkan ujian Remedial Matematika Bab 1?");
        idleUntil("cancel", () -> toast().equals("Berhasil membatalkan ujian!"));
        // With the only exam cancelled, no Mulai label remains, so the sitting is gone from the
        // device as well.
        assertNull(find(p, "Mulai"));
        waitLog(download(menu, true), "-- SELESAI --"); // the server lets it be downloaded again
    }

    /** Types the token in the token dialog and presses OK; returns the dialog's status line. */
    static String token(String t) throws Exception {
        // The latest dialog is the token dialog that Mulai opened; its fields are found through
        // the window's decor view.
        View v = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) v.findViewById(R.id.etUjianToken)).setText(t);
        v.findViewById(R.id.btUjianTokenOk).performClick();
        // The status line is read right after OK, so this relies on the dialog writing it during
        // the click.
        return ((TextView) v.findViewById(R.id.tvUjianTokenStatus)).getText().toString();
    }

    /** From the menu: Ujian Offline tile, Mulai, the token: the exam screen. */
    static UjianOfflineActivity start(MenuActivity menu, String t) throws Exception {
        click(menu, R.id.lyMenuPilihUjianOffline);
        tap(next(PilihUjianOfflineActivity.class), "Mulai");
        token(t);
        return next(UjianOfflineActivity.class);
    }
}
