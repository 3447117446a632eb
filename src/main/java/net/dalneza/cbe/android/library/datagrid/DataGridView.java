/*
 * Describes one grid column: its widget type, header text, already scaled pixel width and style.
 * The constructor that is chosen sets DefaultStyle, which the DataGridLayout cell factories use to
 * pick a white background or the style's background.
 */
package net.dalneza.cbe.android.library.datagrid;

class DataGridView {
    public DataGridViewType Type;
    public String Header;
    public int Width;
    public boolean DefaultStyle;
    public ColumnStyle ColumnStyle;

    /**
     * The fresh ColumnStyle keeps ColumnStyle non-null, because createTextView reads FgColor from
     * it for default-style columns too.
     */
    DataGridView(DataGridViewType type, String header, int width){
        Type = type;
        Header = header;
        Width = width;

        ColumnStyle = new ColumnStyle();
        DefaultStyle = true;
    }

    /**
     * Stores the given style as it is and marks the column as non-default.
     */
    DataGridView(DataGridViewType type, String header, int width, ColumnStyle parmColumnStyle){
        Type = type;
        Header = header;
        Width = width;

        ColumnStyle = parmColumnStyle;
        DefaultStyle = false;
    }
}
