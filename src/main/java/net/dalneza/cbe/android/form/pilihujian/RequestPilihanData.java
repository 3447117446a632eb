/*
 * Holds the filter values for a choices request and serializes them with Gson into the JSON body
 * that UjianUmumActivity sends.
 */
package net.dalneza.cbe.android.form.pilihujian;

import com.google.gson.Gson;

public class RequestPilihanData {

    public int ViewDaftarUjian;
    public int UjianMode;
    public int IdPelajaran;
    public String Departemen;
    public int IdTahunAjaran;
    public int IdSemester;
    public int IdTingkat;

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

}
