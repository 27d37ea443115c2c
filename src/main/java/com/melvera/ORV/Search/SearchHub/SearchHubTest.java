/*
 * Exercises SearchHub connections through two scripted flows that log what they receive. The
 * address flow chains three searches: area, then street, then house number. Each listener selects
 * the first result of its level and enqueues the next search, and mTestPhase keeps each step from
 * firing more than once. The POI flow drills down through categories over up to three connections,
 * keeping "Restaurants" and then "American", and ends by scheduling all connections to close. Both
 * flows store their first connection in mGenericConnection, so the final close acts on whichever
 * flow set it last.
 */
package com.melvera.ORV.Search.SearchHub;

import android.os.Handler;

import com.melvera.ORV.POITypeManager;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;

public class SearchHubTest {
    /**
     * Address view of mGenericConnection; all three address listeners use it to select results and
     * enqueue the next search.
     */
    IAddressSearchConnection    mAddressSearchConnection;
    /**
     * POI views of the first, second and third connections in the drill-down; each later one is
     * created from a category picked on the one before it.
     */
    IPOISearchConnection        mPOISearchConnection;
    IPOISearchConnection        mPOISearchConnection2;
    IPOISearchConnection        mPOISearchConnection3;
    /**
     * Generic handles for the same connections; these are what get closed, and
     * cleanUpAllPOIConnections skips any that are still null.
     */
    SearchConnection            mGenericConnection;
    SearchConnection            mGenericConnection2;
    SearchConnection            mGenericConnection3;

    private static final String         LOG_TAG = "SearchHubTest";

    /**
     * Steps of the address flow in order; each listener advances only from its own step, so the
     * chain moves forward one search at a time.
     */
    enum TestPhase {
        RUN_AREA_SEARCH1,
        RUN_STREET_SEARCH1,
        RUN_HOUSE_NUMBER_SEARCH1,
        RUN_COMPLETED;
    }

    /**
     * Current address step, read and written only from the listener callbacks and
     * startAddressTest.
     */
    TestPhase                   mTestPhase;

