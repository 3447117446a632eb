/*
 * Request parameters kept as public fields; toJson serializes them with Gson, using the field
 * names as JSON keys.
 */
package net.dalneza.cbe.android.form.pilihujian;

import com.google.gson.Gson;

public class RequestDaftarData
{
    public int ViewDaftarUjian;
    public int UjianMode;
    public String Departemen;
    public int IdTahunAjaran;
    public int IdTingkat;
    public int IdSemester;
    public int IdPelajaran;

    public String toJson()
    {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
