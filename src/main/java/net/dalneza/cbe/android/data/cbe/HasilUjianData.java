/*
 * Carries a full result, with per-entry details in LsHasilSoal, to and from JSON. Both toJson and
 * fromJson go through createGson, so reading and writing use the same adapters for EDate,
 * EJenisSoal and ETipeDataJawaban, and this includes the fields inside each HasilSoalData. Field
 * names serve directly as JSON keys, so renaming a field changes the format.
 */
package net.dalneza.cbe.android.data.cbe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.cbe.android.data.common.EDate;
import net.dalneza.cbe.android.data.util.EDateDslr;
import net.dalneza.cbe.android.data.util.EDateSlr;
import net.dalneza.cbe.android.data.util.EJenisSoalDslr;
import net.dalneza.cbe.android.data.util.EJenisSoalSlr;
import net.dalneza.cbe.android.data.util.ETipeDataJawabanDslr;
import net.dalneza.cbe.android.data.util.ETipeDataJawabanSlr;

public class HasilUjianData {
    public int IdUjianSerta;
    public int IdJadwalUjian;
    public int IdPengujian;
    public int IdUjian;
    public int IdRemedUjian;
    public String UserId;
    public int StatusUjian;
    public int StatusPengujian;
    public int JumlahBenar;
    public int JumlahSalah;
    public double Nilai;
    public double TotalNilai;
    public double TotalBobot;
    public int SkalaNilai;
    /**
     * Converted by the EDate adapters registered in createGson. A plain Gson would instead reflect
     * over EDate's own fields.
     */
    public EDate Tanggal;

    public String Pengujian;
    public String Judul;
    public String Pelajaran;
    public int IdPelajaran;
    public int Waktu;
    public int NSoal;
    public float DateDiff;

    public boolean ViewResult;
    public boolean ViewKey;
    public boolean ViewExp;
    public boolean ViewSoal;
    public int ViewAfter;

    /**
     * Stays empty when the JSON lacks the key, because Gson starts from the no-arg constructor.
     */
    public List<HasilSoalData> LsHasilSoal = new ArrayList<HasilSoalData>();

    public HasilUjianData() {
    }

    public String toJson() {
        return createGson().toJson(this);
    }

    public static HasilUjianData fromJson(String sJson) {
        return createGson().fromJson(sJson, HasilUjianData.class);
    }

    /**
     * Builds a new Gson on every call. EDate, EJenisSoal and ETipeDataJawaban each get two
     * adapters, and no other type or naming policy is customised.
     */
    private static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(EDate.class, new EDateSlr());
        builder.registerTypeAdapter(EDate.class, new EDateDslr());
        builder.registerTypeAdapter(EJenisSoal.class, new EJenisSoalSlr());
        builder.registerTypeAdapter(EJenisSoal.class, new EJenisSoalDslr());
        builder.registerTypeAdapter(ETipeDataJawaban.class, new ETipeDataJawabanSlr());
        builder.registerTypeAdapter(ETipeDataJawaban.class, new ETipeDataJawabanDslr());

        return builder.create();
    }
}
