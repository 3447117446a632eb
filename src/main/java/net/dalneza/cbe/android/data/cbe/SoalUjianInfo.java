/*
 * Value type stored in UjianData.DcSoalUjian. It is converted by UjianData's Gson, which handles
 * Jenis through the EJenisSoal adapters.
 */
package net.dalneza.cbe.android.data.cbe;

public class SoalUjianInfo {
    public String Urutan;
    public EJenisSoal Jenis;
    public int Hasil;
    public int IdTema;
    public int IdIndikator;
    public int IdKategori;
    public double Nilai;
    public double BobotB;
    public double BobotS;
    public int NJawaban;
    public boolean SoalGabungJawaban;
    public String Penjelasan;

    public SoalUjianInfo() {
    }

}
