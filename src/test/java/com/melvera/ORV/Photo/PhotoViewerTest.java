/*
 * Opens PhotoViewerActivity under Robolectric on a 400x600 dp mdpi screen, with a PNG written to a
 * temporary folder, and reads back the bitmap its image view shows. A 4000x3000 photo must come
 * out as wide as the view and keep its 4:3 shape, while a 40x30 one keeps its size. Done finishes
 * the viewer, and after each test any engine manager is shut down and cleared.
 */
package com.melvera.ORV.Photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A waypoint's photo full screen, as the waypoint editor opens it: fitted to the screen, never enlarged. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, qualifiers = "w400dp-h600dp-mdpi")
public class PhotoViewerTest {
    /**
     * Holds the generated PNGs and is deleted after each test.
     */
    @Rule
    public final TemporaryFolder mStorage = new TemporaryFolder();

    @After
    public void tearDown() {
        // Shuts down only if an engine manager was made, then clears it so the next test starts
        // without one.
        if (EngineManager.isEngineManagerValid()) {
            EngineManager.getEngineManager().notifyShutdown();
            EngineManager.clearEngineManager();
        }
    }

    /**
     * Writes an all-black RGB PNG of the given size, named for example "4000x3000.png", and starts
     * the viewer with its path and the back title as extras. Idling the main looper lets queued
     * loading finish before the viewer is returned.
     */
    private PhotoViewerActivity open(int width, int height) throws Exception {
        File photo = mStorage.newFile(width + "x" + height + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class)
                .putExtra("waypoint_image_path", photo.getPath()).putExtra("photoviewer_back_title", "Waypoint");
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    /**
     * The casts need the image view to hold a BitmapDrawable; any other drawable throws
     * ClassCastException here.
     */
    private static Bitmap shown(PhotoViewerActivity viewer) {
        return ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.PhotoViewerImage)).getDrawable()).getBitmap();
    }

    @Test
    public void aLargePhotoIsShrunkToTheScreenKeepingItsShapeAndASmallOneKeepsItsSize() throws Exception {
        ((MainApplication) RuntimeEnvironment.getApplication()).setEngine(new Engine(1) {
        });
        // Both sides of this photo are larger than the screen, so it has to be scaled down.
        PhotoViewerActivity viewer = open(4000, 3000);
        ImageView image = viewer.findViewById(R.id.PhotoViewerImage);
        assertEquals(View.GONE, viewer.findViewById(R.id.PhotoViewerText).getVisibility());
        assertEquals(image.getWidth(), shown(viewer).getWidth());
        // The height must follow 3000/4000 of the view's width, with a delta of 1 for rounding; a
        // 400-pixel-wide view, for example, gives 300.
        assertEquals(image.getWidth() * 3 / 4, shown(viewer).getHeight(), 1);
        assertEquals("Waypoint", viewer.getBarManager().getTopBar().getBackButton().getText().toString());

        PhotoViewerActivity small = open(40, 30);
        assertEquals(40, shown(small).getWidth());
        assertEquals(30, shown(small).getHeight());
        // Done is found by its label anywhere in the window, and because it opens no other screen
        // the check is that the viewer is finishing.
        HostScript.withText(small.getWindow().getDecorView(), small.getString(R.string.ID_DONE)).performClick();
        assertTrue(small.isFinishing());
    }
}
