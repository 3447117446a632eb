/*
 * Builds the frame for a data grid inside a given parent: a hint label, then a horizontal scroller
 * holding a vertical stack of a header row and a RecyclerView. The constructor clears the parent
 * and builds this frame once. show or showNoHeader then fills the header through a DataGridLayout
 * and attaches a new DataGridAdapter over the table. Header and rows sit in the same horizontal
 * scroller, so they scroll sideways together.
 */
package net.dalneza.cbe.android.library.datagrid;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DataGridContainer {
    private Context _context;
    private ViewGroup _parent;

    private LinearLayout _lyHeader;
    private RecyclerView _rcView;

    public DataGridContainer(Context context, ViewGroup parent) {
        _context = context;
        _parent = parent;
        // Clears the parent first, so any earlier grid or other content in it is discarded.
        _parent.removeAllViews();

        initContainer();
    }

    private void initContainer() {
        TextView lbInfo = new TextView(_context);
        // Hint telling the user to swipe in the arrow directions to see the table content.
        lbInfo.setText("  geser \u2190 \u2192 \u2191 \u2193 untuk melihat isi tabel  ");
        lbInfo.setTextSize(11);
        lbInfo.setTextColor(Color.GRAY);
        _parent.addView(lbInfo);

        ViewGroup.LayoutParams paramsFF = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        HorizontalScrollView lyTable = new HorizontalScrollView(_context);
        lyTable.setLayoutParams(paramsFF);

        LinearLayout lyInfo = new LinearLayout(_context);
        lyInfo.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        lyInfo.setOrientation(LinearLayout.VERTICAL);

        _lyHeader = new LinearLayout(_context);
        _lyHeader.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        lyInfo.addView(_lyHeader);

        LinearLayoutManager layoutManager = new LinearLayoutManager(_context,
                LinearLayoutManager.VERTICAL, false);

        _rcView = new RecyclerView(_context);
        // A wrap-content width lets the list grow as wide as its rows inside the horizontal
        // scroller.
        _rcView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        _rcView.addItemDecoration(new DividerItemDecoration(_context, DividerItemDecoration.VERTICAL));
        _rcView.setLayoutManager(layoutManager);
        _rcView.setItemAnimator(new DefaultItemAnimator());
        // Keeps the list out of nested scrolling with the scrollers around it.
        _rcView.setNestedScrollingEnabled(false);

        lyInfo.addView(_rcView);

        lyTable.addView(lyInfo);
        _parent.addView(lyTable);
    }

    public LinearLayout getHeaderLayout() {
        return _lyHeader;
    }
    public RecyclerView getRecycleView() {
        return _rcView;
    }

    /**
     * Uses white header text and a fixed header background color.
     */
    public void show(DataGridLayout gridLayout, DataGridTable gridTable) {
        show(gridLayout, gridTable, "#FFFFFF", "#0a6148");
    }

    public void show(DataGridLayout gridLayout, DataGridTable gridTable, String fgColor, String bgColor){
        // Clears the header before createHeader fills it, so calling show again does not keep the
        // old header views.
        _lyHeader.removeAllViews();
        gridLayout.createHeader(_lyHeader, fgColor, bgColor);
        // A new adapter each call, so the list binds from the given table.
        DataGridAdapter adapter = new DataGridAdapter(gridLayout, gridTable);
        _rcView.setAdapter(adapter);
    }

    /**
     * Unlike show, this does not clear the header; setNoHeader receives it as it is.
     */
    public void showNoHeader(DataGridLayout gridLayout, DataGridTable gridTable) {
        gridLayout.setNoHeader(_lyHeader);
        DataGridAdapter adapter = new DataGridAdapter(gridLayout, gridTable);
        _rcView.setAdapter(adapter);

    }
}
