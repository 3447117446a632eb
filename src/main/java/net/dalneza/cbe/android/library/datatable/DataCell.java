/*
 * Pairs one value with the type tag that tells readers how to cast it.
 */
package net.dalneza.cbe.android.library.datatable;

public class DataCell {

    public Object Value;
    public DataCellType Type;

    public DataCell(Object value, DataCellType type) {
        Value = value;
        Type = type;
    }
}
