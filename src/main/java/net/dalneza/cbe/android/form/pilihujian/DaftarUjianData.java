/*
 * Holds one exam entry (ids, status, titles, info texts, question count, download status) and
 * parses a JSON array of entries with Gson, which matches JSON keys to these field names.
 */
package net.dalneza.cbe.android.form.pilihujian;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class DaftarUjianData
{
    public int IdUjian;
    public int IdUjianSerta;
    public int IdJadwalUjian;
    public int IdRemedUjian;
    public int StatusUjian;
    public String Judul;
    public String Pelajaran;
    public String JadwalInfo;
    public String UjianInfo;
    public int JumlahSoal;
    public int UjianOfflineDownloadStatus;

    public static List<DaftarUjianData> fromJson(String json)
    {
        // The TypeToken subclass keeps the generic element type, so Gson builds DaftarUjianData
        // objects rather than maps.
        return new Gson()
                .fromJson(json, new TypeToken<List<DaftarUjianData>>(){}.getType());
    }
}
