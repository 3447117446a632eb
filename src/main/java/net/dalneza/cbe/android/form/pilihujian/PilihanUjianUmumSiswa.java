/*
 * Holds three string-to-string maps that keep insertion order and start empty from the
 * constructor, plus IdPelajaran and Pelajaran, all as plain public fields.
 */
package net.dalneza.cbe.android.form.pilihujian;

import java.util.LinkedHashMap;

public class PilihanUjianUmumSiswa
{
    public LinkedHashMap<String, String> DcTahunAjaran;
    public LinkedHashMap<String, String> DcTingkat;
    public LinkedHashMap<String, String> DcSemester;
    public int IdPelajaran;
    public String Pelajaran;

    public PilihanUjianUmumSiswa()
    {
        DcTahunAjaran = new LinkedHashMap<String, String>();
        DcTingkat = new LinkedHashMap<String, String>();
        DcSemester = new LinkedHashMap<String, String>();
    }
}
