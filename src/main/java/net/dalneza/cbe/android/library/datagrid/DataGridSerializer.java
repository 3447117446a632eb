/*
 * Converts layouts and tables to and from JSON with Gson. Each method builds a new Gson with one
 * type adapter. Layouts use the DataGridViewType adapter pair so column types travel as integer
 * codes, and tables use the DataGridData adapter pair. Gson skips static fields, so the screen
 * size in DataGridLayout is neither written nor restored.
 */
package net.dalneza.cbe.android.library.datagrid;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DataGridSerializer {

    public static String toJson(DataGridLayout dataGridLayout){
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DataGridViewType.class, new DataGridViewTypeSlr());

        Gson gson = gsonBuilder.create();

        return gson.toJson(dataGridLayout);
    }

    public static String toJson(DataGridTable dataGridTable){
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DataGridData.class, new DataGridDataSlr());

        Gson gson = gsonBuilder.create();

        return gson.toJson(dataGridTable);
    }

    /**
     * Gson fills the private column list directly instead of running the Activity constructor, so
     * no screen measurement happens here. The restored widths are the already scaled pixel widths
     * from the device that produced the JSON.
     */
    public static DataGridLayout fromJsonToLayout(String json){
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DataGridViewType.class, new DataGridViewTypeDslr());

        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, DataGridLayout.class);
    }

    public static DataGridTable fromJsonToTable(String json){
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DataGridData.class, new DataGridDataDslr());

        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, DataGridTable.class);
    }

}
