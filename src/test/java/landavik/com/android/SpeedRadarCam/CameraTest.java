/*
 * Checks how SpeedRadarCam copes with its camera. In the first test, a preview-size index of 99
 * stored before start must bring up an "Error" dialog, after which Start still toggles and the
 * activity keeps running. In the second, destroying the preview surface must end the three app
 * threads, release the camera and shut down the voice engine. Both tests start through
 * startWithConsent, so no consent dialog comes up first.
 */
package landavik.com.android.SpeedRadarCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

public class CameraTest extends Host {

    @Test
    public void aCameraFailureShowsTheErrorAndTheAppKeepsRunning() throws Exception {
        // Written under the key that SpeedRadarCam reads at start; the test expects camera setup
        // to fail with this index.
        RuntimeEnvironment.getApplication().getSharedPreferences(SpeedRadarCam.PREFS_NAME, 0).edit()
                .putInt("mPreviewsSupportedChoosenIndex", 99).commit();
        SpeedRadarCam activity = startWithConsent();
        assertEquals("Error", title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // After the error is dismissed, the Start button still switches to "Stop", so the UI has
        // survived the failed camera.
        SpeedRadarCam.mButton1.performClick();
        assertEquals("Stop", SpeedRadarCam.mButton1.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDestroyedSurfaceStopsTheThreadsTheCameraAndTheVoice() throws Exception {
        SpeedRadarCam activity = startWithConsent();
        // Taken before surfaceDestroyed, so the test joins and checks the very threads, camera and
        // voice that were live at that moment.
        Thread[] threads = appThreads();
        Camera camera = SpeedRadarCam.mCamera;
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        activity.surfaceDestroyed(SpeedRadarCam.mSurface01Holder);
        for (Thread t : threads) {
            // The join is bounded at two seconds, so a thread that never ends fails the assertion
            // instead of hanging the run.
            t.join(2000);
            assertFalse(t.isAlive());
        }
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(voice).isShutdown());
    }
}
