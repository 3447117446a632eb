/*
 * Holds one WaitFragment and shows or dismisses it through the given FragmentManager under the tag
 * "wait".
 */
package net.dalneza.cbe.android.form.util;

import android.app.FragmentManager;

public class WaitDialog {
    private FragmentManager _fm;
    private WaitFragment _waitDialog;

    public WaitDialog(FragmentManager fm) {
        this._fm = fm;
        _waitDialog = new WaitFragment();
    }

    public void show() {
        // Back presses and outside taps cannot close this form, so only close() removes it.
        _waitDialog.setCancelable(false);
        _waitDialog.show(_fm, "wait");
    }

    public void show(String title, boolean cancelable) {
        _waitDialog.setCancelable(cancelable);
        _waitDialog.show(_fm, "wait");
    }

    public void close() {
        _waitDialog.dismiss();
    }
}
