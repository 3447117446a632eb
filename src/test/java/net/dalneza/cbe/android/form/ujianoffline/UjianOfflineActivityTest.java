/*
 * Exercises the offline exam screen. Answers are kept on the device and survive a rebuilt
 * activity, and the finish screen says when the sitting may be sent. Saving the last question
 * moves back to an earlier unanswered one, and the screen comes back after being recreated while
 * the camera is open. ready() downloads remedial 201 and returns the menu; answer() picks a choice
 * and saves it. The send tests use both.
 */
package net.dalneza.cbe.android.form.ujianoffline;

import static net.dalneza.cbe.android.AppDriver.*;
import static net.dalneza.cbe.android.form.pilihujian.DownloadUjianOfflineActivityTest.*;
import static net.dalneza.cbe.android.form.ujianoffline.PilihUjianOfflineActivityTest.*;
import static org.junit.Assert.*;

import android.app.Instrumentation;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.form.pilihujian.DownloadUjianOfflineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cbestub.CbeServer;

@RunWith(RobolectricTestRunner.class)
public class UjianOfflineActivityTest {
    @Before
    public void setUp() throws Exception {
        CbeServer.stop(); // a fresh stand-in: the offline sittings of earlier tests are gone
        reset();
    }

    @Test
    public void answersAndTimeStayOnTheDeviceAndSelesaiSaysWhenToSend() throws Exception {
        UjianOfflineActivity u = start(ready(), "RMD201");
        assertEquals("Durasi: 40 menit", text(u, R.id.tvOfflineDurasi));
        // The remaining time is written by the running clock, so the test waits for the full 40
        // minutes to show rather than reading the label at once.
        idleUntil("clock", () -> text(u, R.id.tvOfflineSisaWaktu).equals("Sisa: 40 menit"));
        assertTrue(text(u, R.id.tvOfflineWaktuServer).startsWith("Waktu: "));
        answer(u, "E");

        // A second activity built from the same intent reads the sitting again. Question 1 showing
        // E and question 2 showing a dash prove the first answer was stored outside the first
        // activity.
        UjianOfflineActivity again = Robolectric.buildActivity(UjianOfflineActivity.class, u.getIntent()).setup().get();
        String s = screen(again.findViewById(R.id.rv_offline_soal_list));
        assertTrue(s, s.contains(": 1\n") && s.contains(": E\n") && s.contains(": 2\n") && s.contains(": -\n"));
        answer(again, "C");
        click(again, R.id.btOfflineFinishUjian);
        ok("Ujian Selesai?");

        FinishUjianOfflineActivity f = next(FinishUjianOfflineActivity.class);
        assertEquals("Remedial Matematika Bab 1 telah berakhir", text(f, R.id.tvFinishUjianOfflineInfo));
        // The finish note must hold a date in yyyy-MM-dd HH:mm:ss form; the regex pins only the
        // year's first two digits.
        assertTrue(text(f, R.id.tvFinishUjianOfflineInfo2), text(f, R.id.tvFinishUjianOfflineInfo2).matches("(?s).*setelah tanggal 20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
    }

    @Test
    public void savingTheLastQuestionGoesBackToTheUnansweredOneJustBefore() throws Exception {
        UjianOfflineActivity u = start(ready(), "RMD201");
        View strip = u.findViewById(R.id.rv_offline_soal_list);
        // Child 1 of the question strip is the cell for question 2.
        View cell = ((android.view.ViewGroup) strip).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        // A down and an up at the cell's centre, 50 ms apart, make a tap on that cell through the
        // strip's touch handling.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        answer(u, "C");   // question 2
        // Once question 2 is saved, question 1 is the unanswered one before it, so this answer
        // lands on question 1. The strip then reads 1: E and 2: C in that order.
        answer(u, "E");   // the screen moved back to question 1

        String s = screen(strip);
        assertTrue(s, s.matches("(?s).*: 1\n.*: E\n.*: 2\n.*: C\n.*"));
    }

    @Test
    public void theExamIsRestoredWhenRecreatedWhileTheCameraIsOpen() throws Exception {
        // The false flag downloads the other exam, which is opened below with token ABC123.
        DownloadUjianOfflineActivity d = download(login("S001", "123"), false); // question 5 wants a photo
        waitLog(d, "-- SELESAI --");
        click(d, R.id.btDownloadMenuUtama);
        UjianOfflineActivity u = start(next(MenuActivity.class), "ABC123");
        RecyclerView strip = u.findViewById(R.id.rv_offline_soal_list);
        // Adapter position 4 is question 5, the one that asks for a photo.
        View cell = strip.findViewHolderForAdapterPosition(4).itemView;
        long t = SystemClock.uptimeMillis();
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ((ViewGroup) ((ViewGroup) u.findViewById(R.id.lyOfflineAnswerEntry)).getChildAt(1)).getChildAt(1).performClick(); // the camera

        // Saving state, destroying the activity and building a new one from that bundle copies
        // what Android does to an activity left behind the camera. The new one must show the exam
        // title again.
        Bundle state = new Bundle();
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnSaveInstanceState(u, state);
        i.callActivityOnDestroy(u);
        UjianOfflineActivity again = Robolectric.buildActivity(UjianOfflineActivity.class, u.getIntent()).setup(state).get();
        assertEquals("Ulangan Matematika Bab 1", text(again, R.id.tvOfflineUjianTitle));
        i.callActivityOnDestroy(again); // stops its clock, which would else write the elapsed minutes into the next test's exam
    }

    /** Downloads remedial 201 and goes back to the menu. */
    static MenuActivity ready() throws Exception {
        // The true flag picks remedial exam 201. Waiting for the SELESAI log line makes sure the
        // download finished before the screen is left.
        DownloadUjianOfflineActivity d = download(login("S001", "123"), true);
        waitLog(d, "-- SELESAI --");
        click(d, R.id.btDownloadMenuUtama);
        return next(MenuActivity.class);
    }

    /** Picks the choice on the shown question and presses Simpan. */
    static void answer(UjianOfflineActivity u, String choice) throws Exception {
        // The choice is tapped by its label, so it must be on the question now shown; Simpan then
        // stores it.
        tap(u, choice);
        tap(u, "Simpan");
    }
}
