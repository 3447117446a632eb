/*
 * Checks that the login screen's data menu lists an exam downloaded while online: the student, the
 * exam details, and the database id with its time.
 */
package net.dalneza.cbe.android.form.util;

import static net.dalneza.cbe.android.AppDriver.*;
import static net.dalneza.cbe.android.form.pilihujian.DownloadUjianOfflineActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import net.dalneza.cbe.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cbestub.CbeServer;

@RunWith(RobolectricTestRunner.class)
public class DataUjianOfflineActivityTest {
    @Before
    public void setUp() throws Exception {
        CbeServer.stop(); // a fresh stand-in: the offline sittings of earlier tests are gone
        reset();
    }

    @Test
    public void loginMenuDataUjianOfflineListsTheDownloadedExam() throws Exception {
        waitLog(download(login("S001", "123"), true), "-- SELESAI --");

        shadowOf(launch()).clickMenuItem(R.id.action_data_offline);
        String s = screen(next(DataUjianOfflineActivity.class));

        assertTrue(s, s.contains("S001\nBudi Siswa\n"));
        assertTrue(s, s.contains("Remedial Matematika Bab 1\nPelajaran: Matematika\nGuru: Rina Guru\nPengujian: Ujian Remedial\n"));
        // Only the start of the year is matched, since the time depends on when the download ran.
        assertTrue(s, s.contains("Database Id: SCH01\nWaktu: 20"));
    }
}
