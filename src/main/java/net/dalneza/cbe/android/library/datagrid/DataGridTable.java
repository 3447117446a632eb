/*
 * Holds the grid data as an ordered list of DataGridRow objects and exposes each cell's fields by
 * row and column index. Every accessor indexes the row list and then that row's data list, so an
 * index out of range throws IndexOutOfBoundsException from the list.
 */
package net.dalneza.cbe.android.library.datagrid;

import java.util.ArrayList;
import java.util.List;

public class DataGridTable {
    private List<DataGridRow> _lsRow;

    public int size() {
        return _lsRow.size();
    }

    /**
     * Returns the stored row itself, so changes made to it show up in the table.
     */
    public DataGridRow get(int row) {
        return _lsRow.get(row);
    }

    public Object getValue(int row, int column) {
        return _lsRow.get(row).getRowData().get(column).Value;
    }

    public Object getTag(int row, int column) {
        return _lsRow.get(row).getRowData().get(column).Tag;
    }

    public boolean isDefaultStyle(int row, int column){
        return _lsRow.get(row).getRowData().get(column).IsDefaultStyle;
    }

    public CellStyle getStyle(int row, int column) {
        return _lsRow.get(row).getRowData().get(column).CellStyle;
    }

    public String getBgColor(int row, int column) {
        return _lsRow.get(row).getRowData().get(column).BgColor;
    }

    public DataGridDataType getType(int row, int column){
        return _lsRow.get(row).getRowData().get(column).Type;
    }

    public CellListener getListener(int row, int column){
        return _lsRow.get(row).getRowData().get(column).Listener;
    }

    public DataGridTable(){
        _lsRow = new ArrayList<>();
    }

    public void add(DataGridRow dataGridRow){
        _lsRow.add(dataGridRow);
    }
}
