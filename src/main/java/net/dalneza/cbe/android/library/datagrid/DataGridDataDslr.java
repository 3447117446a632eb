/*
 * Rebuilds a DataGridData from the form DataGridDataSlr writes: a JSON string primitive whose text
 * is itself the JSON of a DataGridDataJson. Text values stay strings and other types are decoded
 * from Base64 into a bitmap. The tag comes back as a string, with no listener and no style.
 */
package net.dalneza.cbe.android.library.datagrid;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import net.dalneza.cbe.android.util.ImageUtil;

class DataGridDataDslr implements JsonDeserializer<DataGridData>
{
    @Override
    public DataGridData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // The element is a string primitive, so its text is parsed a second time to reach the
        // fields.
        String value = json.getAsJsonPrimitive().getAsString();
        DataGridDataJson gridDataJson = new Gson().fromJson(value, DataGridDataJson.class);

        // Any type number other than 1 becomes Bitmap.
        DataGridDataType dataType = DataGridDataType.valueOf(gridDataJson.Type);

        Object cellValue = null;

        if (dataType == DataGridDataType.Text)
            cellValue = gridDataJson.Value;
        else if (gridDataJson.Value != null)
            cellValue = ImageUtil.fromBase64(gridDataJson.Value);

        String cellTag = gridDataJson.Tag;
        // With no CellStyle, the restored cell renders with default or column styling.
        DataGridData data = new DataGridData(cellValue, dataType, cellTag, null);

        data.BgColor = gridDataJson.BgColor;

        return data;
    }
}
