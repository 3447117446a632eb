/*
 * Gives the four question kinds the codes 1 to 4. getValue gives a constant's code, valueOf(int)
 * turns a stored code back into a constant, and stringOf turns a code into a label for display.
 */
package net.dalneza.cbe.android.data.cbe;

public enum EJenisSoal {
    PilihanGanda(1),
    Essay(2),
    PilihanKompleks(3),
    SebabAkibat(4);

    private final int _jenis;

    EJenisSoal(int iJenis) { this._jenis = iJenis; }

    public int getValue() { return this._jenis; }

    /**
     * Unknown codes fall back to PilihanGanda instead of null or an exception.
     */
    public static EJenisSoal valueOf(int iJenis) {
        // This overload sits beside the enum's built-in valueOf(String), which looks a constant up
        // by its name instead of its code; getValue and this method round-trip for 1 to 4.
        switch (iJenis) {
            case 1:
                return EJenisSoal.PilihanGanda;

            case 2:
                return EJenisSoal.Essay;

            case 3:
                return EJenisSoal.PilihanKompleks;

            case 4:
                return EJenisSoal.SebabAkibat;

        }
        return EJenisSoal.PilihanGanda;
    }

    /**
     * Labels differ from the constant names, so 3 gives "Pilihan Kompleks" with a space, and a
     * code such as 0 or 5 gives "-" here rather than a constant.
     */
    public static String stringOf(int iJenis) {
        switch (iJenis) {
            case 1:
                return "Pilihan Ganda";

            case 2:
                return "Essay";

            case 3:
                return "Pilihan Kompleks";

            case 4:
                return "Sebab Akibat";

        }
        return "-";
    }
}
