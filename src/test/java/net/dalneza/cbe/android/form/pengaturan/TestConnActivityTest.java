/*
 * Runs the connection test screen against CbeServer with its default settings and checks the
 * timing of the sends by the wall clock. The second send must come a full interval after the
 * first, and Stop must end the run with a closing line. A Start right after a Stop must wait out a
 * new interval, not the rest of the old one.
 */
package net.dalneza.cbe.android.form.pengaturan;

import static net.dalneza.cbe.android.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.form.menu.MenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestConnActivityTest {
    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void startSendsAtTheChosenIntervalAndStopStops() throws Exception {
        MenuActivity menu = login("S001", "123");
        click(menu, R.id.lyTestConn);
        TestConnActivity test = next(TestConnActivity.class);
        ListView lines = test.findViewById(R.id.lvTestConnList);

        click(test, R.id.btTestConnStart); // per 5 detik, 10 kali, 32 KB

        idleUntil("the first send", () -> text(test, R.id.tvTestConnDataSuccess).equals("Berhasil: 1"));
        long first = System.currentTimeMillis();
        idleUntil("the second send", () -> text(test, R.id.tvTestConnDataSuccess).equals("Berhasil: 2"));
        // The bound is more than 4000 ms rather than 5000, to allow for the delay between a send
        // and the moment idleUntil sees the counter change.
        assertTrue(System.currentTimeMillis() - first > 4000);
        assertEquals("Gagal: 0", text(test, R.id.tvTestConnDataFailed));
        // The second list entry reports a successful send and how long it took.
        assertTrue(lines.getItemAtPosition(1).toString()
                .matches("Berhasil koneksi ke CBE Server dalam waktu [0-9.]+ detik"));

        click(test, R.id.btTestConnStop);
        long stopped = System.currentTimeMillis();
        // Waits past one more interval. A counter still at 2 and exactly three list entries show
        // that no send came after Stop.
        idleUntil("one interval more", () -> System.currentTimeMillis() - stopped > 6000);
        assertEquals("Berhasil: 2", text(test, R.id.tvTestConnDataSuccess));
        assertEquals(3, lines.getCount());
        // The third entry is the end marker that Stop adds.
        assertEquals("--- selesai ---", lines.getItemAtPosition(2));
        assertTrue(test.findViewById(R.id.btTestConnStart).isEnabled());

        shadowOf(test).clickMenuItem(android.R.id.home);
        assertTrue(test.isFinishing());
    }

    @Test
    public void startRightAfterStopSendsAtTheIntervalOnly() throws Exception {
        click(login("S001", "123"), R.id.lyTestConn);
        TestConnActivity test = next(TestConnActivity.class);
        ListView lines = test.findViewById(R.id.lvTestConnList);
        click(test, R.id.btTestConnStart);
        idleUntil("the first send", () -> text(test, R.id.tvTestConnDataSuccess).equals("Berhasil: 1"));
        long first = System.currentTimeMillis();
        // Stopping 3 s into the interval means a timer left over from the old run would fire about
        // 2 s after the restart.
        idleUntil("3 s into the interval", () -> System.currentTimeMillis() - first > 3000);

        click(test, R.id.btTestConnStop);
        click(test, R.id.btTestConnStart);
        // A new Start clears the list, so a count of one marks the new run's first send. The
        // success counter also starts again, so Berhasil: 2 below is the new run's second send.
        idleUntil("the new run's first send", () -> lines.getCount() == 1);
        long again = System.currentTimeMillis();
        idleUntil("its second send", () -> text(test, R.id.tvTestConnDataSuccess).equals("Berhasil: 2"));
        // More than 4 s after the new first send rules out the old timer's leftover 2 s.
        assertTrue(System.currentTimeMillis() - again > 4000);
        click(test, R.id.btTestConnStop);
    }
}
