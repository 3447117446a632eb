/*
 * A Gson deserializer that turns a JSON string into an `EDate` through `EDate.parseDate` with a
 * fixed yyyy-MM-dd HH:mm:ss mask. A string that does not parse yields null rather than an error.
 */
package net.dalneza.cbe.android.data.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;

import net.dalneza.cbe.android.data.common.EDate;

public class EDateDslr implements JsonDeserializer<EDate>
{
    @Override
    public EDate deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException
    {
        EDate date = null;
        try
        {
            // `parseDate` turns a "T" separator into a space first, so both "…T…" and
            // space-separated forms parse. A non-primitive element makes `getAsJsonPrimitive`
            // throw before parsing.
            date = EDate.parseDate(json.getAsJsonPrimitive().getAsString(), "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e)
        {
            // A parse failure becomes a null field instead of aborting the whole document.
            return null;
        }
        return date;
    }
}
