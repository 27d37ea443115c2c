/*
 * Exercises SearchingService through its binder under Robolectric. A Recorder listener counts the
 * start and reset callbacks, and the main looper is idled after each binder call so that anything
 * the service posted to it has run before the counts are read. The second test starts the service
 * with the intent that continueSearch builds and expects an IllegalStateException, since no search
 * ran before it.
 */
package com.melvera.ORV.Searching.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.SpannableString;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.Searching.SearchContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchingServiceTest {

    /**
     * Counts callbacks only and ignores results, so the test's assertions rest on these counts
     * alone.
     */
    private static class Recorder implements SearchingService.ISearchingServiceListener {
        int started, completed, reset;
        public void onSearchStarted() { started++; }
        public void onSearchComleted() { completed++; }
        public void onSearchResultsReady(List<IDestination> data, List<SpannableString> match, SearchContext context) { }
        public void onSearchReset() { reset++; }
    }

    private SearchingService mService;
    private SearchingService.SearchServiceBinder mBinder;

    @Before
    public void setUp() {
        // create() runs the service's onCreate. onBind's result is cast to the concrete binder to
        // reach search, reset and the listener methods.
        mService = Robolectric.buildService(SearchingService.class).create().get();
        mBinder = (SearchingService.SearchServiceBinder) mService.onBind(new Intent());
    }

    @Test
    public void newSearchNotifiesEachListenerOnceAndResetsTheOldOne() {
        Recorder recorder = new Recorder();
        // The same recorder is added twice, yet started is expected to be 1, so a listener is
        // registered at most once.
        mBinder.addListener(recorder);
        mBinder.addListener(recorder);

        mBinder.search(new SearchContext("bear", null, null, null, SearchContext.SOURCE_OFF_LINE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.started);
        assertTrue(mBinder.isInProgress());
        assertEquals("bear", mBinder.getSearchContext().keyword);

        // Another keyword is another context: the old search is reset before the new one starts.
        mBinder.search(new SearchContext("lake", null, null, null, SearchContext.SOURCE_OFF_LINE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.reset);
        assertEquals(2, recorder.started);

        // After removeListener, reset still reads 1: the removed recorder is not told of this
        // reset.
        mBinder.removeListener(recorder);
        mBinder.reset();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.reset);
    }

    @Test(expected = IllegalStateException.class)
    public void continueSearchNeedsAnEarlierSearch() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // continueSearch only asks the activity to start the service; the shadow captures that
        // intent, and onStartCommand is called by hand to run it.
        SearchingService.continueSearch(activity, "moab");
        Intent intent = shadowOf(activity).getNextStartedService();
        mService.onStartCommand(intent, 0, 1);
    }
}
