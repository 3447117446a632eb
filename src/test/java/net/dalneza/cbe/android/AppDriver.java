/*
 * Static helpers for Robolectric tests that type, click, choose spinner items and answer dialogs
 * in the running app, then read back what its screens show. Actions that wait on HTTP replies go
 * through idleUntil, which keeps running the main looper and polling a Condition until it holds or
 * 30 seconds pass; actions that finish at once idle the looper a single time. Activities that the
 * app starts are taken from the application's started-activity queue by started and next. Views
 * are found by walking the view tree by class or by visible text, and screen renders a screen as
 * lines of text that tests search.
 */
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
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
    /**
     * A check that idleUntil polls; it may also store what it finds in a one-element array, as
     * started, tap and gridRow do.
     */
    public interface Condition { boolean holds(); }

    public static void reset() throws Exception {
        // Started before the database is reset, at the host that the tests type into Pengaturan.
        CbeServer.start("127.0.0.1", 8104);
        if (DbManager.getConnection() != null) DbManager.getConnection().close();
        // The private static field is set to null through reflection after the close, so the next
        // test does not find the previous test's connection object there.
        Field conn = DbManager.class.getDeclaredField("_conn");
        conn.setAccessible(true);
        conn.set(null, null);
    }

    /** Runs the main looper until the condition holds; HTTP replies arrive from other threads. */
    public static void idleUntil(String what, Condition condition) throws InterruptedException {
        // A 30-second deadline; the 20 ms sleep gives the HTTP threads time to post their replies
        // between looper runs.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // idle runs everything already posted to the main looper, so the condition sees the UI
            // after each reply has been handled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            Thread.sleep(20);
        }
        // fail throws an AssertionError that names what was awaited, which ends the test.
        fail("timed out waiting for " + what);
    }

    /** Waits for the app to start an activity of that class, then starts it from the intent. */
    public static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        // setup drives create, start, resume and visible, so the screen is ready for find and
        // text.
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    /** Waits for the app to start an activity of that class; returns the intent, without starting it. */
    public static Intent started(Class<?> cls) throws InterruptedException {
        Intent[] started = new Intent[1];
        idleUntil(cls.getSimpleName(), () -> {
            // getNextStartedActivity removes each intent from the queue, so intents of other
            // classes seen while polling are consumed and lost to later calls.
            Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (it != null && it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName()))
                started[0] = it;
            return started[0] != null;
        });
        return started[0];
    }

    public static LoginActivity launch() {
        Intent it = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails only when the manifest declares no launcher activity; the activity built is always
        // LoginActivity.
        assertNotNull("no launcher activity", it);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, it).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** Login menu "Pengaturan": types the server's address and saves it. */
    public static void setServer(LoginActivity login, String address) {
        // clickMenuItem calls the options item as if it were selected, and idle lets the dialog
        // show.
        shadowOf(login).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // Expects an AlertDialog with a single EditText, as IPDialogFragment builds it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(address);
        // The positive button runs the save; idle then processes it and any toast it raises.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the launcher to the main menu: server 127.0.0.1, then an online login. */
    public static MenuActivity login(String userId, String password) throws Exception {
        // A refused login gives no MenuActivity, so it ends in idleUntil's timeout rather than in
        // an assertion about the form.
        click(loginForm("127.0.0.1", userId, password), R.id.btLoginOnline);
        return next(MenuActivity.class);
    }

    /** Launches the app; sets the server address (when given), then types user and password. */
    public static LoginActivity loginForm(String server, String userId, String password) {
        LoginActivity login = launch();
        if (server != null) setServer(login, server);
        type(login, R.id.etLogin, userId);
        type(login, R.id.etPassword, password);
        return login;
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // performClick returns false when the view has no click listener, and the failure names
        // the view.
        if (!v.performClick()) fail("nothing happens on a click of " + name(v));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a visible view that shows this text and clicks it. */
    public static void tap(Activity a, String text) throws InterruptedException {
        View[] v = new View[1];
        // The lambda keeps the view it found, so the click goes to the view seen at the moment the
        // condition held.
        idleUntil(text, () -> (v[0] = find(a, text)) != null);
        v[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of a spinner, once it is filled, as a user's touch would. */
    public static void choose(Activity a, int id, String text) throws InterruptedException {
        Spinner s = a.findViewById(id);
        idleUntil(text, () -> {
            // The spinner may be filled later, so its items are searched on every poll;
            // onUserInteraction is called before the selection, as a touch would cause.
            for (int i = 0; i < s.getCount(); i++)
                if (s.getItemAtPosition(i).toString().equals(text)) {
                    a.onUserInteraction();
                    s.setSelection(i);
                    return true;
                }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog that shows this text and presses its positive button. */
    public static void ok(String text) throws InterruptedException {
        // Once the text shows, the latest dialog is assumed to be an AlertDialog whose positive
        // button is pressed.
        idleUntil(text, () -> dialogText().contains(text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The grid (RecyclerView) row that shows this text, once the list has come; scrolls the grid to it. */
    public static View gridRow(Activity a, String text) throws InterruptedException {
        View[] row = new View[1];
        int[] at = {0};
        idleUntil("row " + text, () -> {
            // Only rows that are currently laid out are children of the RecyclerView; if several
            // match, the last one is kept.
            RecyclerView rv = find(a.getWindow().getDecorView(), RecyclerView.class);
            if (rv == null) return false;
            for (int i = 0; i < rv.getChildCount(); i++)
                if (screen(rv.getChildAt(i)).contains(text)) row[0] = rv.getChildAt(i);
            // When no row matches, each poll scrolls to the next adapter position, wrapping by
            // itemCount; with 5 items it visits 0, 1, 2, 3, 4, 0 and so on.
            if (row[0] == null) rv.scrollToPosition(at[0]++ % rv.getAdapter().getItemCount());
            return row[0] != null;
        });
        return row[0];
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the dialog on top, or "" when none shows. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // isShowing rules out a latest dialog that has already been dismissed, so a closed dialog
        // reads as "".
        return d == null || !d.isShowing() ? "" : screen(d.getWindow().getDecorView());
    }

    public static String toast() {
        String t = ShadowToast.getTextOfLatestToast();
        // With no toast yet the result is "", so callers can use contains and equals without a
        // null check.
        return t == null ? "" : t;
    }

    /** Waits for the toast that shows the text page the stand-in sent instead of the reply (cbestub.broken). */
    public static void unreadable() throws InterruptedException {
        // Only part of the toast has to match, so any wording around the page text is accepted.
        idleUntil("the unreadable reply", () -> toast().contains("502 Bad Gateway"));
    }

    public static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first in child order, and it includes invisible views, unlike the text search
        // below.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /** The first visible view of the screen that shows exactly this text (trimmed), or null. */
    public static View find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text, false);
    }

    /** The first visible text view of the screen whose text (trimmed) starts with this, or null. */
    public static TextView findStart(Activity a, String start) {
        return (TextView) find(a.getWindow().getDecorView(), start, true);
    }

    private static View find(View v, String text, boolean start) {
        // An invisible or gone view hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Text is trimmed, so a label " OK " matches "OK"; buttons are TextViews, so they match by
        // their label.
        String s = v instanceof TextView ? ((TextView) v).getText().toString().trim() : null;
        if (s != null && (start ? s.startsWith(text) : s.equals(text))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, start);
                if (f != null) return f;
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
        // Views with neither an id nor text, such as plain layout containers, give no line, but
        // their children are still dumped; each line reads like "etLogin: S001".
        if (v.getId() > 0 || text.length() > 0)
            sb.append(name(v)).append(": ").append(text).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
    }

    /**
     * App resource ids carry the package byte 0x7f in their top eight bits; ids from
     * View.generateViewId or from the framework fall back to the class name, for which no entry
     * name of the app exists.
     */
    private static String name(View v) {
        // Ids that the code sets itself have no resource name.
        return v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
    }
}
