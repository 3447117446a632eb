/*
 * Gives Mudah, Sedang and Sulit the codes 1 to 3. stringOf turns a code back into its constant's
 * name, so 3 gives "Sulit", and an unknown code gives "-".
 */
package net.dalneza.cbe.android.data.cbe;

public enum EBobotSoal {
    Mudah(1),
    Sedang(2),
    Sulit(3);

    private final int _bobot;

    EBobotSoal(int iBobot) { this._bobot = iBobot; }

    public static String stringOf(int iBobot) {
        for (EBobotSoal bobot : EBobotSoal.values()) {
            if (bobot._bobot == iBobot)
                return bobot.name();
        }
        return "-";
    }
}
