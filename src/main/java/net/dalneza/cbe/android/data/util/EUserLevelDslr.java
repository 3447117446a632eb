/*
 * A Gson deserializer that reads a JSON number as an int and maps it to an `EUserLevel` through
 * `valueOf(int)`. It is the reverse of `EUserLevelSlr`.
 */
package net.dalneza.cbe.android.data.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import net.dalneza.cbe.android.data.cbe.EUserLevel;

public class EUserLevelDslr implements JsonDeserializer<EUserLevel>
{
  @Override
  public EUserLevel deserialize(JsonElement json, Type type, JsonDeserializationContext context)
          throws JsonParseException
  {
    // Throws if the element is not a primitive readable as an int.
    return EUserLevel.valueOf(json.getAsJsonPrimitive().getAsInt());
  }
}
