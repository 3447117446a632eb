/*
 * Carries two exam-related id strings as public fields, with no behavior of its own.
 */
package net.dalneza.cbe.android.form.util;

public class DetailSoalUjian {
    public String IdUjian;
    public String IdUjianSerta;
}
