/*
 * Drives the exam screen under Robolectric against the local server. start logs in and opens an
 * exam, answer saves and waits for the next question, and tap moves to a question through the
 * strip. The clock helpers stop the screen's ServerTimeManager so a test can feed it server
 * seconds itself. Several helpers read private fields by reflection (_savingAnswer, _serverTime,
 * _ujianData) to watch the save flag, drive the clock or change the loaded answers. The tests
 * cover saving each kind of answer, the camera answer and its screen, state restore, running out
 * of time, and an unreachable server or an unreadable reply.
 */
package net.dalneza.cbe.android.form.ujian;

import static net.dalneza.cbe.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Range;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.data.cbe.UjianData;
import net.dalneza.cbe.android.data.common.EDate;
import net.dalneza.cbe.android.data.common.ServerTime;
import net.dalneza.cbe.android.data.protocol.AndroidState;
import net.dalneza.cbe.android.form.pilihujian.UjianKhususActivity;
import net.dalneza.cbe.android.form.pilihujian.UjianRemedialActivity;
import net.dalneza.cbe.android.form.util.CameraEzActivity;
import net.dalneza.cbe.android.include.AppPref;
import net.dalneza.cbe.android.manager.db.DbManager;
import net.dalneza.cbe.android.manager.db.IntentDataManager;
import net.dalneza.cbe.android.manager.servertime.ServerTimeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * S002 takes exam 101 (never finished here) and lets exam 102 and remedial 201 run out of time; G001
 * answers an essay of exam 101, which S002's answers expect unanswered.
 */
@RunWith(RobolectricTestRunner.class)
public class UjianActivityTest {
    /**
     * Exam titles as the picker lists them; start finds the grid row by title and builds the
     * confirm text from it.
     */
    static final String MTK = "Ulangan Matematika Bab 1", FISIKA = "Kuis Fisika Gerak";
    /**
     * Option labels clicked as answers: PG for question 1, then the complex and cause-effect
     * options for questions 2 and 3.
     */
    static final String PG = "B", KOMPLEKS = "A. Jika hanya (1), (2) dan (3) benar", SEBAB = "C. Jika pernyataan benar, alasan salah";

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** Login, tile Ujian Khusus, the subject at that spinner position, "Mulai Ujian", OK; waits for question 1. */
    static UjianActivity start(String user, String subject, String exam) throws Exception {
        click(login(user, "123"), R.id.lyMenuUjianKhusus);
        UjianKhususActivity pilih = next(UjianKhususActivity.class);
        choose(pilih, R.id.spUjianKhususPelajaran, subject);
        // The Button found in the exam's grid row starts that exam.
        find(gridRow(pilih, exam), Button.class).performClick();
        ok("Mulai ujian " + exam + "?");
        UjianActivity u = next(UjianActivity.class);
        // Both must hold: the first question is shown, and the server clock line has been filled
        // in.
        idleUntil("question", () -> shown(u) && text(u, R.id.tvWaktuServer).startsWith("Waktu: "));
        return u;
    }

    /** The question image shows and nothing is loading or saving. */
    static boolean shown(UjianActivity u) {
        return ((ImageView) u.findViewById(R.id.pvGambarSoal)).getDrawable() != null && text(u, R.id.tvStatusInfo).isEmpty();
    }

