/*
 * Carries one grid row's exam ids, status and title; each start cell holds one, and CellClicked
 * reads it back.
 */
package net.dalneza.cbe.android.form.pilihujian;

public class UjianDataTag {

    public int IdUjian;
    public int IdUjianSerta;
    public int IdRemedUjian;
    public int IdJadwalUjian;
    public int JumlahSoal;
    public int StatusUjian;
    public String Judul;

    public int DownloadStarted;
    public int LocalDownloadStatus;
    public int ServerDownloadStatus;

}
