/*
 * Tests the exam schedule screen reached from its menu tile as S001. It checks that the screen
 * opens on the current month and year, and that it lists a chosen room's month as grid rows of one
 * week each. It also checks that the list button stays usable after a request to an unreachable
 * server. row returns what the screen renders for the grid row holding a given text.
 */
package net.dalneza.cbe.android.form.jadwal;

import static net.dalneza.cbe.android.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Spinner;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.include.AppPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class JadwalActivityTest {
    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void daftarShowsTheWeeksWithEachDaysExams() throws Exception {
        JadwalActivity a = open();
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the spinner positions match it directly, with January
        // at position 0.
        assertEquals(now.get(Calendar.MONTH), ((Spinner) a.findViewById(R.id.spJadwalBulan)).getSelectedItemPosition());
        assertEquals("" + now.get(Calendar.YEAR), ((Spinner) a.findViewById(R.id.spJadwalTahun)).getSelectedItem());
        choose(a, R.id.spJadwalRuangan, "Lab Komputer 1");
        choose(a, R.id.spJadwalBulan, "Juni");
        choose(a, R.id.spJadwalTahun, "2025");
        click(a, R.id.btJadwalDaftar);
        // Each day cell shows its day number followed by that day's exams and their times. This
        // row spans days 2 to 8, and only days 2 and 3 have an exam.
        assertEquals("TextView: 2\n08:00 Ulangan Matematika Bab 1\nTextView: 3\n10:00 Kuis Fisika Gerak\nTextView: 4\n"
                + "TextView: 5\nTextView: 6\nTextView: 7\nTextView: 8\n", row(a, "08:00 Ulangan Matematika Bab 1"));
        // The row that holds day 16 ends on day 22, so every row holds seven days.
        assertTrue(row(a, "16\n08:00 Remedial Matematika Bab 1").endsWith("TextView: 22\n"));
    }

    @Test
    public void daftarIsUsableAgainAfterAFailedRequest() throws Exception {
        JadwalActivity a = open();
        choose(a, R.id.spJadwalRuangan, "Lab Komputer 1");
        choose(a, R.id.spJadwalBulan, "Juni");
        choose(a, R.id.spJadwalTahun, "2025");
        // Pointing AppPref.IpCbeServer at another address makes the request fail. The address is
        // put back before the retry.
        AppPref.IpCbeServer = "127.0.0.2";
        click(a, R.id.btJadwalDaftar);
        idleUntil("error", () -> dialogText().length() > 0);
        // The button must be enabled again once the error dialog shows, or the retry below could
        // not be clicked.
        assertTrue(a.findViewById(R.id.btJadwalDaftar).isEnabled());
        AppPref.IpCbeServer = "127.0.0.1";
        click(a, R.id.btJadwalDaftar);
        // Finding the row is the check here.
        row(a, "08:00 Ulangan Matematika Bab 1");
    }

    private static JadwalActivity open() throws Exception {
        click(login("S001", "123"), R.id.lyJadwalUjian);
        return next(JadwalActivity.class);
    }

    /** What the grid row that shows this text shows. */
    private static String row(Activity a, String text) throws InterruptedException {
        return screen(gridRow(a, text));
    }
}
