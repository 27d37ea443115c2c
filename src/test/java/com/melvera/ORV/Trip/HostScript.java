package com.melvera.ORV.Trip;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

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
    public static void signedIn(String user) throws IOException {
        Path storage = Files.createTempDirectory("device");
        Files.createDirectories(storage.resolve("data/files"));
        Files.write(storage.resolve("data/files/signed-in"), user.getBytes(StandardCharsets.UTF_8));
        System.setProperty("host.storage", storage.toString());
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
