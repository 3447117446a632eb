/*
 * Copies an `EDate` into private fields and advances it one second per `tick`, carrying overflow
 * up through minute, hour, day, month and year. `toDate` returns a fresh `EDate` snapshot, so
 * callers never hold the live counters.
 */
package net.dalneza.cbe.android.data.common;

import net.dalneza.cbe.android.util.DateUtil;

public class ServerTime
{
    private int _year;
    private int _month;
    private int _date;
    private int _hour;
    private int _minute;
    private int _second;

    public ServerTime(EDate serverTime)
    {
        _year = serverTime.Year;
        _month = serverTime.Month;
        _date = serverTime.Day;
        _hour = serverTime.Hour;
        _minute = serverTime.Minute;
        _second = serverTime.Second;
    }

    /**
     * Each field either increments and returns, or wraps and falls through to the next field. For
     * example, 23:59:59 on a month's last day becomes 00:00:00 on day 1 of the next month, and on
     * the last day of month 12 it also rolls into month 1 of the next year.
     */
    public void tick()
    {
        if ((_second + 1) <= 59)
        {
            _second += 1;
            return;
        } else
            _second = 0;

        if ((_minute + 1) <= 59)
        {
            _minute += 1;
            return;
        } else
            _minute = 0;

        if ((_hour + 1) <= 23)
        {
            _hour += 1;
            return;
        } else
            _hour = 0;

        // The day limit comes from `DateUtil.GetMaxDay` for the current year and month, so month
        // length and leap years depend on that helper.
        if ((_date + 1) <= DateUtil.GetMaxDay(_year, _month))
        {
            _date += 1;
            return;
        } else
            _date = 1;

        if ((_month + 1) <= 12)
        {
            _month += 1;
            return;
        } else
            _month = 1;

        _year += 1;
    }

    public EDate toDate()
    {
        return new EDate(_year, _month, _date, _hour, _minute, _second);
    }
}
