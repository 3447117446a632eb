/*
 * Tests the clear-connection form reached from the login screen's menu, which asks CbeServer to
 * drop every session of a user. open() sets the server, opens the form and fills in user and
 * password. press() clicks a dialog button and idles the main looper, so the handler and what it
 * posts take effect before the next check.
 */
package net.dalneza.cbe.android.form.util;

import static net.dalneza.cbe.android.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import net.dalneza.cbe.android.LoginActivity;
import net.dalneza.cbe.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClearConnActivityTest {
    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void clearConnEndsTheUsersSessionsAndReturnsToLogin() throws Exception {
        // The earlier login leaves a session on the server, so the reply counts at least one, as
        // the regex's [1-9] requires.
        login("S001", "123");
        ClearConnActivity clear = open("S001", "123");

        click(clear, R.id.btClearConn);
        assertTrue(dialogText(), dialogText().contains("Hapus informasi login?"));
        press(AlertDialog.BUTTON_POSITIVE);

        // The server replies with its count of removed sessions followed by "koneksi dihapus", and
        // the form shows it in an information dialog.
        idleUntil("the server's message", () -> dialogText().matches("(?s).*INFORMASI.*[1-9][0-9]* koneksi dihapus.*"));
        // Closing the information dialog returns to login and finishes the form.
        press(AlertDialog.BUTTON_POSITIVE);
        next(LoginActivity.class);
        assertTrue(clear.isFinishing());
    }

    @Test
    public void cancelAndRefusalLeaveTheFormUsable() throws Exception {
        ClearConnActivity clear = open("S001", "123");

        click(clear, R.id.btClearConn);
        // The negative button cancels before any request, so the fields stay enabled and the
        // status line stays empty.
        press(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(clear.findViewById(R.id.etLogin).isEnabled());
        assertTrue(clear.findViewById(R.id.btClearConn).isEnabled());
        assertEquals("", text(clear, R.id.tvClearConnStatus));

        // With a wrong password the server answers Status -1 with its refusal message, which the
        // form shows in a dialog; the button must be enabled again afterwards.
        type(clear, R.id.etPassword, "999");
        click(clear, R.id.btClearConn);
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil("the refusal", () -> dialogText().contains("User atau password salah"));
        assertTrue(clear.findViewById(R.id.btClearConn).isEnabled());
    }

    /** Login menu: server 127.0.0.1, then the clear-connection form filled in. */
    private static ClearConnActivity open(String user, String password) throws Exception {
        LoginActivity login = launch();
        setServer(login, "127.0.0.1");
        shadowOf(login).clickMenuItem(R.id.action_clear_conn);
        ClearConnActivity clear = next(ClearConnActivity.class);
        type(clear, R.id.etLogin, user);
        type(clear, R.id.etPassword, password);
        return clear;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
