/*
 * Drives the question bank and question search screens from the menu after student S009 has
 * finished an exam, which leaves that exam's questions in the device's soal table. finishKhusus
 * does the whole sitting through the UI and returns the menu it lands back on. Each test then
 * opens BankSoalActivity or CariSoalActivity from a tile and checks the listed rows, the semester
 * filter, or what tapping a thumbnail does.
 */
package net.dalneza.cbe.android.form.banksoal;

import static net.dalneza.cbe.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.form.pilihujian.UjianKhususActivity;
import net.dalneza.cbe.android.form.ujian.HasilUjianActivity;
import net.dalneza.cbe.android.form.ujian.UjianActivity;
import net.dalneza.cbe.android.form.util.ViewSoalActivity;
import net.dalneza.cbe.android.manager.db.DbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cbestub.CbeServer;

/** Question bank and question search, on the questions S009's finished exams left on the device. */
@RunWith(RobolectricTestRunner.class)
public class BankSoalActivityTest {
    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void bankSoalListsTheQuestionsOfAFinishedExamAndSaysWhyOneCannotBeViewedYet() throws Exception {
        // Waits for question 2001 in particular, because the asserts below look its row up by that
        // ID.
        MenuActivity menu = finishKhusus("Fisika", "Kuis Fisika Gerak", 2001);
        click(menu, R.id.lyBankSoal);
        BankSoalActivity bank = next(BankSoalActivity.class);

        // The department and subject spinners start on the finished exam's values. Level and
        // semester are checked only by the item at position 1, not by their selection.
        assertEquals("SMA", selected(bank, R.id.spBankSoalDept));
        assertEquals("Fisika", selected(bank, R.id.spBankSoalPel));
        assertEquals("X", item(bank, R.id.spBankSoalTingkat, 1));
        assertEquals("Ganjil", item(bank, R.id.spBankSoalSemester, 1));
        click(bank, R.id.btBankSoalDaftar);
        // findStart locates the row whose text begins with the question ID. The full text of that
        // row also carries the exam, group, type and difficulty.
        String info = findStart(bank, "ID Soal: 2001").getText().toString();
        assertTrue(info, info.contains("Ujian: Kuis Fisika Gerak") && info.contains("Kelompok: Ujian Khusus")
                && info.contains("Jenis: Pilihan Ganda") && info.contains("Kesulitan: Mudah"));
        // The first ImageView in the result list is the question's thumbnail. A non-null drawable
        // shows a picture was set on it.
        ImageView thumb = find(bank.findViewById(R.id.lyBankSoalDaftar), ImageView.class);
        assertNotNull(thumb.getDrawable());

        // In the bank list, tapping the thumbnail opens no screen; only the toast below is
        // expected.
        thumb.performClick();
        // exam 102 lets its questions be seen a day after the exam
        assertEquals("Soal dapat dilihat setelah 1 hari setelah tanggal ujian", toast());
        // Up on the action bar must finish the screen, just as Back does.
        shadowOf(bank).clickMenuItem(android.R.id.home);
        assertTrue("Up goes back", bank.isFinishing());
    }

    @Test
    public void bankSoalFiltersBySemesterWithAllLevels() throws Exception {
        CbeServer.stop(); // a fresh stand-in: S009 may take exam 102 again
        // reset is called again because the reset in setUp ran before the server was stopped.
        reset();
        MenuActivity menu = finishKhusus("Fisika", "Kuis Fisika Gerak", 2002);
        // as if question 2002 had come with an exam of the other semester
        DbManager.getConnection().execSQL("UPDATE soal SET idsemester = 2, semester = 'Genap' WHERE idsoal = 2002");
        click(menu, R.id.lyBankSoal);
        BankSoalActivity bank = next(BankSoalActivity.class);

        choose(bank, R.id.spBankSoalSemester, "Genap");
        click(bank, R.id.btBankSoalDaftar);
        assertNotNull(findStart(bank, "ID Soal: 2002"));
        assertNull(findStart(bank, "ID Soal: 2001"));
    }

    @Test
    public void cariSoalFindsAQuestionByIdOrSaysItIsNotThere() throws Exception {
        MenuActivity menu = finishKhusus("Matematika", "Ulangan Matematika Bab 1", 1001);
        click(menu, R.id.lyCariSoal);
        CariSoalActivity cari = next(CariSoalActivity.class);

        // An ID that no stored question has must give a toast and keep the result list hidden.
        type(cari, R.id.etIdSoal, "9999");
        click(cari, R.id.btCariSoal);
        assertEquals("Tidak ditemukan soal dengan id 9999", toast());
        assertEquals(View.GONE, cari.findViewById(R.id.lyCariSoalDaftar).getVisibility());

        type(cari, R.id.etIdSoal, "1001");
        click(cari, R.id.btCariSoal);
        String info = findStart(cari, "ID Soal: 1001").getText().toString();
        assertTrue(info, info.contains("Ujian: Ulangan Matematika Bab 1") && info.contains("Jenis: Pilihan Ganda"));
        // Here, unlike in the bank list, the thumbnail opens ViewSoalActivity, and the question's
        // ID travels in the idSoal extra.
        find(cari.findViewById(R.id.lyCariSoalDaftar), ImageView.class).performClick();
        ViewSoalActivity view = next(ViewSoalActivity.class);
        assertEquals(1001, view.getIntent().getIntExtra("idSoal", 0));
    }

    /** S009 starts the exam from the Ujian Khusus tile, waits for that question of it on the device, presses Selesai and goes back to the menu. */
    private static MenuActivity finishKhusus(String subject, String exam, int idSoal) throws Exception {
        MenuActivity menu = login("S009", "123");
        click(menu, R.id.lyMenuUjianKhusus);
        UjianKhususActivity khusus = next(UjianKhususActivity.class);
        choose(khusus, R.id.spUjianKhususPelajaran, subject);
        find(gridRow(khusus, exam), Button.class).performClick();
        ok("Mulai ujian " + exam + "?");
        UjianActivity ujian = next(UjianActivity.class);
        // The status line empties once the first question has arrived; only then is the exam
        // running.
        idleUntil("first question", () -> text(ujian, R.id.tvStatusInfo).isEmpty());
        // Questions reach the device one by one, so pressing Selesai too early could leave the
        // wanted question out of the soal table. The query counts S009's rows for that ID and
        // waits until there is at least one.
        idleUntil("question " + idSoal + " on the device", () -> DatabaseUtils.queryNumEntries(DbManager.getConnection(), "soal",
                "userid = 'S009' AND idsoal = " + idSoal) > 0);
        click(ujian, R.id.btFinishUjian);
        ok("Ujian Selesai?");
        // The result screen's main menu button leads to a fresh MenuActivity, which callers then
        // open the tiles from.
        click(next(HasilUjianActivity.class), R.id.btMainMenu);
        return next(MenuActivity.class);
    }

    /**
     * Returns the text of the spinner's current selection; the cast fails if the ID is not a
     * Spinner.
     */
    private static String selected(Activity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItem().toString();
    }

    /**
     * Returns the text of the item at position i, whether or not that item is selected.
     */
    private static String item(Activity a, int id, int i) {
        return ((Spinner) a.findViewById(id)).getItemAtPosition(i).toString();
    }
}
