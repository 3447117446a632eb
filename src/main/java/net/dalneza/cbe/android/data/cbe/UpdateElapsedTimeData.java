/*
 * Packs IdUjianSerta and Elapsed into JSON with a default Gson. For example, (5, 120) becomes
 * {"IdUjianSerta":5,"Elapsed":120}.
 */
package net.dalneza.cbe.android.data.cbe;

import com.google.gson.Gson;

public class UpdateElapsedTimeData {
    public int IdUjianSerta;
    public int Elapsed;

    public UpdateElapsedTimeData(int IdUjianSerta, int Elapsed) {
        this.IdUjianSerta = IdUjianSerta;
        this.Elapsed = Elapsed;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
