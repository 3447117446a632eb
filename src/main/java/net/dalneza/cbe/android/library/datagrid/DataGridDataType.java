/*
 * Cell kinds with their wire numbers, Text 1 and Bitmap 2; valueOf(int) maps 1 to Text and every
 * other number to Bitmap, so getValue and valueOf round-trip both.
 */
package net.dalneza.cbe.android.library.datagrid;

public enum DataGridDataType {
    Text(1),
    Bitmap(2);

    private int _type;

    DataGridDataType(int type) {
        _type = type;
    }

    public int getValue() {
        return _type;
    }

    public static DataGridDataType valueOf(int type) {
        switch (type) {
            case 1:
                return  Text;
            default:
                return Bitmap;
        }
    }
}
