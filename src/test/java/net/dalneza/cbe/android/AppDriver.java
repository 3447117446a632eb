package net.dalneza.cbe.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.dalneza.cbe.android.form.menu.MenuActivity;
import net.dalneza.cbe.android.manager.db.DbManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cbestub.CbeServer;

/**
 * Drives the app as a user would, under Robolectric, against the stand-in server of stubs/ on
 * 127.0.0.1:8104. Robolectric keeps the app's static fields between tests, so reset() closes the
 * database that DbManager holds: each test starts on a new device.
 */
public final class AppDriver {
    public interface Condition { boolean holds(); }

    public static void reset() throws Exception {
        CbeServer.start("127.0.0.1", 8104);
        if (DbManager.getConnection() != null) DbManager.getConnection().close();
        Field conn = DbManager.class.getDeclaredField("_conn");
        conn.setAccessible(true);
        conn.set(null, null);
    }

    /** Runs the main looper until the condition holds; HTTP replies arrive from other threads. */
    public static void idleUntil(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the app to start an activity of that class, then starts it from the intent. */
    public static <T extends Activity> T next(final Class<T> cls) throws InterruptedException {
        final Intent[] started = new Intent[1];
        idleUntil(cls.getSimpleName(), new Condition() {
            public boolean holds() {
                Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (it != null && it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName()))
                    started[0] = it;
                return started[0] != null;
            }
        });
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    public static LoginActivity launch() {
        Intent it = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity", it);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, it).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** Login menu "Pengaturan": types the server's address and saves it. */
    public static void setServer(LoginActivity login, String address) {
        shadowOf(login).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the launcher to the main menu: server 127.0.0.1, then an online login. */
    public static MenuActivity login(String userId, String password) throws Exception {
        LoginActivity login = launch();
        setServer(login, "127.0.0.1");
        type(login, R.id.etLogin, userId);
        type(login, R.id.etPassword, password);
        click(login, R.id.btLoginOnline);
        return next(MenuActivity.class);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (!v.performClick()) fail("nothing happens on a click of " + name(v));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the dialog on top, or "" when none shows. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : screen(d.getWindow().getDecorView());
    }

    public static String toast() {
        String t = ShadowToast.getTextOfLatestToast();
        return t == null ? "" : t;
    }

    public static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /** What a screen shows: one line per visible view that has an id or a text. */
    public static String screen(Activity a) {
        return screen(a.getWindow().getDecorView());
    }

    public static String screen(View v) {
        StringBuilder sb = new StringBuilder();
        dump(v, sb);
        return sb.toString();
    }

    private static void dump(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (v.getId() > 0 || text.length() > 0)
            sb.append(name(v)).append(": ").append(text).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
    }

    private static String name(View v) {
        // Ids that the code sets itself have no resource name.
        return v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
    }
}
