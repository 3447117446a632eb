/*
 * Collects one row of cell values in column order. Each add call appends a DataGridData holding
 * text or a bitmap, with an optional cell style, tag and listener. DataGridTable reads cells back
 * by position, so the nth add call supplies column n.
 */
package net.dalneza.cbe.android.library.datagrid;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class DataGridRow {
    /**
     * getRowData returns this list directly, so callers see and can change the live list.
     */
    private List<DataGridData> _lsData;

    public List<DataGridData> getRowData(){
        return _lsData;
    }

    public DataGridRow(){
        _lsData = new ArrayList<>();
    }

    public static DataGridRow newRow(){
        return new DataGridRow();
    }

    public void addText(String text){
        _lsData.add(new DataGridData(text, DataGridDataType.Text));
    }

    public void addText(String text, CellStyle style){
        _lsData.add(new DataGridData(text, DataGridDataType.Text, style));
    }

    public void addText(String text, Object tag, CellListener listener){
        _lsData.add(new DataGridData(text, DataGridDataType.Text, tag, listener));
    }

    public void addText(String text, CellStyle style, Object tag, CellListener listener){
        _lsData.add(new DataGridData(text, DataGridDataType.Text, style, tag, listener));
    }

    public void addBitmap(Bitmap bitmapView){
        _lsData.add(new DataGridData(bitmapView, DataGridDataType.Bitmap));
    }

    public void addBitmap(Bitmap bitmapView, CellStyle style){
        _lsData.add(new DataGridData(bitmapView, DataGridDataType.Bitmap, style));
    }

    public void addBitmap(Bitmap bitmapView, Object tag, CellListener listener){
        _lsData.add(new DataGridData(bitmapView, DataGridDataType.Bitmap, tag, listener));
    }

    public void addBitmap(Bitmap bitmapView, CellStyle style, Object tag, CellListener listener){
        _lsData.add(new DataGridData(bitmapView, DataGridDataType.Bitmap, style, tag, listener));
    }

    /**
     * Overrides the background of a cell that has already been added. A column at or past the
     * current cell count is ignored silently, so call this after the cells are added.
     */
    public void setBackgroundColor(int column, String bgColor){
        if(column >= _lsData.size())
            return;

        _lsData.get(column).BgColor = bgColor;
    }
}
