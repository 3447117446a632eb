/*
 * Robolectric tests of the login screen, driven through AppDriver. They cover the launcher screen
 * and its menu, saving the server address, online and offline login, refused and unreadable
 * replies, the offline offer when the server can't be reached, remembering the user, and the
 * about, log and readme items. setUp resets the server and database before each test, so any test
 * that needs an earlier online login performs it itself.
 */
package net.dalneza.cbe.android;

import static net.dalneza.cbe.android.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.form.util.ViewLogActivity;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.include.Tag;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.util.FileLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void launcherOpensTheLoginScreenWithItsMenu() {
        LoginActivity login = launch();

        String screen = screen(login);
        // Each view is checked through its id line in screen, so it has to be visible and carry
        // its resource id.
        for (String view : new String[] {"etLogin", "etPassword", "cbSimpanInfo", "btLoginOnline", "btLoginOffline"})
            assertTrue(view + " in\n" + screen, screen.contains(view + ":"));
        Menu menu = ((Toolbar) login.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Pengaturan", menu.findItem(R.id.action_settings).getTitle().toString());
        assertTrue(menu.findItem(R.id.action_readme).isVisible());
    }

    @Test
    public void serverAddressFromPengaturanIsReadBackByTheNextStart() {
        // The spaces check that the dialog trims; nulling the static field then shows that the
        // next launch reads the saved value back rather than keeping it in memory.
        setServer(launch(), " 127.0.0.1 ");
        AppPref.IpCbeServer = null;

        launch();

        assertEquals("127.0.0.1", AppPref.IpCbeServer);
    }

    @Test
    public void onlineLoginOpensTheMenuWithTheUserAndOnlineBadge() throws Exception {
        // The id is typed in lower case and must show in upper case on the menu.
        MenuActivity menu = login("s001", "123");

        assertEquals("Budi Siswa", text(menu, R.id.tvUserName));
        assertEquals("S001", text(menu, R.id.tvUserId));
        assertEquals("ONLINE", text(menu, R.id.tvUserMode).trim());
        // The server sends no picture: the default one is stored, not an empty one.
        assertTrue(DbManager.execScalarBlob("SELECT userpict FROM userinfo WHERE userid = 'S001'").length > 0);
    }

    @Test
    public void loginWithoutAnAddressSendsTheUserToPengaturan() {
        // With no server given the form skips Pengaturan, and the login must stop at a dialog that
        // points there.
        LoginActivity login = loginForm(null, "S001", "123");

        click(login, R.id.btLoginOnline);

        assertTrue(dialogText(), dialogText().contains("Atur dahulu di menu Pengaturan!"));
    }

    @Test
    public void refusedLoginsLeaveTheFormUsable() throws Exception {
        LoginActivity login = loginForm("127.0.0.1", "S001", "999");

        click(login, R.id.btLoginOnline);

        // A wrong password must give the refusal toast and leave the button and field enabled for
        // another try.
        idleUntil("the server's refusal", () -> toast().equals("User atau password salah"));
        assertTrue(login.findViewById(R.id.btLoginOnline).isEnabled());
        assertTrue(login.findViewById(R.id.etPassword).isEnabled());

        // The property makes the server send a page the app can't read for the Connect step; the
        // wait expects the property to be cleared again and the button to be enabled once more.
        System.setProperty("cbestub.broken", String.valueOf(AndroidState.Connect));
        click(login, R.id.btLoginOnline);
        idleUntil("the form after a reply it can't read", () -> System.getProperty("cbestub.broken") == null
                && login.findViewById(R.id.btLoginOnline).isEnabled());

        // A blank user and an empty password must each get an error on their own field, with the
        // button still enabled.
        type(login, R.id.etLogin, " ");
        type(login, R.id.etPassword, "");
        click(login, R.id.btLoginOnline);

        assertEquals("Login belum ditentukan!", ((EditText) login.findViewById(R.id.etLogin)).getError().toString());
        assertEquals("Password belum ditentukan!", ((EditText) login.findViewById(R.id.etPassword)).getError().toString());
        assertTrue(login.findViewById(R.id.btLoginOnline).isEnabled());
    }

    @Test
    public void offlineLoginAfterAnOnlineLoginOpensAnOfflineMenu() throws Exception {
        // The online login leaves the user on the device for the offline check: the wrong PIN 12
        // gives a toast, and 123 opens the menu.
        login("S001", "123");
        LoginActivity login = loginForm(null, "s001", "12");

        click(login, R.id.btLoginOffline);

        assertEquals("User atau PIN tidak ditemukan!", toast());
        type(login, R.id.etPassword, "123");
        click(login, R.id.btLoginOffline);
        MenuActivity menu = next(MenuActivity.class);
        assertEquals("OFFLINE", text(menu, R.id.tvUserMode).trim());
        while (shadowOf(menu).getNextStartedActivity() != null) ; // the permission request
        // The queue was drained just before, so assertNull shows that no tile starts anything;
        // each online-only tile must answer with the OFFLINE toast instead.
        for (int tile : new int[] {R.id.lyMenuUjianKhusus, R.id.lyMenuUjianRemedial, R.id.lyMenuUjianUmum,
                R.id.lyJadwalUjian, R.id.lyHasilUjianLast, R.id.lyTestConn, R.id.lyMenuKirimUjianOffline}) {
            click(menu, tile);
            assertTrue(toast(), toast().contains("di mode OFFLINE. Login dahulu secara ONLINE"));
            assertNull(shadowOf(menu).getNextStartedActivity());
        }
    }

    @Test
    public void unreachableServerOffersOfflineLoginAndTheTroubleNotice() throws Exception {
        login("S001", "123");
        LoginActivity login = loginForm("127.0.0.2", "S001", "123");

        click(login, R.id.btLoginOnline);

        idleUntil("the offer of offline login", () -> dialogText().contains("Login secara OFFLINE?"));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The readme label shows after the failure; opening it must not lose the pending offer,
        // whose positive button still opens an offline menu.
        assertEquals(View.VISIBLE, login.findViewById(R.id.lbReadme).getVisibility());
        click(login, R.id.lbReadme);
        assertTrue(dialogText(), dialogText().contains("Server yang digunakan Sekolah"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("OFFLINE", text(next(MenuActivity.class), R.id.tvUserMode).trim());
    }

    @Test
    public void simpanInfoFillsTheUserOnTheNextStartAndKeepsNoPassword() throws Exception {
        LoginActivity login = loginForm("127.0.0.1", "s001", "123");
        // performClick ticks the checkbox before the login.
        login.findViewById(R.id.cbSimpanInfo).performClick();
        click(login, R.id.btLoginOnline);
        next(MenuActivity.class);

        login = launch();

        assertTrue(((CheckBox) login.findViewById(R.id.cbSimpanInfo)).isChecked());
        assertEquals("S001", text(login, R.id.etLogin));
        assertEquals("", text(login, R.id.etPassword));
        // Every stored value is searched, so the password must be kept under no key at all.
        assertFalse(login.getSharedPreferences(Tag.CBE_PREF, 0).getAll().containsValue("123"));
    }

    @Test
    public void aboutShowsVersionAndBuildDate() {
        // Checks the about dialog's version and build date lines against the values fixed in the
        // app.
        shadowOf(launch()).clickMenuItem(R.id.action_about);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialogText(), dialogText().contains("Versi: 15.0"));
        assertTrue(dialogText(), dialogText().contains("Tanggal: 03.JUN.2021"));
    }

    @Test
    public void logMenuShowsWhatFileLoggerWrote() throws Exception {
        // The permissions are granted before launch, so the app has them from its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = launch();
        FileLogger.logMessage("LoginTest", "catatan uji");

        // The log item must open ViewLogActivity, which has to show the message written just
        // before.
        shadowOf(login).clickMenuItem(R.id.action_log);

        String log = text(next(ViewLogActivity.class), R.id.tvViewLogContent);
        assertTrue(log, log.contains("LoginTest") && log.contains("catatan uji"));
    }

    @Test
    public void readmeItemOpensTheReadme() {
        shadowOf(launch()).clickMenuItem(R.id.action_readme);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialogText(), dialogText().contains("Terima kasih telah menggunakan DALNEZA Computer Based Exam"));
    }
}
