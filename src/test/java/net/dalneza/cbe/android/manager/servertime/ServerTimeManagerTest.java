/*
 * Checks that stopping a ServerTimeManager and starting it again leaves only one clock ticking. It
 * counts the ticks its onTick override records over about five and a half seconds.
 */
package net.dalneza.cbe.android.manager.servertime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import net.dalneza.cbe.android.data.common.EDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeManagerTest {
    @Test
    public void startRightAfterStopRunsOneClock() throws Exception {
        List<EDate> ticks = new ArrayList<>();
        ServerTimeManager clock = new ServerTimeManager(Robolectric.setupActivity(Activity.class), new EDate(2024, 1, 1, 8, 0, 0)) {
            @Override
            public void onTick(EDate time) {
                ticks.add(time);
            }
        };
        clock.start();
        Thread.sleep(1500);
        clock.stop();
        // start follows stop with no pause, the case in which a stale clock could survive.
        clock.start();
        Thread.sleep(4000);
        clock.stop();
        // Runs what is still queued on the main looper, so ticks posted there are counted before
        // the assert.
        shadowOf(Looper.getMainLooper()).idle();
        // about 1 + 1 + 4 ticks; a second clock left running would add 4 more
        assertTrue(ticks.size() + " ticks", ticks.size() <= 7);
    }
}
