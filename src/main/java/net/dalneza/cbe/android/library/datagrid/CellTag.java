/*
 * Carries a clicked cell's row position, column index and caller-supplied tag to a CellListener.
 */
package net.dalneza.cbe.android.library.datagrid;

public class CellTag {
    public int Row;
    public int Col;
    public Object Tag;

    public CellTag(int row, int col, Object tag){
        Row = row;
        Col = col;
        Tag = tag;
    }
}
