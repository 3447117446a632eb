/*
 * Holds one question-list row's display strings. Color must be parseable by Color.parseColor,
 * because the adapter uses it for the answer background.
 */
package net.dalneza.cbe.android.form.ujian;

public class SoalListItem {
    public String IdSoal;
    public String NoSoal;
    public String JwbSoal;
    public String Color;

    public SoalListItem(String idsoal, String nosoal, String jwbsoal, String warna)
    {
        this.IdSoal  = idsoal;
        this.NoSoal = nosoal;
        this.JwbSoal = jwbsoal;
        this.Color = warna;
    }
}