    static void idle() {
        // Runs the main-looper work that falls due within the next 50 ms of the paused looper's
        // clock, so posted UI updates are applied.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** Picks the answer, presses the button and waits for the reply (and the next question). */
    static void answer(UjianActivity u, String choice, String button) throws Exception {
        // A null choice means the answer is already in place, typed into the essay fields or
        // returned from the camera.
        if (choice != null) find(u, choice).performClick();
        find(u, button).performClick();
        // Waiting on both the cleared flag and a shown question means the question that follows
        // the reply has also loaded.
        idleUntil("saved", () -> !saving(u) && shown(u));
    }

    /** The screen shows nothing while it saves: its flag tells when the server's reply was handled. */
    static boolean saving(UjianActivity u) {
        try {
            // A renamed field shows up as an AssertionError instead of a false reading.
            java.lang.reflect.Field f = UjianActivity.class.getDeclaredField("_savingAnswer");
            f.setAccessible(true);
            return f.getBoolean(u);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Strip cell: its answer text and colour. */
    static String cell(UjianActivity u, int pos) {
        // idle comes first so the strip has laid out its holders; findViewHolderForAdapterPosition
        // returns null for a position that is not laid out.
        idle();
        RecyclerView rv = u.findViewById(R.id.rv_soal_list);
        TextView t = rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.tvJwbSoal);
        // The mask drops the alpha byte so the colour prints as six hex digits; for example,
        // 0xff87cefa under the letter B gives "B #87cefa".
        return t.getText() + String.format(" #%06x", ((ColorDrawable) t.getBackground()).getColor() & 0xffffff);
    }

    /** A finger tap on a strip cell. */
    static void tap(UjianActivity u, int pos) throws Exception {
        idle();
        RecyclerView rv = u.findViewById(R.id.rv_soal_list);
        View c = rv.findViewHolderForAdapterPosition(pos).itemView;
        // Aims at the cell's centre in the RecyclerView's own coordinates.
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and then an UP 50 ms later at the same point make a tap, which goes through the
        // RecyclerView's touch handling rather than performClick.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleUntil("question " + (pos + 1), () -> shown(u));
    }

    /** The exam's ticker; its thread waits on the real clock, so tests stop it and tick for it. */
    /** Server time from now, at second 1 of this minute. */
    static ServerTime serverNow() {
        EDate now = EDate.currentDateTime();
        // Starting at second 1 means the minute rolls over after 59 ticks.
        now.Second = 1;
        return new ServerTime(now);
    }

    /** Feeds the stopped clock one server second at a time until done holds. */
    static void tickUntil(ServerTimeManager m, ServerTime t, Condition done) {
        // There is no limit, so a condition that never holds keeps the loop running. Each pass
        // hands the manager the current time and then moves t on one second, so a caller that
        // reuses t carries on from where the last call stopped.
        while (!done.holds()) {
            m.onTick(t.toDate());
            t.tick();
        }
    }

    static ServerTimeManager clock(UjianActivity u) throws Exception {
        Field f = UjianActivity.class.getDeclaredField("_serverTime");
        f.setAccessible(true);
        ServerTimeManager m = (ServerTimeManager) f.get(u);
        // Once the manager is stopped, the screen's time moves only when tickUntil feeds it.
        m.stop();
        return m;
    }

    @Test
    public void examScreenShowsClockTimeLeftStripAndKeepsTheQuestion() throws Exception {
        UjianActivity u = start("S002", "Matematika", MTK);

        assertEquals("Ulangan Matematika Bab 1", text(u, R.id.tvUjianTitle));
        assertTrue(text(u, R.id.tvWaktuServer).matches("Waktu: \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Durasi: 60 menit", text(u, R.id.tvDurasi));
        assertTrue(text(u, R.id.tvSisaWaktu).matches("Sisa: \\d+ menit"));
        // Exam 101 has five questions, one strip cell each.
        assertEquals(5, ((RecyclerView) u.findViewById(R.id.rv_soal_list)).getAdapter().getItemCount());
        assertEquals("A B C D E", radios(u));
        // Question 1001 is already in the device's soal table for SCH01 as soon as the exam opens.
        assertTrue(DbManager.execScalarInt("SELECT COUNT(*) FROM soal WHERE dbid = 'SCH01' AND idsoal = 1001") > 0);
        // The background download fetches the others, one every 15 seconds.
        idleUntil("question 1002 downloaded",
                () -> DbManager.execScalarInt("SELECT COUNT(*) FROM soal WHERE dbid = 'SCH01' AND idsoal = 1002") > 0);
    }

    /** The essay text field labelled #n. */
    static EditText field(UjianActivity u, String label) {
        // The label's parent row holds the label first and the EditText second.
        return (EditText) ((ViewGroup) find(u, label).getParent()).getChildAt(1);
    }

    static String radios(UjianActivity u) {
        // The option buttons are child 1 of the answer area, and their texts are joined with
        // single spaces, as in "A B C D E".
        ViewGroup g = (ViewGroup) ((ViewGroup) u.findViewById(R.id.lyAnswerEntry)).getChildAt(1);
        String s = "";
        for (int i = 0; i < g.getChildCount(); i++) s += (i > 0 ? " " : "") + ((TextView) g.getChildAt(i)).getText();
        return s;
    }

    @Test
    public void eachKindIsAnsweredSavedOnTheServerAndTheNextUnansweredOpens() throws Exception {
        UjianActivity u = start("S002", "Matematika", MTK);

        find(u, "Simpan").performClick();
        // Saving with no option chosen is refused with this toast.
        assertEquals("Jawaban belum dipilih!", toast());
        answer(u, PG, "Simpan");
        // A saved answer shows its letter on #87cefa, while saving as Ragu-ragu gives #ffd700
        // instead.
        assertEquals("B #87cefa", cell(u, 0));
        answer(u, KOMPLEKS, "Simpan Ragu-ragu");
        assertEquals("A #ffd700", cell(u, 1));
        answer(u, SEBAB, "Simpan");
        field(u, "#1").setText("x = 4");
        field(u, "#2").setText("y = 1");
        // Both essay fields are filled before the save, and the strip then shows "{..}" in place
        // of a letter.
        answer(u, null, "Simpan");
        assertEquals("{..} #87cefa", cell(u, 3));

        // Opening the exam again reloads the saved answers, and every one, the Ragu-ragu answer
        // included, comes back in #87cefa.
        UjianActivity again = start("S002", "Matematika", MTK);
        assertEquals("B #87cefa", cell(again, 0));
        assertEquals("A #87cefa", cell(again, 1));
        assertEquals("C #87cefa", cell(again, 2));
        assertEquals("{..} #87cefa", cell(again, 3));
    }

    @Test
    public void tappingAStripCellOpensThatQuestion() throws Exception {
        UjianActivity u = start("S002", "Matematika", MTK);

        // Opens question 3 by touching its cell, not through the save flow.
        tap(u, 2);

        assertNotNull(find(u, SEBAB));
        // The tapped cell's layout gets the 0xffb70db4 background, and the cause-effect options
        // are on screen.
        assertEquals(0xffb70db4, ((ColorDrawable) ((RecyclerView) u.findViewById(R.id.rv_soal_list))
                .findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.lyLayoutSoal).getBackground()).getColor());
    }

    /** Camera permission and two cameras, as the camera screen opens the second; then the exam on its photo question. */
    static UjianActivity photoQuestion() throws Exception {
        // The camera screen needs both permissions granted before it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Both cameras get the same characteristics, with two frame-rate ranges on offer.
        shadowOf(cc).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(7, 30), new Range<>(15, 15)});
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", cc);
        shadowOf(cm).addCamera("1", cc);
        UjianActivity u = start("S002", "Matematika", MTK);
        // The photo question is the fifth one, at strip position 4.
        tap(u, 4);
        return u;
    }

