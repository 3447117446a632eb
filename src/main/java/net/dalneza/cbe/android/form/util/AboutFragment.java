/*
 * Builds the content of an about dialog: onCreateView inflates the fragment layout without
 * attaching it to the container and labels two text views with the app version and build date read
 * from AppInfo, each behind a short Indonesian prefix.
 */
package net.dalneza.cbe.android.form.util;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.include.AppInfo;

public class AboutFragment extends DialogFragment {

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_about, container, false);

        TextView tv = v.findViewById(R.id.tvAboutVersion);
        tv.setText("Versi: " + AppInfo.Version);

        tv = v.findViewById(R.id.tvAboutBuildDate);
        tv.setText("Tanggal: " + AppInfo.BuildDate);

        return v;
    }

}
