/*
 * Callback a tagged grid cell fires on click, receiving its CellTag.
 */
package net.dalneza.cbe.android.library.datagrid;

public interface CellListener {
    void OnCellClick(CellTag cellTag);
}
