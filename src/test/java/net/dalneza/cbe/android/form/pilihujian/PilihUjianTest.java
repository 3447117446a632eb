package net.dalneza.cbe.android.form.pilihujian;

import static net.dalneza.cbe.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.Spinner;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        MenuActivity menu = login("G006", "123");
        click(menu, R.id.lyMenuUjianUmum);
        UjianUmumActivity a = next(UjianUmumActivity.class);
        choose(a, R.id.spUjUmPel, "Matematika");
        click(a, R.id.btUjUm);
        rowButton(a, "Try Out Matematika").performClick();
        int serta = start(menu, a, "Mulai ujian Try Out Matematika?").Info.IdUjianSerta;

        menu = login("G006", "123");
        click(menu, R.id.lyMenuUjianUmum);
        a = next(UjianUmumActivity.class);
        choose(a, R.id.spUjUmPel, "Matematika");
        click(a, R.id.btUjUm);
        rowButton(a, "Try Out Matematika").performClick();
        assertEquals(serta, start(menu, a, "Lanjutkan ujian Try Out Matematika?").Info.IdUjianSerta);
        UjianActivity u = Robolectric.buildActivity(UjianActivity.class, exam).setup().get();
        click(u, R.id.btFinishUjian);
        ok();
        started(HasilUjianActivity.class);

        menu = login("G006", "123");
        click(menu, R.id.lyMenuUjianUmum);
        a = next(UjianUmumActivity.class);
        choose(a, R.id.spUjUmPel, "Matematika");
        click(a, R.id.btUjUm);
        rowButton(a, "Try Out Matematika").performClick();
        assertNotEquals(serta, start(menu, a, "Ulangi ujian Try Out Matematika?").Info.IdUjianSerta);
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
        rowButton(a, "Kuis Fisika Gerak").performClick();
        ok();
        UjianActivity u = next(UjianActivity.class);
        click(u, R.id.btFinishUjian);
        ok();
        started(HasilUjianActivity.class);

        a = open("S006");
        choose(a, R.id.spUjianKhususPelajaran, "Fisika");
        rowButton(a, "Kuis Fisika Gerak").performClick();
        assertTrue(dialogText(), dialogText().contains("sudah dikerjakan sebelumnya"));
    }

    @Test
    public void upArrowClosesEachScreenAsBackDoes() throws Exception {
        MenuActivity menu = login("S001", "123");
        int[] tiles = {R.id.lyMenuUjianKhusus, R.id.lyMenuUjianRemedial, R.id.lyMenuUjianUmum, R.id.lyJadwalUjian};
        Class<?>[] screens = {UjianKhususActivity.class, UjianRemedialActivity.class, UjianUmumSiswaActivity.class, JadwalActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            click(menu, tiles[i]);
            Activity a = next(screens[i].asSubclass(Activity.class));
            shadowOf(a).clickMenuItem(android.R.id.home);
            assertTrue(screens[i].getSimpleName(), a.isFinishing());
        }
    }

    private static Intent exam;

    /** Confirms the start; the exam opens with its data, and the menu that chose it closes behind it. */
    private static UjianData start(MenuActivity menu, Activity a, String question) throws Exception {
        assertTrue(dialogText(), dialogText().contains(question));
        ok();
        exam = started(UjianActivity.class);
        assertTrue(a.isFinishing());
        shadowOf(menu).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), null);
        assertTrue(menu.isFinishing());
        return UjianData.fromJson(IntentDataManager.getString("UjianActivity", exam.getStringExtra("idUjianData")));
    }

    private static UjianKhususActivity open(String user) throws Exception {
        click(login(user, "123"), R.id.lyMenuUjianKhusus);
        return next(UjianKhususActivity.class);
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of a spinner, once the server has filled it, as a user's touch would. */
    private static void choose(Activity a, int id, String text) throws InterruptedException {
        Spinner s = a.findViewById(id);
        idleUntil(text, () -> {
            for (int i = 0; i < s.getCount(); i++)
                if (s.getItemAtPosition(i).equals(text)) {
                    a.onUserInteraction();
                    s.setSelection(i);
                    return true;
                }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(Class<?> cls) throws InterruptedException {
        Intent[] it = new Intent[1];
        idleUntil(cls.getSimpleName(), () -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) it[0] = i;
            return it[0] != null;
        });
        return it[0];
    }

    /** The button of the grid row that shows this title, once the list has come; scrolls the grid to it. */
    private static Button rowButton(Activity a, String title) throws InterruptedException {
        Button[] b = new Button[1];
        int[] at = {0};
        idleUntil("row " + title, () -> {
            RecyclerView rv = find(a.getWindow().getDecorView(), RecyclerView.class);
            if (rv == null) return false;
            for (int i = 0; i < rv.getChildCount(); i++)
                if (screen(rv.getChildAt(i)).contains(title)) b[0] = find(rv.getChildAt(i), Button.class);
            rv.scrollToPosition(at[0]++ % rv.getAdapter().getItemCount());
            return b[0] != null;
        });
        return b[0];
    }
}
