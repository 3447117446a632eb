/*
 * Per-cell style overrides for the data grid: colors as color strings, text size in sp, a font
 * style name, gravity for alignment, and image scaling. The adapter applies it only to cells
 * created with a style, where it wins over the column style. The setters each replace a group of
 * fields without touching the rest.
 */
package net.dalneza.cbe.android.library.datagrid;

import android.view.Gravity;

public class CellStyle {
    public String FgColor;
    public String BgColor;
    public int FontSize;
    public String FontStyle;
    public int TextAlign;
    public boolean ImageAutoFit;

    /**
     * Defaults are black text on white, 14 sp, left-aligned, auto-fit images.
     */
    public CellStyle(){
        FgColor = "#000000";
        BgColor = "#FFFFFF";
        FontSize = 14;
        FontStyle = "REGULER";
        TextAlign = Gravity.LEFT;
        ImageAutoFit = true;
    }

    public void setColor(String fgColor, String bgColor) {
        BgColor = bgColor;
        FgColor = fgColor;
    }

    public void setImageAutoFit(boolean value) {
        ImageAutoFit = value;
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
