/*
 * Holds two integer ids and serialises them to a JSON object with Gson.
 */
package net.dalneza.cbe.android.data.protocol;

import com.google.gson.Gson;

public class RequestSoalData
{
  public int IdUjianSerta;
  public int IdSoal;

  public String toJson()
  {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

}
