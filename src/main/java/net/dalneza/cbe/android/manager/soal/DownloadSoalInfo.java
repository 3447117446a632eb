/*
 * Holds the ids, type and answer count of one entry in a SoalDownloader list, all set once by the
 * constructor.
 */
package net.dalneza.cbe.android.manager.soal;

import net.dalneza.cbe.android.data.cbe.EJenisSoal;

public class DownloadSoalInfo {
    public int IdSoal;
    public int IdUjianSerta;
    public EJenisSoal JenisSoal;
    public int NJawaban;

    public DownloadSoalInfo(int idSoal, int idUjianSerta, EJenisSoal jenisSoal, int njawaban) {
        IdSoal = idSoal;
        IdUjianSerta = idUjianSerta;
        JenisSoal = jenisSoal;
        NJawaban = njawaban;
    }
}
