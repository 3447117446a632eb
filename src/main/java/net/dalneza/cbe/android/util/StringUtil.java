/*
 * String helpers for padding to a fixed width, listing an object's declared fields, generating
 * random lowercase alphanumeric strings, and formatting byte counts in decimal or binary units.
 */
package net.dalneza.cbe.android.util;

import java.lang.reflect.Field;
import java.util.Random;

public class StringUtil {
    public static String padRight(String s, char padChar, int n) {
        // "%-ns" left-justifies s in n columns, then every space, including any already in s,
        // becomes padChar: padRight("ab", '*', 5) gives "ab***". Longer strings are not cut.
        String output = String.format("%1$-" + n + "s", s);
        return output.replace(' ', padChar);
    }

    public static String padLeft(String s, char padChar, int n) {
        // Right-justifies the same way: padLeft(7, '0', 3) gives "007".
        String output = String.format("%1$" + n + "s", s);
        return output.replace(' ', padChar);
    }

    public static String padRight(int i, char padChar, int n) {
        String s = String.valueOf(i);
        return padRight(s, padChar, n);
    }

    public static String padLeft(int i, char padChar, int n) {
        String s = String.valueOf(i);
        return padLeft(s, padChar, n);
    }

    /**
     * Lists only the fields declared on the object's runtime class, static ones included but not
     * inherited ones, one "name: value" line each.
     */
    public static String getProperties(Object object) {
        StringBuilder result = new StringBuilder();
        String newLine = System.getProperty("line.separator");

        result.append(object.getClass().getName());
        result.append(" Object {");
        result.append(newLine);

        //determine fields declared in this class only (no fields of superclass)
        Field[] fields = object.getClass().getDeclaredFields();

        //print field names paired with their values
        for ( Field field : fields  ) {
            result.append("  ");
            try {
                result.append( field.getName() );
                result.append(": ");
                //requires access to private field:
                result.append( field.get(object) );
            } catch ( IllegalAccessException ex ) {
                // A field that cannot be read has its exception printed to standard output, and
                // its line keeps only the name and colon.
                System.out.println(ex);
            }
            result.append(newLine);
        }
        result.append("}");

        return result.toString();
    }

    /**
     * Each character is drawn uniformly from 36 characters by a new java.util.Random; a len of 0
     * or less gives "".
     */
    public static String randomString(int len){
        Random generator = new Random();
        StringBuilder randomStringBuilder = new StringBuilder();
        String abc = "0123456789abcdefghijklmnopqrstuvwxyz";

        int number = 0;
        String nextChar;
        for(int i = 0; i < len; i++){
            number = generator.nextInt(abc.length());
            nextChar = abc.substring(number, number + 1);
            randomStringBuilder.append(nextChar);
        }

        return randomStringBuilder.toString();
    }

    /**
     * Uses unit 1000 with kB, MB labels, or 1024 with KiB, MiB labels. Long.MIN_VALUE is mapped to
     * MAX_VALUE because its absolute value does not fit in a long. Values below one unit print as,
     * say, "999 B".
     */
    public static strictfp String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;

        try {
            long absBytes = bytes;
            if (absBytes == Long.MIN_VALUE) { absBytes = Long.MAX_VALUE; }
            else absBytes = Math.abs(bytes);

            if (absBytes < unit) return bytes + " B";

            // exp is the floor of the log in base unit: 1,500,000 with SI gives 6.18 / 3 = 2.06,
            // so 2, which is "M".
            int exp = (int) (Math.log(absBytes) / Math.log(unit));
            // th sits just below the next unit, where a value would print as "1000.0"; SI exp 1
            // gives 999,950, so 999,960 bytes moves to exp 2 and prints "1.0 MB".
            long th = (long) (Math.pow(unit, exp) * (unit - 0.05));

            if (exp < 6) {
                long thb = th & 0xfff; // Cut th to 12 bit
                long chknum = 3328; // 0x000d00
                if (thb == chknum) thb = 52;
                else thb = 0;

                if (absBytes >= (th - thb)) exp++;
            }

            // Picks the prefix letter by exp - 1; binary units add "i", as in "Mi".
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");

            // For exp above 4, the division is done in two steps; the long division drops a
            // remainder that is too small to show at one decimal place.
            if (exp > 4) { bytes /= unit; exp -= 1; }

            // Negative counts keep their sign, so -2048 in binary gives "-2.0 KiB"; String.format
            // uses the default locale, so the decimal separator may be a comma.
            return String.format("%.1f %sB", (bytes / Math.pow(unit, exp)), pre);
        } catch (Exception ex) {
            // Any exception falls back to the plain "N B" form.
            return bytes + " B";
        }
    }
}
