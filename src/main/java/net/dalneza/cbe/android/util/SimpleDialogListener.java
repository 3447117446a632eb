/*
 * Receives SimpleDialog's button clicks: onPositive for the first button, onNegative for the
 * second.
 */
package net.dalneza.cbe.android.util;

public interface SimpleDialogListener {
    public void onPositive();
    public void onNegative();
}
