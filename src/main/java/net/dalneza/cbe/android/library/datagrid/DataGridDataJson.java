/*
 * Flat wire form of a grid cell, with the type as its number and the value as a string.
 */
package net.dalneza.cbe.android.library.datagrid;

class DataGridDataJson {
    public int Type;
    public String Value;
    public String Tag;
    public String BgColor;
}
