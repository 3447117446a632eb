/*
 * Shows a fixed notice in a dialog fragment. onCreateView inflates the fragment_readme layout,
 * builds the notice as one string and puts it into a TextView that can scroll its own text.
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

public class ReadmeFragment extends DialogFragment {
    /**
     * Fragments need a public no-argument constructor because the framework uses it to recreate
     * the fragment after a configuration change or process restart.
     */
    public ReadmeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_readme, container, false);

        /**
         * Readme
         */
        String readme = "";

        // A single CRLF pair ends a line and a double pair leaves a blank line, so the opening
        // sentence and the numbered list come out as separate paragraphs.
        readme  += "Terima kasih telah menggunakan DALNEZA Computer Based Exam. Beberapa hal yang perlu diperhatikan:\r\n\r\n";

        readme  += "1. Kami selaku pengembang, hanya membuat APLIKASI saja.\r\n";

        readme  += "2. SERVER dan JARINGAN yang digunakan, disediakan oleh SEKOLAH / LEMBAGA nya sendiri.\r\n";

        readme  += "3. Apabila ada KENDALA KONEKSI saat menggunakan aplikasi, sebaiknya ditanyakan ke pihak berwenang di sekolah / lembaga nya.\r\n";

        readme  += "4. Kendala koneksi seperti timeout, sulit untuk login, tidak bisa menampilkan soal, tidak bisa mengirimkan jawaban, atau lainnya.\r\n";

        readme  += "5. Aplikasi sudah kami uji coba dan selalu kami update supaya berjalan lancar dan tidak ada kesalahan.\r\n\r\n";

        readme  += "Silahkan kunjungi http://www.cbe-app.example untuk pertanyaan atau informasi lebih lanjut.";


        /**
         * Readme textview
         */
        TextView tvReadmeContent = (TextView)view.findViewById(R.id.tvReadmeContent);
        tvReadmeContent.setText(readme);
        // The TextView can then scroll its own content when the notice is taller than the view.
        tvReadmeContent.setMovementMethod(new ScrollingMovementMethod());


        return view;
    }
}
