/*
 * One grid cell: its value (a String for Text, a Bitmap otherwise), its type, an optional tag and
 * click listener, and an optional style. The four constructors cover the cases with or without a
 * style and with or without a tag and listener. Passing a style is what marks the cell as not
 * default-styled.
 */
package net.dalneza.cbe.android.library.datagrid;

class DataGridData {
    public Object Value;
    public DataGridDataType Type;
    public Object Tag;
    public CellListener Listener;

    public String BgColor;

    /**
     * True exactly when the cell was created without a CellStyle.
     */
    public Boolean IsDefaultStyle;
    public CellStyle CellStyle;

    DataGridData(Object value, DataGridDataType type) {
        Value = value;
        Type = type;
        Tag = null;
        Listener = null;

        // Placeholder until the deserializer replaces it with the BgColor from JSON.
        BgColor = "---";

        IsDefaultStyle = true;
        CellStyle = null;
    }

    DataGridData(Object value, DataGridDataType type, CellStyle style) {
        Value = value;
        Type = type;
        Tag = null;
        Listener = null;

        BgColor = "---";

        IsDefaultStyle = false;
        CellStyle = style;
    }

    DataGridData(Object value, DataGridDataType type, Object tag, CellListener listener) {
        Value = value;
        Type = type;
        Tag = tag;
        Listener = listener;

        BgColor = "---";

        IsDefaultStyle = true;
        CellStyle = null;
    }

    DataGridData(Object value, DataGridDataType type, CellStyle style, Object tag, CellListener listener) {
        Value = value;
        Type = type;
        Tag = tag;
        Listener = listener;

        BgColor = "---";

        IsDefaultStyle = false;
        CellStyle = style;
    }
}
