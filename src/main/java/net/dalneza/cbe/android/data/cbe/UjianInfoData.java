/*
 * Holds exam and participant settings that are carried as UjianData.Info. It is converted by
 * UjianData's Gson, which supplies the adapters for UserType and for the EDate fields DtStartTime,
 * DtEndTime and ServerTime. Every field is public and its name is its JSON key.
 */
package net.dalneza.cbe.android.data.cbe;

import net.dalneza.cbe.android.data.common.EDate;

public class UjianInfoData {
    public String UserId;
    public String UserName;
    public int IdUjianSerta;
    public int IdJadwalUjian;
    public int IdPengujian;
    public String Pengujian;
    public int IdUjian;
    public String Judul;
    public String Pemilik;
    public String IdPemilik;
    public String Pelajaran;
    public EUserLevel UserType;
    public int StatusPengujian;
    public int IdPelajaran;
    public String Keterangan;
    public int Durasi;
    /**
     * This is a boxed Boolean, as are the other Boolean fields here. It stays null when the JSON
     * lacks the key, and auto-unboxing a null value throws NullPointerException. HasilUjianData
     * uses primitive booleans instead, which default to false.
     */
    public Boolean ViewResult;
    public Boolean ViewKey;
    public Boolean ViewExp;
    public Boolean ViewSoal;
    public EDate DtStartTime;
    public EDate DtEndTime;
    public long StartTime;
    public long EndTime;
    public Boolean RandomSoal;
    public Boolean RandomJwb;
    public int NSoal;
    public int Elapsed;
    public int JBenar;
    public int JSalah;
    public int JEssay;
    public double TotalNilai;
    public double TotalBobot;
    public double Nilai;
    public int SkalaNilai;
    public double NilaiKkm;
    public int IdRemedUjian;
    public int NFollow;
    public int JadwalStatus;
    public int AllowOffline;
    public Boolean AllowPrint;
    public EDate ServerTime;
    public String UjianToken;
    public String SubmitDate;
    public int NoSubmitDate;
    public int UjianMode;
    public int IdUjianRemed;
    public int StatusUjian;
    public int ViewAfter;


    public UjianInfoData() {
    }

}
