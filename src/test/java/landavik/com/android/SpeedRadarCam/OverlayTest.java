/*
 * Reads pixels of the overlay bitmap that SpeedRadarCam draws. While measuring, the border pixel
 * (5, 0) must be green; the test circle is yellow and the finish circle magenta at their top
 * points; a blue pixel sits at mid-width on the test circle's row. After a measurement the border
 * turns blue, then green again. With motion traces on, one bright square must yield exactly one
 * Box, drawn in red.
 */
package landavik.com.android.SpeedRadarCam;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;

import org.junit.Before;
import org.junit.Test;

public class OverlayTest extends Host {

    @Before
    public void started() throws InterruptedException {
        startWithConsent();
    }

    /** The colour of a point of the overlay image, without its opacity. */
    static int rgb(int x, int y) {
        // The mask keeps the red, green and blue bytes and drops the alpha byte.
        return ((BitmapDrawable) SpeedRadarCam.mImageOverlay01.getDrawable()).getBitmap().getPixel(x, y) & 0xffffff;
    }

    @Test
    public void overlayShowsTheCirclesAndABorderBlueAfterAMeasurement() throws Exception {
        // The ping-pong delay is set to 1000 so that the blue border phase can be caught by
        // waitFor.
        SpeedRadarCam.mPingPongDelay = 1000;
        SpeedRadarCam.mButton1.performClick();
        waitFor(() -> rgb(5, 0) == 0x00ff00);
        int r = SpeedRadarCam.mTestCircler;
        assertEquals(0xffff00, rgb(SpeedRadarCam.mTestCirclex, SpeedRadarCam.mTestCircley - r));
        assertEquals(0xff00ff, rgb(SpeedRadarCam.mFinishCirclex, SpeedRadarCam.mFinishCircley - r));
        assertEquals(0x0000ff, rgb(SpeedRadarCam.mWidth / 2, SpeedRadarCam.mTestCircley));
        cross(true);
        waitFor(() -> rgb(5, 0) == 0x0000ff);
        waitFor(() -> rgb(5, 0) == 0x00ff00);
    }

    @Test
    public void motionTracesFindAndDrawTheMovingBoxes() throws Exception {
        SpeedRadarCam.mShowMotionTraces = true;
        preview(80, 30);
        waitFor(() -> rgb(91, 30) == 0xff0000);
        assertEquals(1, SpeedRadarCam.mBoxenListe.size());
        Box box = SpeedRadarCam.mBoxenListe.get(0);
        // The box origin is a flat frame index, x + y × mWidth, here the point (68, 18).
        assertEquals(68 + 18 * SpeedRadarCam.mWidth, box.ORIGINI);
        assertEquals(23, box.WIDTHR);
        assertEquals(23, box.HEIGHT);
        // The red outline runs from (68, 18) to x = 68 + 23 = 91, which is the pixel checked at
        // (91, 30).
        assertEquals(0xff0000, rgb(68, 18));
    }
}
