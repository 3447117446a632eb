/*
 * Holds the result of one DataGridLayout.createLayout call: the horizontal row layout and the
 * cells that were built, in column order.
 */
package net.dalneza.cbe.android.library.datagrid;

import android.widget.LinearLayout;

import java.util.List;

public class RowView {
    public LinearLayout Layout;
    public List<CellView> LsCellView;

    RowView(LinearLayout linearLayout, List<CellView> lsCellView){
        Layout = linearLayout;
        LsCellView = lsCellView;
    }
}
