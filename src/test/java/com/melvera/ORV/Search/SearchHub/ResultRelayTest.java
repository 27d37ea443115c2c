/*
 * Builds a ResultRelay on a main-looper Handler whose callbacks record each delivered progress and
 * distance and count terminations. Calls to the relay only queue work; each test idles the main
 * looper before asserting, so only what the relay posted is seen. The tests show that two updates
 * made before delivery arrive as one, the latest, and that termination is reported once, also when
 * the relay was destroyed first.
 */
package com.melvera.ORV.Search.SearchHub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.quanotra.EML.Searching.SearchProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResultRelayTest {

    private final List<SearchProgress> mProgress = new ArrayList<SearchProgress>();
    private final List<Float> mDistance = new ArrayList<Float>();
    private int mTerminated;

    private SearchHub.ConnectionImpl.ResultRelay newRelay() {
        return new SearchHub.ConnectionImpl.ResultRelay(new Handler(Looper.getMainLooper()),
                (progress, distance, list) -> { mProgress.add(progress); mDistance.add(distance); },
                () -> mTerminated++);
    }

    @Test
    public void deliversOnlyTheLatestStateAndTerminatesOnce() {
        SearchHub.ConnectionImpl.ResultRelay relay = newRelay();
        // Both updates come before the looper runs, so only the Completed one is delivered and its
        // distance of -3 arrives as 0.
        relay.onSearchProgress(SearchProgress.SearchProgressContinuing, 5f, null);
        relay.onSearchProgress(SearchProgress.SearchProgressCompleted, -3f, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mProgress.size());
        assertEquals(SearchProgress.SearchProgressCompleted, mProgress.get(0));
        assertEquals(0f, mDistance.get(0), 0f);
        assertEquals(1, mTerminated);

        // After the Completed termination, a later error and destroy() must not run the
        // termination callback a second time.
        relay.onSearchProgress(SearchProgress.SearchError, 1f, null);
        relay.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mTerminated);
    }

    @Test
    public void aDestroyedRelayDeliversNothingButStillTerminates() {
        SearchHub.ConnectionImpl.ResultRelay relay = newRelay();
        // Destroyed before any update: the later Completed call delivers no progress, yet
        // termination still runs once.
        relay.destroy();
        relay.onSearchProgress(SearchProgress.SearchProgressCompleted, 2f, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mProgress.size());
        assertEquals(1, mTerminated);
    }
}
