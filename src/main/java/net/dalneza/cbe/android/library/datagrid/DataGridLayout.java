/*
 * Defines grid columns and turns them into Android views. Callers add columns through the add
 * overloads, which scale each requested width from a 1080-pixel reference screen to the real
 * display and store a DataGridView. createHeader then draws one colored TextView per column. Each
 * createLayout call builds one horizontal row whose cells are wrapped widgets in the same column
 * order. The real screen size is read in the constructor into static fields shared by every
 * instance, so scaling uses whatever display the most recent successful construction measured.
 */
package net.dalneza.cbe.android.library.datagrid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.cbe.android.util.ErrorHandler;

public class DataGridLayout {
    /**
     * Column definitions in the order they were added; this order fixes the header order and the
     * cell order of every row.
     */
    private List<DataGridView> _lsView;

    /**
     * Real display size in pixels, static so the static scaling helpers can read it; it starts at
     * the reference size, so until a constructor succeeds, scaling returns widths and heights
     * unchanged.
     */
    public static int ScreenWidth = 1080;
    public static int ScreenHeight = 2220;

    /**
     * Reference screen size that every width and height passed in is assumed to be designed for.
     */
    public static final int DefaultScreenWidth = 1080;
    public static final int DefaultScreenHeight = 2220;

    public DataGridLayout(Activity activity){
        _lsView = new ArrayList<>();

        // getRealMetrics reports the full display size including system bars; on any failure the
        // error is logged and the static sizes keep their previous values.
        try{
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);

            ScreenWidth = displayMetrics.widthPixels;
            ScreenHeight = displayMetrics.heightPixels;
        }catch (Exception ex){
            ErrorHandler.Log("DataGridLayout()", ex.getMessage(), ex);
        }
    }

    // Scales a width given for the default screen size to the actual screen
    private static int AdjustWidth(int width){
        if(ScreenWidth == DefaultScreenWidth)
            return width;

        // Multiplies before dividing so integer division loses less than one pixel; for example a
        // 300-pixel width on a 720-pixel-wide screen gives 720 * 300 / 1080 = 200.
        return (ScreenWidth * width / DefaultScreenWidth);
    }

    // Scales a height given for the default screen size to the actual screen
    private static int AdjustHeight(int height){
        if(ScreenHeight == DefaultScreenHeight)
            return height;

        // Same integer scaling as widths: the 90-pixel header on a 1280-pixel-high screen becomes
        // 1280 * 90 / 2220 = 51.
        return (ScreenHeight * height / DefaultScreenHeight);
    }

    /**
     * Builds a fresh row on each call, so an adapter can call it once per row view; every cell is
     * sized from the stored, already scaled column width. A column whose Type matches none of the
     * four branches gets no cell, and the returned RowView lists only the cells that were built.
     */
    public RowView createLayout(ViewGroup viewGroup){
        List<CellView> lsCellView = new ArrayList<>();

        LinearLayout linearLayoutRow = new LinearLayout(viewGroup.getContext());
        linearLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
        linearLayoutRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        for(int i=0; i<_lsView.size(); i++){
            CellView cellView = null;

            DataGridView dataGridView = _lsView.get(i);

            if(dataGridView.Type == DataGridViewType.TextView){
                cellView = createTextView(viewGroup.getContext(), dataGridView);
            }else if(dataGridView.Type == DataGridViewType.ImageView){
                cellView = createImageView(viewGroup.getContext(), dataGridView);
            }else if(dataGridView.Type == DataGridViewType.Button){
                cellView = createButton(viewGroup.getContext(), dataGridView);
            }else if(dataGridView.Type == DataGridViewType.EditText){
                cellView = createEditText(viewGroup.getContext(), dataGridView);
            }

            // The wrapper layout, not the inner widget, goes into the row, so the cell background
            // and width set on the wrapper apply.
            if(cellView != null){
                linearLayoutRow.addView(cellView.Layout);
                lsCellView.add(cellView);
            }
        }

        return new RowView(linearLayoutRow, lsCellView);
    }

    /**
     * GONE hides the header container and also removes the space it would take in the layout.
     */
    public void setNoHeader(android.widget.LinearLayout linearLayoutHeader) {
        linearLayoutHeader.setVisibility(View.GONE);
    }

    /**
     * Adds one header TextView per column to the given container, in column order; calling it
     * twice adds a second set. Both colors go through Color.parseColor, which throws
     * IllegalArgumentException on a string it cannot parse.
     */
    public void createHeader(android.widget.LinearLayout linearLayoutHeader
                            , String headerFgColor
                            , String headerBgColor) {

        // Header height is a fixed 90 reference pixels scaled to the screen; column widths need no
        // scaling here because the add methods already scaled them when the columns were stored.
        int height = AdjustHeight(90);

        for(int i=0; i< _lsView.size(); i++){
            DataGridView dataGridView = _lsView.get(i);

            TextView textView = new TextView(linearLayoutHeader.getContext());

            textView.setWidth(dataGridView.Width);
            textView.setHeight(height);
            textView.setText(dataGridView.Header);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTextColor(Color.parseColor(headerFgColor));
            textView.setBackgroundColor(Color.parseColor(headerBgColor));

            linearLayoutHeader.addView(textView);
        }

    }

    /**
     * Each cell factory wraps its widget in a vertical LinearLayout of the column width. That
     * wrapper carries the cell background, which is white for default-style columns and
     * ColumnStyle.BgColor otherwise.
     */
    private CellView createEditText(Context context, DataGridView dataGridView) {
        LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(dataGridView.Width, LinearLayout.LayoutParams.WRAP_CONTENT));

        linearLayout.setBackgroundColor(Color.parseColor(dataGridView.DefaultStyle ? "#FFFFFF" : dataGridView.ColumnStyle.BgColor));

        EditText editText = new EditText(context);
        editText.setMaxWidth(dataGridView.Width);
        editText.setLayoutParams(new LinearLayout.LayoutParams(dataGridView.Width, LinearLayout.LayoutParams.WRAP_CONTENT));

        linearLayout.addView(editText);

        return new CellView(linearLayout, editText, dataGridView.Width, dataGridView.DefaultStyle, dataGridView.ColumnStyle);
    }

    private CellView createButton(Context context, DataGridView dataGridView) {
        LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(dataGridView.Width, LinearLayout.LayoutParams.WRAP_CONTENT));

        linearLayout.setBackgroundColor(Color.parseColor(dataGridView.DefaultStyle ? "#FFFFFF" : dataGridView.ColumnStyle.BgColor));

        Button button = new Button(context);
        button.setMaxWidth(dataGridView.Width);
        button.setLayoutParams(new LinearLayout.LayoutParams(dataGridView.Width, LinearLayout.LayoutParams.WRAP_CONTENT));

        linearLayout.addView(button);

        return new CellView(linearLayout, button, dataGridView.Width, dataGridView.DefaultStyle, dataGridView.ColumnStyle);
    }

    private CellView createImageView(Context context, DataGridView dataGridView) {
        LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(dataGridView.Width, LinearLayout.LayoutParams.WRAP_CONTENT));

        linearLayout.setBackgroundColor(Color.parseColor(dataGridView.DefaultStyle ? "#FFFFFF" : dataGridView.ColumnStyle.BgColor));

        ImageView imageView = new ImageView(context);
        imageView.setMaxWidth(dataGridView.Width);
        // CENTER_INSIDE shrinks a larger image to fit the cell while keeping its aspect ratio, and
        // leaves a smaller one at its own size.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(dataGridView.Width, LinearLayout.LayoutParams.WRAP_CONTENT));

        linearLayout.addView(imageView);

        return new CellView(linearLayout, imageView, dataGridView.Width, dataGridView.DefaultStyle, dataGridView.ColumnStyle);
    }

    private CellView createTextView(Context context, DataGridView dataGridView) {
        LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(dataGridView.Width, LinearLayout.LayoutParams.WRAP_CONTENT));

        linearLayout.setBackgroundColor(Color.parseColor(dataGridView.DefaultStyle ? "#FFFFFF" : dataGridView.ColumnStyle.BgColor));

        TextView textView = new TextView(context);
        // A minimum width with multi-line mode lets long text wrap onto more lines, while the
        // wrap_content height lets the cell grow with it.
        textView.setMinWidth(dataGridView.Width);
        textView.setSingleLine(false);
        // The text color comes from ColumnStyle.FgColor even for default-style columns, which
        // works because the three-argument DataGridView constructor always creates a ColumnStyle.
        textView.setTextColor(Color.parseColor(dataGridView.ColumnStyle.FgColor));

        textView.setLayoutParams(new LinearLayout.LayoutParams(dataGridView.Width, LinearLayout.LayoutParams.WRAP_CONTENT));

        linearLayout.addView(textView);

        return new CellView(linearLayout, textView, dataGridView.Width, dataGridView.DefaultStyle, dataGridView.ColumnStyle);
    }

    /**
     * Style overloads pass the style to the four-argument DataGridView constructor, which marks
     * the column as not default style so its cells take the style's background.
     */
    public void addTextView(int width, String header, ColumnStyle style){
        DataGridView dataGridView = new DataGridView(DataGridViewType.TextView
                                                    , header
                                                    , AdjustWidth(width)
                                                    , style);
        _lsView.add(dataGridView);
    }

    /**
     * The two colors are stored in a new ColumnStyle for this column's cells; createHeader does
     * not read ColumnStyle and takes its own colors instead.
     */
    public void addTextView(int width, String header, String headerFgColor, String headerBgColor){

        ColumnStyle style = new ColumnStyle();
        style.setColor(headerFgColor, headerBgColor);

        DataGridView dataGridView = new DataGridView(DataGridViewType.TextView
                , header
                , AdjustWidth(width)
                , style);
        _lsView.add(dataGridView);
    }

    /**
     * Overloads without a style use the three-argument DataGridView constructor, which keeps the
     * default style and so a white cell background.
     */
    public void addTextView(int width, String header){
        DataGridView dataGridView = new DataGridView(DataGridViewType.TextView
                , header
                , AdjustWidth(width));
        _lsView.add(dataGridView);
    }

    public void addImageView(int width, String header, ColumnStyle style){
        DataGridView dataGridView = new DataGridView(DataGridViewType.ImageView
                , header
                ,AdjustWidth(width)
                , style);
        _lsView.add(dataGridView);
    }

    /**
     * Only ImageAutoFit is set on the new style, yet the column is still marked non-default, so
     * its background comes from whatever BgColor a new ColumnStyle holds.
     */
    public void addImageView(int width, String header, boolean imageAutoFit){
        ColumnStyle style = new ColumnStyle();
        style.ImageAutoFit = imageAutoFit;

        DataGridView dataGridView = new DataGridView(DataGridViewType.ImageView
                , header
                , AdjustWidth(width)
                , style);
        _lsView.add(dataGridView);
    }

    public void addImageView(int width, String header){
        DataGridView dataGridView = new DataGridView(DataGridViewType.ImageView
                , header
                , AdjustWidth(width));
        _lsView.add(dataGridView);
    }

    public void addButton(int width, String header, ColumnStyle style){
        DataGridView dataGridView = new DataGridView(DataGridViewType.Button
                , header
                , AdjustWidth(width)
                , style);
        _lsView.add(dataGridView);
    }

    /**
     * The Button and EditText color overloads fix the first color passed to setColor to white and
     * take only the second from the caller.
     */
    public void addButton(int width, String header, String bgColor){
        ColumnStyle style = new ColumnStyle();
        style.setColor("#FFFFFF", bgColor);

        DataGridView dataGridView = new DataGridView(DataGridViewType.Button
                , header
                , AdjustWidth(width)
                , style);
        _lsView.add(dataGridView);
    }

    public void addButton(int width, String header){
        DataGridView dataGridView = new DataGridView(DataGridViewType.Button
                , header
                , AdjustWidth(width));
        _lsView.add(dataGridView);
    }

    public void addEditText(int width, String header, ColumnStyle style){
        DataGridView dataGridView = new DataGridView(DataGridViewType.EditText
                , header
                , AdjustWidth(width)
                , style);
        _lsView.add(dataGridView);
    }

    public void addEditText(int width, String header, String bgColor){
        ColumnStyle style = new ColumnStyle();
        style.setColor("#FFFFFF", bgColor);

        DataGridView dataGridView = new DataGridView(DataGridViewType.EditText
                , header
                , AdjustWidth(width)
                , style);
        _lsView.add(dataGridView);
    }

    public void addEditText(int width, String header){
        DataGridView dataGridView = new DataGridView(DataGridViewType.EditText
                , header
                , AdjustWidth(width));
        _lsView.add(dataGridView);
    }

}
