/*
 * Drives the offline-exam send screen end to end under Robolectric, using the in-process
 * CbeServer. finished() downloads remedial exam 201, answers it and ends the sitting, so each test
 * starts from the menu with one sitting waiting to be sent. The tests cover a good send that ends
 * on the score screen, a send made after a network failure, a malformed reply, a sitting the
 * server no longer holds, and a send made too early. setUp stops the server, which clears its
 * sessions and sittings, and calls reset, so nothing carries over between tests.
 */
package net.dalneza.cbe.android.form.ujianoffline;

import static net.dalneza.cbe.android.AppDriver.*;
import static net.dalneza.cbe.android.form.pilihujian.DownloadUjianOfflineActivityTest.*;
import static net.dalneza.cbe.android.form.ujianoffline.PilihUjianOfflineActivityTest.*;
import static net.dalneza.cbe.android.form.ujianoffline.UjianOfflineActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.form.pilihujian.DownloadUjianOfflineActivity;
import net.dalneza.cbe.android.form.pilihujian.UjianKhususActivity;
import net.dalneza.cbe.android.form.ujian.HasilUjianActivity;
import net.dalneza.cbe.android.include.AppPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cbestub.CbeServer;

@RunWith(RobolectricTestRunner.class)
public class KirimUjianOfflineActivityTest {
    @Before
    public void setUp() throws Exception {
        CbeServer.stop(); // a fresh stand-in: the offline sittings of earlier tests are gone
        reset();
    }

    @Test
    public void kirimSendsTheAnswersAndOpensTheServersScore() throws Exception {
        // finished() leaves one finished sitting, so the list holds only Remedial Matematika Bab 1
        // and its Kirim and Hapus labels are unambiguous.
        click(finished(), R.id.lyMenuKirimUjianOffline);
        KirimUjianOfflineActivity k = next(KirimUjianOfflineActivity.class);
        assertTrue(screen(k), screen(k).contains("Remedial Matematika Bab 1"));
        tap(k, "Kirim");
        // The confirm dialog must be accepted before the send starts; only then does
        // ProsesKirimUjianOfflineActivity open.
        ok("Kirim jawaban ujian Remedial Matematika Bab 1?");

        // The progress screen is taken before the score screen, in the order they open. Its log
        // list is read once the score screen is up, when the send is over.
        ProsesKirimUjianOfflineActivity p = next(ProsesKirimUjianOfflineActivity.class);
        HasilUjianActivity h = next(HasilUjianActivity.class);
        ListAdapter l = ((ListView) p.findViewById(R.id.lvProsesKirimUjianOfflineInfoList)).getAdapter();
        // The last log line is the success marker, which shows the whole send ran and not just its
        // first steps.
        assertEquals("-- BERHASIL --", l.getItem(l.getCount() - 1));
        // finished() answers both questions with the keys the server counts as right, so it
        // reports 2 correct and the score text begins with 100, whatever follows.
        assertEquals("2", text(h, R.id.tvJumlahBenar));
        assertTrue(screen(h), text(h, R.id.tvNilai).startsWith("100"));
    }

    @Test
    public void kirimWorksAgainAfterANetworkError() throws Exception {
        click(finished(), R.id.lyMenuKirimUjianOffline);
        KirimUjianOfflineActivity k = next(KirimUjianOfflineActivity.class);
        AppPref.IpCbeServer = "127.0.0.2";
        tap(k, "Kirim");
        idleUntil("error dialog", () -> !dialogText().isEmpty());
        // Restoring the address before the second tap shows that the failed attempt leaves the
        // screen able to send again; reaching the progress screen is the whole check.
        AppPref.IpCbeServer = "127.0.0.1";

        tap(k, "Kirim");
        ok("Kirim jawaban ujian Remedial Matematika Bab 1?");
        next(ProsesKirimUjianOfflineActivity.class);
    }

    @Test
    public void anUnreadableSendReplyIsRetried() throws Exception {
        click(finished(), R.id.lyMenuKirimUjianOffline);
        KirimUjianOfflineActivity k = next(KirimUjianOfflineActivity.class);
        // The next reply to this State is the plain text "502 Bad Gateway" instead of the JSON
        // envelope. CbeServer clears the property after that one use, so only the first submit
        // gets the bad reply and the app's retry gets a proper one.
        System.setProperty("cbestub.broken", "510"); // SubmitUjianOffline
        tap(k, "Kirim");
        ok("Kirim jawaban ujian Remedial Matematika Bab 1?");

        ProsesKirimUjianOfflineActivity p = next(ProsesKirimUjianOfflineActivity.class);
        next(HasilUjianActivity.class);
        ListAdapter l = ((ListView) p.findViewById(R.id.lvProsesKirimUjianOfflineInfoList)).getAdapter();
        // Ending on the success marker proves that the retried submit reached the server and was
        // accepted.
        assertEquals("-- BERHASIL --", l.getItem(l.getCount() - 1));
    }

