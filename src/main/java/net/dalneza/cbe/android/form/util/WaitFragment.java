/*
 * A DialogFragment whose content is the fragment_wait layout. It writes debug log lines from
 * onCreate and onCreateView under tags prefixed "#CBE_WaitFragment_".
 */
package net.dalneza.cbe.android.form.util;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.dalneza.cbe.android.R;

public class WaitFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log("onCreate", "onCreate .. OK");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log("onCreateView", "onCreateView .. OK");
        // attachToRoot is false because the dialog attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_wait, container, false);
    }

    //-- log
    private void Log(String tag, String msg) {
        android.util.Log.d("#CBE_WaitFragment_" + tag, msg);
    }
}
