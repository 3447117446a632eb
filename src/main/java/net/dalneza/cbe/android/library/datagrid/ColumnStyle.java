/*
 * Column-wide style the adapter uses when a cell has no style of its own; defaults are black on
 * white, 12 sp, no gravity, auto-fit images.
 */
package net.dalneza.cbe.android.library.datagrid;

import android.view.Gravity;

public class ColumnStyle {
    public String FgColor;
    public String BgColor;
    /**
     * Set by the adapter from the bound cell's background when ColumnColorFromCell is true, then
     * used to paint the cell's layout.
     */
    public String CellColor;
    public int FontSize;
    public String FontStyle;
    public int TextAlign;
    public boolean ImageAutoFit;

    /**
     * When true the wrapping layout takes the cell's background color instead of BgColor.
     */
    public boolean ColumnColorFromCell;

    public ColumnStyle() {
        FgColor = "#000000";
        BgColor = "#FFFFFF";
        FontSize = 12;
        FontStyle = "REGULER";
        TextAlign = Gravity.NO_GRAVITY;
        ImageAutoFit = true;

        ColumnColorFromCell = false;
    }

    public void setColor(String fgColor, String bgColor) {
        BgColor = bgColor;
        FgColor = fgColor;
    }

    public void setTextStyle(int fontSize, String fontStyle, int textAlign) {
        FontSize = fontSize;
        FontStyle = fontStyle;
        TextAlign = textAlign;
    }

    public void setStyle(int fontSize, String fontStyle, int textAlign, String fgColor, String bgColor) {
        BgColor = bgColor;
        FgColor = fgColor;
        FontSize = fontSize;
        FontStyle = fontStyle;
        TextAlign = textAlign;
    }
}
