package com.melvera.ORV.ResourceDownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.ResourceDownload.BundleDownloader.ProgressUpdateListener;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.Util.NetworkConnectivity.AllowedNetworks;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The bundle download job: the download screen has BundleDownloadService fetch the missing map
 * files from the OTA server (here the server stand-in on this machine), checks them against their MD5 and
 * closes with RESULT_OK once they are in place; a file that fails its check is not kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class BundleDownloadTest {
    private static final String MAP = "1/0908/Maps/3_10/base.map";
    private HttpServer mServer;
    private String mBase;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for any free port, so mBase must be built from the port actually
        // bound.
        mServer = StandInServer.start(0, new File("stubs/server/data"));
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/OTAServer/";

        // The setting that points the OTA server at this machine.
        File servers = new File(RuntimeEnvironment.getApplication().getFilesDir(), "servers.xml");
        OutputStream out = new FileOutputStream(servers);
        // The whole settings file is one OTAServer element holding mBase, which ends in a slash so
        // relative paths such as MAP can follow it directly.
        out.write(("<servers><OTAServer>" + mBase + "</OTAServer></servers>").getBytes("UTF-8"));
        out.close();
        ServerURLProvider.init(servers.getPath());
        // a device with storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block counts for the files directory, so a free-space query on the download
        // destination there sees 1000 available blocks and not an empty file system.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000, 1000, 1000);
        // Set only for the span of each test; tearDown clears it again so later tests in the same
        // JVM do not inherit it.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        mServer.stop(0);
        // Points the provider at none.xml, which this class never writes, so it is no longer
        // initialised from the servers.xml naming the server just stopped.
        ServerURLProvider.init(new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.xml").getPath());
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text equals the given string, or null when none does; contentEquals compares
     * characters, so styled text still matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a leaf view runs the loop zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts a download on the screen (any network) and lets it run until it ends or 10 s pass. */
    private static Activity download(File destination) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BundleDownloadActivity.class)
                .putExtra(BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER,
                        new MapBundleProvider(RuntimeEnvironment.getApplication(), destination))
                .putExtra(BundleDownloadActivity.INTENT_EXTRA_TITLE_ID, R.string.ID_STARTUP_MISSING_TITLE);
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs what those steps posted before the views are used.
        Activity screen = Robolectric.buildActivity(BundleDownloadActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox wifiOnly = (CheckBox) screen.findViewById(R.id.wifiOnlyCheckBox);
        wifiOnly.setChecked(false);
        // the bottom bar's action (the title reads the same)
        findText(screen.findViewById(R.id.bottomControlBar), screen.getString(R.string.ID_BUNDLE_START_DOWNLOAD)).performClick();
        // the choice of networks is locked while a download runs
        for (int i = 0; i < 100 && !screen.isFinishing() && !wifiOnly.isEnabled(); i++) {
            // Each pass sleeps 100 ms of real time for the download's own threads and then
            // advances the main looper's clock by 100 ms; the loop stops once the screen finishes
            // or the checkbox is enabled again, so at most 100 passes, about 10 s.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return screen;
    }

    @Test
    public void missingMapsAreDownloadedAndChecked() throws Exception {
        File destination = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bundle");
        File map = new File(destination, "maps/base.map");

        Activity screen = download(destination);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/OTAServer/" + MAP).toPath()), Files.readAllBytes(map.toPath()));

        // a download that does not match its MD5 (the server's file changed after its listing) is
        // dropped and the screen stays for another try
        HttpURLConnection put = (HttpURLConnection) new URL(mBase + MAP).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write("changed".getBytes("UTF-8"));
        // A 200 answer is asserted so the second download is known to run against the changed
        // file.
        assertEquals(200, put.getResponseCode());
        // A fresh destination, so the second run cannot find the map already present from the
        // first.
        File other = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other");
        screen = download(other);
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_FAILED_TEXT),
                ((TextView) screen.findViewById(R.id.titleTextView)).getText().toString());
        // The failed file must be gone from the destination, not just reported.
        assertFalse(new File(other, "maps/base.map").exists());
    }

    @Test
    public void aResourceBundleGoneFromTheCardIsNotReportedDone() throws Exception {
        // listed from the card, then the card's file is gone before it is copied
        final BundleProvider.BundleFile onCard = new BundleProvider.BundleFile("res.zip", 10,
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "card/resources/3/res.zip").getPath());
        // Overriding getFileList makes the provider list only onCard, whose path under
        // card/resources/3 is never created, so the copy finds no file.
        BundleProvider provider = new ResourceBundleProvider(RuntimeEnvironment.getApplication(),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "res")) {
            @Override
            public List<BundleProvider.BundleFile> getFileList() {
                return Arrays.asList(onCard);
            }
        };
        // A no-op listener: every call through the proxy returns null and does nothing.
        ProgressUpdateListener listener = (ProgressUpdateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProgressUpdateListener.class}, (proxy, method, args) -> null);
        BundleDownloader downloader = new BundleDownloader(provider, listener, AllowedNetworks.ANY_NETWORK,
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // doInBackground runs synchronously here and its Integer result is unboxed to compare with
        // the FAILED_VERIFICATION ordinal.
        assertEquals(BundleProvider.FailedType.FAILED_VERIFICATION.ordinal(), (int) downloader.doInBackground());
    }
}
