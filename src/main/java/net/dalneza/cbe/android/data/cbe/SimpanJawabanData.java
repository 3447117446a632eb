/*
 * Writes its fields as JSON and has no method for reading them back. toJson registers only
 * EJenisSoalSlr and ETipeDataJawabanSlr, so JenisSoal and TipeDataJawaban are written through
 * those adapters.
 */
package net.dalneza.cbe.android.data.cbe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import net.dalneza.cbe.android.data.util.EJenisSoalSlr;
import net.dalneza.cbe.android.data.util.ETipeDataJawabanSlr;

public class SimpanJawabanData {
    public int IdUjianSerta;
    public int IdSoal;
    public EJenisSoal JenisSoal;
    public ETipeDataJawaban TipeDataJawaban;
    public List<String> Jawaban;

    public SimpanJawabanData() {
    }

    public String toJson() {
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(EJenisSoal.class, new EJenisSoalSlr());
        builder.registerTypeAdapter(ETipeDataJawaban.class, new ETipeDataJawabanSlr());

        final Gson gson = builder.create();
        return gson.toJson(this);
    }
}
