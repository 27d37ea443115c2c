package com.melvera.ORV.Photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;
import com.melvera.ORV.Trip.HostScript;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Picking a photo from the device's pictures, as the new account's profile picture. */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SelectPhotoTest {
    @Rule
    public final TemporaryFolder mStorage = new TemporaryFolder();

    /** The device's media store (the platform's provider): its pictures on storage, newest first. */
    public static class DevicePictures extends ContentProvider {
        static File[] sPictures;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor pictures = new MatrixCursor(projection);
            for (int i = 0; i < sPictures.length; i++) {
                pictures.addRow(new Object[] { i + 1, sPictures[i].getPath(), 1000 - i });
            }
            return pictures;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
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

    /** A finger on a cell of the photo grid, once its thumbnail has come and made it tappable. */
    private static Runnable tapCell(Host host, int cell) {
        return () -> {
            for (int round = 0; round < 200; round++) {
                ViewGroup list = host.top().findViewById(android.R.id.list);
                View tile = list.getChildCount() > 0 ? ((ViewGroup) list.getChildAt(0)).getChildAt(cell) : null;
                if (tile != null && tile.hasOnClickListeners()) {
                    tile.performClick();
                    return;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            throw new AssertionError("no tappable cell " + cell);
        };
    }

    @Test
    public void theChosenPictureBecomesTheProfilePicture() throws Exception {
        File[] pictures = { mStorage.newFile("DSC_0002.png"), mStorage.newFile("DSC_0001.png") };
        for (File picture : pictures) {
            ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", picture);
        }
        DevicePictures.sPictures = pictures;
        Robolectric.setupContentProvider(DevicePictures.class, "media");
        Host host = new Host();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        host.run(new HostScript("tap Accept", "tap Settings", "tap Account profile", "tap New account", "tap ivProfile",
                tapCell(host, 0), tapCell(host, 1), (Runnable) () -> {
                    // one picture at a time: the second tap took the place of the first
                    PhotoListFragment grid = ((BaseORVActivity) host.top()).getRightFragment();
                    assertEquals(Collections.singleton(pictures[1].getPath()), grid.getSelectedList());
                }, "tap " + RuntimeEnvironment.getApplication().getString(R.string.ID_DIALOGBAR_BUTTON_OK_LABEL)), new PrintStream(screen, true, "UTF-8"));

        assertTrue(screen.toString("UTF-8").contains("-> " + SelectPhotoActivity.class.getName() + " (for result 12000)"));
        assertTrue(host.top() instanceof ORVTextItemsGroupListActivity);
        assertTrue(new File(host.top().getExternalFilesDir(null), "Profile.png").isFile());
    }
}
