/*
 * Maps each ETipeDataJawaban constant to an int code and back again.
 */
package net.dalneza.cbe.android.data.cbe;

public enum ETipeDataJawaban {
    Teks(0),
    TabelTeks(1),
    TabelGambar(2);

    private final int _tipe;

    ETipeDataJawaban(int iTipe) { this._tipe = iTipe; }

    public int getValue() { return this._tipe; }

    /**
     * Overloads the built-in valueOf(String). Any code other than 0, 1 or 2 falls back to Teks, so
     * valueOf(7) returns Teks, while valueOf(c.getValue()) returns c for every constant.
     */
    public static ETipeDataJawaban valueOf(int iTipe) {
        switch (iTipe) {
            case 0:
                return ETipeDataJawaban.Teks;

            case 1:
                return ETipeDataJawaban.TabelTeks;

            case 2:
                return ETipeDataJawaban.TabelGambar;

        }
        return ETipeDataJawaban.Teks;
    }
}
