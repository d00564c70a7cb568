/*
 * Drives MainActivity's finger list and capture screen under Robolectric with a simulated reader,
 * or with none. Each test checks the texts shown, the dialogs and toasts raised, and the rows the
 * Repository ends up with. A test resets the database, starts the activity on a reader model,
 * opens a finger with open, places a simulated finger with place, and then answers dialogs or
 * clicks buttons. The screen's answer to a placed finger comes from work that the main looper
 * alone does not run. So waitFor sleeps in real time while idling the looper until the expected
 * change shows.
 */
package com.zenvino.insyt.secugenfingerprint.fragments;

import static com.zenvino.insyt.secugenfingerprint.db.TestDatabase.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvino.insyt.secugenfingerprint.MainActivity;
import com.zenvino.insyt.secugenfingerprint.R;
import com.zenvino.insyt.secugenfingerprint.db.Repository;
import com.zenvino.insyt.secugenfingerprint.db.TestDatabase;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrint;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrintTemp;
import com.zenvino.insyt.secugenfingerprint.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import simulated.SimulatedReader;

/**
 * The capture screen's jobs, from MainActivity on the simulated reader.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureFragmentTest {
    /**
     * Kept so that tests can pause, resume and recreate the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SimulatedReader reader;
    private Repository repository;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        repository = new Repository(RuntimeEnvironment.getApplication());
    }

    /**
     * SimulatedReader.plugIn is evaluated as the argument, so the reader is attached before
     * buildActivity starts the activity.
     */
    private void start(SimulatedReader plugged) {
        reader = plugged;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // Taps a finger of the list; the screen sets the reader up two seconds after it resumes.
    private FingerPrintTemp open(int position) {
        ListView list = activity.findViewById(R.id.finger_list);
        // The item is read before the click; tests later check this same object, which the screen
        // fills in with capture data or clears.
        FingerPrintTemp finger = (FingerPrintTemp) list.getAdapter().getItem(position);
        shadowOf(list).performItemClick(position);
        // The first idle runs the fragment transaction the click posts, so the screen is resumed
        // before the two seconds are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // idleFor advances the paused looper's clock without real waiting, which runs the delayed
        // reader set-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return finger;
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of a 10 ms sleep, about five seconds in real time, before the
        // assertion below fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    // Places a finger on the reader and waits until the screen answers: a dialog, or a capture shown.
    private void place(int id, int dx, int pressure) {
        // Dialogs are compared by identity, so a dialog left over from an earlier step does not
        // count as the answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        reader.placeFinger(id, dx, 0, pressure);
        // The screen has answered once it shows a quality or raises a new dialog.
        waitFor(() -> text(R.id.quality).length() > 0 || ShadowAlertDialog.getLatestAlertDialog() != before);
        // The finger is lifted only after the answer, so it stays on the reader for the whole
        // capture.
        reader.liftFinger();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, because the click dismisses the dialog.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private boolean captureScreenShown() {
        // The capture screen lives in the container, so null there means the app went back to the
        // list.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container) != null;
    }

    private FingerPrintTemp savedFinger(int position) {
        return value(repository.getAllFingerPrintsTemps()).get(position);
    }

    @Test
    public void goodCaptureIsShownSavedAndAccepted() throws Exception {
        start(SimulatedReader.plugIn(SimulatedReader.FDU06));
        FingerPrintTemp finger = open(0);
        assertEquals("Right thumb", text(R.id.finger_name));
        assertEquals("Place your Right thumb on the reader", text(R.id.finger_instruction));
        assertEquals(R.drawable.finger_placeholder,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.finger_placeholder)).getDrawable()).getCreatedFromResId());

        // Finger 1, centred and at full pressure, gives the clearest print the simulated reader
        // makes.
        place(1, 0, 100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.accept).getVisibility());
        // The test expects a "Good" rating here with a quality of at least 80.
        assertTrue(Integer.parseInt(text(R.id.quality).replace("Quality: ", "")) >= 80);
        assertEquals("Good", text(R.id.rate));
        File image = FileManager.getFingerPrintImageFile(finger.getUuid() + ".jpg");
        // A JPEG file starts with the byte 0xFF, so a different first byte shows the saved image
        // is not plain JPEG; the next line decodes its decrypted copy.
        assertNotEquals((byte) 0xFF, Files.readAllBytes(image.toPath())[0]);
        assertNotNull(BitmapFactory.decodeFile(FileManager.decryptedImage(image).getPath()));

        click(R.id.accept);
        assertFalse(captureScreenShown());
        FingerPrintTemp saved = savedFinger(0);
        assertNotNull(saved.getData());
        assertEquals(1, saved.getSet());
        // The stored template is the capture's data in Base64 without line breaks.
        assertEquals(android.util.Base64.encodeToString(saved.getData(), android.util.Base64.NO_WRAP), saved.getTemplate());
    }

    @Test
    public void fingerEnrolledBeforeIsRefused() {
        start(SimulatedReader.plugIn(SimulatedReader.FDU08));
        open(0);
        place(1, 0, 100);
        click(R.id.accept);

        FingerPrintTemp index = open(1);
        // Finger 1 again, shifted 30 px, is still matched against the thumb captured in this
        // session, and the index finger is refused.
        place(1, 30, 100);
        assertEquals("This print is already enrolled as Right thumb.", answer(AlertDialog.BUTTON_POSITIVE));
        // After the dialog is confirmed, the screen asks for the finger again.
        assertEquals("Place your finger on the reader again", ShadowToast.getTextOfLatestToast());

        // A record stored earlier, under another uuid, that holds this finger.
        place(2, 0, 100);
        // Finger 2 has just been captured as the index finger, and its data is stored under
        // another uuid to act as an earlier enrolment.
        FingerPrint stored = new FingerPrint();
        stored.setUuid("stored");
        // A clone, so the stored record does not share its array with the object the screen keeps
        // changing.
        stored.setData(index.getData().clone());
        repository.insertFingerPrint(stored);
        click(R.id.try_again);
        // Finger 2 shifted the other way is matched against the stored record rather than a finger
        // of this session.
        place(2, -30, 100);
        assertEquals("This print is already enrolled as this finger.", answer(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void qualityBandsAskOrRefuse() {
        start(SimulatedReader.plugIn(SimulatedReader.FDU07));
        open(0);
        // Pressure 35 gives a quality in the middle band: the screen asks, and the positive answer
        // keeps the capture rated Poor.
        place(1, 0, 35);
        assertTrue(answer(AlertDialog.BUTTON_POSITIVE).startsWith("The print quality ("));
        // The capture is shown only after the answer, so the test waits for it again.
        waitFor(() -> text(R.id.quality).length() > 0);
        assertEquals("Poor", text(R.id.rate));

        click(R.id.try_again);
        place(1, 0, 35);
        // The negative answer discards the capture, clears the quality and asks for the finger
        // again.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", text(R.id.quality));
        assertEquals("Place your finger on the reader again", ShadowToast.getTextOfLatestToast());

        // At pressure 1 the print is faint enough to be refused outright, with only an OK button
        // and nothing kept.
        place(1, 0, 1);
        assertTrue(answer(AlertDialog.BUTTON_POSITIVE).endsWith("is too bad. Please try again."));
        assertEquals("", text(R.id.quality));
    }

    @Test
    public void tryAgainClearsTheCaptureAndWaitsForAFinger() {
        start(SimulatedReader.plugIn(SimulatedReader.FDU06));
        FingerPrintTemp finger = open(0);
        place(1, 0, 100);
        click(R.id.try_again);
        assertEquals("", text(R.id.quality));
        // Try again clears the data on the same object that open returned.
        assertNull(finger.getData());
        assertEquals("Place your finger on the reader again", ShadowToast.getTextOfLatestToast());
        // A different finger is accepted once the earlier capture has been cleared.
        place(3, 0, 100);
        assertNotNull(finger.getData());
    }

    @Test
    public void reopenedFingerShowsItsCaptureAndCanBeDeleted() {
        start(SimulatedReader.plugIn(SimulatedReader.FDU06));
        // A finger with no capture yet does not offer delete.
        open(1);
        assertFalse(deleteShown());
        activity.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();

        FingerPrintTemp finger = open(0);
        place(1, 0, 100);
        click(R.id.accept);
        // A stored print under the thumb's uuid, so that delete has a record to remove.
        FingerPrint stored = new FingerPrint();
        stored.setUuid(finger.getUuid());
        stored.setData(finger.getData());
        repository.insertFingerPrint(stored);

        // Reopening shows the saved capture's quality and rating without a new placement.
        open(0);
        assertTrue(text(R.id.quality).startsWith("Quality: "));
        assertEquals("Good", text(R.id.rate));
        // The decrypted capture, 260 pixels wide, not a placeholder.
        assertEquals(260, ((android.widget.ImageView) activity.findViewById(R.id.finger_placeholder)).getDrawable().getIntrinsicWidth());
        assertTrue(deleteShown());
        // Delete removes the stored print, and the two checks below show it also clears the
        // temporary row's data and set.
        shadowOf(activity).clickMenuItem(R.id.delete);
        assertEquals("Right thumb removed", ShadowToast.getTextOfLatestToast());
        assertTrue(value(repository.getAllFingerprints()).isEmpty());
        assertNull(savedFinger(0).getData());
        assertEquals(0, savedFinger(0).getSet());
    }

    private static long notifiers() {
        // Counts live threads with this name; the pause test uses it to see whether pausing and
        // resuming leaves extra threads running.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("SGAutoOnEventNotifier")).count();
    }

    @Test
    public void pauseLetsTheReaderGoAndAScreenMadeAgainKeepsItsFinger() {
        start(SimulatedReader.plugIn(SimulatedReader.FDU06));
        open(0);
        // Opening the finger claims the reader once, pausing releases it, and resuming claims it
        // again after the same two-second delay.
        assertEquals(1, reader.claimed());
        long watching = notifiers();
        controller.pause();
        assertEquals(0, reader.claimed());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, reader.claimed());
        // The count must return to its value before the pause, so the cycle leaves no extra
        // notifier thread behind.
        waitFor(() -> notifiers() == watching);

        // recreate makes a new activity object, so the field is replaced; the new screen shows the
        // same finger and still captures.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Right thumb", text(R.id.finger_name));
        place(1, 0, 100);
        assertEquals("Good", text(R.id.rate));
    }

    private boolean deleteShown() {
        // Reads the visibility of the delete item in the activity's options menu.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.delete).isVisible();
    }

    @Test
    public void skippedFingerKeepsItsReason() {
        start(SimulatedReader.plugIn(SimulatedReader.FDU06));
        open(0);
        shadowOf(activity).clickMenuItem(R.id.skip);
        // The first reason in the skip list is "Finger missing"; choosing it saves the skip with
        // the rejected placeholder and goes back.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(captureScreenShown());
        FingerPrintTemp skipped = savedFinger(0);
        assertTrue(skipped.isSkip());
        assertEquals("Finger missing", skipped.getSkip_reason());
        assertEquals(R.drawable.finger_rejected, skipped.getPlaceholder());

        open(1);
        shadowOf(activity).clickMenuItem(R.id.skip);
        // The third reason opens a dialog that asks for a typed reason.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog input = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView reason = input.findViewById(R.id.other_reason);
        // A reason of blanks only is refused: the dialog stays open and nothing is saved.
        reason.setText("  ");
        input.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(input.isShowing());
        assertFalse(savedFinger(1).isSkip());
        reason.setText("Bandaged");
        input.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bandaged", savedFinger(1).getSkip_reason());
        assertFalse(captureScreenShown());
    }

    @Test
    public void withoutAReaderTheScreenSaysSoAndGoesBack() {
        start(null);
        open(0);
        assertEquals("No fingerprint reader found. Plug in the reader and try again.", answer(AlertDialog.BUTTON_POSITIVE));
        assertFalse(captureScreenShown());
    }

    @Test
    public void withoutPermissionTheReaderIsNotOpened() {
        // The reader is plugged in with both flags false; the checks below show the app registers
        // for the USB permission broadcast and captures nothing.
        start(SimulatedReader.plugIn(SimulatedReader.FDU06, false, false));
        open(0);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.android.example.USB_PERMISSION")));
        reader.placeFinger(1, 0, 0, 100);
        // Thirty steps of 20 ms give 600 ms of looper time; waitFor is not used, since the
        // expected outcome is that nothing happens.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", text(R.id.quality));
    }
}
