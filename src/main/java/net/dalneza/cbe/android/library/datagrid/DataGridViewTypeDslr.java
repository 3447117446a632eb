/*
 * Reads a column type from its JSON integer code through DataGridViewType.valueOf(int).
 */
package net.dalneza.cbe.android.library.datagrid;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class DataGridViewTypeDslr implements JsonDeserializer<DataGridViewType> {
    @Override
    public DataGridViewType deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Fails if the element is not a primitive that converts to int; any integer outside 1 to 3
        // becomes EditText rather than an error.
        return DataGridViewType.valueOf(jsonElement.getAsJsonPrimitive().getAsInt());
    }
}
