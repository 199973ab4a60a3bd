package landavik.com.android.SpeedRadarCam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the device's part that Robolectric leaves to the caller: it knows the app's sounds, reports
 * the preview surface, lets the voice engine report itself ready and hands camera frames on.
 * SpeedRadarCam keeps its state in static fields, which outlive a test, so each test starts from
 * the values they had when the class was first loaded and ends with the surface destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    /**
     * Holds the value each non-final static field of SpeedRadarCam had when Host was loaded.
     */
    private static final Map<Field, Object> FIRST = new HashMap<>();

    static {
        // Final statics are skipped: reflection cannot set them, and they never change.
        for (Field f : SpeedRadarCam.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                try {
                    FIRST.put(f, f.get(null));
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    ActivityController<SpeedRadarCam> controller;

    @Before
    public void resetStatics() throws IllegalAccessException {
        for (Map.Entry<Field, Object> e : FIRST.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        // The reset restores references, not contents, so the shared box list is emptied here.
        SpeedRadarCam.mBoxenListe.clear();
    }

    @After
    public void destroySurface() throws InterruptedException {
        // Read before surfaceDestroyed, so the joins wait for the threads that were actually
        // running.
        Thread[] threads = appThreads();
        // Null when the test never started the activity.
        if (controller != null) {
            controller.get().surfaceDestroyed(SpeedRadarCam.mSurface01Holder);
        }
        for (Thread t : threads) {
            // A thread field is null when that thread was never started.
            if (t != null) {
                // A thread still alive after two seconds is left running, and the next test starts
                // beside it.
                t.join(2000);
            }
        }
    }

    /** The analysis, overlay and ping-pong timer threads that the surface starts. */
    static Thread[] appThreads() {
        return new Thread[] {SpeedRadarCam.mAnalThread, SpeedRadarCam.mOverThread,
                SpeedRadarCam.mPingPongTimerThread};
    }

    /** Starts as below, with the consent to the ads given on an earlier start. */
    SpeedRadarCam startWithConsent() throws InterruptedException {
        // StartTest reads these same keys back after the consent is accepted.
        RuntimeEnvironment.getApplication().getSharedPreferences("localPreferences", 0).edit()
                .putBoolean("areCookiesAccepted", true).commit();
        return start();
    }

    /**
     * Starts the activity as Android does, reports its preview surface and the voice ready, and
     * waits for the first overlay image.
     */
    SpeedRadarCam start() throws InterruptedException {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Robolectric's MediaPlayer needs info for each data source or it rejects the source. Each
        // sound is given a 100 ms length and no preparation delay.
        for (int id : new int[] {R.raw.beep_a, R.raw.beep_b, R.raw.click}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        controller = Robolectric.buildActivity(SpeedRadarCam.class).create().start().resume().visible();
        // Robolectric creates no surface, so the callback is made by hand.
        controller.get().surfaceCreated(SpeedRadarCam.mSurface01Holder);
        // The shadow voice engine never calls onInit itself.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        // The first overlay image comes from the app's thread, so it is polled for.
        waitFor(() -> SpeedRadarCam.mImageOverlay01.getDrawable() != null);
        return controller.get();
    }

    /** The SpeedRadarCam folder on external storage, there and empty. */
    static File emptyPhotoFolder() {
        File folder = new File(SpeedRadarCam.SRC_DIRECTORY);
        // Only the parent is created; the folder itself is left to the app, and listFiles gives
        // null while it is absent.
        folder.getParentFile().mkdirs();
        File[] old = folder.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        return folder;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for the app's threads, running the main looper meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 5 ms give about five seconds. A condition still false after the last
        // idle() fails the assertion.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(5);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    /** A camera frame, dark but for bright squares around the given analysis points (x, y, ...). */
    static void preview(int... points) {
        // Analysis points are doubled into preview pixels, and each square spans side pixels each
        // way. Example: r = 5 and point (80, 30) fill x 150..169 and y 50..69. Points must lie at
        // least side/2 from the edges, or the loops index outside the frame.
        int w = SpeedRadarCam.mPreviewSizeWidth;
        int side = SpeedRadarCam.mTestCircler * 2;
        byte[] frame = new byte[w * SpeedRadarCam.mPreviewSizeHeight];
        for (int p = 0; p < points.length; p += 2) {
            for (int y = points[p + 1] * 2 - side; y < points[p + 1] * 2 + side; y++) {
                for (int x = points[p] * 2 - side; x < points[p] * 2 + side; x++) {
                    frame[y * w + x] = (byte) 255;
                }
            }
        }
        shadowOf(SpeedRadarCam.mCamera).invokePreviewCallback(frame);
    }

    static float shownSpeed() {
        return Float.parseFloat(SpeedRadarCam.mVelocityTextView.getText().toString());
    }

    /** The time between the two crossings, from the marks that the app recorded. */
    static float seconds() {
        // The absolute value makes the order of the two crossings irrelevant; milliseconds become
        // seconds.
        return Math.abs(SpeedRadarCam.mTimeMark2 - SpeedRadarCam.mTimeMark1) / 1000f;
    }

    static void back(SpeedRadarCam activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** An object crosses one circle, then, over 40 ms later, the other; waits for the speed. */
    static void cross(boolean fromTestCircle) throws InterruptedException {
        int[] test = {SpeedRadarCam.mTestCirclex, SpeedRadarCam.mTestCircley};
        int[] finish = {SpeedRadarCam.mFinishCirclex, SpeedRadarCam.mFinishCircley};
        preview(fromTestCircle ? test : finish);
        // mCirclePingPong is 1 after the test circle and 2 after the finish circle.
        waitFor(() -> SpeedRadarCam.mCirclePingPong == (fromTestCircle ? 1 : 2));
        // 60 ms keeps the second crossing over the 40 ms minimum that MeasureTest checks.
        Thread.sleep(60);
        preview(fromTestCircle ? finish : test);
        // The speed is complete once the voice has spoken it.
        waitFor(() -> spoken() != null);
    }
}
