/*
 * Reads a result summary from JSON and has no method for writing one. fromJson builds a Gson with
 * two adapters each for EJenisSoal and ETipeDataJawaban, then fills the public fields, whose names
 * are the JSON keys. Each entry of LsHasilSoal is a HasilSoalData, and its enum fields are
 * converted by those same adapters.
 */
package net.dalneza.cbe.android.data.cbe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.cbe.android.data.util.EJenisSoalDslr;
import net.dalneza.cbe.android.data.util.EJenisSoalSlr;
import net.dalneza.cbe.android.data.util.ETipeDataJawabanDslr;
import net.dalneza.cbe.android.data.util.ETipeDataJawabanSlr;

public class CountResultUjianData {
    public int StatusUjian;
    public int JumlahBenar;
    public int JumlahSalah;
    public double TotalNilai;
    public double TotalBobot;
    public double Nilai;
    public int SkalaNilai;

    /**
     * Stays an empty list when the JSON omits this key, because Gson builds the object through the
     * no-arg constructor before it sets any fields.
     */
    public List<HasilSoalData> LsHasilSoal = new ArrayList<HasilSoalData>();

    public CountResultUjianData() {
    }

    public static CountResultUjianData fromJson(String sJson) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(EJenisSoal.class, new EJenisSoalDslr());
        builder.registerTypeAdapter(EJenisSoal.class, new EJenisSoalSlr());
        builder.registerTypeAdapter(ETipeDataJawaban.class, new ETipeDataJawabanDslr());
        builder.registerTypeAdapter(ETipeDataJawaban.class, new ETipeDataJawabanSlr());

        Gson gson = builder.create();
        return gson.fromJson(sJson, CountResultUjianData.class);
    }
}
