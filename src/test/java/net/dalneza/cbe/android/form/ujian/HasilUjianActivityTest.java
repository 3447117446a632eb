/*
 * Checks the result screen that an exam ends on, and the stored result behind it. The first test
 * takes exam 101 through UjianActivityTest's helpers, finishes it, and reads the summary, the icon
 * for each question and one question's detail. The second calls FinishUjianFunc's save and load
 * directly to show that a failed save leaves the stored result as it was. images and icons are
 * also used by UjianActivityTest.
 */
package net.dalneza.cbe.android.form.ujian;

import static net.dalneza.cbe.android.AppDriver.*;
import static net.dalneza.cbe.android.form.ujian.UjianActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.cbe.CountResultUjianData;
import net.dalneza.cbe.android.data.cbe.HasilUjianData;
import net.dalneza.cbe.android.data.cbe.UjianData;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.form.util.ViewSoalActivity;
import net.dalneza.cbe.android.util.MathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** S007 (only here) finishes exam 101 on an Indonesian phone. */
@RunWith(RobolectricTestRunner.class)
public class HasilUjianActivityTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts from the state that reset sets up.
        reset();
    }

    /**
     * Collects every ImageView under v depth first in child order, so list positions follow the
     * screen's row order.
     */
    static void images(View v, List<ImageView> out) {
        if (v instanceof ImageView) out.add((ImageView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) images(((ViewGroup) v).getChildAt(i), out);
    }

    static String icons(HasilUjianActivity h) {
        List<ImageView> iv = new ArrayList<>();
        images(h.findViewById(R.id.lyHasilUjianContainer), iv);
        String s = "";
        // Steps two at a time: even positions are each row's status icon and odd ones its view
        // button, as the clicks on positions 1 and 3 in these tests show.
        for (int i = 0; i < iv.size(); i += 2) {
            // The resource id the bitmap was made from tells which icon it is; any other drawable
            // adds a question mark.
            int id = shadowOf(((BitmapDrawable) iv.get(i).getDrawable()).getBitmap()).getCreatedFromResId();
            s += id == R.drawable.check24 ? "check " : id == R.drawable.cross24 ? "cross " : id == R.drawable.wait24 ? "wait " : "? ";
        }
        return s.trim();
    }

    @Test
    public void selesaiSendsTheExamAndTheResultShowsScoreGridAndQuestions() throws Exception {
        Locale was = Locale.getDefault();
        // The default locale is switched to Indonesian and restored in finally, so later tests
        // keep the old locale even if this one fails.
        Locale.setDefault(new Locale("in", "ID"));
        try {
            // Question 1 gets the right option B and question 2 a wrong option, while question 3
            // is left unanswered.
            UjianActivity u = start("S007", "Matematika", MTK);
            answer(u, PG, "Simpan");
            answer(u, "B. Jika hanya (1) dan (3) benar", "Simpan");

            click(u, R.id.btFinishUjian);
            ok("Ujian Selesai?");
            HasilUjianActivity h = next(HasilUjianActivity.class);
            // idle lets the result screen finish filling in its views.
            idle();

            assertEquals("Ulangan Matematika Bab 1", text(h, R.id.tvJudulUjian));
            assertEquals("Matematika", text(h, R.id.tvPelajaranUjian));
            assertTrue(text(h, R.id.tvWaktuUjian).matches("\\d+"));
            // One right and two wrong (the wrong option and the unanswered one), for a score of
            // 1.0 against a total weight of 11.0.
            assertEquals("1 2 1.0 11.0", text(h, R.id.tvJumlahBenar) + " " + text(h, R.id.tvJumlahSalah) + " "
                    + text(h, R.id.tvTotalNilai) + " " + text(h, R.id.tvTotalBobot));
            assertEquals("Tunggu Verifikasi Essay", text(h, R.id.tvStatusUjian));
            // One icon per question, with the last two still waiting for verification.
            assertEquals("check cross cross wait wait", icons(h));
            // Rounding must still give 3.14 under the Indonesian locale, whose decimal separator
            // is a comma.
            assertEquals(3.14, MathUtil.round(3.14159, 2), 0);

            List<ImageView> iv = new ArrayList<>();
            images(h.findViewById(R.id.lyHasilUjianContainer), iv);
            // Position 3 is the second row's view button; it opens question 2 with the student's
            // answer, the key and both images.
            iv.get(3).performClick();
            ViewSoalActivity v = next(ViewSoalActivity.class);
            assertEquals("B. Hanya (1)  dan (3) betul", text(v, R.id.tvViewSoalJawabanText));
            assertEquals("A. Hanya (1), (2)  dan (3) betul", text(v, R.id.tvViewSoalKunciText));
            assertNotNull(((ImageView) v.findViewById(R.id.pvViewSoalSoal)).getDrawable());
            assertNotNull(((ImageView) v.findViewById(R.id.pvViewSoalPenjelasan)).getDrawable());
        } finally {
            Locale.setDefault(was);
        }
    }

    @Test
    public void aResultThatFailsToSaveLeavesTheEarlierResultWhole() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The database must be open before saveHasilUjian and loadHasilUjian use it.
        DbManager.connect(c);
        UjianData ujian = UjianData.fromJson("{\"Info\":{\"IdUjianSerta\":9001,\"Judul\":\"Kuis\",\"Pengujian\":\"Ujian Khusus\","
                + "\"Pelajaran\":\"Fisika\",\"ViewKey\":true,\"ViewExp\":true,\"ViewResult\":true,\"ViewSoal\":true}}");
        CountResultUjianData hasil = CountResultUjianData.fromJson("{\"JumlahBenar\":1,\"LsHasilSoal\":[{\"IdSoal\":1,"
                + "\"JenisSoal\":1,\"TipeDataJawaban\":0,\"Nilai\":\"1\",\"Jawaban\":[\"B\"],\"Kunci\":[\"B\"]}]}");
        // The first save of sitting 9001 succeeds, with answer B.
        assertTrue(FinishUjianFunc.saveHasilUjian(c, "SCH01", "S007", "2025-06-02 13:30:00", hasil, ujian));

        // A null answer makes the second save of the same sitting fail.
        hasil.LsHasilSoal.get(0).Jawaban.set(0, null);
        assertFalse(FinishUjianFunc.saveHasilUjian(c, "SCH01", "S007", "2025-06-02 13:45:00", hasil, ujian));

        // Loading sitting 9001 still returns the first save's answer, so the failed save replaced
        // nothing.
        HasilUjianData saved = (HasilUjianData) FinishUjianFunc.loadHasilUjian(c, "S007", "SCH01", 9001).Data;
        assertEquals("[B]", saved.LsHasilSoal.get(0).Jawaban.toString());
    }
}
