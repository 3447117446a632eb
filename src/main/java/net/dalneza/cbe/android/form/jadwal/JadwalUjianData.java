/*
 * Gson target for one grid row; only Info's values are displayed.
 */
package net.dalneza.cbe.android.form.jadwal;

import java.util.LinkedHashMap;

public class JadwalUjianData
{
    public int Week;
    public LinkedHashMap<String, String> Info;
}
