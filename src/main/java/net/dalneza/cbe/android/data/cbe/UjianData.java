/*
 * Holds an exam session: Info, the integer list LsSoalUjian, the per-key SoalUjianInfo map and two
 * JawabanInfo maps. It moves all of this to and from JSON through a single createGson
 * configuration. Nested UjianInfoData, SoalUjianInfo and JawabanInfo values are converted by the
 * same Gson, so their EDate, EUserLevel, EJenisSoal and ETipeDataJawaban fields go through the
 * registered adapters. getContent renders the state as plain text.
 */
package net.dalneza.cbe.android.data.cbe;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import net.dalneza.cbe.android.data.common.EDate;
import net.dalneza.cbe.android.data.util.EDateDslr;
import net.dalneza.cbe.android.data.util.EDateSlr;
import net.dalneza.cbe.android.data.util.EJenisSoalDslr;
import net.dalneza.cbe.android.data.util.EJenisSoalSlr;
import net.dalneza.cbe.android.data.util.ETipeDataJawabanDslr;
import net.dalneza.cbe.android.data.util.ETipeDataJawabanSlr;
import net.dalneza.cbe.android.data.util.EUserLevelDslr;
import net.dalneza.cbe.android.data.util.EUserLevelSlr;
import net.dalneza.cbe.android.util.StringUtil;

public class UjianData {
    public UjianInfoData Info = new UjianInfoData();
    public ArrayList<Integer> LsSoalUjian = new ArrayList<Integer>();
    /**
     * Gson writes Integer map keys as JSON strings, so key 12 becomes "12", and parses them back
     * into Integer on read.
     */
    public HashMap<Integer, SoalUjianInfo> DcSoalUjian = new HashMap<Integer, SoalUjianInfo>();

    //Key = id, Value = Jawaban
    public HashMap<Integer, JawabanInfo> DcJawaban = new HashMap<Integer, JawabanInfo>();
    /**
     * Has the same layout as DcJawaban, with one JawabanInfo per key. getContent does not print
     * it.
     */
    public HashMap<Integer, JawabanInfo> DcKunci = new HashMap<Integer, JawabanInfo>();

    public UjianData() {
    }

    /**
     * Creates a fresh Gson per call. Reading and writing share this registration, which pairs two
     * adapters for each of four types.
     */
    private static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(EUserLevel.class, new EUserLevelDslr());
        builder.registerTypeAdapter(EUserLevel.class, new EUserLevelSlr());
        builder.registerTypeAdapter(EJenisSoal.class, new EJenisSoalDslr());
        builder.registerTypeAdapter(EJenisSoal.class, new EJenisSoalSlr());
        builder.registerTypeAdapter(EDate.class, new EDateDslr());
        builder.registerTypeAdapter(EDate.class, new EDateSlr());
        builder.registerTypeAdapter(ETipeDataJawaban.class, new ETipeDataJawabanDslr());
        builder.registerTypeAdapter(ETipeDataJawaban.class, new ETipeDataJawabanSlr());

        return builder.create();
    }

    public static UjianData fromJson(String sJson) {
        return createGson().fromJson(sJson, UjianData.class);
    }

    public String toJson() {
        return createGson().toJson(this);
    }

    /**
     * Appends one line per item: Info's properties, then each LsSoalUjian value, then a "key =
     * properties" line for every DcSoalUjian entry and every DcJawaban entry. HashMap iteration
     * order is unspecified, so map lines may not be sorted.
     */
    public String getContent() {
        StringBuilder sb = new StringBuilder();

        String infoStr = StringUtil.getProperties(Info);
        sb.append(infoStr + "\n");


        // This header goes to standard output, not into the returned text.
        System.out.println("LsSoalUjian");
        for (int i=0; i<LsSoalUjian.size(); i++) {
            String x = String.valueOf(LsSoalUjian.get(i));
            sb.append(x + "\n");
        }

        for (Integer key : DcSoalUjian.keySet()) {
            SoalUjianInfo soal = DcSoalUjian.get(key);
            String str =key + " = " + StringUtil.getProperties(soal);
            sb.append(str + "\n");
        }

        for (Integer key : DcJawaban.keySet()) {
            JawabanInfo jawaban = DcJawaban.get(key);
            String str =key + " = " + StringUtil.getProperties(jawaban);
            sb.append(str + "\n");
        }

        return sb.toString();
    }

    /**
     * Writes sMessage at info level, tagged with the simple class name.
     */
    private void Log(String sMessage) {
        Log.i(UjianData.class.getSimpleName(), sMessage);
    }
}
