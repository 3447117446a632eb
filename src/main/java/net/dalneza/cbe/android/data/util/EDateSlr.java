/*
 * A Gson serializer that writes an `EDate` as the string from `toDateTimeString`. This matches the
 * mask `EDateDslr` reads, so values round-trip through JSON.
 */
package net.dalneza.cbe.android.data.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.dalneza.cbe.android.data.common.EDate;

public class EDateSlr implements JsonSerializer
{
    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context)
    {
        // The unchecked cast throws `ClassCastException` if this serializer is registered for a
        // type other than `EDate`.
        EDate date = (EDate) src;
        return new JsonPrimitive(date.toDateTimeString());
    }
}
