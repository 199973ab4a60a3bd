/*
 * Tests the Gallery button. When pressed, it must read "Scanning", stop taking clicks and show an
 * AnimationDrawable background, then return to a clickable "Gallery" with no background. With no
 * photo, one main-looper run is enough for that reset, and no activity is started. With one photo,
 * the MediaStore provider, registered under the "media" authority, answers with PHOTO. The app
 * must then start a VIEW intent for PHOTO typed image/jpeg, or, when no viewer resolves, still
 * clear mGalleryIsOpening and mConn.
 */
package landavik.com.android.SpeedRadarCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GalleryTest extends Host {

    /**
     * The one content URI that every call to MediaStore reports, whatever file was asked about.
     */
    static final Uri PHOTO = Uri.parse("content://media/external/images/media/7");

    /** The device's media store, which answers a scan of a file with its content URI. */
    public static class MediaStore extends ContentProvider {

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, PHOTO);
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void withNoPhotoTheButtonIsResetAtOnce() throws Exception {
        // emptyPhotoFolder creates only the parent directories, so the photo folder itself may not
        // exist here.
        emptyPhotoFolder();
        SpeedRadarCam activity = startWithConsent();
        SpeedRadarCam.mButton2.performClick();
        assertEquals("Scanning", SpeedRadarCam.mButton2.getText().toString());
        assertFalse(SpeedRadarCam.mButton2.isClickable());
        assertTrue(SpeedRadarCam.mLayoutButton2.getBackground() instanceof AnimationDrawable);
        // No background scan has to finish, so a single idle is enough to restore the button.
        idle();
        assertEquals("Gallery", SpeedRadarCam.mButton2.getText().toString());
        assertTrue(SpeedRadarCam.mButton2.isClickable());
        assertNull(SpeedRadarCam.mLayoutButton2.getBackground());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Starts with one photo in the folder, presses Gallery and waits for the button back. */
    SpeedRadarCam openGalleryWithOnePhoto(boolean viewerInstalled) throws Exception {
        // The folder is created here, since emptyPhotoFolder leaves it out.
        File folder = emptyPhotoFolder();
        folder.mkdir();
        // The name has the same eight digits, underscore and six digits as the photos that the app
        // saves.
        new File(folder, "20260101_120000.jpg").createNewFile();
        // The "media" authority matches PHOTO's authority, so the app's call reaches MediaStore.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        SpeedRadarCam activity = startWithConsent();
        // With checkActivities(true), startActivity throws when no activity resolves the intent;
        // passing false stands for a viewer being present.
        shadowOf(activity.getApplication()).checkActivities(!viewerInstalled);
        SpeedRadarCam.mButton2.performClick();
        // Polls for up to five seconds, running the main looper between sleeps, because the button
        // comes back only once the scan completes.
        waitFor(() -> SpeedRadarCam.mButton2.isClickable());
        assertEquals("Gallery", SpeedRadarCam.mButton2.getText().toString());
        return activity;
    }

    @Test
    public void theScannedPhotoIsOpened() throws Exception {
        SpeedRadarCam activity = openGalleryWithOnePhoto(true);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PHOTO, view.getData());
        // Besides the URI, the intent carries the JPEG MIME type so that an image viewer is
        // chosen.
        assertEquals("image/jpeg", view.getType());
    }

    @Test
    public void withNoViewerTheButtonIsStillReset() throws Exception {
        SpeedRadarCam activity = openGalleryWithOnePhoto(false);
        // These fields are cleared even though startActivity failed, so a later press can open the
        // gallery again.
        assertFalse(SpeedRadarCam.mGalleryIsOpening);
        assertNull(SpeedRadarCam.mConn);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
