/*
 * Runs a search screen built around a tagged text field. The screen starts with a category list,
 * and a results list fragment can open over it. Typing updates mKeyword and restarts a delayed
 * runnable: after the delay it either passes the keyword to the open results fragment or opens a
 * new one. Picking a category adds a category tag and opens the results fragment right away. A
 * drop-down menu, together with the pickers it launches, sets the shared search origin mPosition,
 * which applyPosition pushes into any open results fragment. SearchingService is started in
 * onCreate and stopped in onDestroy only when the activity is finishing.
 */
package com.melvera.ORV.Searching;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MapPreview.EditNameDescriptionActivity;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.ORVKeywordSearchActivity;
import com.melvera.ORV.Search.ORVWSearchFilterState;
import com.melvera.ORV.Searching.Adapter.CategoryAdapter;
import com.melvera.ORV.Searching.Fragment.CategoryListController;
import com.melvera.ORV.Searching.Fragment.FirstSearchResultListFragment;
import com.melvera.ORV.Searching.Fragment.SelectCategoryFragment;
import com.melvera.ORV.Searching.Service.SearchingService;
import com.melvera.ORV.Trip.EditObjectData;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.EditTextViewTags;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;

/**
 * Serves as the listener for category picks and result picks, and supplies the analytics screen
 * name.
 */
