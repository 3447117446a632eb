/*
 * Three strings read from JSON with Gson. Unlike the protocol classes, malformed input lets Gson's
 * exception propagate.
 */
package net.dalneza.cbe.android.data.protocol;

import com.google.gson.Gson;

public class ResponseSoalData
{
    public String Soal;
    public String SoalThumb;
    public String Penjelasan;

    public static ResponseSoalData fromJson(String json)
    {
        Gson gson = new Gson();
        return gson.fromJson(json, ResponseSoalData.class);
    }
}
