package com.melvera.ORV.ResourceDownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
 * server is the one servers.xml names, here a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = {"com.quanotra.AppUtils"})
public class MapBundleProviderTest {
    private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    private HttpServer mServer;
    private String mBase;
    private File mDestination;

    private static String contents(String key, String etag, long size) {
        return "<Contents><Key>" + key + "</Key><LastModified>2015-06-01T08:30:00.000Z</LastModified>"
                + "<ETag>" + etag + "</ETag><Size>" + size + "</Size><StorageClass>STANDARD</StorageClass></Contents>";
    }

    @Before
    public void setUp() throws Exception {
        final byte[] list = ("<ListBucketResult xmlns=\"" + NS + "\"><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>"
                + contents("1/0908/Maps/3_10/", "\"d41d8cd98f00b204e9800998ecf8427e\"", 0)
                + contents("1/0908/Maps/3_10/a.map", "\"900150983cd24fb0d6963f7d28e17f72\"", 3)
                + contents("1/0908/Maps/3_10/b.map", "\"e2fc714c4727ee9395f324cd2e7f331f\"", 4)
                + "</ListBucketResult>").getBytes("UTF-8");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();

        // The setting that points the OTA server at this machine.
        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + RuntimeEnvironment.getApplication().getPackageName() + "/files");
        files.mkdirs();
        write(new File(files, "servers.xml"), "<servers>\n  <OTAServer>" + mBase + "/</OTAServer>\n</servers>\n");

        mDestination = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bundle");
        new File(mDestination, "maps").mkdirs();
        write(new File(mDestination, "maps/a.map"), "abc");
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
        assertEquals("b.map", files.get(0).getName());
        assertEquals(mBase + "/1/0908/Maps/3_10/b.map", files.get(0).getURL().toString());
        assertEquals("e2fc714c4727ee9395f324cd2e7f331f", files.get(0).getMD5().toString());
        assertEquals(4L, provider.getTotalLength());

        // The provider is handed to BundleDownloadActivity inside an Intent.
        Parcel parcel = Parcel.obtain();
        provider.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MapBundleProvider copy = MapBundleProvider.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(BundleProvider.DownloadType.MAPS, copy.getType());
        assertEquals(1, copy.getTotalFilesCount());
        assertEquals("b.map", copy.getFileList().get(0).getName());
    }
}
