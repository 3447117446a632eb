/*
 * Holds one entry of the LsHasilSoal lists. It has no logic of its own, so its enum fields are
 * converted by the adapters of whichever Gson reads or writes the enclosing object.
 */
package net.dalneza.cbe.android.data.cbe;

import java.util.List;

public class HasilSoalData {
    public int IdSoal;
    public EJenisSoal JenisSoal;
    public ETipeDataJawaban TipeDataJawaban;
    public String Nilai;
    public String ChoiceOrder;
    public short Hasil;
    public List<String> Jawaban;
    public List<String> Kunci;

}
