/*
 * Parses a server-shaped exam JSON with UjianData.fromJson, writes it back with toJson and parses
 * that again. It then checks that numeric codes come back as their enum constants, that ServerTime
 * keeps its value, and that a DtEndTime that cannot be read as a date time ends up null.
 */
package net.dalneza.cbe.android.data.cbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The exam as the server sends it and as the exam screens hand it on (fromJson, then toJson). */
@RunWith(RobolectricTestRunner.class)
public class UjianDataTest {
    @Test
    public void examSurvivesTheRoundTripWithItsCodesAndDates() {
        String json = "{\"Info\":{\"IdUjianSerta\":7,\"UserType\":1,\"ServerTime\":\"2026-12-15T08:30:00\","
                + "\"DtEndTime\":\"bukan tanggal\",\"ViewKey\":true},\"LsSoalUjian\":[11,12],"
                + "\"DcSoalUjian\":{\"11\":{\"Jenis\":3,\"NJawaban\":5},\"12\":{\"Jenis\":9}},"
                + "\"DcJawaban\":{\"12\":{\"Jawaban\":[\"ok\"],\"TipeData\":1}}}";

        // Parsing twice tests both directions at once. A field that toJson writes in a form
        // fromJson cannot read would fail one of the asserts below.
        UjianData back = UjianData.fromJson(UjianData.fromJson(json).toJson());

        assertEquals(7, back.Info.IdUjianSerta);
        assertEquals(EUserLevel.Siswa, back.Info.UserType);
        assertEquals("2026-12-15 08:30:00", back.Info.ServerTime.toDateTimeString());
        assertNull(back.Info.DtEndTime);
        assertEquals(EJenisSoal.PilihanKompleks, back.DcSoalUjian.get(11).Jenis);
        assertEquals(EJenisSoal.PilihanGanda, back.DcSoalUjian.get(12).Jenis);
        assertEquals(ETipeDataJawaban.TabelTeks, back.DcJawaban.get(12).TipeData);
        assertEquals("ok", back.DcJawaban.get(12).Jawaban.get(0));
    }
}
