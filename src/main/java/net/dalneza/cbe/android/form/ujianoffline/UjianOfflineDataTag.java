/*
 * Plain holder for an offline exam's ids, title and token, all as strings.
 */
package net.dalneza.cbe.android.form.ujianoffline;

public class UjianOfflineDataTag {
    public String IdUjian;
    public String IdUjianSerta;
    public String IdRemedUjian;
    public String Judul;
    public String UjianToken;
}
