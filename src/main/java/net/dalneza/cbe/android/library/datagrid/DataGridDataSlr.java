/*
 * Turns a DataGridData into a JSON string primitive holding the JSON of a DataGridDataJson, the
 * form DataGridDataDslr reads back. Bitmaps become Base64 text at quality 100, other values their
 * toString, and the listener and style are dropped.
 */
package net.dalneza.cbe.android.library.datagrid;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.dalneza.cbe.android.util.ImageUtil;

class DataGridDataSlr implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {

        DataGridData data = (DataGridData) src;
        Object dataValue = data.Value;
        DataGridDataType dataType = data.Type;

        String value;
        // A null bitmap becomes an empty string, while the Text branch calls toString directly and
        // so needs a non-null value.
        if (dataType == DataGridDataType.Bitmap)
            value = dataValue != null ? ImageUtil.toBase64((Bitmap)dataValue, 100) : "";
        else
            value = dataValue.toString();

        // A null tag is written as an empty string, so after a round trip the tag is non-null and
        // the adapter builds a click listener for it, whose click then does nothing.
        String tag = data.Tag != null ? data.Tag.toString() : "";

        DataGridDataJson dataJson = new DataGridDataJson();

        dataJson.Value = value;
        dataJson.Type = dataType.getValue();
        dataJson.Tag = tag;
        dataJson.BgColor = data.BgColor;

        Gson gson = new Gson();
        // Wrapping the JSON text as a primitive nests it as an escaped string inside the outer
        // document.
        return new JsonPrimitive(gson.toJson(dataJson));
    }
}
