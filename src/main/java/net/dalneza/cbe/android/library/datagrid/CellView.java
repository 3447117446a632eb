/*
 * Pairs a cell's wrapping layout with its content view, the width used to measure it, and the
 * column style; the adapter reuses it on every bind.
 */
package net.dalneza.cbe.android.library.datagrid;

import android.view.View;
import android.widget.LinearLayout;

public class CellView {
    public LinearLayout Layout;

    public View View;
    public ColumnStyle ColumnStyle;

    /**
     * When false, the adapter paints the wrapping layout with column colors on each bind.
     */
    public boolean DefaultStyle;
    public int Width;

    CellView(LinearLayout layout, View view, int width, boolean isDefaultStyle, ColumnStyle columnStyle) {
        Layout = layout;
        View = view;
        Width = width;
        DefaultStyle = isDefaultStyle;
        ColumnStyle = columnStyle;
    }
}
