/*
 * Writes a column type as its integer code, the form DataGridViewTypeDslr reads back, so Button
 * goes out as 3 and comes back as Button.
 */
package net.dalneza.cbe.android.library.datagrid;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class DataGridViewTypeSlr implements JsonSerializer {
    @Override
    public JsonElement serialize(Object o, Type type, JsonSerializationContext jsonSerializationContext) {
        // The serializer is raw, so this cast holds only because DataGridSerializer registers it
        // for DataGridViewType alone.
        DataGridViewType source = (DataGridViewType) o;
        return new JsonPrimitive(source.getValue());
    }
}
