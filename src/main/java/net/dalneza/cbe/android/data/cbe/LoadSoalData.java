/*
 * Reads a LoadSoalData record from JSON using a default Gson, and can log its contents. No
 * adapters are needed because every field is an int or a String. Note that Jenis is a plain int
 * here, not an EJenisSoal.
 */
package net.dalneza.cbe.android.data.cbe;

import android.util.Log;

import com.google.gson.Gson;

import net.dalneza.cbe.android.util.StringUtil;

public class LoadSoalData {
    public int IdSoal;
    public String Soal;
    public String SoalThumb;
    public String Penjelasan;
    public int NJawaban;
    public String Tingkat;
    public String Semester;
    public String Pelajaran;
    public String Tema;
    public String Indikator;
    public String Kategori;
    public String Departemen;
    public int Bobot;
    public int Jenis;
    public int JenisEssay;
    public int SoalGabungJawaban;
    public int IdTingkat;
    public int IdSemester;
    public int IdPelajaran;
    public int IdTema;
    public int IdIndikator;
    public int IdKategori;

    public LoadSoalData() {
    }

    public static LoadSoalData fromJson(String sJson) {
        Gson gson = new Gson();
        return gson.fromJson(sJson, LoadSoalData.class);
    }
    /**
     * Logs, at debug level with the tag #CBE_LoadSoalData, whatever text StringUtil.getProperties
     * builds from this object.
     */
    public void LogContent() {
        Log.d("#CBE_LoadSoalData", StringUtil.getProperties(this));
    }
}
