/*
 * Stores a date and time as six plain integer fields and converts to and from `java.util.Date` and
 * text. `parseDate` parses a string with a `SimpleDateFormat` mask and hands the result to
 * `toEDate`, which reads the fields through a `Calendar` in the default time zone. The three
 * `to…String` methods zero-pad every field except the year to two digits.
 */
package net.dalneza.cbe.android.data.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.dalneza.cbe.android.util.StringUtil;

public class EDate
{
  /**
   * `Month` is 1-based (1 to 12), unlike `Calendar.MONTH`; `Day` is the day of the month.
   */
  public int Year, Month, Day;
  /**
   * `Hour` uses the 24-hour range 0 to 23.
   */
  public int Hour, Minute, Second;

  public EDate(int year, int month, int day, int hour, int minute, int second)
  {
    this.Year = year;
    this.Month = month;
    this.Day = day;
    this.Hour = hour;
    this.Minute = minute;
    this.Second = second;
  }

  /**
   * Any "T" is replaced with a space before parsing, so an ISO-style "…T…" string matches a mask
   * written with a space; a string that still does not fit the mask throws `ParseException`.
   */
  public static EDate parseDate(String date, String mask) throws ParseException
  {
    date = date.replace("T", " ");
    SimpleDateFormat sdf = new SimpleDateFormat(mask);

    Date d = sdf.parse(date);
    return EDate.toEDate(d);
  }

  public static EDate toEDate(java.util.Date javaDate)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(javaDate);

    int year = calendar.get(Calendar.YEAR);
    // `Calendar.MONTH` counts from 0, so the third month reads as 2 and is stored as 3.
    int month = calendar.get(Calendar.MONTH) + 1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    int second = calendar.get(Calendar.SECOND);

    return new EDate(year, month, day, hour, minute, second);
  }

  /**
   * Produces year-MM-dd HH:mm:ss; for example, month 3, day 7, hour 9, minute 5, second 0 come out
   * as "03", "07", "09:05:00". The year is printed unpadded.
   */
  public String toDateTimeString()
  {
    return String.format("%d-%s-%s %s:%s:%s",
            this.Year,
            StringUtil.padLeft(this.Month, '0', 2),
            StringUtil.padLeft(this.Day, '0', 2),
            StringUtil.padLeft(this.Hour, '0', 2),
            StringUtil.padLeft(this.Minute, '0', 2),
            StringUtil.padLeft(this.Second, '0', 2));
  }

  public String toDateString()
  {
    return String.format("%d-%s-%s",
            this.Year,
            StringUtil.padLeft(this.Month, '0', 2),
            StringUtil.padLeft(this.Day, '0', 2));
  }

  public String toTimeString()
  {
    return String.format("%s:%s:%s",
            StringUtil.padLeft(this.Hour, '0', 2),
            StringUtil.padLeft(this.Minute, '0', 2),
            StringUtil.padLeft(this.Second, '0', 2));
  }

  /**
   * Reads the current instant in the device's default time zone.
   */
  public static EDate currentDateTime()
  {
    return toEDate(new java.util.Date());
  }

}
