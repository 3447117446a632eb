/*
 * Pairs a list of strings with an ETipeDataJawaban. UjianData keys these by id in DcJawaban and
 * DcKunci.
 */
package net.dalneza.cbe.android.data.cbe;

import java.util.ArrayList;

public class JawabanInfo {
    public ArrayList<String> Jawaban = new ArrayList<String>();
    public ETipeDataJawaban TipeData;

    public JawabanInfo() {
    }

}
