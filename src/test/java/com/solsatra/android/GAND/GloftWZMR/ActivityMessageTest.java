/*
 * Robolectric tests of ActivityMessage, the screen that shows the "warning_message" extra in an
 * AlertDialog: OK and Back each dismiss the dialog and finish the screen, other keys leave both
 * alone, a missing extra still shows an empty dialog, and pausing finishes the screen.
 */
package com.solsatra.android.GAND.GloftWZMR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityMessageTest {

    /**
     * setup() runs create, start and resume, so the dialog is already showing when the test looks.
     */
    private static ActivityController<ActivityMessage> show(Intent intent) {
        return Robolectric.buildActivity(ActivityMessage.class, intent).setup();
    }

    private static Intent withMessage(String message) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityMessage.class).putExtra("warning_message", message);
    }

    @Test
    public void showsTheMessageAndOkClosesTheScreen() {
        ActivityMessage screen = show(withMessage("Low storage")).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Low storage", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backClosesTheScreenAndOtherKeysDoNot() {
        ActivityMessage screen = show(withMessage("Low storage")).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // DialogKeyListener returns false for volume up, so the dialog keeps the key and stays
        // open.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(dialog.isShowing());
        assertFalse(screen.isFinishing());

        // onKey ignores the event's action, so this down event alone dismisses and finishes
        // through OkButtonListener.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void extrasWithoutAMessageShowAnEmptyOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMessage.class).putExtra("other", 1);
        show(intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        CharSequence message = shadowOf(dialog).getMessage();
        // A missing message may arrive as null or as empty text; either passes.
        assertTrue(message == null || message.length() == 0);
    }

    @Test
    public void leavingTheForegroundFinishesTheScreen() {
        ActivityController<ActivityMessage> controller = show(withMessage("Low storage"));
        // Pause alone must finish the screen; stop is never reached.
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }
}
