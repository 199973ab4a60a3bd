/*
 * Drags the test and finish circles through onTouchEvent, with touch turning analysis-grid points
 * into screen points. One test checks that a circle follows a drag and stops following once the
 * finger is lifted. The other checks that a move near the right frame edge changes only y, and
 * that a down at screen point (10, 10) is reported as not handled.
 */
package landavik.com.android.SpeedRadarCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;

public class CirclesTest extends Host {

    SpeedRadarCam activity;

    @Before
    public void started() throws InterruptedException {
        activity = startWithConsent();
    }

    /** Touches the preview at the screen point of an analysis point (x, y). */
    boolean touch(int action, int x, int y) {
        // The preview starts right of mLayout01, and each analysis unit spans mLayout03 width /
        // mWidth pixels. The 0.2 offset keeps the point inside its cell rather than on the cell's
        // border.
        float screenX = SpeedRadarCam.mLayout01.getWidth()
                + (x + 0.2f) * SpeedRadarCam.mLayout03.getWidth() / SpeedRadarCam.mWidth;
        float screenY = (y + 0.2f) * SpeedRadarCam.mLayout03.getHeight() / SpeedRadarCam.mHeight;
        return activity.onTouchEvent(MotionEvent.obtain(0, 0, action, screenX, screenY, 0));
    }

    @Test
    public void draggingACircleMovesIt() {
        assertTrue(touch(MotionEvent.ACTION_DOWN, SpeedRadarCam.mTestCirclex, SpeedRadarCam.mTestCircley));
        touch(MotionEvent.ACTION_MOVE, 50, 80);
        touch(MotionEvent.ACTION_UP, 50, 80);
        assertEquals(50, SpeedRadarCam.mTestCirclex);
        assertEquals(80, SpeedRadarCam.mTestCircley);
        // A move after ACTION_UP no longer drags, so the circle stays at x = 50.
        touch(MotionEvent.ACTION_MOVE, 70, 70);
        assertEquals(50, SpeedRadarCam.mTestCirclex);
    }

    @Test
    public void aDragPastTheFrameEdgeLeavesTheCircleThere() {
        int x = SpeedRadarCam.mFinishCirclex;
        touch(MotionEvent.ACTION_DOWN, x, SpeedRadarCam.mFinishCircley);
        // Only the y of this move is taken: x stays where it was and y becomes 30.
        touch(MotionEvent.ACTION_MOVE, SpeedRadarCam.mWidth - 5, 30);
        assertEquals(x, SpeedRadarCam.mFinishCirclex);
        assertEquals(30, SpeedRadarCam.mFinishCircley);
        assertFalse(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }
}
