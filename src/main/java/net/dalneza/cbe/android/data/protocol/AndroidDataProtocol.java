/*
 * The envelope exchanged as JSON, holding five string fields and converted with Gson in both
 * directions. Both converters log failures through `ErrorHandler` and return null rather than
 * throw. `Data` is a plain string, so any nested payload is carried as already-serialised text.
 */
package net.dalneza.cbe.android.data.protocol;

import com.google.gson.Gson;

import net.dalneza.cbe.android.util.ErrorHandler;

public class AndroidDataProtocol
{
    public String State;
    public String Session;
    public String Checksum;
    public String Data;
    public String Status;

    /**
     * Returns null if Gson throws, so callers cannot assume a non-null string.
     */
    public String toJson()
    {
        try
        {
            Gson gson = new Gson();
            return gson.toJson(this);
        } catch (Exception e)
        {
            ErrorHandler.Log(AndroidDataProtocol.class.getSimpleName(), e.getMessage(), e);
            return null;
        }
    }

    /**
     * Malformed JSON gives null after logging; null or empty input makes Gson return null without
     * an exception.
     */
    public static AndroidDataProtocol fromJson(String json)
    {
        AndroidDataProtocol temp;
        try
        {
            Gson gson = new Gson();
            temp = gson.fromJson(json, AndroidDataProtocol.class);
        } catch (Exception e)
        {
            ErrorHandler.Log(AndroidDataProtocol.class.getSimpleName(), e.getMessage(), e);
            return null;
        }

        return temp;
    }
}
