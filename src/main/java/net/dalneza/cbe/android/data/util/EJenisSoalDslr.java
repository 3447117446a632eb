/*
 * A Gson deserializer that reads a JSON number as an int and maps it to an `EJenisSoal` through
 * that type's `valueOf(int)`. It is the reverse of `EJenisSoalSlr`.
 */
package net.dalneza.cbe.android.data.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import net.dalneza.cbe.android.data.cbe.EJenisSoal;

/**
 * `getAsInt` throws when the element is not a JSON primitive number.
 */
public class EJenisSoalDslr implements JsonDeserializer<EJenisSoal>
{
  @Override
  public EJenisSoal deserialize(JsonElement json, Type type, JsonDeserializationContext context)
          throws JsonParseException
  {
    return EJenisSoal.valueOf(json.getAsJsonPrimitive().getAsInt());
  }
}
