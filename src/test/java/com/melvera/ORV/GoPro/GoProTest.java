package com.melvera.ORV.GoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.Host;
import com.melvera.ORV.Photo.HeroPhotoViewerActivity;
import com.melvera.ORV.Photo.HeroVideoPlayerActivity;
import com.melvera.ORV.Photo.SelectPhotoActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;
import com.melvera.ORV.Trip.HostScript;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera jobs, reached from Settings on a paired camera's Wi-Fi: its live preview, and its
 * gallery (GoProMediaProvider over the camera's listing) with the photo viewer and video player.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class, qualifiers = "h2000dp")
public class GoProTest {
    private final ByteArrayOutputStream mLog = new ByteArrayOutputStream();
    private HttpServer mCamera;

    @After
    public void tearDown() {
        mCamera.stop(0);
    }

    /**
     * The camera's web server, on the Wi-Fi gateway (this machine) at the port the app uses: the
     * server stand-in, its log kept; it comes once the app has started, as the camera's network.
     */
    private Runnable startCamera() {
        return () -> {
            PrintStream err = System.err;
            try {
                System.setErr(new PrintStream(mLog, true, "UTF-8"));
                mCamera = StandInServer.start(8080, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new AssertionError(e);
            } finally {
                System.setErr(err);
            }
        };
    }

    /**
     * The camera was paired earlier: Settings keeps its network's name and password, the device the
     * network it joined then; the device's Wi-Fi has it in range.
     */
    static void pairedCamera() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NETWORK_CONNECTION", "Camera")
                .putString("NETWORK_CONNECTION_PASS", "hero1234").putInt(GoProUtils.TAG_GO_PRO, 1).commit();
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Camera\"";
        saved.preSharedKey = "\"hero1234\"";
        app.getSystemService(WifiManager.class).addNetwork(saved);
    }

    @Test
    public void previewAndGalleryOfTheCameraFromSettings() throws Exception {
        pairedCamera();
        Context app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        host.run(new HostScript("tap Accept", startCamera(), "tap Settings", "tap Connect your camera", "tap Camera preview", "show",
                (Runnable) () -> {
                    assertTrue(host.top() instanceof ORVGoProPreviewActivity);
                    assertTrue(host.top().findViewById(R.id.stream).isShown());
                    // the device's player plays the camera's live stream
                    MediaPlayer player = ReflectionHelpers.getField(host.top().getFragmentManager().getFragments().stream()
                            .filter(fragment -> fragment instanceof ORVGoProPreviewFragment).findFirst().get(), "mPlayer");
                    assertEquals(DataSource.toDataSource("http://127.0.0.1:8080/gp/live"), shadowOf(player).getDataSource());
                    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
                    // its surface goes (the view hidden, as when the app goes to the background)
                    host.top().findViewById(R.id.stream).setVisibility(View.GONE);
                },
                (Runnable) () -> host.top().findViewById(R.id.stream).setVisibility(View.VISIBLE),
                (Runnable) () -> {
                    // the surface back, the stream plays on it again
                    MediaPlayer player = ReflectionHelpers.getField(host.top().getFragmentManager().getFragments().stream()
                            .filter(fragment -> fragment instanceof ORVGoProPreviewFragment).findFirst().get(), "mPlayer");
                    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
                },
                "tap Done", "tap Connect your camera", "tap Gallery",
                // the gallery opens on the camera's videos, then shows its photos
                HostScript.tapCell(host, 0, 0), (Runnable) () -> {
                    assertTrue(host.top() instanceof HeroVideoPlayerActivity);
                    assertEquals("http://127.0.0.1:8080/videos/DCIM/100GOPRO/GOPR0001.LRV",
                            host.top().getIntent().getStringExtra(HeroVideoPlayerActivity.VIDEO_URL_TAG));
                },
                "tap Done", "tap Photos", HostScript.tapCell(host, 0, 1), (Runnable) () -> {
                    assertTrue(host.top() instanceof HeroPhotoViewerActivity);
                    assertEquals(1, ((ViewPager) host.top().findViewById(R.id.hero_photo_viewer)).getCurrentItem());
                },
                "tap Done", "back", "tap " + app.getString(R.string.ID_SETTINGS_DISCONNECT), "show"), new PrintStream(screen, true, "UTF-8"));

        // disconnected: the camera is forgotten, the list offers the camera models again
        assertTrue(host.top() instanceof ORVTextItemsGroupListActivity);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("NETWORK_CONNECTION"));
        String shown = screen.toString("UTF-8");
        assertTrue(shown.substring(shown.lastIndexOf("== ")).contains("\"" + app.getString(R.string.ID_CAMERA_HERO3) + "\""));
        assertTrue(shown, shown.contains("== " + SelectPhotoActivity.class.getName()));
        String log = mLog.toString("UTF-8");
        assertTrue(log, log.contains("GET /gp/gpMediaList 200\n"));
        assertTrue(log, log.contains("GET /gp/preview?on=1 200\n"));
        assertTrue(log, log.contains("GET /gp/gpMediaMetadata?p=/100GOPRO/GOPR0003.JPG&t=scr 200\n"));
    }

    @Test
    public void theGalleryLeavesOtherConnectionsFollowingRedirects() throws Exception {
        pairedCamera();
        Host host = new Host();
        host.run(new HostScript("tap Accept", startCamera(), "tap Settings", "tap Connect your camera", "tap Gallery", "show",
                HostScript.at(host, SelectPhotoActivity.class, () -> { })), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));

        // the gallery asked the camera whether its files are there
        String log = mLog.toString("UTF-8");
        assertTrue(log, log.contains("HEAD /videos/DCIM/100GOPRO/GOPR0001.LRV 200\n"));
        // a connection opened after it still follows redirects
        assertTrue(((HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection()).getInstanceFollowRedirects());
    }
}
