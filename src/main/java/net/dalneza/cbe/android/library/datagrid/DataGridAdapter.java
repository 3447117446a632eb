/*
 * Binds rows of a DataGridTable into the row views that DataGridLayout builds, for a vertical
 * RecyclerView. onCreateViewHolder asks the layout for a new row and the holder captures that
 * row's cell list. onBindViewHolder then fills each cell by its view kind from the table's value,
 * tag, listener and style at that row and column, and sizes the whole row to its tallest cell. A
 * cell style wins over the column style, and a view keeps its earlier look when neither applies.
 */
package net.dalneza.cbe.android.library.datagrid;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.dalneza.cbe.android.util.ImageUtil;

public class DataGridAdapter extends RecyclerView.Adapter<DataGridAdapter.GridViewHolder> {
    private DataGridLayout _gridLayout;
    private DataGridTable _gridTable;
    /**
     * The row built last; it is read only while a new holder is constructed, so it must be set
     * before that holder is created.
     */
    private RowView _rowView;

    public DataGridAdapter(DataGridLayout gridLayout, DataGridTable gridTable) {
        _gridLayout = gridLayout;
        _gridTable = gridTable;
    }

    class GridViewHolder extends RecyclerView.ViewHolder {
        /**
         * Initialized from _rowView when the holder is constructed, so each holder keeps the cell
         * list of the row built just before it.
         */
        List<CellView> LsCellView = _rowView.LsCellView;
        GridViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Creating the row first is what lets the holder's field initializer pick up this row's
        // cells.
        _rowView = _gridLayout.createLayout(parent);
        return new GridViewHolder(_rowView.Layout);
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        // Grows to the tallest measured text cell and is at least 300 once an image cell is
        // reached; the second loop applies it to every cell layout.
        int rowHeight = 0;
        for (int i = 0; i < holder.LsCellView.size(); i++) {
            View cellView = holder.LsCellView.get(i).View;
            int cellWidth = holder.LsCellView.get(i).Width;
            boolean cellDefaultStyle = holder.LsCellView.get(i).DefaultStyle;
            ColumnStyle cellColumnStyle = holder.LsCellView.get(i).ColumnStyle;
            boolean isDefaultStyle = _gridTable.isDefaultStyle(position, i);
            CellStyle cellStyle = _gridTable.getStyle(position, i);

            DataGridClickListener cellClickListener = null;

            // Both stay null for a cell without a tag and are set on its view anyway, so a recycled
            // view drops the tag and listener of the row it showed before.
            CellTag cellTag = null;
            Object tag = _gridTable.getTag(position, i);
            if (tag != null) {
                cellTag = new CellTag(position, i, tag);
                CellListener cellListener = _gridTable.getListener(position, i);
                cellClickListener = new DataGridClickListener(cellListener);
            }

            // Button and EditText are both TextView subclasses, so they must be tested before the
            // TextView branch or they would be handled as plain text.
            if (cellView instanceof Button) {
                String text =  (String)_gridTable.getValue(position, i);

                Button btnView = (Button) holder.LsCellView.get(i).View;
                btnView.setText(text);
                btnView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

                // The cell's own style takes priority; otherwise the column style applies only
                // when the cell view was not built with the default style.
                if (!isDefaultStyle) {
                    btnView.setTextColor(ImageUtil.tryParseColor(cellStyle.FgColor, Color.BLACK));
                    btnView.setBackgroundColor(ImageUtil.tryParseColor(cellStyle.BgColor, Color.LTGRAY));
                } else if (!cellDefaultStyle) {
                    btnView.setTextColor(ImageUtil.tryParseColor(cellColumnStyle.FgColor, Color.BLACK));
                    btnView.setBackgroundColor(ImageUtil.tryParseColor(cellColumnStyle.BgColor, Color.LTGRAY));
                }

                btnView.setTag(cellTag);
                btnView.setOnClickListener(cellClickListener);
            } else if (cellView instanceof EditText) {
                String text = (String)_gridTable.getValue(position, i);

                EditText editView = (EditText) cellView;
                editView.setText(text);
                editView.setTag(cellTag);
                editView.setOnClickListener(cellClickListener);

            } else if (cellView instanceof TextView) {
                // Text cells hold a String value, so the cast relies on the table giving this
                // column a Text value.
                String text =  (String)_gridTable.getValue(position, i);

                TextView txtView = (TextView) cellView;
                txtView.setPadding(25, 15, 25, 15);

                txtView.setText(text);
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                if (!isDefaultStyle) {
                    txtView.setTextColor(ImageUtil.tryParseColor(cellStyle.FgColor, Color.BLACK));
                    txtView.setBackgroundColor(ImageUtil.tryParseColor(cellStyle.BgColor, Color.WHITE));

                    txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellStyle.FontSize);
                    txtView.setGravity(cellStyle.TextAlign);

                } else if (!cellDefaultStyle) {
                    txtView.setTextColor(ImageUtil.tryParseColor(cellColumnStyle.FgColor, Color.BLACK));
                    txtView.setBackgroundColor(ImageUtil.tryParseColor(cellColumnStyle.BgColor, Color.WHITE));
                    txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellColumnStyle.FontSize);
                    txtView.setGravity(cellColumnStyle.TextAlign);
                }

