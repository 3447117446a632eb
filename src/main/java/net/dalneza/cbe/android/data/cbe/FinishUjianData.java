/*
 * Wraps IdUjianSerta and the UjianData string as JSON using a default Gson, which writes UjianData
 * as a quoted JSON string.
 */
package net.dalneza.cbe.android.data.cbe;

import com.google.gson.Gson;

public class FinishUjianData {

    public int IdUjianSerta;
    public String UjianData;

    public FinishUjianData() {
    }
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
