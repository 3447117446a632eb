/*
 * Four integer ids, each defaulting to 0 and serialised together to JSON with Gson.
 */
package net.dalneza.cbe.android.data.protocol;

import com.google.gson.Gson;

public class StartUjianData
{
    public int IdUjian = 0;
    public int IdRemedUjian = 0;
    public int IdUjianSerta = 0;
    public int IdJadwalUjian = 0;

    public String toJson()
    {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