    static View cameraButton(UjianActivity u) {
        // The camera button is the second child of the answer area's input row.
        return ((ViewGroup) ((ViewGroup) u.findViewById(R.id.lyAnswerEntry)).getChildAt(1)).getChildAt(1);
    }

    /** Dexter's classes lack stack map frames; instrumenting them lets Robolectric rebuild the frames. */
    @Test
    @Config(instrumentedPackages = "com.karumi.dexter")
    public void photoAnswerComesBackFromTheCameraAndACancelStillSavesState() throws Exception {
        UjianActivity u = photoQuestion();
        View camera = cameraButton(u);

        camera.performClick();
        CameraEzActivity cam = next(CameraEzActivity.class);
        // Closing finishes the camera screen; receiveResult then hands result code 0 with no data
        // to the exam screen.
        click(cam, R.id.btCloseCamera);
        assertTrue(cam.isFinishing());
        shadowOf(u).receiveResult(new Intent(u, CameraEzActivity.class), 0, null);
        Bundle state = new Bundle();
        // Even after the cancel, the exam screen's saved state carries an intentDataId.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(u, state);
        assertNotNull(state.getString("intentDataId"));

        camera.performClick();
        cam = next(CameraEzActivity.class);
        TextureView tv = cam.findViewById(R.id.textureView);
        // The surface callback is called by hand, at 640x480, so the camera screen goes on to its
        // preview.
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        click(cam, R.id.btTakePicture);
        click(cam, R.id.btOkPicture);
        // Robolectric's camera delivers no picture, so OK has nothing to return; hand one back as OK does.
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpg);
        // The JPEG bytes are stored through IntentDataManager, and only their id travels in the
        // intent, under "intentid", with result code 100.
        Intent result = new Intent().putExtra("intentid", IntentDataManager.save("UjianActivity", jpg.toByteArray()));
        cam.setResult(100, result);
        cam.finish();
        shadowOf(u).receiveResult(new Intent(u, CameraEzActivity.class), 100, result);
        // With the photo in place, the answer saves and the strip shows "{..}" for it.
        answer(u, null, "Simpan");

