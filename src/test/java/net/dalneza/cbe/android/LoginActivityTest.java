package net.dalneza.cbe.android;

import static net.dalneza.cbe.android.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.Menu;

import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.include.AppPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        for (String view : new String[] {"etLogin", "etPassword", "cbSimpanInfo", "btLoginOnline", "btLoginOffline"})
            assertTrue(view + " in\n" + screen, screen.contains(view + ":"));
        Menu menu = ((Toolbar) login.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Pengaturan", menu.findItem(R.id.action_settings).getTitle().toString());
        assertTrue(menu.findItem(R.id.action_readme).isVisible());
    }

    @Test
    public void serverAddressFromPengaturanIsReadBackByTheNextStart() {
        setServer(launch(), " 127.0.0.1 ");
        AppPref.IpCbeServer = null;

        launch();

        assertEquals("127.0.0.1", AppPref.IpCbeServer);
    }

    @Test
    public void onlineLoginOpensTheMenuWithTheUserAndOnlineBadge() throws Exception {
        MenuActivity menu = login("s001", "123");

        assertEquals("Budi Siswa", text(menu, R.id.tvUserName));
        assertEquals("S001", text(menu, R.id.tvUserId));
        assertEquals("ONLINE", text(menu, R.id.tvUserMode).trim());
    }
}
