/*
 * Parses a JSON array into a list of exam records whose fields are all kept as strings.
 */
package net.dalneza.cbe.android.form.ujianoffline;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class DaftarUjianOfflineData
{
    public String IdUjian;
    public String IdUjianSerta;
    public String IdRemedUjian;
    public String UjianToken;
    public String Judul;
    public String Durasi;
    public String JumlahSoal;
    public String IdPemilik;
    public String Pemilik;
    public String NilaiKkm;

    public static List<DaftarUjianOfflineData> fromJson(String json)
    {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List element type, which erasure
        // would otherwise lose, so Gson builds DaftarUjianOfflineData objects rather than maps.
        Type type = new TypeToken<List<DaftarUjianOfflineData>>(){}.getType();
        return gson.fromJson(json, type);
    }
}
