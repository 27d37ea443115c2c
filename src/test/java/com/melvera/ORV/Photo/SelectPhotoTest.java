/*
 * Goes from Settings into the new account form, opens the photo picker from the profile image,
 * taps two grid cells, checks that only the second stays selected, and confirms with OK. The
 * output must then show that the picker was started for result, the settings list must be back on
 * top, and Profile.png must exist in the app's external files folder.
 */
package com.melvera.ORV.Photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;
import com.melvera.ORV.Trip.HostScript;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Picking a photo from the device's gallery, as the new account's profile picture. */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SelectPhotoTest {
    @Test
    public void theChosenPictureBecomesTheProfilePicture() throws Exception {
        Host host = new Host();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        host.run(new HostScript("tap Accept", "tap Settings", "tap Account profile", "tap New account", "tap ivProfile",
                HostScript.tapCell(host, 0, 0), HostScript.tapCell(host, 0, 1), (Runnable) () -> {
                    // one picture at a time: the second tap (the gallery's older photo) took the place of the first
                    PhotoListFragment grid = ((BaseORVActivity) host.top()).getRightFragment();
                    // Cell (0, 1) is expected to be Camera/IMG_0001.png under the public DCIM
                    // directory.
                    File older = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_0001.png");
                    // The selection must equal a singleton, so the first cell's pick was dropped;
                    // a grid that kept both would fail here.
                    assertEquals(Collections.singleton(older.getPath()), grid.getSelectedList());
                }, "tap " + RuntimeEnvironment.getApplication().getString(R.string.ID_DIALOGBAR_BUTTON_OK_LABEL)), new PrintStream(screen, true, "UTF-8"));

        // The picker's start is printed with its request code, 12000.
        assertTrue(screen.toString("UTF-8").contains("-> " + SelectPhotoActivity.class.getName() + " (for result 12000)"));
        assertTrue(host.top() instanceof ORVTextItemsGroupListActivity);
        // The chosen photo ends up as Profile.png at the root of the external files folder (a null
        // type gives the root).
        assertTrue(new File(host.top().getExternalFilesDir(null), "Profile.png").isFile());
    }
}
