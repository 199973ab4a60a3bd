package landavik.com.android.SpeedRadarCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * Starts SpeedRadarCam on Robolectric, the app's Android host here, prints what the screen shows
 * and saves a picture of the window as target/SpeedRadarCam.png. Run by the README's start command.
 */
public class StartSpeedRadarCam extends Host {

    @Test
    public void launch() throws Exception {
        // Started without stored consent, so the consent dialog is what gets printed.
        SpeedRadarCam activity = start();

        System.out.println("Dialog: " + title(dialog()));
        System.out.println("Buttons: " + SpeedRadarCam.mButton1.getText() + " | " + SpeedRadarCam.mButton2.getText()
                + " | " + SpeedRadarCam.mButton3.getText() + " | " + SpeedRadarCam.mButton4.getText());
        System.out.println("Distance unit: " + SpeedRadarCam.mTextView5.getText()
                + ", speed unit: " + SpeedRadarCam.mTextView3.getText());

        // The decor view covers the whole window, including any dialog host views it holds.
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory; FileOutputStream throws if target is
        // missing.
        File file = new File("target/SpeedRadarCam.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: " + file.getAbsolutePath());
    }
}
