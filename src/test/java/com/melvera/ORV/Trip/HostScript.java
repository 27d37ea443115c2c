package com.melvera.ORV.Trip;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.StringReader;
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
