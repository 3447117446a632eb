/*
 * Gives Siswa the code 1 and Guru the code 2. getValue gives the code and valueOf(int) reads it
 * back, so any other code, such as 0 or 3, comes back as Siswa.
 */
package net.dalneza.cbe.android.data.cbe;

public enum EUserLevel {
    Siswa(1),
    Guru(2);

    private final int _level;

    EUserLevel(int iLevel) { this._level = iLevel; }

    public int getValue() { return this._level; }

    /**
     * Unknown codes fall back to Siswa instead of null or an exception.
     */
    public static EUserLevel valueOf(int iLevel) {
        switch (iLevel) {
            case 1:
                return EUserLevel.Siswa;

            case 2:
                return EUserLevel.Guru;

        }
        return EUserLevel.Siswa;
    }
}
