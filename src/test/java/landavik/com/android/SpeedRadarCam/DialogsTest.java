/*
 * Drives the Help and quit dialogs. Help must show formatted text, and its neutral button must
 * open the market page of the Pro package. The back key must raise a "Quit?" dialog where the
 * negative button keeps the app running, and both the positive button and cancelling the dialog
 * finish the activity.
 */
package landavik.com.android.SpeedRadarCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Before;
import org.junit.Test;

public class DialogsTest extends Host {

    SpeedRadarCam activity;

    @Before
    public void started() throws InterruptedException {
        activity = startWithConsent();
    }

    @Test
    public void helpShowsTheStyledTextAndBuyProOpensTheMarket() {
        SpeedRadarCam.mButton4.performClick();
        assertEquals("Help", title(dialog()));
        Spanned help = (Spanned) shadowOf(dialog()).getMessage();
        // At least one StyleSpan shows that the message is styled text, not a plain string.
        assertTrue(help.getSpans(0, help.length(), StyleSpan.class).length > 0);
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        // The intent that the neutral button started, captured by the shadow instead of being
        // delivered.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pname:landavik.com.android.SpeedRadarCamPro", market.getDataString());

        SpeedRadarCam.mButton4.performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeQuittingAndCancelKeepsTheAppRunning() {
        back(activity);
        assertEquals("Quit?", title(dialog()));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // The second back builds a new dialog, and dialog() returns the latest one, so press acts
        // on it.
        back(activity);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheQuitQuestionFinishes() {
        back(activity);
        // cancel() takes the cancel path, not a button. idle() runs the main looper so the cancel
        // handling has finished before the check.
        dialog().cancel();
        idle();
        assertTrue(activity.isFinishing());
    }
}
