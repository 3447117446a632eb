/*
 * Tags the kind of a cell's value, and valueOf(int) maps the numeric codes back to constants.
 */
package net.dalneza.cbe.android.library.datatable;

public enum DataCellType {

    Text(0), Int(1), Float(2), Bitmap(3), Object(4);

    private int _type;
    private DataCellType(int type) {
        _type = type;
    }

    /**
     * Overloads the enum's implicit valueOf(String); any code other than 1 to 4, such as 0 or 7,
     * yields Text.
     */
    public static DataCellType valueOf(int type) {
        if (type == 1) return DataCellType.Int;
        else if (type == 2) return DataCellType.Float;
        else if (type == 3) return DataCellType.Bitmap;
        else if (type == 4) return DataCellType.Object;

        return DataCellType.Text;
    }
}