        assertEquals("{..} #87cefa", cell(u, 4));
    }

    @Test
    public void elapsedMinutesReachTheServerAndAtZeroTheExamEndsByItself() throws Exception {
        UjianActivity u = start("S002", "Fisika", FISIKA);
        assertEquals("Kuis Fisika Gerak", text(u, R.id.tvUjianTitle));
        // The Fisika exam offers four options.
        assertEquals("A B C D", radios(u));
        ServerTime t = serverNow();
        // Ticking until 28 minutes are left makes the screen report the elapsed minutes to the
        // server.
        tickUntil(clock(u), t, () -> text(u, R.id.tvSisaWaktu).equals("Sisa: 28 menit"));

        UjianActivity again = start("S002", "Fisika", FISIKA);
        // A fresh start of the same exam shows 28 at once, so the time left comes back from the
        // server.
        assertEquals("Sisa: 28 menit", text(again, R.id.tvSisaWaktu));
        // The same t keeps counting on the new screen's stopped clock until the time runs out and
        // the ended toast shows.
        tickUntil(clock(again), t, () -> toast().equals("UJIAN TELAH BERAKHIR!"));
        assertEquals("Sisa: 0 menit", text(again, R.id.tvSisaWaktu));
        // Running out of time opens the result screen without Selesai being pressed.
        HasilUjianActivity hasil = next(HasilUjianActivity.class);

        assertEquals("Kuis Fisika Gerak", text(hasil, R.id.tvJudulUjian));
        assertEquals("30", text(hasil, R.id.tvWaktuUjian));
        List<ImageView> iv = new ArrayList<>();
        HasilUjianActivityTest.images(hasil.findViewById(R.id.lyHasilUjianContainer), iv);
        // Position 1 is the first row's view button, and viewing the question is refused with a
        // toast.
        iv.get(1).performClick();
        idle();
        assertEquals("Soal dapat dilihat setelah 1 hari setelah tanggal ujian", toast());
    }

    @Test
    @Config(instrumentedPackages = "com.karumi.dexter")
    public void backFromTheCameraScreenClosesTheCamera() throws Exception {
        UjianActivity u = photoQuestion();
        cameraButton(u).performClick();
        // Built under its own controller from the intent the click started, so the test can drive
        // its lifecycle down to destroy.
        ActivityController<CameraEzActivity> c = Robolectric.buildActivity(CameraEzActivity.class, started(CameraEzActivity.class)).setup();
        ((TextureView) c.get().findViewById(R.id.textureView)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        CameraDevice[] device = new CameraDevice[1];
        // Waits until the private _cam object holds an open _cameraDevice; the one-element array
        // carries the device out of the lambda.
        idleUntil("the camera", () -> (device[0] = ReflectionHelpers.getField(ReflectionHelpers.getField(c.get(), "_cam"), "_cameraDevice")) != null);

        // Back, and then the rest of the lifecycle down to destroy.
        c.get().onBackPressed();
        c.pause().stop().destroy();

        // createCaptureRequest throws IllegalStateException on a closed CameraDevice, so this
        // proves the device was closed.
        assertThrows(IllegalStateException.class, () -> device[0].createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    @Test
    public void aRestoreWhileTheCameraIsOpenKeepsTheExam() throws Exception {
        UjianActivity u = photoQuestion();
        cameraButton(u).performClick();
        Bundle state = new Bundle();
        // The state is saved while the camera screen is up, as the platform does before it may
        // destroy the exam screen.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(u, state);

        // A new exam screen built from the same intent and that state has to come back with the
        // exam shown.
        UjianActivity restored = Robolectric.buildActivity(UjianActivity.class, u.getIntent()).setup(state).get();

        assertEquals(MTK, text(restored, R.id.tvUjianTitle));
        assertEquals("Durasi: 60 menit", text(restored, R.id.tvDurasi));
    }

    @Test
    public void anEssayStoredWithFewerEntriesThanFieldsIsSavedWhole() throws Exception {
        // G001 is used so the answers changed here leave S002's exam 101 alone.
        UjianActivity u = start("G001", "Matematika", MTK);
        Field f = UjianActivity.class.getDeclaredField("_ujianData");
        f.setAccessible(true);
        // The server holds one entry for this two-field question.
        ((UjianData) f.get(u)).DcJawaban.get(1004).Jawaban = new ArrayList<>(Collections.singletonList("x = 4"));
        // tap opens question 4, at strip position 3, after the change, so the question is shown
        // with its one stored entry.
        tap(u, 3);

        field(u, "#2").setText("y = 1");
        answer(u, null, "Simpan Ragu-ragu");

        // The saved list holds both entries: the stored one and the newly typed one.
        assertEquals("[x = 4, y = 1]", ((UjianData) f.get(u)).DcJawaban.get(1004).Jawaban.toString());
        assertEquals("{..} #ffd700", cell(u, 3));
    }

    @Test
    public void anUnreadableSaveReplyLetsTheNextAnswerBeSaved() throws Exception {
        UjianActivity u = start("S002", "Matematika", MTK);
        // The property is set to the SimpanJawaban state number, and the reply to that save is
        // then expected to be unreadable.
        System.setProperty("cbestub.broken", String.valueOf(AndroidState.SimpanJawaban));
        find(u, PG).performClick();
        find(u, "Simpan").performClick();

        // The save flag must clear after that reply, and the answer below then has to save
        // normally.
        idleUntil("the unreadable reply to free the screen", () -> !saving(u));
        answer(u, PG, "Simpan");
    }

    @Test
    public void selesaiStopsTheBackgroundDownloadEvenWhenFinishingFails() throws Exception {
        UjianActivity u = start("S002", "Matematika", MTK);
        // Counts the distinct questions on the device before finishing.
        int stored = DbManager.execScalarInt("SELECT COUNT(DISTINCT idsoal) FROM soal");
        AppPref.IpCbeServer = "127.0.0.2";
        click(u, R.id.btFinishUjian);
        ok("Ujian Selesai?");
        idleUntil("the failure", () -> !dialogText().isEmpty());
        AppPref.IpCbeServer = "127.0.0.1";

        // Three seconds of wall-clock time pass with the app running, and the count must not grow,
        // so the download stopped even though the finish failed.
        long end = System.currentTimeMillis() + 3000;
        idleUntil("3 s", () -> System.currentTimeMillis() > end);

        assertEquals(stored, DbManager.execScalarInt("SELECT COUNT(DISTINCT idsoal) FROM soal"));
    }

    @Test
    public void aFailedElapsedUpdateLeavesATimedOutExamEnded() throws Exception {
        // Remedial 201 is reached from the remedial menu, since start only opens the Ujian Khusus
        // picker.
        click(login("S002", "123"), R.id.lyMenuUjianRemedial);
        UjianRemedialActivity r = next(UjianRemedialActivity.class);
        find(gridRow(r, "Remedial Matematika Bab 1"), Button.class).performClick();
        ok("Mulai ujian Remedial Matematika Bab 1?");
        UjianActivity u = next(UjianActivity.class);
        idleUntil("question", () -> shown(u) && text(u, R.id.tvWaktuServer).startsWith("Waktu: "));
        ServerTimeManager m = clock(u);
        ServerTime t = serverNow();
        // Ticks until one minute is left, while the server can still be reached.
        tickUntil(m, t, () -> text(u, R.id.tvSisaWaktu).equals("Sisa: 1 menit"));

        // The last minute's elapsed update goes to the unreachable address as the time runs out.
        AppPref.IpCbeServer = "127.0.0.2";
        tickUntil(m, t, () -> toast().equals("UJIAN TELAH BERAKHIR!"));
        AppPref.IpCbeServer = "127.0.0.1";
        // The failure dialog for that update has to appear before the save attempt.
        idleUntil("the failed update", () -> !dialogText().isEmpty());
        find(u, PG).performClick();
        find(u, "Simpan").performClick();

        // The save attempt after the end leaves the screen out of its saving state, and the result
        // screen is still opened.
        assertFalse(saving(u));
        next(HasilUjianActivity.class);
    }
}
