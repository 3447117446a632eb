package net.dalneza.cbe.android.form.rekap;

import static net.dalneza.cbe.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.form.pilihujian.UjianRemedialActivity;
import net.dalneza.cbe.android.form.ujian.HasilUjianActivity;
import net.dalneza.cbe.android.form.ujian.UjianActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import cbestub.CbeServer;

/** Results recap online and offline, and the latest results, for S009's finished exams. */
@RunWith(RobolectricTestRunner.class)
public class RekapUjianActivityTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the app and server state that reset sets
        // up.
        reset();
    }

    @Test
    public void onlineRecapListsTheServersResultsAndOpensOne() throws Exception {
        // One finished sitting is made over HTTP before the login, so the online recap has a
        // server-side result to list for S009.
        finishTryOut(1);
        MenuActivity menu = login("S009", "123");
        click(menu, R.id.lyHasilUjianSiswa);
        RekapUjianActivity rekap = next(RekapUjianActivity.class);
        // The mode label reads ONLINE after a normal login; trim drops whitespace around the label
        // text.
        assertEquals("ONLINE", text(rekap, R.id.tvRekapUserMode).trim());
        choose(rekap, R.id.spRekapPelajaran, "Matematika");

        // Pressing the button starts the fetch, and idleUntil keeps running the app until a row
        // starting with the exam title appears.
        click(rekap, R.id.btRekapUjian);
        idleUntil("results", () -> findStart(rekap, "Try Out Matematika") != null);
        // The score cell holds the score and the status on two lines; a 0 that is still waiting is
        // drawn on a #F1C40F ColorDrawable background.
        TextView hasil = findStart(rekap, "0\nTunggu");
        assertEquals(Color.parseColor("#F1C40F"), ((ColorDrawable) hasil.getBackground()).getColor());
        // Clicking the row's title cell opens the detail screen for that sitting.
        findStart(rekap, "Try Out Matematika").performClick();
        HasilUjianActivity detail = next(HasilUjianActivity.class);
        assertEquals("Try Out Matematika", text(detail, R.id.tvJudulUjian));
    }

    @Test
    public void offlineRecapShowsTheResultsKeptOnTheDevice() throws Exception {
        // Nothing is posted over HTTP here: the result comes from an exam the student finishes in
        // the app, which keeps it on the device.
        MenuActivity menu = login("S009", "123");
        click(menu, R.id.lyMenuUjianRemedial);
        UjianRemedialActivity remed = next(UjianRemedialActivity.class);
        tap(remed, "Mulai Ujian");
        ok("Mulai ujian Remedial Matematika Bab 1?");
        UjianActivity ujian = next(UjianActivity.class);
        // Finishing is pressed only once the first question has loaded, which shows as an empty
        // status line.
        idleUntil("first question", () -> text(ujian, R.id.tvStatusInfo).isEmpty());
        click(ujian, R.id.btFinishUjian);
        ok("Ujian Selesai?");
        next(HasilUjianActivity.class);

        // A second login, offline from a fresh login form, so the recap has to read the results
        // stored on the device.
        click(loginForm(null, "S009", "123"), R.id.btLoginOffline);
        menu = next(MenuActivity.class);
        click(menu, R.id.lyHasilUjianSiswa);
        // The recap is rebuilt from the intent the menu click started, under its own controller,
        // so that recreate can turn the screen before anything is checked.
        ActivityController<RekapUjianActivity> turned = Robolectric.buildActivity(RekapUjianActivity.class, started(RekapUjianActivity.class)).setup();
        turned.recreate();
        RekapUjianActivity rekap = turned.get();
        assertEquals("OFFLINE", text(rekap, R.id.tvRekapUserMode).trim());
        // After the recreate the spinner still has Matematika selected.
        assertEquals("Matematika", ((Spinner) rekap.findViewById(R.id.spRekapPelajaran)).getSelectedItem().toString());
        click(rekap, R.id.btRekapUjian);
        // The unanswered remedial shows its score as 0.0 offline, whereas the online list shows 0.
        assertNotNull(findStart(rekap, "0.0"));
        findStart(rekap, "Remedial Matematika Bab 1").performClick();
        HasilUjianActivity detail = next(HasilUjianActivity.class);
        assertEquals("Remedial Matematika Bab 1", text(detail, R.id.tvJudulUjian));
    }

    @Test
    public void latestResultsPageTenAtATimeAndOpenOne() throws Exception {
        // Eleven sittings are one more than a page holds, so page 2 starts at row 11.
        finishTryOut(11);
        MenuActivity menu = login("S009", "123");
        click(menu, R.id.lyHasilUjianLast);
        RekapLastActivity last = next(RekapLastActivity.class);
        idleUntil("page 1", () -> findStart(last, "Hasil") != null);
        // The adapter holds only the current page, which is ten rows here.
        RecyclerView rows = find(last.findViewById(R.id.lyRekapLast), RecyclerView.class);
        assertEquals(10, rows.getAdapter().getItemCount());
        assertEquals("1", firstNo(last));
        // The header row is the parent of the Tanggal cell, so its columns are addressed by the
        // same indexes as the data rows.
        ViewGroup header = (ViewGroup) findStart(last, "Tanggal").getParent();
        assertEquals("Tanggal", cellText(header, 2));
        assertEquals("Ujian", cellText(header, 3));
        // Column 2 packs a yyyy-mm-dd date with its time, a line break, and then a whole number of
        // minutes.
        assertTrue(cellText(rows.getChildAt(0), 2).matches("\\d{4}-\\d\\d-\\d\\d [\\d:]+\n\\d+ menit"));
        // Column 3 gives the exam title over its subject.
        assertEquals("Try Out Matematika\nMatematika", cellText(rows.getChildAt(0), 3));

        // Next reloads the list; the wait watches the No cell of the first row, which reads 11 on
        // page 2 and 1 on page 1.
        click(last, R.id.tvRekapLastNext);
        idleUntil("page 2", () -> firstNo(last).equals("11"));
        click(last, R.id.tvRekapLastPrev);
        idleUntil("page 1 again", () -> firstNo(last).equals("1"));
        // The action-bar Up item finishes the screen rather than opening another one.
        shadowOf(last).clickMenuItem(android.R.id.home);
        assertTrue("Up goes back", last.isFinishing());
        // The finishing screen's rows are still in place, so a row click still opens the detail
        // screen.
        findStart(last, "Try Out Matematika").performClick();
        HasilUjianActivity detail = next(HasilUjianActivity.class);
        assertEquals("Try Out Matematika", text(detail, R.id.tvJudulUjian));
    }

    @Test
    public void latestResultsKeepTheirPageWhenTheScreenTurns() throws Exception {
        CbeServer.stop(); // a fresh stand-in: S009 has no results yet
        // reset follows the stop, so the login below runs against the new server.
        reset();
        click(login("S009", "123"), R.id.lyHasilUjianLast);
        // Built under its own controller from the intent the menu click started, so recreate can
        // be called on it.
        ActivityController<RekapLastActivity> turned = Robolectric.buildActivity(RekapLastActivity.class, started(RekapLastActivity.class)).setup();
        // With no sittings yet, the first page is announced by this toast.
        idleUntil("the empty first page", () -> toast().equals("Tidak ditemukan data ujian!"));
        // The sittings are made while the empty screen is still open; the recreate below is what
        // brings them onto it.
        finishTryOut(11);
        turned.recreate(); // asks for page 1 again
        idleUntil("page 1", () -> findStart(turned.get(), "Hasil") != null);

        click(turned.get(), R.id.tvRekapLastNext);
        idleUntil("page 2", () -> firstNo(turned.get()).equals("11"));
        // The check runs straight after the recreate with no idle, so the rebuilt screen has to
        // come back already showing page 2.
        turned.recreate();
        assertEquals("11", firstNo(turned.get()));
        click(turned.get(), R.id.tvRekapLastPrev);
        idleUntil("page 1 again", () -> firstNo(turned.get()).equals("1"));
    }

    /** Sittings of the try-out 301 (umum, may be taken again) that S009 starts and finishes by plain HTTP. */
    private static void finishTryOut(int n) throws Exception {
        // Connect carries the credentials in the Session field with empty Data; the Session string
        // it returns authorises every later post.
        String session = post(AndroidState.Connect, "{\"UserId\":\"S009\",\"UserPassword\":\"123\"}", "").get("Session").getAsString();
        for (int i = 0; i < n; i++) {
            // StartUjian returns the sitting as a JSON string in Data, and it is kept as a string
            // because FinishUjian is sent it back whole.
            String ujian = post(AndroidState.StartUjian, session, "{\"IdUjian\":301}").get("Data").getAsString();
            JsonObject finish = new JsonObject();
            // The sitting's IdUjianSerta sits under Info inside that string and is parsed out to
            // name the sitting being finished.
            finish.addProperty("IdUjianSerta", JsonParser.parseString(ujian).getAsJsonObject().getAsJsonObject("Info").get("IdUjianSerta").getAsInt());
            finish.addProperty("UjianData", ujian);
            // Status 1 counts as a successful finish; any other value fails the test at that
            // sitting.
            assertEquals("1", post(AndroidState.FinishUjian, session, finish.toString()).get("Status").getAsString());
        }
    }

    /**
     * Sends a form body with the state number, a fixed Status of 0, the session and the data,
     * URL-encoded as UTF-8, then parses the whole reply as one JSON object. A reply that is not an
     * object makes Gson throw, and an HTTP error makes getInputStream throw; either way the test
     * fails.
     */
    private static JsonObject post(int state, String session, String data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8104/").openConnection();
        // setDoOutput makes the connection a POST that carries the body.
        c.setDoOutput(true);
        c.getOutputStream().write(("State=" + state + "&Status=0&Session=" + URLEncoder.encode(session, "UTF-8")
                + "&Data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), "UTF-8")).getAsJsonObject();
    }

    /**
     * Reads the No column of the first laid-out row, which is the top row while the list is not
     * scrolled.
     */
    private static String firstNo(RekapLastActivity last) {
        return cellText(find(last.findViewById(R.id.lyRekapLast), RecyclerView.class).getChildAt(0), 0);
    }

    /**
     * Child i of a row is one cell, and its text comes from the TextView that find returns from
     * inside it.
     */
    private static String cellText(View row, int i) {
        return find(((ViewGroup) row).getChildAt(i), TextView.class).getText().toString();
    }
}
