/*
 * Holds an exam id and an exam-participant id as ints and serializes them to JSON with Gson, for
 * use as a request payload.
 */
package net.dalneza.cbe.android.form.ujianoffline;

import com.google.gson.Gson;

public class CheckSubmitUjianData
{
    public int IdUjian;
    public int IdUjianSerta;

    public String toJson()
    { return new Gson().toJson(this); }
}
