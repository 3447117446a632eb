/*
 * Maps an integer value to a display color. A designated no-value gets its own color, and values
 * at or beyond either end of the range get that end's color. Values strictly between are blended
 * by linear interpolation of hue, saturation and value, using HSV copies of the end colors made
 * once in the constructor.
 */
package net.dalneza.cbe.android.util;

import android.graphics.Color;

public class ColorTransition {

    private int _minValue;
    private int _maxValue;
    private int _noValue;

    private int _baseMinColor;
    private int _baseMaxColor;
    private int _baseNoColor;

    private float[] _baseMinColorHsv;
    private float[] _baseMaxColorHsv;

    public ColorTransition(
            int minValue, int maxValue, int noValue,
            int argbMinColor, int argbMaxColor, int argbNoColor) {

        _minValue = minValue;
        _maxValue = maxValue;
        _noValue = noValue;

        _baseMinColor = argbMinColor;
        _baseMaxColor = argbMaxColor;
        _baseNoColor = argbNoColor;

        _baseMinColorHsv = RgbToHsv(argbMinColor);
        _baseMaxColorHsv = RgbToHsv(_baseMaxColor);
    }

    public ColorTransition(int minValue, int maxValue, int noValue) {
        _minValue = minValue;
        _maxValue = maxValue;
        _noValue = noValue;

        // Ganti kode dibawah ini sesuai kebutuhan
        _baseMinColor = Color.argb(255, 183, 13, 13);
        _baseMaxColor = Color.argb(255, 35, 166, 46);
        _baseNoColor = Color.argb(255, 198, 198, 198);

        _baseMinColorHsv = RgbToHsv(_baseMinColor);
        _baseMaxColorHsv = RgbToHsv(_baseMaxColor);
    }

    private static float[] RgbToHsv(int argbColor) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(argbColor), Color.green(argbColor), Color.blue(argbColor), hsv);
        return hsv;
    }

    /**
     * Clamps the value into the range, then interpolates linearly. With a range of 0 to 100, value
     * 25 and components 0 and 120, it returns 0 + 120 * 25 / 100 = 30.
     */
    private float Transition(int value, float minHsv, float maxHsv) {
        if (value < _minValue)
            value = _minValue;
        else if (value > _maxValue)
            value = _maxValue;

        // getColorCode only reaches this point with _minValue < value < _maxValue, so the divisor
        // is positive.
        return minHsv + (((maxHsv - minHsv) * (value - _minValue)) / (_maxValue - _minValue));
    }

    private float[] Transition3(int value) {
        float[] newHsv = new float[3];
        // Hue is interpolated along its numeric scale, not by the shorter way around the color
        // circle.
        newHsv[0] = Transition(value, _baseMinColorHsv[0], _baseMaxColorHsv[0]);
        newHsv[1] = Transition(value, _baseMinColorHsv[1], _baseMaxColorHsv[1]);
        newHsv[2] = Transition(value, _baseMinColorHsv[2], _baseMaxColorHsv[2]);
        return newHsv;
    }

    public int getColorCode(int value) {
        // Checked first, so the no-value color wins even when that value lies inside or beyond the
        // range.
        if (value == _noValue)
            return _baseNoColor;

        if (value <= _minValue)
            return _baseMinColor;

        if (value >= _maxValue)
            return _baseMaxColor;

        // HSVToColor returns a fully opaque color, so the alpha of custom colors is kept only at
        // the ends of the range.
        return Color.HSVToColor(Transition3(value));
    }

}
