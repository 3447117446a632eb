/*
 * Shows a dialog with fixed Indonesian text. It explains that connection problems during exams
 * come from the school's own server, network or bandwidth, not from the app, and advises the user
 * to wait, check the CBE Server setting or contact the school administrator. onCreateView inflates
 * the layout, builds the text and puts it into one TextView.
 */
package net.dalneza.cbe.android.form.util;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dalneza.cbe.android.R;

public class InfoKendalaFragment extends DialogFragment {

    public InfoKendalaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_info_kendala, container, false);

        // Paragraphs are separated by blank lines, so each one ends with two newlines.
        String content = "";
        content += "Supaya dipahami, Server yang digunakan Sekolah bukanlah server Google, YouTube atau Facebook yang super canggih, " +
                "bandwidth unlimited dan mampu menangani user yang banyak sekaligus.\n\n";

        content += "Tentu semua pihak menginginkan ujian berjalan lancar tanpa satu kendala apapun. Hanya saja, biasanya karena keterbatasan " +
                "perangkat, kapasitas jaringan atau bandwidth yang dimiliki Sekolah, yang menjadi sebab terjadinya kendala.\n\n";

        content += "Kami sendiri selaku pengembang aplikasi DALNEZA CBE, hanya membuat aplikasinya saja. Sedangkan Server dan Jaringannya, " +
                "Sekolah sendiri yang menyediakan. Jadi bukan wewenang kami untuk memperbaikinya.\n\n";

        content += "Untuk saat ini, silahkan tunggu beberapa saat, mungkin server atau jaringan sekolah sedang sibuk. Periksa kembali " +
                "pengaturan CBE Server nya atau hubungi Administrator Sekolah untuk informasi selanjutnya.\n\n";

        content += "Terima Kasih\n\n";

        TextView tv = v.findViewById(R.id.tvInfoKendalaContent);
        tv.setText(content);
        // ScrollingMovementMethod lets the TextView scroll its own text when the text is taller
        // than the view.
        tv.setMovementMethod(new ScrollingMovementMethod());

        return v;
    }

}
