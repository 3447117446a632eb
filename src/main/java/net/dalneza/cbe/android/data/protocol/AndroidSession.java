/*
 * Session and login details serialised to and from JSON with Gson. Like `AndroidDataProtocol`,
 * both converters log through `ErrorHandler` and return null on failure. Two fields carry
 * defaults: `ClientType` starts at 2 and `Info` starts empty.
 */
package net.dalneza.cbe.android.data.protocol;

import com.google.gson.Gson;

import net.dalneza.cbe.android.util.ErrorHandler;

public class AndroidSession
{
    public String SessionId;
    public String UserId;
    public String UserPassword;
    public String UserName;
    public String UserType;
    public String UserDept;
    public String LocalIp;
    /**
     * This value is present in every instance the class builds itself, before any field is
     * assigned.
     */
    public int ClientType = 2;
    public String AndroidVersion;
    public String AppCompVersion;
    public String LoginTime;
    public int Mode;
    /**
     * Starting as "" rather than null means Gson writes the field out, since Gson skips null
     * fields by default.
     */
    public String Info = "";

    public String toJson()
    {
        try
        {
            Gson gson = new Gson();
            return gson.toJson(this);
        } catch (Exception e)
        {
            ErrorHandler.Log(AndroidSession.class.getSimpleName(), e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns null on parse failure after logging it.
     */
    public static AndroidSession fromJson(String json)
    {
        AndroidSession temp;
        try
        {
            Gson gson = new Gson();
            temp = gson.fromJson(json, AndroidSession.class);
        } catch (Exception e)
        {
            ErrorHandler.Log(AndroidSession.class.getSimpleName(), e.getMessage(), e);
            return null;
        }

        return temp;
    }
}
