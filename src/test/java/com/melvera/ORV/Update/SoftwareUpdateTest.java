package com.melvera.ORV.Update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MainEngineServiceParams;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The software update check: the OTA server (the one servers.xml names, here the server stand-in
 * on this machine) lists the builds of this product and version; a newer one is kept as the pending update,
 * which the update footer announces once.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SoftwareUpdateTest {
    private HttpServer mServer;
    private String mBase;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start(0, new File("stubs/server/data"));
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";

        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        EngineServiceParameters.registerInstance(new MainEngineServiceParams(app));
    }

    /** The setting that points the OTA server at this machine, read as NavigatorService reads it. */
    private static void otaServer(String url) throws Exception {
        File servers = new File(RuntimeEnvironment.getApplication().getFilesDir(), "servers.xml");
        OutputStream out = new FileOutputStream(servers);
        out.write(("<servers><OTAServer>" + url + "</OTAServer></servers>").getBytes("UTF-8"));
        out.close();
        assertTrue(ServerURLProvider.init(servers.getPath()));
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        // the server list and the engine parameters are process-wide: back to none for other tests
        ServerURLProvider.init(new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.xml").getPath());
        EngineServiceParameters.registerInstance(null);
    }

    @Test
    public void aNewerBuildOnTheServerBecomesThePendingUpdateAnnouncedOnce() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        UpdateInfoSaver saver = new UpdateInfoSaver(app);

        // a server that lists no build of this product: nothing to update
        otaServer(mBase + "none/");
        new SoftwareOTA(app);
        assertFalse(saver.isUpdate());

        otaServer(mBase + "OTAServer/");
        new SoftwareOTA(app);
        UpdateInfoSaver.UpdateInfo update = saver.read();
        assertNotNull(update);
        assertEquals(2, update.getVersion());
        String key = "1/0910/0_00/ORV_000_00_02.zip";
        assertEquals(mBase + "OTAServer/" + key, update.getUploadPath());
        assertEquals(new File("stubs/server/data/OTAServer/" + key).length(), update.getSize());

        Activity footer = Robolectric.buildActivity(OTAFooterActivity.class).setup().get();
        assertFalse(footer.isFinishing());
        assertNotNull(footer.findViewById(R.id.ota_popup_btn_ok));
        // it says an update is available
        assertNotNull(HostScript.withText(footer.getWindow().getDecorView(), footer.getString(R.string.ID_WARNING_SW_NEW_UPDATE)));
        // shown once per version
        assertTrue(Robolectric.buildActivity(OTAFooterActivity.class).create().get().isFinishing());
    }

    @Test(timeout = 30000)
    public void wiFiThatGivesNoAddressStillLetsTheCheckRun() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        WifiInfo noAddress = ShadowWifiInfo.newInstance();
        shadowOf(noAddress).setMacAddress(null);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(noAddress);
        otaServer(mBase + "OTAServer/");
        new SoftwareOTA(app);
        assertNotNull(new UpdateInfoSaver(app).read());
    }
}