                // Copies the cell's background into the column style so the second loop can paint
                // the wrapping layout with it.
                if (cellColumnStyle.ColumnColorFromCell) cellColumnStyle.CellColor = cellStyle.BgColor;

                txtView.setTag(cellTag);
                txtView.setOnClickListener(cellClickListener);

                // Measures the text at exactly the cell width with unbounded height, which gives
                // the height it needs once wrapped; the tallest such height becomes the row
                // height.
                int specUnspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                txtView.measure(View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY), specUnspecified);
                int mea = txtView.getMeasuredHeight();
                if (rowHeight < mea) rowHeight = mea;

            } else if (cellView instanceof ImageView) {
                // Images read rowHeight as it stands at this column: with an image column followed
                // by a text column measuring 400, the image is bounded to 300 while the layouts
                // later get 400.
                if (rowHeight < 300) rowHeight = 300;
                Bitmap btMap = (Bitmap)_gridTable.getValue(position, i);

                ImageView imgView = (ImageView) holder.LsCellView.get(i).View;
                imgView.setMaxWidth(cellWidth);
                imgView.setMinimumWidth(cellWidth);

                imgView.setMaxHeight(rowHeight);
                imgView.setMinimumHeight(rowHeight);

                if (!isDefaultStyle) {
                    if (cellStyle.ImageAutoFit)
                        imgView.setScaleType(ImageView.ScaleType.FIT_START);
                    else
                        imgView.setScaleType(ImageView.ScaleType.CENTER);
                } else if (!cellDefaultStyle) {
                    if (cellColumnStyle.ImageAutoFit)
                        imgView.setScaleType(ImageView.ScaleType.FIT_START);
                    else
                        imgView.setScaleType(ImageView.ScaleType.CENTER);
                }

                imgView.setImageBitmap(btMap);
                imgView.setTag(cellTag);
                imgView.setOnClickListener(cellClickListener);
            }
        }

        // Runs after every cell is bound because only then is the final row height known.
        for (int i = 0; i < holder.LsCellView.size(); i++) {
            LinearLayout cellView = holder.LsCellView.get(i).Layout;
            cellView.getLayoutParams().height = rowHeight;
            // Only cells built without the default style get their layout painted, using CellColor
            // when ColumnColorFromCell is set and the column's BgColor otherwise.
            if (!holder.LsCellView.get(i).DefaultStyle) {
                ColumnStyle columnStyle = holder.LsCellView.get(i).ColumnStyle;
                if (columnStyle.ColumnColorFromCell) {
                    cellView.setBackgroundColor(ImageUtil.tryParseColor(columnStyle.CellColor, Color.WHITE));
                } else {
                    cellView.setBackgroundColor(ImageUtil.tryParseColor(columnStyle.BgColor, Color.WHITE));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One grid row per table entry.
        return _gridTable.size();
    }

}
