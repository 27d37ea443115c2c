package com.melvera.ORV.ResourceDownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The map bundle lists what the OTA server's map folder holds and this device lacks; the OTA
 * server is the one servers.xml names, here the server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = {"com.quanotra.AppUtils"})
public class MapBundleProviderTest {
    private static final String MAPS = "stubs/server/data/OTAServer/1/0908/Maps/3_10/";
    private HttpServer mServer;
    private String mBase;
    private File mDestination;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start(0, new File("stubs/server/data"));
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/OTAServer";

        // The setting that points the OTA server at this machine.
        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + RuntimeEnvironment.getApplication().getPackageName() + "/files");
        files.mkdirs();
        write(new File(files, "servers.xml"), "<servers>\n  <OTAServer>" + mBase + "/</OTAServer>\n</servers>\n");

        mDestination = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bundle");
        new File(mDestination, "maps").mkdirs();
        // the device has the map lists already, not the map
        for (String name : new String[] { "new_maps.mdc", "new_maps.md5" }) {
            Files.copy(new File(MAPS + name).toPath(), new File(mDestination, "maps/" + name).toPath());
        }
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private static void write(File file, String text) throws Exception {
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void listsOnlyMissingMapsAndTravelsWithItsList() throws Exception {
        MapBundleProvider provider = new MapBundleProvider(RuntimeEnvironment.getApplication(), mDestination);
        assertTrue(provider.checkForUpdates());

        List<BundleProvider.BundleFile> files = provider.getFileList();
        assertEquals(1, files.size());
        byte[] map = Files.readAllBytes(new File(MAPS + "base.map").toPath());
        assertEquals("base.map", files.get(0).getName());
        assertEquals(mBase + "/1/0908/Maps/3_10/base.map", files.get(0).getURL().toString());
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(map))), files.get(0).getMD5().toString());
        assertEquals(map.length, provider.getTotalLength());

        // The provider is handed to BundleDownloadActivity inside an Intent.
        Parcel parcel = Parcel.obtain();
        provider.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MapBundleProvider copy = MapBundleProvider.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(BundleProvider.DownloadType.MAPS, copy.getType());
        assertEquals(1, copy.getTotalFilesCount());
        assertEquals("base.map", copy.getFileList().get(0).getName());
    }
}
