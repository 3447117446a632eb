/*
 * Month, year and room id of a grid request, turned into JSON by Gson.
 */
package net.dalneza.cbe.android.form.jadwal;

import com.google.gson.Gson;

public class RequestJadwalData
{
    public int Bulan;
    public int Tahun;
    public int IdRuang;

    public String toJson()
    {
        Gson json = new Gson();
        return json.toJson(this);
    }
}
