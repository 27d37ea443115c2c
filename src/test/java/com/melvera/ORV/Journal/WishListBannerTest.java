package com.melvera.ORV.Journal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The ad banner: the dashboard fetches banners.json from the banners' https host (the server
 * stand-in on 443, whose certificate the JVM trusts); the Journal's wish list shows the banner it
 * names, which opens its info screen, whose button goes to the device's browser.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class WishListBannerTest {
    private final List<HttpServer> mServers = new ArrayList<>();

    @After
    public void tearDown() {
        mServers.forEach(server -> server.stop(0));
    }

    @Test
    public void theWishListShowsTheBannerOfTheBannersHost() throws Exception {
        Host host = new Host();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        HostScript.servers(mServers, log);
        // with the servers there from the start, the app finds the server's newer version first
        host.run(new HostScript("tap OK", "tap Accept", "tap btn_journal_id", "tap journal_wish_list_selection",
                HostScript.at(host, JournalActivity.class, () -> {
                    assertTrue(host.top().findViewById(R.id.ad_top_banner_layout).isShown());
                    assertNotNull(((ImageView) host.top().findViewById(R.id.ad_top_banner)).getDrawable());
                }),
                "tap ad_top_banner", "tap open_browser_btn"), new PrintStream(screen, true, "UTF-8"));

        assertTrue(log.toString("UTF-8"), log.toString("UTF-8").contains("GET /1/0921/3_00/banners/en/drawable-mdpi/banner.png 200"));
        assertTrue(screen.toString("UTF-8").contains("== " + TrxInfoActivity.class.getName()));
        assertTrue(screen.toString("UTF-8").contains("(outside the app: Intent { act=android.intent.action.VIEW dat=http"));
    }
}
