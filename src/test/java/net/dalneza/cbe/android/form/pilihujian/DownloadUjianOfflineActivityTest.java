/*
 * Drives the offline download screen from the Ujian Khusus and Ujian Remedial lists and reads its
 * progress from the log list it shows. download gets to that screen in one call, and waitLog polls
 * the list for a given line. This lets tests act between steps, for example cutting the network
 * before the confirm, or having CbeServer send one reply that cannot be read through the
 * cbestub.broken property and then tapping again. download and waitLog are public so other tests
 * can reuse them.
 */
package net.dalneza.cbe.android.form.pilihujian;

import static net.dalneza.cbe.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.include.AppPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cbestub.CbeServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadUjianOfflineActivityTest {
    @Before
    public void setUp() throws Exception {
        CbeServer.stop(); // a fresh stand-in: the offline sittings of earlier tests are gone
        reset();
    }

    @Test
    public void offlineRowButtonDownloadsEveryQuestionThenMenuUtamaReturns() throws Exception {
        DownloadUjianOfflineActivity d = download(login("S001", "123"), false);

        // SELESAI is the last line, so the full log is in hand once it appears.
        String log = waitLog(d, "-- SELESAI --");
        assertEquals("Ujian: Ulangan Matematika Bab 1", text(d, R.id.tvDownloadUjianName));
        // The exam has five questions, and each gets its own success line, numbered from 1.
        for (int i = 1; i <= 5; i++) assertTrue(log, log.contains("Berhasil download soal no " + i + "\n"));
        assertTrue(log, log.startsWith("Mulai download 5 soal ..\n") && log.contains("Menyelesaikan download .."));
        // No dialog text is expected after a clean download.
        assertEquals("", dialogText());
        shadowOf(d).clickMenuItem(android.R.id.home); // Back is refused here, and so is Up
        // The screen must still be open after Up.
        assertFalse(d.isFinishing());

        // Only the Menu Utama button leaves this screen, and it leads to a menu showing the
        // logged-in user's name.
        click(d, R.id.btDownloadMenuUtama);
        assertEquals("Budi Siswa", text(next(MenuActivity.class), R.id.tvUserName));
    }

    @Test
    public void confirmThatFailsOnceIsRetriedAndEndsSelesai() throws Exception {
        DownloadUjianOfflineActivity d = download(login("S001", "123"), true);
        waitLog(d, "Berhasil download soal no 2");
        AppPref.IpCbeServer = "127.0.0.2"; // the network drops before the confirm (the worker sleeps 1 s first)
        // The failed confirm is logged; the network is then restored so that a retry can go
        // through.
        waitLog(d, "GAGAL KIRIM KONFIRMASI DOWNLOAD");
        AppPref.IpCbeServer = "127.0.0.1";

        // Waiting for any line that starts with "-- " catches the end marker whichever it is; the
        // assert then demands SELESAI.
        String log = waitLog(d, "-- ");
        assertTrue(log, log.endsWith("-- SELESAI --\n"));
        assertEquals("", dialogText());
    }

    @Test
    public void remedialDownloadCanBeTappedAgainAfterAnUnreadableCheck() throws Exception {
        UjianRemedialActivity a = remedialOffline(login("S001", "123"));
        System.setProperty("cbestub.broken", "507"); // CheckAllowUjianOffline
        tap(a, "Download Soal");
        // The second tap is the check: it must reach the confirmation and then a finished
        // download.
        unreadable();
        tap(a, "Download Soal");
        ok("Download soal untuk ujian ");
        waitLog(next(DownloadUjianOfflineActivity.class), "-- SELESAI --");
    }

    @Test
    public void remedialDownloadCanBeTappedAgainAfterAnUnreadableInit() throws Exception {
        UjianRemedialActivity a = remedialOffline(login("S001", "123"));
        // With the break on the init reply, the confirmation comes first and the unreadable reply
        // only after OK, the reverse of the test above.
        System.setProperty("cbestub.broken", "508"); // InitUjianOffline
        tap(a, "Download Soal");
        ok("Download soal untuk ujian ");
        unreadable();
        tap(a, "Download Soal");
        ok("Download soal untuk ujian ");
        waitLog(next(DownloadUjianOfflineActivity.class), "-- SELESAI --");
    }

    /** Menu tile Ujian Khusus (or Remedial), "Offline", the row's "Download Soal", OK: the download screen. */
    public static DownloadUjianOfflineActivity download(MenuActivity menu, boolean remedial) throws Exception {
        click(menu, remedial ? R.id.lyMenuUjianRemedial : R.id.lyMenuUjianKhusus);
        Activity a = remedial ? next(UjianRemedialActivity.class) : next(UjianKhususActivity.class);
        // Picking the Offline option makes the rows offer Download Soal.
        a.findViewById(remedial ? R.id.rbUjianRemedialOffline : R.id.rbUjianKhususOffline).performClick();
        tap(a, "Download Soal");
        ok("Download soal untuk ujian ");
        return next(DownloadUjianOfflineActivity.class);
    }

    /** Waits for a line that starts with this text; returns the whole log, one line each. */
    public static String waitLog(DownloadUjianOfflineActivity d, final String line) throws Exception {
        // The adapter is read again on each poll, so lines added while waiting are seen.
        final ListAdapter l = ((ListView) d.findViewById(R.id.lvDownloadInfoList)).getAdapter();
        final StringBuilder sb = new StringBuilder();
        idleUntil(line, () -> {
            // The builder is emptied on each poll, so the returned log is the one from the poll
            // that matched.
            sb.setLength(0);
            for (int i = 0; i < l.getCount(); i++) sb.append(l.getItem(i)).append('\n');
            // The leading newline makes the match begin at the start of a line, the first line
            // included. For example, "Berhasil download soal no 2" matches a line that begins with
            // it, not one that only contains it further in.
            return ("\n" + sb).contains("\n" + line);
        });
        return sb.toString();
    }

    /** Menu tile Ujian Remedial, "Offline": the list of exams to download. */
    private static UjianRemedialActivity remedialOffline(MenuActivity menu) throws Exception {
        click(menu, R.id.lyMenuUjianRemedial);
        UjianRemedialActivity a = next(UjianRemedialActivity.class);
        a.findViewById(R.id.rbUjianRemedialOffline).performClick();
        return a;
    }
}
