/*
 * Request body whose public fields toJson turns into JSON with Gson; any unset int field is sent
 * as 0.
 */
package net.dalneza.cbe.android.form.rekap;

import com.google.gson.Gson;

public class RequestRekapData {
    public int Bulan, Tahun, IdPelajaran, JenisUjian;
    public int IdUjianSerta;

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
