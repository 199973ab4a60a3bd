/*
 * Tests the first start and the consent dialog. Without stored consent, the main screen shows its
 * default labels and the "Cookies and Device IDs" dialog comes up. Accepting stores
 * areCookiesAccepted in localPreferences, closes every shown dialog and leaves the ad view gone.
 * The negative button or cancelling finishes the activity. When consent was stored earlier, no
 * AlertDialog is shown.
 */
package landavik.com.android.SpeedRadarCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends Host {

    @Test
    public void firstStartShowsTheMainScreenAndTheConsentDialog() throws InterruptedException {
        start();
        assertEquals("Start", SpeedRadarCam.mButton1.getText().toString());
        assertEquals("Gallery", SpeedRadarCam.mButton2.getText().toString());
        assertEquals("meter", SpeedRadarCam.mTextView5.getText().toString());
        assertEquals("km/h", SpeedRadarCam.mTextView3.getText().toString());
        assertTrue(dialog().isShowing());
        assertEquals("Cookies and Device IDs", title(dialog()));
    }

    @Test
    public void acceptStoresTheConsentAndLoadsTheAds() throws InterruptedException {
        SpeedRadarCam activity = start();
        // Two dialogs are shown at start, and after accepting, none of them may still be showing.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The consent is stored under the same preferences file and key that startWithConsent
        // writes, so a later start skips the dialog.
        assertTrue(activity.getSharedPreferences("localPreferences", 0).getBoolean("areCookiesAccepted", false));
        assertEquals(View.GONE, activity.mAdView.getVisibility());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitFinishes() throws InterruptedException {
        SpeedRadarCam activity = start();
        // The negative button is the consent dialog's exit, and it finishes the activity.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheConsentFinishes() throws InterruptedException {
        SpeedRadarCam activity = start();
        // Cancelling without choosing counts as refusal; idle() runs the posted cancel before the
        // check.
        dialog().cancel();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStartWithTheConsentStoredShowsNoDialog() throws InterruptedException {
        SpeedRadarCam activity = startWithConsent();
        // No AlertDialog was built at all, while the latest plain Dialog exists but is not
        // showing.
        assertNull(dialog());
        assertEquals(View.GONE, activity.mAdView.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
