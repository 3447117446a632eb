/*
 * Tests the screens that list exams and start one: Ujian Khusus, Ujian Remedial, and the staff and
 * student Ujian Umum. start confirms the dialog, checks that the list screen and then the menu
 * behind it finish, and reads the UjianData the exam screen was given through IntentDataManager.
 * It keeps the exam screen's intent in the static exam field so one staff test can reopen it.
 * Other tests cover refusals from the server, retries after an unreadable reply set up through
 * cbestub.broken, the Up arrow, and keeping or refetching data when a screen is recreated.
 */
package net.dalneza.cbe.android.form.pilihujian;

import static net.dalneza.cbe.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.cbe.UjianData;
import net.dalneza.cbe.android.form.jadwal.JadwalActivity;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.form.ujian.HasilUjianActivity;
import net.dalneza.cbe.android.form.ujian.UjianActivity;
import net.dalneza.cbe.android.manager.db.IntentDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PilihUjianTest {
    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void khususMulaiUjianOpensTheExamAndClosesTheMenu() throws Exception {
        MenuActivity menu = login("S006", "123");
        click(menu, R.id.lyMenuUjianKhusus);
        UjianKhususActivity a = next(UjianKhususActivity.class);
        rowButton(a, "Ulangan Matematika Bab 1").performClick();
        assertEquals(101, start(menu, a, "Mulai ujian Ulangan Matematika Bab 1?").Info.IdUjian);
    }

    @Test
    public void remedialMulaiUjianOpensTheRemedialExam() throws Exception {
        MenuActivity menu = login("S006", "123");
        click(menu, R.id.lyMenuUjianRemedial);
        UjianRemedialActivity a = next(UjianRemedialActivity.class);
        rowButton(a, "Remedial Matematika Bab 1").performClick();
        assertEquals(1, start(menu, a, "Mulai ujian Remedial Matematika Bab 1?").Info.IdRemedUjian);
    }

    @Test
    public void umumForStaffStartsThenContinuesThenRepeats() throws Exception {
        // Each tryOut call logs in afresh as G006 and walks to the same try-out. The first sitting
        // is new, so the dialog asks Mulai.
        int serta = tryOut("Mulai").Info.IdUjianSerta;

        // Until it is finished, the same sitting is offered again under Lanjutkan, with the same
        // IdUjianSerta.
        assertEquals(serta, tryOut("Lanjutkan").Info.IdUjianSerta);
        // Started activities are only recorded, so the exam screen is built from the intent start
        // kept in order to press Selesai on it.
        UjianActivity u = Robolectric.buildActivity(UjianActivity.class, exam).setup().get();
        click(u, R.id.btFinishUjian);
        ok("Ujian Selesai?");
        started(HasilUjianActivity.class);

        // Once the sitting is finished, the dialog asks Ulangi and the new sitting gets a new
        // IdUjianSerta.
        assertNotEquals(serta, tryOut("Ulangi").Info.IdUjianSerta);
    }

    @Test
    public void umumForAStudentSendsLevelAndSemester() throws Exception {
        MenuActivity menu = login("S006", "123");
        click(menu, R.id.lyMenuUjianUmum);
        UjianUmumSiswaActivity a = next(UjianUmumSiswaActivity.class);
        choose(a, R.id.spUjUmSisDept, "SMP");
        choose(a, R.id.spUjUmSisTingkat, "VII");
        choose(a, R.id.spUjUmSisSemester, "Genap");
        choose(a, R.id.spUjUmSisStatus, "Semua");
        click(a, R.id.btUjUmSiswa);
        rowButton(a, "Try Out Bahasa Indonesia").performClick();
        assertEquals(302, start(menu, a, "Mulai ujian Try Out Bahasa Indonesia?").Info.IdUjian);
    }

    @Test
    public void examsWithoutQuestionsOrOutsideTheirScheduleAreRefused() throws Exception {
        // Both refusals come as dialogs right on the row tap, before any start confirmation.
        UjianKhususActivity a = open("S001");
        choose(a, R.id.spUjianKhususPelajaran, "Fisika");
        rowButton(a, "Ujian Susulan Fisika").performClick();
        assertTrue(dialogText(), dialogText().contains("jadwal ujian belum dimulai atau jadwal ujian sudah berakhir"));
        choose(a, R.id.spUjianKhususPelajaran, "Bahasa Indonesia");
        rowButton(a, "Ulangan Bahasa Indonesia").performClick();
        assertTrue(dialogText(), dialogText().contains("Belum tersedia soal untuk ujian ini"));
    }

    @Test
    public void anExamAlreadyDoneIsRefused() throws Exception {
        UjianKhususActivity a = open("S006");
        choose(a, R.id.spUjianKhususPelajaran, "Fisika");
        // S006 finishes Kuis Fisika Gerak once through the UI so that it counts as done.
        rowButton(a, "Kuis Fisika Gerak").performClick();
        ok("Mulai ujian Kuis Fisika Gerak?");
        UjianActivity u = next(UjianActivity.class);
        click(u, R.id.btFinishUjian);
        ok("Ujian Selesai?");
        started(HasilUjianActivity.class);

        // After a new login and a new list, tapping the same exam now gets the refusal instead of
        // the start question.
        a = open("S006");
        choose(a, R.id.spUjianKhususPelajaran, "Fisika");
        rowButton(a, "Kuis Fisika Gerak").performClick();
        assertTrue(dialogText(), dialogText().contains("sudah dikerjakan sebelumnya"));
    }

    @Test
    public void upArrowClosesEachScreenAsBackDoes() throws Exception {
        MenuActivity menu = login("S001", "123");
        // tiles and screens are parallel arrays: the tile at index i must open the screen at index
        // i.
        int[] tiles = {R.id.lyMenuUjianKhusus, R.id.lyMenuUjianRemedial, R.id.lyMenuUjianUmum, R.id.lyJadwalUjian};
        Class<?>[] screens = {UjianKhususActivity.class, UjianRemedialActivity.class, UjianUmumSiswaActivity.class, JadwalActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            click(menu, tiles[i]);
            // asSubclass only makes the Class usable with next; every listed class is an Activity.
            Activity a = next(screens[i].asSubclass(Activity.class));
            shadowOf(a).clickMenuItem(android.R.id.home);
            assertTrue(screens[i].getSimpleName(), a.isFinishing());
        }
    }

    @Test
    public void remedialStartCanBeTappedAgainAfterAnUnreadableReply() throws Exception {
        MenuActivity menu = login("S006", "123");
        click(menu, R.id.lyMenuUjianRemedial);
        UjianRemedialActivity a = next(UjianRemedialActivity.class);
        System.setProperty("cbestub.broken", "200"); // StartUjian
        rowButton(a, "Remedial Matematika Bab 1").performClick();
        ok("Mulai ujian Remedial Matematika Bab 1?");
        // After the unreadable reply, the row must take a second tap, and the start then goes
        // through as usual.
        unreadable();
        rowButton(a, "Remedial Matematika Bab 1").performClick();
        assertEquals(1, start(menu, a, "Mulai ujian Remedial Matematika Bab 1?").Info.IdRemedUjian);
    }

    @Test
    public void umumForStaffStartCanBeTappedAgainAfterAnUnreadableReply() throws Exception {
        MenuActivity menu = login("G001", "123");
        click(menu, R.id.lyMenuUjianUmum);
        UjianUmumActivity a = next(UjianUmumActivity.class);
        choose(a, R.id.spUjUmPel, "Matematika");
        click(a, R.id.btUjUm);
        // The property is set after the list has loaded, so only the start request is affected.
        System.setProperty("cbestub.broken", "200");
        rowButton(a, "Try Out Matematika").performClick();
        ok("Mulai ujian Try Out Matematika?");
        unreadable();
        // The list button must be enabled again after the failed start.
        assertTrue(a.findViewById(R.id.btUjUm).isEnabled());
        rowButton(a, "Try Out Matematika").performClick();
        assertEquals(301, start(menu, a, "Mulai ujian Try Out Matematika?").Info.IdUjian);
    }

    @Test
    public void umumForAStudentStartCanBeTappedAgainAfterAnUnreadableReply() throws Exception {
        MenuActivity menu = login("S002", "123");
        click(menu, R.id.lyMenuUjianUmum);
        UjianUmumSiswaActivity a = next(UjianUmumSiswaActivity.class);
        choose(a, R.id.spUjUmSisDept, "SMP");
        choose(a, R.id.spUjUmSisTingkat, "VII");
        choose(a, R.id.spUjUmSisSemester, "Genap");
        choose(a, R.id.spUjUmSisStatus, "Semua");
        click(a, R.id.btUjUmSiswa);
        // The property is set after the list has loaded, so only the start request is affected.
        System.setProperty("cbestub.broken", "200");
        rowButton(a, "Try Out Bahasa Indonesia").performClick();
        ok("Mulai ujian Try Out Bahasa Indonesia?");
        unreadable();
        rowButton(a, "Try Out Bahasa Indonesia").performClick();
        assertEquals(302, start(menu, a, "Mulai ujian Try Out Bahasa Indonesia?").Info.IdUjian);
    }

    @Test
    public void umumForStaffKeepsTheListWhenTheScreenTurns() throws Exception {
        click(login("G001", "123"), R.id.lyMenuUjianUmum);
        // The activity is built by hand from the started intent so that the controller can
        // recreate it.
        ActivityController<UjianUmumActivity> c = Robolectric.buildActivity(UjianUmumActivity.class, started(UjianUmumActivity.class)).setup();
        choose(c.get(), R.id.spUjUmPel, "Matematika");
        click(c.get(), R.id.btUjUm);
        gridRow(c.get(), "Try Out Matematika");
        // After recreate, the list must be on the new activity without another click; finding the
        // row is the check.
        c.recreate();
        gridRow(c.get(), "Try Out Matematika");
    }

    @Test
    public void umumForAStudentAsksForTheChoicesAgainWhenTurnedBeforeTheyCame() throws Exception {
        click(login("S006", "123"), R.id.lyMenuUjianUmum);
        Intent it = started(UjianUmumSiswaActivity.class);
        Bundle state = new Bundle();
        // The state is saved right after create, before the choice lists have arrived.
        Robolectric.buildActivity(UjianUmumSiswaActivity.class, it).create().saveInstanceState(state); // turned at once
        // The new activity starts from that bundle. Choosing SMP works only if it asked the server
        // for the choices again.
        UjianUmumSiswaActivity a = Robolectric.buildActivity(UjianUmumSiswaActivity.class, it).setup(state).get();
        choose(a, R.id.spUjUmSisDept, "SMP");
    }

    /**
     * Written by start and read by the staff start, continue and repeat test; each start
     * overwrites the previous value.
     */
    private static Intent exam;

    /** Confirms the start; the exam opens with its data, and the menu that chose it closes behind it. */
    private static UjianData start(MenuActivity menu, Activity a, String question) throws Exception {
        ok(question);
        exam = started(UjianActivity.class);
        // The list screen finishes as the exam opens.
        assertTrue(a.isFinishing());
        // Robolectric does not pass the list screen's result back on its own, so the menu is
        // handed it here and must then finish too.
        shadowOf(menu).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), null);
        assertTrue(menu.isFinishing());
        // The exam data is not in the intent itself: the idUjianData extra is a key into
        // IntentDataManager under UjianActivity.
        return UjianData.fromJson(IntentDataManager.getString("UjianActivity", exam.getStringExtra("idUjianData")));
    }

    /** Staff G006: tile Ujian Umum, Matematika, the list, the try-out's button; the start of that sitting. */
    private static UjianData tryOut(String verb) throws Exception {
        // The three calls differ only in the verb the start dialog is expected to show.
        MenuActivity menu = login("G006", "123");
        click(menu, R.id.lyMenuUjianUmum);
        UjianUmumActivity a = next(UjianUmumActivity.class);
        choose(a, R.id.spUjUmPel, "Matematika");
        click(a, R.id.btUjUm);
        rowButton(a, "Try Out Matematika").performClick();
        return start(menu, a, verb + " ujian Try Out Matematika?");
    }

    /**
     * Logs the user in and opens the Ujian Khusus list.
     */
    private static UjianKhususActivity open(String user) throws Exception {
        click(login(user, "123"), R.id.lyMenuUjianKhusus);
        return next(UjianKhususActivity.class);
    }

    /** The button of the grid row that shows this title. */
    private static Button rowButton(Activity a, String title) throws InterruptedException {
        // The first Button in that row is the one that starts the exam.
        return find(gridRow(a, title), Button.class);
    }
}
