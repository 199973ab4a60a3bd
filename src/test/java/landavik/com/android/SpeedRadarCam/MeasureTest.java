/*
 * Measures speeds end to end while detection runs. cross lights one circle in a frame, waits until
 * mCirclePingPong records it, waits 60 ms and lights the other circle. The shown speed must then
 * equal 10 m over the time between mTimeMark1 and mTimeMark2, converted to km/h, and the voice
 * must say it. Other tests check that nothing is measured after Stop, that both circles lit in one
 * frame give no speed, and that a photo is saved only when the speed lies between
 * mMinSpeedForPhoto and mMaxSpeedForPhoto.
 */
package landavik.com.android.SpeedRadarCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class MeasureTest extends Host {

    @Before
    public void started() throws InterruptedException {
        startWithConsent();
    }

    @Test
    public void crossingTestThenFinishCircleGivesDistanceOverTime() throws Exception {
        SpeedRadarCam.mButton1.performClick();
        assertEquals("Stop", SpeedRadarCam.mButton1.getText().toString());
        cross(true);
        // The expected value assumes the default 10 m distance and km/h. For example, marks 0.08 s
        // apart give 125 m/s, and 125 × 3.6 = 450 km/h.
        assertEquals(10 / seconds() * 3.6f, shownSpeed(), 0.01f);
        // The voice says the speed cut to a whole number, for example "450" for 450.9.
        assertEquals(String.valueOf((int) shownSpeed()), spoken());
        assertTrue(SpeedRadarCam.mMpBeepA.isPlaying());
        assertTrue(SpeedRadarCam.mMpBeepB.isPlaying());
    }

    @Test
    public void crossingFinishThenTestCircleGivesTheSpeedToo() throws Exception {
        SpeedRadarCam.mButton1.performClick();
        cross(false);
        assertEquals(10 / seconds() * 3.6f, shownSpeed(), 0.01f);
    }

    @Test
    public void afterStopNoSpeedIsMeasured() throws Exception {
        SpeedRadarCam.mButton1.performClick();
        // A second click stops detection again, which the "Start" label confirms.
        SpeedRadarCam.mButton1.performClick();
        assertEquals("Start", SpeedRadarCam.mButton1.getText().toString());
        preview(SpeedRadarCam.mTestCirclex, SpeedRadarCam.mTestCircley);
        waitFor(() -> !SpeedRadarCam.mIsReadyToPaint);
        Thread.sleep(60);
        preview(SpeedRadarCam.mFinishCirclex, SpeedRadarCam.mFinishCircley);
        waitFor(() -> !SpeedRadarCam.mIsReadyToPaint);
        // The sleep gives a late measurement time to show up before the check that both marks
        // stayed 0 and the display still reads "0.0".
        Thread.sleep(100);
        assertEquals(0, SpeedRadarCam.mTimeMark1);
        assertEquals(0, SpeedRadarCam.mTimeMark2);
        assertEquals("0.0", SpeedRadarCam.mVelocityTextView.getText().toString());
    }

    @Test
    public void crossingsUnder40msApartGiveNoSpeed() throws Exception {
        SpeedRadarCam.mButton1.performClick();
        // Both circles are lit in the same frame, so the two crossings fall far less than 40 ms
        // apart.
        preview(SpeedRadarCam.mTestCirclex, SpeedRadarCam.mTestCircley,
                SpeedRadarCam.mFinishCirclex, SpeedRadarCam.mFinishCircley);
        waitFor(() -> SpeedRadarCam.mCirclePingPong == 2);
        // After 100 ms, mCirclePingPong is still 2, no speed string was built and nothing was
        // spoken.
        Thread.sleep(100);
        assertEquals(2, SpeedRadarCam.mCirclePingPong);
        assertNull(SpeedRadarCam.mVelocityString);
        assertNull(spoken());
    }

    @Test
    public void aSpeedWithinRangeSavesAPhotoNamedByDate() throws Exception {
        File folder = emptyPhotoFolder();
        // With 0 and Float.MAX_VALUE as the bounds, any measured speed falls inside the photo
        // range.
        SpeedRadarCam.mMinSpeedForPhoto = 0;
        SpeedRadarCam.mMaxSpeedForPhoto = Float.MAX_VALUE;
        SpeedRadarCam.mButton1.performClick();
        cross(true);
        String[] photos = folder.list();
        assertEquals(1, photos.length);
        assertTrue(photos[0], photos[0].matches("\\d{8}_\\d{6}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(new File(folder, photos[0]).toPath());
        // The saved JPEG decodes to the camera preview's width.
        assertEquals(SpeedRadarCam.mPreviewSizeWidth, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertTrue(SpeedRadarCam.mMpBeepClick.isPlaying());
    }

    @Test
    public void aSpeedOutsideRangeSavesNoPhoto() throws Exception {
        File folder = emptyPhotoFolder();
        // No speed can reach this minimum, so no photo may be taken.
        SpeedRadarCam.mMinSpeedForPhoto = Float.MAX_VALUE;
        SpeedRadarCam.mButton1.performClick();
        cross(true);
        // The folder may not exist at all, since nothing created it.
        assertFalse(folder.exists() && folder.list().length > 0);
        assertFalse(SpeedRadarCam.mMpBeepClick.isPlaying());
    }
}