    /**
     * All three listeners are subscribed before the first search starts, so each level's results
     * can be acted on as soon as they arrive.
     */
    public void startAddressTest() {
        SearchHub hub = SearchHub.getSharedInstance();
        // Connection 1
        mGenericConnection = hub.createAddressConnection(EngineManager.getEngineManager().getEngine());
        mAddressSearchConnection = mGenericConnection.getAddressSearchConnection();
        mAddressSearchConnection.subscribeToAreaResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                StringBuilder sb = new StringBuilder();
                sb.append("Got area results, progress = ");
                sb.append(progress.toString());
                sb.append(", distance = ");
                sb.append(distance);
                sb.append(", results = ");

                // A null list is only logged; the phase check below also needs a non-null list
                // before it advances.
                if (results == null) {
                    sb.append("(null)");
                } else {
                    sb.append(results.getResultCount());
                    sb.append(" results");
                }

                Logger.i(LOG_TAG, sb.toString());

                // Example: the phase is RUN_AREA_SEARCH1 and 4 results arrive, so the phase
                // becomes RUN_STREET_SEARCH1, item 0 is selected and the street search is
                // enqueued; any later area callback fails the phase check and is only logged.
                if (mTestPhase == TestPhase.RUN_AREA_SEARCH1 && results != null &&
                    results.getResultCount() > 0) {
                    mTestPhase = TestPhase.RUN_STREET_SEARCH1;

                    // Only the first result is used, and it is released right after selection
                    // because this listener keeps no reference to it.
                    SearchResult firstResult = results.getResultItem(0);
                    mAddressSearchConnection.selectAreaResult(firstResult);
                    firstResult.release();

                    // The street search is enqueued only after the area selection, matching the
                    // area-then-street order the phases follow.
                    mAddressSearchConnection.enqueueStreetSearch("Maple Ave");
                }
            }
        });
        mAddressSearchConnection.subscribeToStreetResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                StringBuilder sb = new StringBuilder();
                sb.append("Got street results, progress = ");
                sb.append(progress.toString());
                sb.append(", distance = ");
                sb.append(distance);
                sb.append(", results = ");

                if (results == null) {
                    sb.append("(null)");
                } else {
                    sb.append(results.getResultCount());
                    sb.append(" results");
                }

                Logger.i(LOG_TAG, sb.toString());

                // Same guard as in the area listener: it acts once, on the first non-empty street
                // batch, and then moves to the house-number step.
                if (mTestPhase == TestPhase.RUN_STREET_SEARCH1 && results != null &&
                        results.getResultCount() > 0) {
                    mTestPhase = TestPhase.RUN_HOUSE_NUMBER_SEARCH1;

                    SearchResult firstResult = results.getResultItem(0);
                    mAddressSearchConnection.selectStreetResult(firstResult);
                    firstResult.release();

                    mAddressSearchConnection.enqueueHouseNumberIntersectionSearch("100");
                }
            }
        });
        mAddressSearchConnection.subscribeToHouseNumberIntersectionResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                StringBuilder sb = new StringBuilder();
                sb.append("Got house number/intersection results, progress = ");
                sb.append(progress.toString());
                sb.append(", distance = ");
                sb.append(distance);
                sb.append(", results = ");

                if (results == null) {
                    sb.append("(null)");
                } else {
                    sb.append(results.getResultCount());
                    sb.append(" results");
                }

                Logger.i(LOG_TAG, sb.toString());

                // The first non-empty house-number batch ends the flow by setting RUN_COMPLETED,
                // so later batches are only logged.
                if (mTestPhase == TestPhase.RUN_HOUSE_NUMBER_SEARCH1 && results != null &&
                        results.getResultCount() > 0) {
                    mTestPhase = TestPhase.RUN_COMPLETED;

                    Logger.i(LOG_TAG, "Got final result");
                    // A new Handler binds to the calling thread's Looper; posting makes the close
                    // run after this callback returns rather than inside it.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mGenericConnection.closeConnection();
                        }
                    });
                }
            }
        });
        // The phase is set before the first search is enqueued, so the area listener already
        // matches it on its first callback.
        mTestPhase = TestPhase.RUN_AREA_SEARCH1;
        mAddressSearchConnection.enqueueAreaSearch("Springfield");
    }

    /**
     * Third level of the POI drill-down: it opens a subcategory connection from the category
     * chosen in createConnection2, logs that connection's category names, then schedules
     * everything to close. The caller releases categoryResult after this method returns.
     */
    private void createConnection3(final POITypeManager poiTypeManager, final SearchResult categoryResult) {
        mGenericConnection3 = mPOISearchConnection2.createSubcategoryConnection(categoryResult);
        mPOISearchConnection3 = mGenericConnection3.getPOISearchConnection();
        mPOISearchConnection3.subscribeToCategoryResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                // Only the completed batch is handled; callbacks at other progress values are
                // ignored.
                if (progress == SearchProgress.SearchProgressCompleted) {
                    StringBuilder sb = new StringBuilder();
                    int count = results.getResultCount();
                    // A separator is added before every name but the first, so three items A, B
                    // and C give "A, B, C".
                    for (int i = 0; i < count; ++i) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }

                        SearchResult item = results.getResultItem(i);
                        String name = poiTypeManager.getName(item.getPOITypeIDs());
                        sb.append(name);

                        // Each item is released as soon as its name has been read, because this
                        // level picks no further category.
                        item.release();
                    }

                    Logger.i(LOG_TAG, "Got categories: " + sb.toString());
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the keyword and enabling item searches is posted rather
                            // than done inside the category callback; cleanup then closes all
                            // connections after its own delay.
                            mPOISearchConnection3.changeItemSearchKeyword("");
                            mPOISearchConnection3.setItemSearchesEnabled(true);

                            cleanUpAllPOIConnections();
                        }
                    });
                }
            }
        });
        // Item results on this level are only logged.
        mPOISearchConnection3.subscribeToItemResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                Logger.i(LOG_TAG, "Search 3 got onResultsReady(" + progress + ", " + distance + ", <" + results.getResultCount() + ">");
            }
        });

        // Category searching is enabled last, after both listeners are subscribed, so no batch can
        // arrive without a listener.
        mPOISearchConnection3.setCategorySearchesEnabled(true);
    }

    /**
     * Second level: same pattern as startPOITest, but it looks for the category named "American"
     * and passes that item on to createConnection3.
     */
    private void createConnection2(final POITypeManager poiTypeManager, final SearchResult categoryResult) {
        mGenericConnection2 = mPOISearchConnection.createSubcategoryConnection(categoryResult);
        mPOISearchConnection2 = mGenericConnection2.getPOISearchConnection();
        mPOISearchConnection2.subscribeToCategoryResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                if (progress == SearchProgress.SearchProgressCompleted) {
                    StringBuilder sb = new StringBuilder();
                    int count = results.getResultCount();
                    SearchResult cat = null;
                    for (int i = 0; i < count; ++i) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }

                        SearchResult item = results.getResultItem(i);
                        String name = poiTypeManager.getName(item.getPOITypeIDs());
                        sb.append(name);

                        // The first item named "American" stays unreleased so it can outlive the
                        // loop; every other item is released at once. Example: for names Pizza,
                        // American, American, only the second entry is kept.
                        if (cat == null && name.equals("American")) {
                            cat = item;
                        } else {
                            item.release();
                        }
                    }

                    Logger.i(LOG_TAG, "Got categories: " + sb.toString());
                    // Copied to a final local so the posted Runnable can capture it.
                    final SearchResult category = cat;
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPOISearchConnection2.changeItemSearchKeyword("");
                            mPOISearchConnection2.setItemSearchesEnabled(true);

                            // If there is no match, the drill-down ends by scheduling cleanup.
                            // Otherwise the kept item is released only after createConnection3 has
                            // used it to create the next connection.
                            if (category == null) {
                                cleanUpAllPOIConnections();
                            } else {
                                createConnection3(poiTypeManager, category);
                                category.release();
                            }
                        }
                    });
                }
            }
        });
        mPOISearchConnection2.subscribeToItemResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                Logger.i(LOG_TAG, "Search 2 got onResultsReady(" + progress + ", " + distance + ", <" + results.getResultCount() + ">");
            }
        });
        mPOISearchConnection2.setCategorySearchesEnabled(true);
    }

    /**
     * Closes the three POI connections 5000 ms after being called, on the Looper of the calling
     * thread; any connection that was never created is skipped.
     */
    private void cleanUpAllPOIConnections() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mGenericConnection != null) {
                    mGenericConnection.closeConnection();
                }
                if (mGenericConnection2 != null) {
                    mGenericConnection2.closeConnection();
                }
                if (mGenericConnection3 != null) {
                    mGenericConnection3.closeConnection();
                }
            }
        }, 5000);
    }

    /**
     * Entry point of the POI flow: it subscribes to category and item results on a new top-level
     * connection, then enables category search, whose completed results drive the rest of the
     * chain.
     */
    public void startPOITest(final POITypeManager poiTypeManager) {
        SearchHub hub = SearchHub.getSharedInstance();
        // Connection 1
        mGenericConnection = hub.createPOIConnection(EngineManager.getEngineManager().getEngine());
        mPOISearchConnection = mGenericConnection.getPOISearchConnection();
        mPOISearchConnection.subscribeToCategoryResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                if (progress == SearchProgress.SearchProgressCompleted) {
                    StringBuilder sb = new StringBuilder();
                    int count = results.getResultCount();
                    SearchResult cat = null;
                    for (int i = 0; i < count; ++i) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }

                        SearchResult item = results.getResultItem(i);
                        String name = poiTypeManager.getName(item.getPOITypeIDs());
                        sb.append(name);

                        // The first "Restaurants" item is held for the next level; all others are
                        // released inside the loop.
                        if (cat == null && name.equals("Restaurants")) {
                            cat = item;
                        } else {
                            item.release();
                        }
                    }

                    Logger.i(LOG_TAG, "Got categories: " + sb.toString());
                    final SearchResult category = cat;
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPOISearchConnection.changeItemSearchKeyword("");
                            mPOISearchConnection.setItemSearchesEnabled(true);

                            if (category == null) {
                                cleanUpAllPOIConnections();
                            } else {
                                createConnection2(poiTypeManager, category);
                                category.release();
                            }
                        }
                    });
                }
            }
        });
        mPOISearchConnection.subscribeToItemResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                Logger.i(LOG_TAG, "Search 1 got onResultsReady(" + progress + ", " + distance + ", <" + results.getResultCount() + ">");
            }
        });
        mPOISearchConnection.setCategorySearchesEnabled(true);
    }
}
