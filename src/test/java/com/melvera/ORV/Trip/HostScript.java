package com.melvera.ORV.Trip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.ORV.Host;
import org.robolectric.RuntimeEnvironment;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

/**
 * Commands for the Host, read one by one; a step given as a Runnable is run at its turn (the
 * screen then settles as after any command) so a test can look at or touch what the typed
 * commands cannot reach.
 */
public class HostScript extends BufferedReader {
    private final Deque<Object> mSteps;

    public HostScript(Object... steps) {
        super(new StringReader(""));
        mSteps = new ArrayDeque<>(Arrays.asList(steps));
    }

    /**
     * The host's kept storage (host.storage) of a device on which the user has signed in and the
     * app has restarted: the engine keeps the sign-in in its folder, the app's files folder.
     */
    /** The command that taps the view reading the app's string. */
    public static String tap(int text) {
        return "tap " + RuntimeEnvironment.getApplication().getString(text);
    }

    /** The last screen of those the host printed. */
    public static String last(String shown) {
        String[] screens = shown.split("\n== ");
        return screens[screens.length - 1];
    }

    public static void signedIn(String user) throws Exception {
        Path storage = Files.createTempDirectory("device");
        Files.createDirectories(storage.resolve("data"));
        // the kept storage is all there is on a restart: the device's files as well
        Path files = Paths.get(HostScript.class.getResource("/device/files").toURI());
        try (Stream<Path> shipped = Files.walk(files)) {
            for (Path path : (Iterable<Path>) shipped::iterator) {
                Files.copy(path, storage.resolve("data/files").resolve(files.relativize(path).toString()));
            }
        }
        Files.write(storage.resolve("data/files/signed-in"), user.getBytes(StandardCharsets.UTF_8));
        System.setProperty("host.storage", storage.toString());
    }

    /**
     * Starts the server stand-in on 8080 and, over https, on 443 (the hosts the code fixes), its
     * log going to log; the servers are added to started (to stop them).
     */
    public static void servers(List<HttpServer> started, OutputStream log) throws Exception {
        PrintStream err = System.err;
        try {
            System.setErr(new PrintStream(log, true, "UTF-8"));
            started.add(StandInServer.start(8080, new File("stubs/server/data")));
            started.add(StandInServer.startHttps(443, new File("stubs/server/data")));
        } finally {
            System.setErr(err);
        }
    }

    /** A step that checks an activity of the type is on top, then runs the check. */
    public static Runnable at(final Host host, final Class<? extends Activity> type, final Runnable check) {
        return new Runnable() {
            @Override
            public void run() {
                assertTrue(String.valueOf(host.top()), type.isInstance(host.top()));
                check.run();
            }
        };
    }

    /** A finger on a cell of a photo grid's row, once its thumbnail has come and made it tappable. */
    public static Runnable tapCell(Host host, int row, int cell) {
        return () -> {
            for (int round = 0; round < 200; round++) {
                ViewGroup list = host.top().findViewById(android.R.id.list);
                View tile = list.getChildCount() > row ? ((ViewGroup) list.getChildAt(row)).getChildAt(cell) : null;
                if (tile != null && tile.hasOnClickListeners()) {
                    tile.performClick();
                    return;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            throw new AssertionError("no tappable cell " + cell);
        };
    }

    /** The first view under root that shows text (views a command cannot name apart). */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String readLine() {
        Object step = mSteps.poll();
        if (step instanceof Runnable) {
            ((Runnable) step).run();
            return "show";
        }
        return (String) step;
    }
}
