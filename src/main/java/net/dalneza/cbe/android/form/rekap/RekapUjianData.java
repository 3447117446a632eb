/*
 * Plain data holder with public int and String fields and no methods of its own.
 */
package net.dalneza.cbe.android.form.rekap;

public class RekapUjianData {
    public int IdUjianSerta, IdUjian, IdUjianRemed, StatusUjian;
    public String Warna, Judul, Info;
    public String Status, Tanggal, TanggalSort, Waktu;
    public String Nilai, NilaiKkm, Hasil, SkalaNilai;
    public String JBenar, JSalah;
}
