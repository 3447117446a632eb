/*
 * Checks that DateUtil.Now() keeps the 24-hour hour, by setting the default zone to one where it
 * is now 14 o'clock.
 */
package net.dalneza.cbe.android.util;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class DateUtilTest {
    @Test
    public void nowKeepsTheAfternoonHour() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone where it is now 14:xx
            int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            // UTC hour 3 gives GMT+11:00 and hour 20 gives GMT-06:00; the offset 14 - utc spans -9
            // to +14.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - utc)));
            // >= allows for the hour passing 15 between the two reads.
            assertTrue(DateUtil.Now().Hour >= 14);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
