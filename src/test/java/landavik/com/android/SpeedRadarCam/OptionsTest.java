/*
 * Opens the options with mButton3 and works through their pages: general, camera, sounds, the
 * fifth page's wake-lock checkbox, and units. Each page is shown by its tab button, and its
 * content sits as the first child of linearLayoutSub inside mLayout03. Every control must change
 * its SpeedRadarCam field at once. Closing the options must put mRela back and hide the ad view.
 * Settings must survive a full restart with the statics reset, so they are stored and read again
 * on start. The units test then measures a crossing and checks the speed in the chosen units.
 */
package landavik.com.android.SpeedRadarCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest extends Host {

    SpeedRadarCam activity;

    @Before
    public void openOptions() throws InterruptedException {
        activity = startWithConsent();
        SpeedRadarCam.mButton3.performClick();
    }

    /**
     * Searches mLayout03, which holds the options while they are open.
     */
    static View find(int id) {
        return SpeedRadarCam.mLayout03.findViewById(id);
    }

    /** Shows an options page and returns it. */
    static View page(int button) {
        find(button).performClick();
        // The page content is the first child of linearLayoutSub, which is filled anew each time a
        // tab is clicked.
        return ((ViewGroup) find(R.id.linearLayoutSub)).getChildAt(0);
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void eachPageChangesItsSettings() {
        assertTrue(SpeedRadarCam.mOptionsIsOpen);
        assertEquals(View.VISIBLE, activity.mAdView.getVisibility());
        // The general page shows on opening without any tab click.
        View general = ((ViewGroup) find(R.id.linearLayoutSub)).getChildAt(0);
        assertNotNull(general.findViewById(R.id.seekBar3));
        // The selected tab's layout gets a background; after the camera tab is clicked, it moves
        // from linearLayout1 to linearLayout2.
        assertNotNull(find(R.id.linearLayout1).getBackground());
        ((SeekBar) general.findViewById(R.id.seekBar1)).setProgress(45);
        ((SeekBar) general.findViewById(R.id.seekBar2)).setProgress(400);
        ((SeekBar) general.findViewById(R.id.seekBar3)).setProgress(3);
        // The values read back are offset from the seek-bar progress: 45 gives mSchwelle 50, 400
        // shows "500" and 3 gives a circle size of 5.
        assertEquals(50, SpeedRadarCam.mSchwelle);
        assertEquals("500", text(general, R.id.textView5));
        assertEquals(5, SpeedRadarCam.mCircleSize);

        View camera = page(R.id.button2);
        assertNull(find(R.id.linearLayout1).getBackground());
        assertNotNull(find(R.id.linearLayout2).getBackground());
        ((EditText) camera.findViewById(R.id.editText1)).setText("25");
        ((EditText) camera.findViewById(R.id.editText1)).setText("fast");
        ((EditText) camera.findViewById(R.id.editText2)).setText("300");
        // The unparsable "fast" leaves the minimum at 25, the last number entered.
        assertEquals(25f, SpeedRadarCam.mMinSpeedForPhoto, 0f);
        assertEquals(300f, SpeedRadarCam.mMaxSpeedForPhoto, 0f);
        ((SeekBar) camera.findViewById(R.id.seekBar1)).setProgress(1);
        // Progress 1 picks the 640x480 preview size, and after the restart below the width reads
        // 640.
        assertEquals("640x480", text(camera, R.id.textView4));

        View sounds = page(R.id.button3);
        for (int id : new int[] {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3}) {
            sounds.findViewById(id).performClick();
        }
        // All three checkboxes start checked, so one click each turns every sound off.
        assertFalse(SpeedRadarCam.mBeepSound || SpeedRadarCam.mTakePictureSound || SpeedRadarCam.mVoiceSound);

        page(R.id.button5).findViewById(R.id.checkBox1).performClick();
        // Unchecking this checkbox turns off the screen wake lock, which after the restart leaves
        // FLAG_KEEP_SCREEN_ON clear.
        assertFalse(SpeedRadarCam.mAcquireScreenWakeLock);

        SpeedRadarCam.mButton3.performClick();
        assertFalse(SpeedRadarCam.mOptionsIsOpen);
        // After closing, mRela is again the first child of mLayout03 and the ad view is gone.
        assertSame(SpeedRadarCam.mRela, SpeedRadarCam.mLayout03.getChildAt(0));
        assertEquals(View.GONE, activity.mAdView.getVisibility());
    }

    @Test
    public void backClosesTheOptionsAndTheNextStartReadsTheSettings() throws Exception {
        ((SeekBar) page(R.id.button1).findViewById(R.id.seekBar1)).setProgress(45);
        ((SeekBar) page(R.id.button2).findViewById(R.id.seekBar1)).setProgress(1);
        page(R.id.button5).findViewById(R.id.checkBox1).performClick();
        // With the options open, back closes them instead of raising the "Quit?" dialog, so no
        // dialog exists.
        back(activity);
        assertFalse(SpeedRadarCam.mOptionsIsOpen);
        assertNull(dialog());

        // This is the same teardown as between tests, with the activity destroyed too and the
        // statics back at their load-time values, so the checks below can only pass through
        // settings that were stored.
        destroySurface();
        controller.pause().stop().destroy();
        resetStatics();
        SpeedRadarCam next = start();
        assertEquals(50, SpeedRadarCam.mSchwelle);
        assertEquals(640, SpeedRadarCam.mPreviewSizeWidth);
        assertEquals(0, next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void unitsPageSetsTheUnitsAndTheSpeedFollows() throws Exception {
        View units = page(R.id.button4);
        // radioButton2 starts checked, matching the default "km/h" label.
        assertTrue(((CompoundButton) units.findViewById(R.id.radioButton2)).isChecked());
        units.findViewById(R.id.radioButton1).performClick();
        assertEquals("m/s", SpeedRadarCam.mTextView3.getText().toString());
        units.findViewById(R.id.radioButton3).performClick();
        // Buttons 1 to 3 exclude one another, as do buttons 4 and 5.
        assertFalse(((CompoundButton) units.findViewById(R.id.radioButton1)).isChecked());
        assertEquals("mph", SpeedRadarCam.mTextView3.getText().toString());
        units.findViewById(R.id.radioButton5).performClick();
        assertFalse(((CompoundButton) units.findViewById(R.id.radioButton4)).isChecked());
        assertEquals("feet", SpeedRadarCam.mTextView5.getText().toString());

        SpeedRadarCam.mButton3.performClick();
        SpeedRadarCam.mButton1.performClick();
        cross(true);
        // The distance of 10 feet is 10 / 3.28 m, and the speed in m/s is multiplied by 2.24 for
        // mph. For example, with 0.08 s: 3.049 / 0.08 = 38.1 m/s, which gives 85.4 mph.
        assertEquals(10 / 3.28f / seconds() * 2.24f, shownSpeed(), 0.01f);
    }
}
