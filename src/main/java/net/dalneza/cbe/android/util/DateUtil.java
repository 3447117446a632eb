/*
 * Date helpers: month lengths, a minute count built from year, month, day, hour and minute, a
 * comparison of two dates by that count, the current time as text, and Indonesian day names. The
 * Date and EDate overloads both reduce to the field-based DateToMinute.
 */
package net.dalneza.cbe.android.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.dalneza.cbe.android.data.common.EDate;

public class DateUtil {

    public static int GetMaxDay(int Year, int Month) {
        switch (Month) {
            case 1: case 3: case 5: case 7: case 8: case 10: case 12:
                return 31;

            case 2:
                // Any year divisible by 4 gets 29 days in February.
                return ((Year % 4) == 0) ? 29 : 28;

            default:
                // Months 4, 6, 9 and 11, and any value outside 1 to 12, give 30.
                return 30;
        }
    }

    public static int DaysInMonth(int Year, int Month) {
        return GetMaxDay(Year, Month);
    }

    public static int DaysInYear(int Year) {
        // Counts Year / 4 years at 366 days and the rest at 365: 2024 gives 506 * 366 + 1518 * 365
        // = 739266.
        int LeapYear = (Year / 4);
        int Others = (Year - LeapYear);
        return (LeapYear * 366) + (Others * 365);
    }

    public static long DateToMinute(int Year, int Month, int Day, int Hour, int Minute) {
        long minutes = 0;
        minutes += (Minute + (Hour * 60) + (Day * 24 * 60));

        // Adds the days of every month from 1 through Month inclusive.
        for (int month = 1; month <= Month; month++)
            minutes += (DaysInMonth(Year, month) * 24 * 60);

        minutes += (DaysInYear(Year) * 24 * 60);
        return minutes;
    }

    public static long DateToMinute(java.util.Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to match the 1 to 12 months used above.
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return DateToMinute(year, month, day, hour, minute);
    }

    public static long DateToMinute(EDate date) {
        return DateToMinute(date.Year, date.Month, date.Day, date.Hour, date.Minute);
    }

    /**
     * Compare date
     * @param date1
     * @param date2
     * @return {-1:date1 is before date2, 0:date1 is same date2, 1:date1 is after date2}
     */
    public static int CompareDateTime(java.util.Date date1, java.util.Date date2) {
        long m1 = DateToMinute(date1);
        long m2 = DateToMinute(date2);
        // Compares whole minute counts, so differences in seconds are ignored.
        return m1 == m2 ? 0 : (m1 < m2 ? -1 : 1);
    }

    public static String currentDateTime() {
        // Formats in the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new java.util.Date());
    }

    public static EDate Now() {
        return EDate.toEDate(new java.util.Date());
    }

    public static String InaDayName(int dayOfWeek) {
        // 0 gives Senin and 5 gives Sabtu; 6 and any other value fall through to Minggu.
        switch (dayOfWeek) {
            case 0:
                return "Senin";
            case 1:
                return "Selasa";
            case 2:
                return "Rabu";
            case 3:
                return "Kamis";
            case 4:
                return "Jum'at";
            case 5:
                return "Sabtu";
            default:
                return "Minggu";
        }
    }
}
