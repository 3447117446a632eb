package net.dalneza.cbe.android.util;

import java.text.DecimalFormat;

public class MathUtil {
    public static double round(double value, int places) {
        // A places value of 0 returns the value unchanged, not rounded to a whole number.
        if (places == 0) return value;

        String zero = "";
        for(int i = 0; i < places; i++) zero += '#';

        // For example, places 2 gives the pattern "#.##", so 3.14159 becomes 3.14.
        String format = "#." + zero;
        DecimalFormat df = new DecimalFormat(format);
        return Double.valueOf(df.format(value));
    }
}
