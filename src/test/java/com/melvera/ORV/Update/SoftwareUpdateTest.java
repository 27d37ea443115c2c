package com.melvera.ORV.Update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MainEngineServiceParams;
import com.melvera.ORV.R;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The software update check: the OTA server (the one servers.xml names, here a server on this
 * machine) lists the builds of this product and version; a newer one is kept as the pending update,
 * which the update footer announces once.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SoftwareUpdateTest {
    private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    private HttpServer mServer;
    private volatile String mListing = "";
    private String mBase;

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            byte[] body = ("<ListBucketResult xmlns=\"" + NS + "\"><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>"
                    + mListing + "</ListBucketResult>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";

        // The setting that points the OTA server at this machine, read as NavigatorService reads it.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        File servers = new File(app.getFilesDir(), "servers.xml");
        OutputStream out = new FileOutputStream(servers);
        out.write(("<servers><OTAServer>" + mBase + "</OTAServer></servers>").getBytes("UTF-8"));
        out.close();
        assertTrue(ServerURLProvider.init(servers.getPath()));
        EngineServiceParameters.registerInstance(new MainEngineServiceParams(app));
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        // the server list and the engine parameters are process-wide: back to none for other tests
        ServerURLProvider.init(new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.xml").getPath());
        EngineServiceParameters.registerInstance(null);
    }

    private static String contents(String key) {
        return "<Contents><Key>" + key + "</Key><LastModified>2015-06-01T08:30:00.000Z</LastModified>"
                + "<ETag>\"900150983cd24fb0d6963f7d28e17f72\"</ETag><Size>3</Size><StorageClass>STANDARD</StorageClass></Contents>";
    }

    @Test
    public void aNewerBuildOnTheServerBecomesThePendingUpdateAnnouncedOnce() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        UpdateInfoSaver saver = new UpdateInfoSaver(app);

        // the installed build (version 0 here) only: nothing to update
        mListing = contents("OTA/ORV_000_00_00.zip");
        new SoftwareOTA(app);
        assertFalse(saver.isUpdate());

        mListing = contents("OTA/ORV_000_00_00.zip") + contents("OTA/ORV_000_00_02.zip") + contents("OTA/ORV_000_00_01.zip");
        new SoftwareOTA(app);
        UpdateInfoSaver.UpdateInfo update = saver.read();
        assertNotNull(update);
        assertEquals(2, update.getVersion());
        assertEquals(mBase + "OTA/ORV_000_00_02.zip", update.getUploadPath());
        assertEquals(3L, update.getSize());

        Activity footer = Robolectric.buildActivity(OTAFooterActivity.class).setup().get();
        assertFalse(footer.isFinishing());
        assertNotNull(footer.findViewById(R.id.ota_popup_btn_ok));
        // shown once per version
        assertTrue(Robolectric.buildActivity(OTAFooterActivity.class).create().get().isFinishing());
    }
}
