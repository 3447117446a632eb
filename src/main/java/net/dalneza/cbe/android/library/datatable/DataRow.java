/*
 * Holds one table row as an ordered list of cells, where each add method appends a cell tagged
 * with the matching type, so cells are addressed by insertion order.
 */
package net.dalneza.cbe.android.library.datatable;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class DataRow {

    /**
     * Column index equals the order in which cells were added, and there is no insert or remove.
     */
    private List<DataCell> _lsCell = new ArrayList<>();

    /**
     * Throws IndexOutOfBoundsException when col is outside 0 to size()-1.
     */
    public DataCell getCell(int col) {
        return _lsCell.get(col);
    }

    public int size() {
        return _lsCell.size();
    }

    public void addString(String s) {
        _lsCell.add(new DataCell(s, DataCellType.Text));
    }

    public void addInt(int n) {
        _lsCell.add(new DataCell(n, DataCellType.Int));
    }

    public void addFloat(float f) {
        _lsCell.add(new DataCell(f, DataCellType.Float));
    }

    public void addBitmap(Bitmap b) {
        _lsCell.add(new DataCell(b, DataCellType.Bitmap));
    }

    public void addObject(Object obj) {
        _lsCell.add(new DataCell(obj, DataCellType.Object));
    }

    public static DataRow newRow() {
        return new DataRow();
    }
}
