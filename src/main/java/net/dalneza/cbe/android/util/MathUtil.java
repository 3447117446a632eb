package net.dalneza.cbe.android.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MathUtil {
    public static double round(double value, int places) {
        // A places value of 0 returns the value unchanged, not rounded to a whole number.
        if (places == 0) return value;

        String decimals = "";
        for(int i = 0; i < places; i++) decimals += '#';

        // For example, places 2 gives the pattern "#.##", so 3.14159 becomes 3.14. The decimal
        // point is always '.', whatever the device's locale, so Double.valueOf can read it back.
        String format = "#." + decimals;
        DecimalFormat df = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(df.format(value));
    }
}
