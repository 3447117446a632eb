/*
 * A single Robolectric test used as a launcher. Without the login property it prints the launcher
 * screen, with no reset. With the property it resets the server and database, logs in, and prints
 * the screen of the main menu.
 */
package net.dalneza.cbe.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the app's host does it: launches the activity that the manifest names as
 * MAIN/LAUNCHER and prints what its screen shows. With -Dlogin=USER:PASSWORD it also logs in
 * online against the stand-in server and prints the main menu. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        String login = System.getProperty("login");
        if (login == null) {
            System.out.println(AppDriver.screen(AppDriver.launch()));
            return;
        }
        AppDriver.reset();
        // The limit of 2 keeps any colons in the password, so "s001:a:b" gives the password "a:b".
        String[] user = login.split(":", 2);
        System.out.println(AppDriver.screen(AppDriver.login(user[0], user[1])));
    }
}