    @Test
    public void delFromTheServerLetsHapusRemoveTheExam() throws Exception {
        // The sitting is finished on the device first. Stopping the server then drops its sessions
        // and sittings, so the device holds answers the server has no record of; the new login is
        // needed because the old session is gone too.
        finished();
        CbeServer.stop(); // the server lost the sitting
        reset();
        click(login("S001", "123"), R.id.lyMenuKirimUjianOffline);
        KirimUjianOfflineActivity k = next(KirimUjianOfflineActivity.class);
        // Hapus is refused until a Kirim has asked the server about the sitting; the toast tells
        // the student to check first.
        tap(k, "Hapus");
        assertTrue(toast(), toast().startsWith("Periksa dahulu apakah ujian ini bisa dihapus."));

        tap(k, "Kirim");
        // Kirim now gets the server's answer for an unknown sitting, and the app shows it as a
        // toast pointing to removal from the device instead of starting a send.
        idleUntil("DEL", () -> toast().contains("Hapus dari perangkat."));
        // After that reply the same Hapus tap is allowed and asks for confirmation.
        tap(k, "Hapus");
        ok("Hapus jawaban ujian Remedial Matematika Bab 1?");
        assertEquals("Jawaban ujian telah dihapus", toast());
        // With its only sitting deleted, the list has no Kirim label left.
        assertNull(find(k, "Kirim"));
        shadowOf(k).clickMenuItem(android.R.id.home);
        assertTrue(k.isFinishing());
    }

    @Test
    public void tooSoonShowsFromWhenTheExamMayBeSent() throws Exception {
        // Builds its own sitting instead of using finished(). Exam 102 is downloaded through the
        // Ujian Khusus offline list, started with token XYZ789 and finished at once without
        // answers.
        click(login("S001", "123"), R.id.lyMenuUjianKhusus);
        UjianKhususActivity a = next(UjianKhususActivity.class);
        a.findViewById(R.id.rbUjianKhususOffline).performClick();
        // Waits until a Download Soal label exists, so the offline list has filled in before the
        // subject is chosen.
        idleUntil("the offline list", () -> find(a, "Download Soal") != null);
        choose(a, R.id.spUjianKhususPelajaran, "Fisika"); // exam 102 may be sent a day after its download
        // The grid row is found by its title, and the button in it downloads that exam.
        find(gridRow(a, "Kuis Fisika Gerak"), Button.class).performClick();
        ok("Download soal untuk ujian Kuis Fisika Gerak?");
        DownloadUjianOfflineActivity d = next(DownloadUjianOfflineActivity.class);
        waitLog(d, "-- SELESAI --");
        click(d, R.id.btDownloadMenuUtama);
        UjianOfflineActivity u = start(next(MenuActivity.class), "XYZ789");
        click(u, R.id.btOfflineFinishUjian);
        ok("Ujian Selesai?");
        click(next(FinishUjianOfflineActivity.class), R.id.btFinishUjianOfflineMainMenu);

        click(next(MenuActivity.class), R.id.lyMenuKirimUjianOffline);
        KirimUjianOfflineActivity k = next(KirimUjianOfflineActivity.class);
        tap(k, "Kirim");
        // The send is refused right after the download, and the toast names the time from which
        // sending opens.
        idleUntil("SOON", () -> toast().startsWith("Jawaban ujian Kuis Fisika Gerak baru dapat dikirim mulai "));
        // An empty dialog text shows the refusal came only as a toast, with no error dialog.
        assertEquals("", dialogText());
    }

    /** Downloads remedial 201, answers both questions right, Selesai, Menu Utama: the menu. */
    static MenuActivity finished() throws Exception {
        // Remedial 201 opens with token RMD201. E then C answer its two questions the way the send
        // test scores as 2 correct.
        UjianOfflineActivity u = start(ready(), "RMD201");
        answer(u, "E");
        answer(u, "C");
        click(u, R.id.btOfflineFinishUjian);
        ok("Ujian Selesai?");
        // Leaving through the finish screen's main-menu button is what returns the MenuActivity
        // the tests start from.
        click(next(FinishUjianOfflineActivity.class), R.id.btFinishUjianOfflineMainMenu);
        return next(MenuActivity.class);
    }
}
