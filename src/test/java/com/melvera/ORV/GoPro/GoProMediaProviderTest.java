package com.melvera.ORV.GoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The gallery's provider: a refetch replaces its cache with the camera's listing (MP4 files are
 * videos, everything else images); without a camera the refetch fails and leaves the cache empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoProMediaProviderTest {

    private static List<String> names(ContentResolver resolver, boolean images, String camera, boolean refetch) {
        Cursor media = resolver.query(images ? GoProMediaProvider.Store.IMAGE_CONTENT_URI : GoProMediaProvider.Store.VIDEO_CONTENT_URI,
                new String[] { GoProMediaProvider.Store.FOLDER_NAME, GoProMediaProvider.Store.FILE_NAME }, null,
                new String[] { camera, String.valueOf(refetch) }, "_id ASC");
        if (media == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        while (media.moveToNext()) {
            names.add(media.getString(0) + "/" + media.getString(1));
        }
        media.close();
        return names;
    }

    @Test
    public void aRefetchReplacesTheCacheWithTheCamerasListing() throws Exception {
        Robolectric.setupContentProvider(GoProMediaProvider.class, "com.melvera.ORV.GoProMedia");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // the camera: the server stand-in, whose listing is its data folder's gp/gpMediaList
        HttpServer server = StandInServer.start(0, new File("stubs/server/data"));
        String camera = "127.0.0.1:" + server.getAddress().getPort();
        assertEquals("[100GOPRO/GOPR0002, 100GOPRO/GOPR0003]", String.valueOf(names(resolver, true, camera, true)));
        // no refetch: the cache answers, the camera has gone
        server.stop(0);
        assertEquals("[100GOPRO/GOPR0001]", String.valueOf(names(resolver, false, camera, false)));

        assertNull(names(resolver, true, camera, true));
        assertEquals(0, names(resolver, true, camera, false).size());
    }
}
