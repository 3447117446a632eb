/*
 * Forwards a view click to a CellListener with the CellTag the adapter stored on that view; with
 * no listener the click does nothing.
 */
package net.dalneza.cbe.android.library.datagrid;

import android.view.View;

class DataGridClickListener implements View.OnClickListener {
    private CellListener _cellListener;

    DataGridClickListener(CellListener cellListener) {
        _cellListener = cellListener;
    }

    @Override
    public void onClick(View v) {
        if (_cellListener == null) return;
        CellTag cellTag = (CellTag) v.getTag();
        _cellListener.OnCellClick(cellTag);
    }

}
