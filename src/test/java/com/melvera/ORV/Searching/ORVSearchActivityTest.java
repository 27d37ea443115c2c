package com.melvera.ORV.Searching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.ORV.Host;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MapPreview.EditNameDescriptionActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.KeywordSearchFragment;
import com.melvera.ORV.Search.ORVKeywordSearchActivity;
import com.melvera.ORV.Search.ORVWSearchFilterState;
import com.melvera.ORV.Searching.Fragment.FirstSearchResultListFragment;
import com.melvera.ORV.Trip.EditObjectData;
import com.melvera.ORV.Trip.HostScript;
import com.melvera.ORV.Widget.EditTextViewTags;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The search job: from the dashboard, a list of categories under a keyword box; a keyword opens the
 * first results after a pause, Done the map with the results; a category opens its own results.
 * No search server answers here (nor does the user have objects), so every search ends in "nothing found".
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class ORVSearchActivityTest {

    @After
    public void tearDown() {
        // The validity check skips the shutdown for tests that never created an engine.
        if (EngineManager.isEngineManagerValid()) {
            EngineManager.getEngineManager().notifyShutdown();
            EngineManager.clearEngineManager();
        }
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void aKeywordOrACategoryFromTheDashboardEndsInResultsOnTheMap() throws Exception {
        String tracks = text(R.string.ID_ORV_SEARCH_FILTER_TRACKS);
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Host host = new Host();
        // After typing moab the script prints five dumps before tapping OK and Done, then goes
        // back twice and opens the tracks category.
        host.run(new BufferedReader(new StringReader("tap Accept\ntap Search\ntype editText moab\n"
                + "show\nshow\nshow\nshow\nshow\ntap OK\ntap Done\ntap OK\n"
                + "back\nback\ntap " + tracks + "\nshow\n")), new PrintStream(screen, true, "UTF-8"));
        String shown = screen.toString("UTF-8");

        // Split at each "-> " mark, the second-last piece must start with the search screen's
        // class name and the last with the map screen's, which also holds a later "== " dump of
        // the search screen.
        String[] step = shown.split("-> ");
        assertTrue(step[step.length - 2].startsWith(ORVSearchActivity.class.getName()));
        // (?s) lets the dot match line breaks, so the pattern asks for the three category names,
        // the quoted keyword and the nothing-found text in that order anywhere in the piece.
        assertTrue(step[step.length - 2].matches("(?s).*" + text(R.string.ID_ORV_SEARCH_FILTER_TRAILS)
                + ".*" + tracks + ".*" + text(R.string.ID_ORV_SEARCH_FILTER_TRIPS) + ".*\"moab\".*"
                + text(R.string.ID_ORV_SEARCH_RESULTS_NOTHING_FOUND_TEXT) + ".*"));
        assertTrue(step[step.length - 1].startsWith(ORVSearchMapAndResults.class.getName()));
        assertTrue(step[step.length - 1].matches("(?s).*viewportView.*searchPager.*"
                + text(R.string.ID_ORV_SEARCH_RESULTS_NOTHING_FOUND_TEXT) + ".*== " + ORVSearchActivity.class.getName() + ".*"));

        // After the script the search screen is on top; its keyword history holds moab and the
        // results fragment carries the tracks filter, whose name is the tag.
        ORVSearchActivity search = (ORVSearchActivity) host.top();
        assertTrue(((EditTextViewTags) search.findViewById(R.id.searchEditText)).autoCompleteAdapter.contains("moab"));
        FirstSearchResultListFragment results = (FirstSearchResultListFragment) search.getFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        assertTrue(results.getSearchContext().filterState.equals(ORVWSearchFilterState.getForTracks()));
        assertEquals(tracks, ((TextView) search.findViewById(R.id.tagText)).getText().toString());
    }

    /** A place keyword that finds nothing says so. */
    @Test
    public void aPlaceKeywordThatFindsNothingSaysSo() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        new Host().run(new BufferedReader(new StringReader("tap Accept\ntap Search\ntap searchSubIconLayout\ntap "
                + text(R.string.ID_SEARCH_OPTIONS_NEAR) + "\ntype searchEdit zzzz\nshow\n")), new PrintStream(screen, true, "UTF-8"));
        // The last "== " dump must be the keyword search screen showing its no-results text.
        String[] step = screen.toString("UTF-8").split("== ");
        assertTrue(step[step.length - 1].startsWith(ORVKeywordSearchActivity.class.getName()));
        assertTrue(step[step.length - 1].contains(text(R.string.ID_SEARCH_NO_RESULTS)));
    }

    /** Search near: a place picked by keyword, or typed coordinates, become the position tag. */
    @Test
    public void aPlaceOrCoordinatesPickedToSearchNearTagThePosition() throws Exception {
        // the downloaded resources hold the POI type names the category list is built from
        File names = new File(((MainApplication) RuntimeEnvironment.getApplication()).getApplicationFilePath(),
                "resources/poitypenames/en-rUS.txt");
        // createNewFile is asserted true, so the names file did not exist before and is left
        // empty.
        names.getParentFile().mkdirs();
        assertTrue(names.createNewFile());
        ORVSearchActivity activity = Robolectric.buildActivity(ORVSearchActivity.class).setup().get();
        ListView menu = (ListView) activity.findViewById(R.id.dropdownMenuList);

        // A place with state and zip but no city is tagged "UT 84532"; putExtra returns the same
        // intent, so the second pick also carries City and is tagged "Moab, UT".
        Intent place = new Intent().putExtra("GeographicCoord", new GeographicCoord(38.57, -109.55))
                .putExtra("State", "UT").putExtra("Zip", "84532");
        pick(activity, menu, 1, ORVKeywordSearchActivity.class, Activity.RESULT_OK, place);
        assertEquals("UT 84532", ((TextView) activity.findViewById(R.id.tagText)).getText().toString());
        pick(activity, menu, 1, ORVKeywordSearchActivity.class, Activity.RESULT_OK, place.putExtra("City", "Moab"));
        assertEquals("Moab, UT", ((TextView) activity.findViewById(R.id.tagText)).getText().toString());

        EditObjectData typed = new EditObjectData();
        typed.setPosition(new GeographicCoord(45.123456, -122.5));
        // Option 3 opens EditNameDescriptionActivity and is answered with result code 3; the tag
        // rounds to four places, so 45.123456 shows as 45.1235 and -122.5 as -122.5000.
        pick(activity, menu, 3, EditNameDescriptionActivity.class, 3,
                new Intent().putExtra("com.melvera.ORV.EditNameDescriptionActivity", typed));
        assertEquals("45.1235, -122.5000", ((TextView) activity.findViewById(R.id.tagText)).getText().toString());
        // Still one tag after three picks, so a new pick replaces the tag.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.tagsContainer)).getChildCount());

        // A cancelled pick leaves the tag as it was.
        pick(activity, menu, 1, ORVKeywordSearchActivity.class, Activity.RESULT_CANCELED, null);
        // A cancelled result with no data keeps the coordinates tag from the pick before.
        assertEquals("45.1235, -122.5000", ((TextView) activity.findViewById(R.id.tagText)).getText().toString());
    }

    /** A keyword search handed a category (its id in the reference drop) searches within it, so it offers no address or place filter. */
    @Test
    public void aKeywordSearchGivenACategorySearchesWithinIt() throws Exception {
        // A one-element array lets the lambda store the server; the finally block stops it even
        // when the run fails.
        final HttpServer[] server = new HttpServer[1];
        final Host host = new Host();
        final ArrayList<View> filters = new ArrayList<View>();
        try {
            host.run(new HostScript("tap Accept", (Runnable) () -> {
                try {
                    server[0] = StandInServer.start(8080, new File("stubs/server/data"));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }, "tap Search", "tap searchSubIconLayout", "tap " + text(R.string.ID_SEARCH_OPTIONS_NEAR), (Runnable) () -> {
                Activity activity = host.top();
                SearchFactory factory = EngineManager.getEngineManager().getEngine().getSearchFactory();
                // Runs a POI type search synchronously and takes its first result as the category;
                // store() on the reference-countable drop gives the long id handed to the
                // fragment, and the local reference is released afterwards.
                SearchResult category = factory.createPOITypeSearch(null, null, 100L, factory.createSearchSessionPOI(null))
                        .executeSynchronously().getResultItem(0);
                Bundle args = new Bundle();
                args.putLong(KeywordSearchFragment.INTENT_EXTRA_SEARCH_CATEGORY,
                        ((MainApplication) activity.getApplication()).getReferenceCountableDrop().store(category));
                category.release();
                // Puts a KeywordSearchFragment, built with the category id, in the right pane in
                // place of what the screen showed.
                activity.getFragmentManager().beginTransaction().replace(R.id.rightPlaneViewLayout,
                        Fragment.instantiate(activity, KeywordSearchFragment.class.getName(), args)).commit();
            }, "type searchEdit moab", (Runnable) () -> {
                // Collects the bottom bar views whose text matches the places button; the test
                // expects none.
                host.top().findViewById(R.id.bottomControlBar).findViewsWithText(filters,
                        text(R.string.ID_PLACES_BUTTON), View.FIND_VIEWS_WITH_TEXT);
            }), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        } finally {
            if (server[0] != null) {
                server[0].stop(0);
            }
        }
        assertEquals(0, filters.size());
    }

    /**
     * Opens the search-near menu, clicks the option, and runs the main looper so the screen starts
     * its activity for a result; the started intent must target the given screen, and the result
     * code and data are then delivered back as if that screen had returned them.
     */
    private static void pick(Activity activity, ListView menu, int option, Class<?> screen, int result, Intent data) {
        activity.findViewById(R.id.searchSubIconLayout).performClick();
        menu.performItemClick(null, option, 0);
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, result, data);
    }
}
