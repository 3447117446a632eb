/*
 * Stores rows of typed cells and reads or writes them by row and column index. Rows are appended
 * with add, and getters and setters reach the shared DataCell through getRow and getCell, so a
 * setter changes the cell in place along with its type tag. Typed getters cast the stored value,
 * so the caller must pick the getter that matches getType.
 */
package net.dalneza.cbe.android.library.datatable;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DataTable {

    private List<DataRow> _lsRow = new ArrayList<>();

    public int rowCount() {
        return _lsRow.size();
    }

    public int colCount() {
        // The column count comes from the first row only, and an empty table reports 0.
        if (_lsRow.size() == 0) return 0;
        return _lsRow.get(0).size();
    }

    public DataRow getRow(int row) {
        return _lsRow.get(row);
    }

    public String getString(int row, int col) {
        return (String)_lsRow.get(row).getCell(col).Value;
    }

    public int getInt(int row, int col) {
        // Unboxes an Integer, so a cell holding another kind throws ClassCastException, for
        // example after setFloat on the same cell.
        return (int)_lsRow.get(row).getCell(col).Value;
    }

    public float getFloat(int row, int col) {
        return (float)_lsRow.get(row).getCell(col).Value;
    }

    public Bitmap getBitmap(int row, int col) {
        return (Bitmap)_lsRow.get(row).getCell(col).Value;
    }

    public Object getObject(int row, int col) {
        return _lsRow.get(row).getCell(col).Value;
    }

    public void clearAll() {
        _lsRow.clear();
    }

    public void setString(int row, int col, String s) {
        _lsRow.get(row).getCell(col).Value = s;
        _lsRow.get(row).getCell(col).Type = DataCellType.Text;
    }

    public void setInt(int row, int col, int n) {
        _lsRow.get(row).getCell(col).Value = n;
        _lsRow.get(row).getCell(col).Type = DataCellType.Int;
    }

    public void setFloat(int row, int col, float f) {
        _lsRow.get(row).getCell(col).Value = f;
        _lsRow.get(row).getCell(col).Type = DataCellType.Float;
    }

    public void setBitmap(int row, int col, Bitmap bmp) {
        _lsRow.get(row).getCell(col).Value = bmp;
        _lsRow.get(row).getCell(col).Type = DataCellType.Bitmap;
    }

    public void setObject(int row, int col, Object obj) {
        _lsRow.get(row).getCell(col).Value = obj;
        _lsRow.get(row).getCell(col).Type = DataCellType.Object;
    }

    public DataCellType getType(int row, int col) {
        return _lsRow.get(row).getCell(col).Type;
    }

    public void add(DataRow row) {
        // Keeps the caller's row reference, so later changes to that DataRow show in the table.
        _lsRow.add(row);
    }

    public void Log(String mtd, String msg) {
        Log.d("#CBE_DataTable_" + mtd, msg);
    }

    public void printLog() {
        int row = this.rowCount();
        int col = this.colCount();
        // If either count is zero the loop is skipped and "empty" is logged once.
        if (row == 0 || col == 0) {
            Log( "printLog", "empty" );
        } else {
            for (int r=0; r<row; r++) {
                String lStr = "";
                for (int c=0; c<col; c++) {
                    // Bitmap and Object cells print as placeholders, so a row holding "a", 3 and a
                    // bitmap logs "a  |  3  |  BITMAP  |  " under the tag #CBE_DataTable_printLog,
                    // and every row must have at least colCount() cells.
                    Object oVal = _lsRow.get(r).getCell(c).Type == DataCellType.Object ? "OBJECT" :
                            _lsRow.get(r).getCell(c).Type == DataCellType.Bitmap ? "BITMAP" :
                                    _lsRow.get(r).getCell(c).Value;
                    lStr += oVal + "  |  ";
                }
                Log("printLog", lStr);
            }
            Log("printLog", "-----------------");
        }
    }
}
