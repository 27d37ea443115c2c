package com.melvera.ORV.Settings;

import static com.melvera.ORV.Trip.HostScript.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Registration.ORVSocialTokensManager;
import com.melvera.ORV.Trip.HostScript;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Settings > Social networks for a signed-in user: Connect signs in to each network (the login
 * page in the device's WebView redirects to the app's callback, whose verifier or code the app
 * exchanges for the access token at the network's https host, here the server stand-in), and the
 * connected network's Cancel disconnects it.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SocialNetworksTest {
    private final List<HttpServer> mServers = new ArrayList<>();

    @After
    public void tearDown() {
        mServers.forEach(server -> server.stop(0));
        System.clearProperty("host.storage");
    }

    private static Runnable connected(boolean twitter, boolean instagram) {
        return () -> {
            assertEquals(twitter, ORVSocialTokensManager.isTwitter(RuntimeEnvironment.getApplication()));
            assertEquals(instagram, ORVSocialTokensManager.isInstagram(RuntimeEnvironment.getApplication()));
        };
    }

    @Test
    public void eachNetworkConnectsThroughItsLoginPageAndDisconnects() throws Exception {
        HostScript.signedIn("rider@example.org");
        Host host = new Host();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        HostScript.servers(mServers, log);
        // with the servers there from the start, the app finds the server's newer version first
        host.run(new HostScript("tap OK", "tap Accept", "tap btn_settings_id",
                tap(R.string.ID_SETTINGS_ITEM_SOCIAL_NETWORKS), tap(R.string.ID_TWITTER), tap(R.string.ID_SETTINGS_CONNECT),
                connected(true, false), tap(R.string.ID_COMMON_CANCEL_BUTTON), connected(false, false), "back",
                tap(R.string.ID_INSTAGRAM), tap(R.string.ID_SETTINGS_CONNECT),
                connected(false, true), tap(R.string.ID_COMMON_CANCEL_BUTTON), connected(false, false)),
                new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));

        String served = log.toString("UTF-8");
        assertTrue(served, served.matches("(?s).*POST /oauth/request_token 200\n.*GET /oauth/authenticate\\?oauth_token=\\S+ 302\n"
                + ".*POST /oauth/access_token 200\n.*GET /oauth/authorize/\\?\\S+ 302\n.*POST /oauth/access_token 200\n.*"));
    }
}
