/*
 * A Gson serializer that writes an `ETipeDataJawaban` as its integer `getValue()`, the same number
 * `ETipeDataJawabanDslr` maps back.
 */
package net.dalneza.cbe.android.data.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.dalneza.cbe.android.data.cbe.ETipeDataJawaban;

public class ETipeDataJawabanSlr implements JsonSerializer
{
  @Override
  public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context)
  {
    // The unchecked cast requires registration for `ETipeDataJawaban` only.
    ETipeDataJawaban tipeDataJawaban = (ETipeDataJawaban) src;
    return new JsonPrimitive(tipeDataJawaban.getValue());
  }
}
