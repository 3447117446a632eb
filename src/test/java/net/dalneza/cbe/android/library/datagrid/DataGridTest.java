/*
 * Unit tests for the data grid. One binds a clickable row and then a plain row into the same
 * holder, and checks that the cell loses the first row's click listener and tag. The other shows a
 * grid twice and checks the header is not duplicated.
 */
package net.dalneza.cbe.android.library.datagrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataGridTest {
    @Test
    public void aRecycledRowDropsTheTagAndListenerOfTheRowItShowedBefore() {
        Activity a = Robolectric.setupActivity(Activity.class);
        DataGridLayout layout = new DataGridLayout(a);
        layout.addTextView(300, "Ujian");
        List<Object> clicked = new ArrayList<>();
        DataGridTable table = new DataGridTable();
        DataGridRow row = new DataGridRow();
        row.addText("Try Out", 301, tag -> clicked.add(tag.Tag));
        table.add(row);
        row = new DataGridRow();
        row.addText("Kuis");
        table.add(row);

        DataGridAdapter adapter = new DataGridAdapter(layout, table);
        DataGridAdapter.GridViewHolder holder = adapter.onCreateViewHolder(new LinearLayout(a), 0);
        // Binding row 0 gives the cell a listener and a tag. Binding row 1 into the same holder
        // then does what a RecyclerView does when it recycles a row.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // The click must not reach the Try Out listener, so nothing is added to clicked.
        holder.LsCellView.get(0).View.performClick();
        assertEquals(0, clicked.size());
        assertNull(holder.LsCellView.get(0).View.getTag());
    }

    @Test
    public void showingAgainKeepsOneHeaderPerColumn() {
        Activity a = Robolectric.setupActivity(Activity.class);
        DataGridLayout layout = new DataGridLayout(a);
        layout.addTextView(300, "Ujian");
        layout.addTextView(200, "Nilai");
        DataGridContainer grid = new DataGridContainer(a, new LinearLayout(a));
        grid.show(layout, new DataGridTable());
        grid.show(layout, new DataGridTable());
        // Two columns give two headers; a second show that added headers without clearing would
        // leave four.
        assertEquals(2, grid.getHeaderLayout().getChildCount());
    }
}