public class ORVSearchActivity extends BaseORVActivity implements
        CategoryListController.ICategorySelectionListener,
        FirstSearchResultListFragment.OnFirstSearchResultSelectedListener,
        AnalitycsTools.GAMetricTrackable {

    /**
     * Tag of the results fragment; whether a fragment with this tag is present decides the Done
     * button's visibility and what Back does.
     */
    private static final String FIRST_RESULT_FRAGMENT_TAG = "ORVSearchActivity.FIRST_RESULT_FRAGMENT_TAG";
    /**
     * Request code for the place picker; onActivityResult reads its GeographicCoord, City, State
     * and Zip extras.
     */
    private static final int REQUEST_CODE_POSITION_NEAR = 1500;

    /**
     * Debounce delay in milliseconds: each text change cancels and reposts the keyword runnable,
     * so a search starts only 2000 ms after the last keystroke.
     */
    private static final int START_KEYWORD_SEARCH_TIMOUT = 2000;

    /**
     * Holds the typed keyword plus the category and position tags, which are told apart by the IDs
     * below.
     */
    private EditTextViewTags mSearchEditText = null;

    /**
     * Separate IDs let one kind of tag be removed or replaced without touching the other, and let
     * onTagRemoved react per kind.
     */
    private static final int ID_FILTER_TAG_CATEGORY = 1;
    private static final int ID_FILTER_TAG_POSITION = 2;

    private DropDownListController mDropDownListController;
    /**
     * Starts as an empty string so the equals check in onTextChanged works before the first edit.
     */
    private String mKeyword = "";
    /**
     * A keyword is added to the autocomplete history only if it is at least this long after
     * trimming; for example "  ab " trims to "ab", length 2, and is skipped.
     */
    private static final int KEYWORD_MINIMUM_LIMIT = 3;
    /**
     * Hidden while the category list shows; openSearchFragment makes it visible.
     */
    private View mButtonDone = null;
    /**
     * Title and back-button text are saved in onSaveInstanceState and restored in onCreate so
     * recreation keeps the current bar labels.
     */
    private String mTitle = null;
    private String mBackText = null;

    /**
     * Search origin passed into every results bundle; it is restored from saved state or, failing
     * that, set to the current location.
     */
    private GeographicCoord mPosition;

    /**
     * Created during activity construction, so it posts to the main thread's looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set in onCreate and handed to the drop-down controller each time the menu is shown.
     */
    private Activity mActivity = null;

    /**
     * Done stores a long-enough trimmed keyword in the autocomplete history, then opens the
     * map-and-results screen whether or not it was stored.
     */
    private final View.OnClickListener mOnSearchClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mKeyword != null && mKeyword.trim().length() >= KEYWORD_MINIMUM_LIMIT) {
                mSearchEditText.autoCompleteAdapter.insert(mKeyword.trim());
                mSearchEditText.checkSearchText();
            }
            startSearchMapAndResultsActivity();
        }
    };

    /**
     * Dispatches on the string resource ID of the tapped menu item. "Nearby" acts at once: it
     * removes the position tag, reverts to the current location and resets the sub icon and text.
     * The other three items launch pickers whose answers come back through onActivityResult.
     */
    private final DropDownListController.OnDropDownMenuItemListener mSearchNearSelectionListener = new DropDownListController.OnDropDownMenuItemListener() {
        @Override
        public void onDropDownMenuItemClicked(int nListIndex, int nStringId) {
            if (nStringId == R.string.ID_SEARCH_OPTIONS_NEARBY) {
                mSearchEditText.removeTag(ID_FILTER_TAG_POSITION);
                applyPosition(UIUtils.getCurrentLoaction());
                mDropDownListController.resetSubIcon();
                mDropDownListController.resetSubText();
            } else if (nStringId == R.string.ID_SEARCH_OPTIONS_NEAR) {
                Intent keywordSearthActivityIntent = new Intent(
                        ORVSearchActivity.this, ORVKeywordSearchActivity.class);
                startActivityForResult(keywordSearthActivityIntent,
                        REQUEST_CODE_POSITION_NEAR);
            } else if (nStringId == R.string.ID_SEARCH_NEAR_POINT_ON_MAP) {
                startActivityForResult(getPointOnMapIntent(), OdUtils.REQUEST_CODE_POINT_ON_MAP);
            } else if (nStringId == R.string.ID_SEARCH_NEAR_COORDINATES) {
                startActivityForResult(getCoordinatesIntent(), REQUEST_CODE_COORDINATES);
            }
        }
    };
    private final OnSearchTextInteractionListener mSearchTextListener = new OnSearchTextInteractionListener();

    /**
     * Deferred keyword search. It does nothing while the activity is changing configuration or
     * finishing, so no fragment transaction is made on a dying activity. An open results fragment
     * only gets the new keyword. Without one, a fragment is opened only for a non-empty keyword,
     * and the back text becomes "Search" to match.
     */
    private final Runnable mStartSearchByKeywordRunnable = new Runnable() {

        @Override
        public void run() {
            if (!(mKeyword == null) && !ORVSearchActivity.this.isChangingConfigurations() && !ORVSearchActivity.this.isFinishing()) {
                FirstSearchResultListFragment searchFragment = getFirstSearchFromManager();
                if (searchFragment != null) {
                    searchFragment.setKeyword(mKeyword);
                } else {
                    if (!mKeyword.isEmpty()) {
                        ControlBar bar = getBarManager().getTopBar();
                        if (bar != null) {
                            bar.changeBackText(getString(R.string.ID_SEARCH));
                        }
                        boolean isNetAvail = UIUtils.checkNetworkConnection(ORVSearchActivity.this);
                        openSearchFragment(FirstSearchResultListFragment.getBundle(
                                mKeyword, mPosition, isNetAvail, getString(R.string.ID_SEARCH_RESULTS_TITLE)));
                    }
                }
            }
            // The back text equals the search label only while results are showing; only then is
            // the soft keyboard toggled. Any exception in this step is caught so it cannot escape
            // the runnable.
            try {
                ControlBar actBar = getBarManager().getTopBar();
                if (actBar.getBackButton()
                        .getText()
                        .equals(ORVSearchActivity.this
                                .getString(R.string.ID_SEARCH))) {
                    InputMethodManager im = (InputMethodManager) ORVSearchActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.toggleSoftInput(
                            InputMethodManager.SHOW_IMPLICIT, 0);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Returns null when no results fragment has been added or it has been popped off the back
     * stack.
     */
    private FirstSearchResultListFragment getFirstSearchFromManager() {
        FragmentManager fragmentManager = getFragmentManager();
        FirstSearchResultListFragment searchFragment = (FirstSearchResultListFragment) fragmentManager
                .findFragmentByTag(FIRST_RESULT_FRAGMENT_TAG);
        return searchFragment;
    }

    /**
     * Presence-only form of the lookup, used where the fragment's type does not matter.
     */
    private boolean isSearchFragmentActive() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment searchFragment = fragmentManager
                .findFragmentByTag(FIRST_RESULT_FRAGMENT_TAG);
        return searchFragment != null;
    }

    /**
     * Builds the bars first so title, back text and Done exist before any fragment logic. The
     * category fragment is added only on first creation, because after recreation the fragment
     * manager restores its fragments itself and a second add would duplicate it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These local keys hold the same strings as the static keys written in
        // onSaveInstanceState, so restored values match.
        final String BUNDLE_KEY_TAG_TITLE = "ORVSearchActivity.BUNDLE_KEY_TAG_TITLE";
        final String BUNDLER_KEY_TAG_BACK_TEXT = "ORVSearchActivity.BUNDLER_KEY_TAG_BACK_TEXT";
        getBarManager().addStandardTopBar(true);
        if (savedInstanceState == null) {
            mTitle = getString(R.string.ID_SEARCH);
            mBackText = getString(R.string.ID_DASHBOARD);
        } else {
            mTitle = savedInstanceState.getString(BUNDLE_KEY_TAG_TITLE);
            mBackText = savedInstanceState.getString(BUNDLER_KEY_TAG_BACK_TEXT);
        }
        getBarManager().getTopBar().setTitle(mTitle);
        getBarManager().getTopBar().setBackText(mBackText);
        getBarManager().getTopBar().getBackButton()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        onBackPressed();
                    }
                });
        getBarManager().addStandardBottomBar();
        int doneAction = getBarManager().getBottomBar().addAction(
                getString(R.string.ID_DONE), ControlBar.Alignment.RIGHT, mOnSearchClicked);
        mButtonDone = getBarManager().getBottomBar().findViewById(doneAction);

        // After recreation the restored results fragment may already be present, in which case
        // Done stays visible.
        if ((mButtonDone != null)
                && (getFragmentManager()
                .findFragmentByTag(FIRST_RESULT_FRAGMENT_TAG) == null)) {
            mButtonDone.setVisibility(View.GONE);
        }

        setRightView(R.layout.orv_activity_search_main);

        // The controller receives savedInstanceState so it can restore its own menu state, which
        // saveState writes later.
        mDropDownListController = new DropDownListController(getRootView(), savedInstanceState, this);
        mDropDownListController
                .setListener(mSearchNearSelectionListener);

        mSearchEditText = (EditTextViewTags) findViewById(R.id.searchEditText);

        mSearchEditText
                .setOnDropDownButtonClickListener(mSearchTextListener);
        mSearchEditText.setOnAllTagsRemovedListener(mSearchTextListener);
        mSearchEditText.setOnTagRemovedListener(mSearchTextListener);
        mSearchEditText.setOnTextChangedListener(mSearchTextListener);
        if (OdUtils.isPND(getContext())) {
            mSearchEditText.setHInt(getString(R.string.ID_SEARCH_HINT_KEYWORD_PND));
        } else {
            mSearchEditText.setHInt(getString(R.string.ID_SEARCH_HINT_KEYWORD));
        }
        if (savedInstanceState != null) {
            mPosition = savedInstanceState
                    .getParcelable(BUNDLE_KEY_POSITION);
        }

        // Covers both a first start and a saved state without a position.
        if (mPosition == null) {
            mPosition = UIUtils.getCurrentLoaction();
        }

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, new SelectCategoryFragment())
                    .commit();
        }
        mActivity = this;
        // Paired with the stop in onDestroy, which runs only when finishing, so the service
        // outlives rotation.
        SearchingService.start(this);
    }

    @Override
    protected void onEngineReady() {
        super.onEngineReady();
    }

    /**
     * Stops the service only when leaving for good, releases the drop-down controller and drops
     * any pending keyword search so it cannot run after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            SearchingService.stop(this);
        }
        if (mDropDownListController != null) {
            mDropDownListController.cleanup();
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mStartSearchByKeywordRunnable);
        }
    }

    private final static String BUNDLE_KEY_POSITION = "ORVSearchActivity.BUNDLE_KEY_POSITION";
    private final static String BUNDLE_KEY_TAG_TITLE = "ORVSearchActivity.BUNDLE_KEY_TAG_TITLE";

    private final static String BUNDLER_KEY_TAG_BACK_TEXT = "ORVSearchActivity.BUNDLER_KEY_TAG_BACK_TEXT";

    /**
     * The pending keyword search is cancelled first because it may commit a fragment transaction,
     * which the framework rejects once state is saved. The title and back text are read from the
     * live bar because other handlers change them after onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mHandler != null) {
            mHandler.removeCallbacks(mStartSearchByKeywordRunnable);
        }

        if (mDropDownListController != null) {
            mDropDownListController.saveState(outState);
        }
        ControlBar topBar = getBarManager().getTopBar();
        if (topBar != null) {
            mTitle = topBar.getTitle();
            try {
                mBackText = topBar.getBackButton().getText().toString();
            } catch (NullPointerException e) {

            }
        }
        outState.putParcelable(BUNDLE_KEY_POSITION, mPosition);
        outState.putString(BUNDLE_KEY_TAG_TITLE, mTitle);
        outState.putString(BUNDLER_KEY_TAG_BACK_TEXT, mBackText);
    }

    /**
     * An open drop-down menu only closes. Otherwise, while results show, the bar, tags, text and
     * Done button are reset to the category-list state before super pops the back stack entry
     * added by openSearchFragment. With no entry, super finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (mDropDownListController.isMenuVisible()) {
            mDropDownListController.hideMenu(true);
        } else {
            if (isSearchFragmentActive()) {
                try {
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                } catch (Exception e) {

                }
                ControlBar topBar = getBarManager().getTopBar();
                if (topBar != null) {
                    topBar.setTitle(getString(R.string.ID_SEARCH));
                    topBar.changeBackText(getString(R.string.ID_DASHBOARD));
                }
                mSearchEditText.removeAllTags(ID_FILTER_TAG_CATEGORY);
                mSearchEditText.clearText();
                if (mButtonDone != null) {
                    mButtonDone.setVisibility(View.GONE);
                }
                if (mKeyword != null && mKeyword.trim().length() >= KEYWORD_MINIMUM_LIMIT) {
                    mSearchEditText.autoCompleteAdapter.insert(mKeyword.trim());
                }
                mSearchEditText.checkSearchText();
            }
            super.onBackPressed();
        }
    }

    /**
     * Request code for the coordinates editor; its answer is accepted only with
     * OdUtils.RESULT_EDITED.
     */
    private static final int REQUEST_CODE_COORDINATES = 2100;

    /**
     * Each of the three pickers follows the same steps: apply the position, replace the position
     * tag with a readable label, set the origin's sub icon and clear the sub text. A null data
     * intent is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (REQUEST_CODE_POSITION_NEAR == requestCode
                    && resultCode == Activity.RESULT_OK) {
                final GeographicCoord geographicCoord = data
                        .getParcelableExtra("GeographicCoord");
                final String state = data
                        .getStringExtra("State");
                final String city = data
                        .getStringExtra("City");
                final String zip = data
                        .getStringExtra("Zip");
                applyPosition(geographicCoord);
                replacePositionTag(getString(city, zip, state));
                mDropDownListController.setNearSubIcon();
                mDropDownListController.setEmtySubText();
            } else if (REQUEST_CODE_COORDINATES == requestCode && resultCode == OdUtils.RESULT_EDITED) {
                final EditObjectData editObj = data.getParcelableExtra("com.melvera.ORV.EditNameDescriptionActivity");
                applyPosition(editObj.getPosition());
                replacePositionTag(getString(editObj.getPosition()));
                mDropDownListController.setNearCoordinatesSubIcon();
                mDropDownListController.setEmtySubText();
            } else if (OdUtils.REQUEST_CODE_POINT_ON_MAP == requestCode && resultCode == Activity.RESULT_OK) {
                final EditObjectData pointOnMapObj = data.getParcelableExtra("EDIT_OBJECT");
                applyPosition(pointOnMapObj.getPosition());
                replacePositionTag(getString(pointOnMapObj.getPosition()));
                mDropDownListController.setPointOnMapSubIcon();
                mDropDownListController.setEmtySubText();
            }
        }
    }

    /**
     * Keeps at most one position tag; a null label leaves none.
     */
    private void replacePositionTag(String tag) {
        mSearchEditText.removeTag(ID_FILTER_TAG_POSITION);
        if (tag != null) {
            mSearchEditText.addTag(tag, ID_FILTER_TAG_POSITION);
        }
    }

    /**
     * Formats to four decimals, for example 45.123456, -122.5 becomes "45.1235, -122.5000"; the
     * decimal separator follows the default locale. Returns null for a null position, so
     * replacePositionTag adds no tag.
     */
    private String getString(final GeographicCoord position) {
        if (position != null) {
            return String.format("%.4f, %.4f", position.getLatitude(), position.getLongitude());
        }
        return null;
    }

    /**
     * With a city the label is "city, state", and the zip is dropped; for example "Boise",
     * "83702", "ID" gives "Boise, ID". With no city it is "state zip", as in "ID 83702".
     */
    private String getString(final String city, final String zip, final String state) {
        return (city != null) ? (city + ", " + state) : (state + " " + zip);
    }

    /**
     * Adds the category tag and sets the bar to category mode, then opens results. Items without a
     * precomputed result are searched by a filter derived from their string ID. Items with a
     * result reuse it and also pass a bar title, which openSearchFragment applies.
     */
    @Override
    public void onCategorySelected(int id, CategoryAdapter.CategoryItem item) {
        mSearchEditText.addTag(item.title, ID_FILTER_TAG_CATEGORY);
        ControlBar topBar = getBarManager().getTopBar();
        if (topBar != null) {
            topBar.setTitle(getString(R.string.ID_SEARCH_CATEGORY_SELECTED));
            topBar.changeBackText(getString(R.string.ID_SEARCH));
        }

        if (item.result == null) {
            ORVWSearchFilterState filterState = getSearchTypeByCategoryResId(item.id);
            boolean isNetAvail = UIUtils.checkNetworkConnection(this);
            openSearchFragment(FirstSearchResultListFragment.getBundle(filterState,
                    mSearchEditText.getText(), mPosition, isNetAvail));
        } else {
            boolean isNetAvail = UIUtils.checkNetworkConnection(this);
            openSearchFragment(FirstSearchResultListFragment.getBundle(item.result, mSearchEditText.getText(),
                    mPosition, isNetAvail, getString(R.string.ID_SEARCH_CATEGORY_SELECTED)));
        }
    }

    /**
     * The result is stored in the application's reference-countable store, and only the returned
     * index travels in the intent. POI and address results open the waypoint preview; all other
     * types open the trail web-search preview.
     */
    @Override
    public void onFirstSearchResultSelected(int index, TTWListItem ttwListItem, SearchResult result) {
        final long storedItemIndex = getMainApp().getReferenceCountableDrop().store(result);

        Intent intent = null;
        if (SearchResultUtils.isPOIType(result) || SearchResultUtils.isAddressType(result)) {
            intent = ORVMapPreviewActivity.getWaypointInfoIntentEx(this, storedItemIndex,
                    getBackButtonTextForMapPreview(), 0);
        }
        else {
            intent = ORVMapPreviewActivity.getTrailWebSearchIntent(this, storedItemIndex,
                    getBackButtonTextForMapPreview());
        }
        startActivity(intent);
    }

    /**
     * @return non-null Back button text
     */
    private String getBackButtonTextForMapPreview() {
        // Uses the bar title stored in the open results fragment's arguments, under the same key
        // openSearchFragment reads, so the preview's back button names the screen it returns to.
        String backButtonText = null;

        getFragmentManager();
        Fragment searchFragment = getFragmentManager().findFragmentByTag(
                FIRST_RESULT_FRAGMENT_TAG);
        if (searchFragment != null) {
            Bundle args = searchFragment.getArguments();
            if (args != null) {
                backButtonText = args
                        .getString("FirstSearchResultListFragment.BUNDLE_KEY_BAR_TITLE");
            }
        }
        if (backButtonText == null) {
            backButtonText = getString(R.string.ID_SEARCH_CATEGORY_SELECTED);
        }
        return backButtonText;
    }

    /**
     * Replaces the container content under the results tag and adds a back stack entry, so Back
     * returns to the category list. A title in the bundle, if any, goes to the top bar.
     */
    private final void openSearchFragment(Bundle args) {
        FirstSearchResultListFragment fragment = new FirstSearchResultListFragment();
        String title = args.getString("FirstSearchResultListFragment.BUNDLE_KEY_BAR_TITLE");
        if (title != null) {
            getBarManager().getTopBar().setTitle(title);
        }
        fragment.setArguments(args);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment,
                        FIRST_RESULT_FRAGMENT_TAG).addToBackStack(null)
                .commit();
        if (mButtonDone != null) {
            mButtonDone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param categoryId string resource ID of the category
     * @return search filter state for the category
     */
    private final ORVWSearchFilterState getSearchTypeByCategoryResId(int categoryId) {
        // Only trips, tracks and trails have their own filters; any other category ID falls back
        // to the default filter.
        if (categoryId == R.string.ID_ORV_SEARCH_FILTER_TRIPS) {
            return ORVWSearchFilterState
                    .getForTrips();
        } else if (categoryId == R.string.ID_ORV_SEARCH_FILTER_TRACKS) {
            return ORVWSearchFilterState.getForTracks();
        } else if (categoryId == R.string.ID_ORV_SEARCH_FILTER_TRAILS) {
            return ORVWSearchFilterState.getForTrails();
        }
        return ORVWSearchFilterState.getDefault();
    }

    /**
     * Seeds the map with the current mPosition and elevation 0, passing latitude and longitude
     * under keys taken from string resources. The chosen point returns as the "EDIT_OBJECT" extra
     * with REQUEST_CODE_POINT_ON_MAP.
     */
    private Intent getPointOnMapIntent() {
        final EditObjectData editObj = new EditObjectData();
        editObj.setPosition(mPosition);
        editObj.setType(1);
        editObj.setmIconMnemonic(-1);

        final Intent mapIntent = new Intent(this, ORVMapPreviewActivity.class);
        mapIntent.putExtra("TYPE", 6);
        mapIntent.putExtra(getString(R.string.ID_KEY_MAP_LATITUDE), editObj.getPosition().getLatitude());
        mapIntent.putExtra(getString(R.string.ID_KEY_MAP_LONGTITUDE), editObj.getPosition().getLongitude());
        mapIntent.putExtra(getString(R.string.ID_KEY_MAP_ELEVATION), 0);
        mapIntent.putExtra("com.melvera.ORV.Test.EditNameActivity", editObj);
        mapIntent.putExtra("WebSearch.INTENT_EXTRA_POINT_ON_MAP_", true);
        return mapIntent;
    }

    /**
     * Seeds the editor with mPosition under the same extra key that onActivityResult reads back.
     */
    private Intent getCoordinatesIntent() {
        final EditObjectData editObj = new EditObjectData();
        editObj.setPosition(mPosition);
        editObj.setType(1);
        editObj.setWaypointTripID(123);

        final Intent intent = new Intent(this, EditNameDescriptionActivity.class);
        intent.putExtra("com.melvera.ORV.EditNameDescriptionActivity", editObj);
        return intent;
    }

    /**
     * Null or unchanged positions are ignored, so the results fragment is not refreshed
     * needlessly. With no fragment open, the new position is only stored and goes into the next
     * results bundle.
     */
    private void applyPosition(GeographicCoord pos) {
        if (pos != null && !mPosition.equals(pos)) {
            mPosition = pos;
            final FirstSearchResultListFragment searchFragment = getFirstSearchFromManager();
            if (searchFragment != null) {
                searchFragment.setPosition(mPosition);
            }
        }
    }

    private void startSearchMapAndResultsActivity() {
        Intent mapAndResIntent = ORVSearchMapAndResults
                .getIntent(this);

        startActivity(mapAndResIntent);

    }

    /**
     * One object handles the text field's text, tag, completion and drop-down button events.
     */
    private class OnSearchTextInteractionListener implements
            EditTextViewTags.OnAllTagsRemovedListener, EditTextViewTags.OnTagRemovedListener,
            EditTextViewTags.OnTextEnteringListener, View.OnClickListener {

        /**
         * Repeated text is ignored. Emptying the text while results show and no category tag
         * remains backs out to the category list; every real change restarts the 2000 ms debounce.
         */
        @Override
        public void onTextChanged(String newText) {
            if (!mKeyword.equals(newText)) {
                mKeyword = newText;
                if (mKeyword.isEmpty()
                        && isSearchFragmentActive()
                        && !mSearchEditText
                        .haveTagWithId(ID_FILTER_TAG_CATEGORY)) {
                    onBackPressed();
                }
                mSearchEditText.checkSearchText();
                mHandler.removeCallbacks(mStartSearchByKeywordRunnable);
                mHandler.postDelayed(mStartSearchByKeywordRunnable,
                        START_KEYWORD_SEARCH_TIMOUT);
            }
        }

        @Override
        public void onAllTagsRemoved() { }

        @Override
        public void onTextEnteringCompleteByDone(String text) {
            tryToEnableDeveloperMode(text);
        }

        /**
         * An explicit search cancels the debounced one so both cannot run. It starts a new service
         * search when no results fragment is open, or continues the current one, then opens the
         * map-and-results screen.
         */
        @Override
        public void onSearchRequested(String text) {
            tryToEnableDeveloperMode(text);

            if (mHandler != null){
                mHandler.removeCallbacks(mStartSearchByKeywordRunnable);
            }
            FirstSearchResultListFragment searchFragment = getFirstSearchFromManager();

            if (searchFragment == null) {
                SearchingService.newSearch(ORVSearchActivity.this, text, mPosition,
                        UIUtils.checkNetworkConnection(ORVSearchActivity.this));
            } else {
                SearchingService.continueSearch(ORVSearchActivity.this, text);
            }
            startSearchMapAndResultsActivity();
        }

        /**
         * Removing the category tag backs out to the category list, and a remaining keyword is
         * searched again after 200 ms, faster than the typing delay. Removing the position tag
         * reverts to the current location.
         */
        @Override
        public void onTagRemoved(String tag, int id) {
            if (ID_FILTER_TAG_CATEGORY == id) {
                onBackPressed();
                if (mKeyword != null && !mKeyword.isEmpty()) {
                    mHandler.removeCallbacks(mStartSearchByKeywordRunnable);
                    mHandler.postDelayed(mStartSearchByKeywordRunnable,
                            200);
                }
            } else if (ID_FILTER_TAG_POSITION == id) {
                applyPosition(UIUtils.getCurrentLoaction());
                mDropDownListController.resetSubIcon();
            }
        }

        /**
         * The drop-down button passes in the activity before showing the menu.
         */
        @Override
        public void onClick(View v) {
            if (mDropDownListController != null) {
                mDropDownListController.setActivity(mActivity);
                mDropDownListController.showMenu();
            }
        }
    }

    /**
     * Screen name reported to analytics.
     */
    @Override
    public String getGAMetricTrakableName() {
        return "Search.List_5.0.1";
    }
}
