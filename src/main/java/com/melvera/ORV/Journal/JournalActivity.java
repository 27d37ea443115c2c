/*
 * Runs the journal screen, which lists trips, tracks and waypoints either as the log or as the
 * wish list, and lets the user open, edit, delete, sort and group them. A headless
 * TripListHeadlessFragment holds the list data and adapter and is wired to the visible
 * TripListFragment. The screen's mode (plain viewing, adding entries to an existing trip, editing
 * the journal, or picking entries for a new trip) comes from the launching intent's extras or from
 * saved state, and each mode rebuilds the control bars through a customizeLookFor method. Bar
 * buttons carry command ids that come back through onClick(int, int), and the chosen sort is
 * stored in the default shared preferences and in the data fragment's arguments.
 */
package com.melvera.ORV.Journal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.DelayedLoadList.MapLoaderListAdapter;
import com.melvera.ORV.EditNameActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.Synchronization.ORVSynchronizeActivity;
import com.melvera.ORV.Util.Log;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.TrackInfo;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Outdoor.WaypointInfo;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Implements the list click, bar command, data progress, analytics name and sort grid callbacks,
 * so the fragments and bar listeners all report back to this one activity.
 */
public class JournalActivity extends BaseORVActivity implements TripListFragment.ClickListener,
        BaseUserInteractionManager.ORVActivityOnClick,
        TripListHeadlessFragment.TripListDataProcessListener,
        AnalitycsTools.GAMetricTrackable,
        TextItemsGridFragment.TextGridFragmentListener {
    public static final String TAG = JournalActivity.class.getName();

    public String mDashButtonTag = "DASH_TAG";
    public Button mDashButton;
    public RadioButton mLeftSwitchButton;
    public RadioButton mRightSwitchButton;

    /**
     * Name of the trip being created: it is set from the name editor's result, emptied by the new
     * trip command so the editor offers a default, and kept across recreation under NEW_TRIP_NAME.
     */
    private String mNewTripName;

    /**
     * Serves as two keys: the shared preferences key for the stored integer sort id, and the key
     * of the string sort parameter in the data fragment's arguments.
     */
    public static final String CURRENT_SORT_TYPE = "JournalActivity.mSettingSortType";

    /**
     * Also used as the fragment tag of the sort grid, so findFragmentByTag with this key tells
     * whether the grid is currently shown.
     */
    private final String SORT_FRAGMENT_OPENED_KEY = "JournalActivity.mbSortFragmentOpened";
    private final String SORT_TYPE = "JournalActivity.mSortType";
    private final String CURRENT_SORT_TYPE_LOG = "JournalActivity.mCurrentSortTypeLog";
    private final String CURRENT_SORT_TYPE_WISH = "JournalActivity.mCurrentSortTypeWish";

    /**
     * Chooses which list is shown; it also picks the back text and the list passed to previews,
     * and the analytics screen name.
     */
    public enum SwitchState {LOG_STATE, WISH_LIST_STATE};
    private SwitchState mSwitchState = SwitchState.LOG_STATE;

    public enum OperationMode {VIEW_MODE, ADD_ENTRIES_TO_TRIP_MODE, EDIT_JOURNAL_MODE, ENTRIES_FOR_NEW_TRIP_SELECTION_MODE};

    /**
     * When false, back does not finish the activity: onBackPressed reopens the name editor in
     * new-trip selection mode, or otherwise goes to the main screen.
     */
    private boolean mIsBackActive = true;
    /**
     * Holds the value mIsBackActive had before new-trip selection mode forced it to false, so
     * leaving that mode can put it back.
     */
    private boolean mIsBackActiveOld = mIsBackActive;
    private OperationMode mOperationMode = OperationMode.VIEW_MODE;
    /**
     * Trip that entries are added to in add-entries mode; -1 means none, and it is set back to -1
     * once the entries are added.
     */
    private int mTripId = -1;
    /**
     * Action ids returned by ControlBar.addAction, kept so checkClick and the edit mode can enable
     * or disable those actions later; they stay -1 until the matching bar is built.
     */
    private int mAddEntriesToTripActionId = -1;
    private int mAddEntriesToNewTripActionId = -1;
    private int mDashboardActionId = -1;

    /**
     * Command ids share one switch in onClick with the dialog bar button ids ID_CANCEL_BUTTON_ID and ID_OK_BUTTON_ID,
     * so each must stay distinct from those and from each other.
     */
    private final int CANCEL_FROM_ADD_ENTRIES_TO_TRIP_CMD = 1;
    private final int ADD_ENTRIES_TO_TRIP_CMD = 2;
    private final int JOURNAL_EDIT_CMD = 3;
    private final int JOURNAL_EDIT_CANCEL_CMD = 4;
    private final int JOURNAL_EDIT_NEW_TRIP_CMD = 5;
    private final int JOURNAL_EDIT_DELETE_ENTRIES_CMD = 6;
    private final int JOURNAL_EDIT_DELETE_ENTRIES_CANCEL_CMD = 7;
    private final int JOURNAL_EDIT_DELETE_ENTRIES_OK_CMD = 8;
    private final int CANCEL_FROM_ADD_ENTRIES_TO_NEW_TRIP_NOTIFICATION_CMD = 9;
    private final int ADD_ENTRIES_TO_NEW_TRIP_CMD = 10;
    private final int CANCEL_FROM_ADD_ENTRIES_TO_NEW_TRIP_DISCARD_CMD = 11;
    private final int ADD_ENTRIES_TO_NEW_TRIP_DISCARD_CMD = 12;
    private final int ID_CLOSE_NOTIFICATION_CMD = 13;

    /**
     * Only set while the journal edit bar is shown, and cleared again when edit mode ends;
     * checkClick skips it while it is null.
     */
    View mDeleteJournalEntriesButton = null;
    /**
     * Spinner view in the top bar; it is null until a bar containing it is built, and
     * showProgressSpiner does nothing in that case.
     */
    private View mProgressSpinner = null;

	public static final String LIST_TAG = "TripList";
	private static final String TRIPLIST_DATA_FRAGMENT_TAG = "com.melvera.ORV.Journal.TripListHeadlessFragment";
	
    /**
     * Tracks picked in add-entries mode. Ids and names are kept side by side, so deselecting a
     * track removes it from both sets.
     */
    private SelectedTracksTable mSelectedTracksTable = new SelectedTracksTable();
    /**
     * Names of tracks already in the target trip, filled in onCreate; clickTrackEvent rejects a
     * track whose title is in this set.
     */
    private HashSet<String> mAlreadyExistingTracks = new HashSet<String>();
    /**
     * Reused buffer that WaypointDataProvider fills in clickWaypointEvent.
     */
    private WaypointInfo mWaypointInfo = new WaypointInfo();

    /**
     * Keys for both the launching intent's extras and saved instance state, because RestoreState
     * reads either bundle with the same keys.
     */
    public static final String TRIP_ID_TAG = "TripId";
    public static final String SWITCH_STATE_TAG = "SwitchState";
    public static final String BACK_ACTIVE_TAG = "BackActive";
    private static final String BACK_ACTIVE_OLD_TAG = "BackActiveOld";
    public static final String OPERATION_MODE_TAG = "OperationMode";
    public static final String NEW_TRIP_NAME = "TripName";

    /**
     * All four sort fields hold string resource ids, not sort ids. The Sorts helpers convert them
     * to and from the preference id and the query parameter.
     */
    private boolean mbSortFragmentOpened = false;
    private int mSortType = R.string.ID_ORV_SEARCH_SORT_BY_NEAREST;

    /**
     * Last sort applied to each list. A list switch compares these with mSettingSortType to decide
     * whether the list must be sorted again.
     */
    private int mCurrentSortTypeLog = R.string.ID_ORV_SEARCH_SORT_BY_NEAREST;
    private int mCurrentSortTypeWish = R.string.ID_ORV_SEARCH_SORT_BY_NEAREST;

    /**
     * The sort last loaded from or written to the preferences; onItemSelected reloads only when a
     * new choice differs from it.
     */
    private int mSettingSortType = R.string.ID_ORV_SEARCH_SORT_BY_NEAREST;

	public final static String LIST_TAG2 = "TripList2";

    public SwitchState getMode(){return mSwitchState;}

    private TripListHeadlessFragment mDataFragment = null;

    /**
     * Returns the data fragment, creating it at most once per activity instance. It first looks in
     * the fragment manager by tag, and a ClassCastException there leaves the field null. If none
     * is found, it creates a fragment whose arguments carry the sort parameter for mSortType and
     * adds it without a view. executePendingTransactions makes the add finish at once, so the
     * caller can use the fragment right away. Because the arguments are built from mSortType,
     * onCreate must load the sort before the first call.
     */
    private TripListHeadlessFragment getDataFragment(){
		if (mDataFragment == null){
			try{
				mDataFragment = (TripListHeadlessFragment)getFragmentManager().findFragmentByTag(TRIPLIST_DATA_FRAGMENT_TAG);
			}catch (ClassCastException e){}
			
			if (mDataFragment == null){
				mDataFragment = new TripListHeadlessFragment();
                Bundle args = new Bundle();
                args.putString(CURRENT_SORT_TYPE, TripListHeadlessFragment.Sorts.getSortParamertrByResourceId(mSortType));
                mDataFragment.setArguments(args);
                getFragmentManager().beginTransaction().add(mDataFragment,TRIPLIST_DATA_FRAGMENT_TAG).commit();
                getFragmentManager().executePendingTransactions();
			}
		}

		return mDataFragment;
	}


    /**
     * Order matters here: the stored sort is read before the data fragment is created, the mode is
     * restored before the bars are built, and the list adapter is attached last, once both
     * fragments exist.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored preference the Nearest sort id is used, and it is then mapped to its
        // string resource id for the fields below.
        int sortTypeId = settings.getInt(CURRENT_SORT_TYPE, TripListHeadlessFragment.Sorts.Nearest.getId());
        mSortType = TripListHeadlessFragment.Sorts.getSortsResourceIdById(sortTypeId);
        mCurrentSortTypeLog = mSortType;
        mCurrentSortTypeWish = mSortType;

        mSettingSortType = mSortType;

        // This first call creates or finds the data fragment, using the sort just loaded.
        final TripListHeadlessFragment dataFragment = getDataFragment();

        // On a first launch the mode, trip id and switch state come from the intent extras. On
        // recreation they come from the saved state. A null bundle leaves the field defaults.
        if (savedInstanceState == null){
            Bundle bundle = getIntent().getExtras();

            RestoreState(bundle);
        }else{
            RestoreState(savedInstanceState);
        }

        getBarManager().addStandardTopBar(false);

		mNeedRestartAfterSync = true;
		
		Class<TripListFragment> listClass = TripListFragment.class;
		Bundle listFragmentBundle = new Bundle();
	    // Adds the list fragment under LIST_TAG; getRightFragment below returns it and casts it to
	    // TripListFragment.
	    addRightFragment(listClass, false, LIST_TAG, listFragmentBundle);

        if (OperationMode.ADD_ENTRIES_TO_TRIP_MODE == mOperationMode){
            TripListHeadlessFragment frag = getDataFragment();

            // The list setup and the scan for existing tracks run only while the data fragment has
            // not loaded yet.
            if (!frag.isLoaded()){

                // Add-entries mode always works on the log list, with trips hidden and checkboxes
                // shown.
                frag.setListType(MapLoaderListAdapter.ListType.LOG_LIST, false);

                frag.setHideTrips(true);
                frag.setSelectionMode(true);

                // Create list of tracks that already exist in selected trip
                TrackDataProvider trackDataProvider = new TrackDataProvider();
                // The query fills trackDataProvider with the tracks of mTripId, and the loop
                // copies each name into mAlreadyExistingTracks through one reused TrackInfo.
                WPTrailTripManager.runGetTrailQuery(trackDataProvider, mTripId);
                int count = trackDataProvider.Size();
                TrackInfo track = new TrackInfo();
                for (int i = 0; i < count; i++){
                    trackDataProvider.GetObjInfo(i, track);
                    mAlreadyExistingTracks.add(track.GetName());
                }
            }

            customizeLookForAddEntriesToTripMode();
        }else if (OperationMode.ENTRIES_FOR_NEW_TRIP_SELECTION_MODE == mOperationMode){
            // customizeLookForNewTripSelectionMode does nothing when the mode is already new-trip
            // selection, and it copies mIsBackActive into mIsBackActiveOld. So the mode and the
            // back flag are reset first, and the method then rebuilds the bars and stores the real
            // flag again.
            mOperationMode = OperationMode.VIEW_MODE;
            mIsBackActive = mIsBackActiveOld;
            customizeLookForNewTripSelectionMode();
        }else if (OperationMode.EDIT_JOURNAL_MODE == mOperationMode){
            // The view bar is built first because the edit bar is pushed on top of it, and
            // returnFromJournalEdition later pops it to reveal the view bar again.
            customizeLookForViewMode();
            customizeLookForJournalEdition();
        }else{
            customizeLookForViewMode();
        }
        TripListFragment listFrag = (TripListFragment)getRightFragment();
        // The list fragment shows the adapter owned by the data fragment and is registered to hear
        // of data changes.
        listFrag.setListAdapter(dataFragment.getListAdapter());
        dataFragment.setDataChangeListener(listFrag);
    }

    @Override
    protected void onResume(){
        super.onResume();
        TripListHeadlessFragment dataFraq = getDataFragment();
        // The listener is set again on every resume so that data loading start and end messages
        // drive this instance's spinner.
        dataFraq.setDataProcessListener(this);
    }

    @Override
    protected void onDestroy(){
        TripListHeadlessFragment dataFraq = getDataFragment();
        // Runs the data fragment's cleanup before the activity is torn down by super.onDestroy.
        dataFraq.killMapCacheOnScreenRotation();
		super.onDestroy();
	}

    @Override
    protected void onEngineReady() {
        super.onEngineReady();

        TripListHeadlessFragment dataFraq = getDataFragment();
        dataFraq.run();
    }

    /**
     * INVISIBLE, not GONE, keeps the spinner's space in the bar, so the bar layout does not shift.
     */
    private void showProgressSpiner(boolean bShow){
        if (mProgressSpinner != null){
            mProgressSpinner.setVisibility(((bShow) ? View.VISIBLE : View.INVISIBLE));
        }
    }

    /**
     * Acts only in view mode. Route ids open the route preview and other ids open the trip content
     * preview. Both use the trip content request code, so either result refreshes the item as a
     * trip in onActivityResult.
     */
    public void clickTripEvent(String title, int ID){
        if (OperationMode.VIEW_MODE == mOperationMode){
            if(!UIUtils.isRoute(ID)) {
                Intent intent = ORVMapPreviewActivity.getTripContentIntent(this, ID, title, mSwitchState);
                intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // REQUEST_CODE_JOURNAL_TRIP_CONTENT is handled in onActivityResult to refresh the trip entry.
                startActivityForResult(intent, OdUtils.REQUEST_CODE_JOURNAL_TRIP_CONTENT);
            }else {
                Intent intent = ORVMapPreviewActivity.getRouteIntent(this, ID, mSwitchState);
                intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, OdUtils.REQUEST_CODE_JOURNAL_TRIP_CONTENT);
            }
        }
    }

	/**
	 * Opens the trip shown as a route in view mode and always returns true, whatever the mode.
	 */
	public boolean clickRouteEvent(String title, int tripId){
        if (OperationMode.VIEW_MODE == mOperationMode){
			Intent intent = ORVMapPreviewActivity.getTripAsRouteContentIntent(this, tripId, title, mSwitchState);
			intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, OdUtils.REQUEST_CODE_JOURNAL_ROUTE_CONTENT);

        }

		return true;
	}

    /**
     * Returns false only when a track is rejected in add-entries mode. In view mode it opens the
     * trail preview. In add-entries mode it toggles selection: clicking a selected id removes it,
     * and otherwise the track is added unless its title is already in the trip or already
     * selected. For example, two tracks named "Ridge" with ids 4 and 9: picking 4 adds it, picking
     * 9 shows the exists dialog because the name check matches, and picking 4 again removes it.
     */
    public boolean clickTrackEvent(String title, int trackId, int tripId){
        boolean ret = true;
        if (OperationMode.VIEW_MODE == mOperationMode){
            Intent intent = ORVMapPreviewActivity.getTrailViewIntent(this, getBackButtonText(), trackId, mSwitchState);
            intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, OdUtils.REQUEST_CODE_JOURNAL_TRAIL_CONTENT);
        }else if (OperationMode.ADD_ENTRIES_TO_TRIP_MODE == mOperationMode){
            if (mSelectedTracksTable.mIds.contains(trackId)){
                mSelectedTracksTable.mIds.remove(trackId);
                mSelectedTracksTable.mNames.remove(title);
            }else{
                if (!mAlreadyExistingTracks.contains(title) && !mSelectedTracksTable.mNames.contains(title)){
                    mSelectedTracksTable.mIds.add(trackId);
                    mSelectedTracksTable.mNames.add(title);
                }else{
                    getBarManager().showOkDialog(R.string.ID_JOURNAL_TRAIL_EXISTS_IN_TRIP, 0);
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Text for the back button of a preview; it names the list the user came from.
     */
    private String getBackButtonText(){
        int backButtonTextId;
        switch (mSwitchState){
            case LOG_STATE:
                backButtonTextId = R.string.ID_LOG;
                break;
            case WISH_LIST_STATE:
                backButtonTextId = R.string.ID_WISH_LIST;
                break;
            default:
                backButtonTextId = R.string.ID_LOG;
                break;
        }

        return getString(backButtonTextId);
    }

    /**
     * In view mode it opens the waypoint preview. In add-entries mode it searches the target trip
     * for a waypoint matching the clicked one's name, mnemonic and position, and a positive id
     * counts as a duplicate: the dialog is shown and false returned. For example, a waypoint "A"
     * at 1.5, 2.5 and trip 7 give the query
     * search(waypoints),sort_by(nearest(1.5,2.5)),name("A")&parent_trip(7).
     */
    public boolean clickWaypointEvent(int waypointId){
        if (OperationMode.VIEW_MODE == mOperationMode){
            boolean isLogState = mSwitchState == SwitchState.LOG_STATE;
            Intent intent = ORVMapPreviewActivity.getWaypointInfoIntent (this, waypointId,-1, -1, getBackButtonText(), isLogState, 1, false);
            intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, OdUtils.REQUEST_CODE_JOURNAL_WP_CONTENT);
        }else if (OperationMode.ADD_ENTRIES_TO_TRIP_MODE == mOperationMode){
            WaypointDataProvider.GetObjInfoById(waypointId, mWaypointInfo);
            String query = "search(waypoints),sort_by(nearest(" + String.valueOf(mWaypointInfo.GetLat()) +"," + String.valueOf(mWaypointInfo.GetLon()) + "))" + ",name(\"" + mWaypointInfo.GetName() + "\")&parent_trip("+String.valueOf(mTripId)+")";
            if (WaypointDataProvider.GetObjIdByData(query, mWaypointInfo.GetName(), mWaypointInfo.GetMnemonic(), mWaypointInfo.GetLat(), mWaypointInfo.GetLon()) > 0){
                getBarManager().showOkDialog(R.string.ID_WAYPOINT_NAME_ALREADY_EXISTS, 0);
                return false;
            }
        }

        return true;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainORVActivity instead of
     * stacking a new one on top.
     */
    private void startMainActivity(){
        Intent intent = new Intent(this, MainORVActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Maps the switch state to the adapter's list type, falling back to the log list.
     */
    private static MapLoaderListAdapter.ListType GetListType(SwitchState inSwitchState){
        MapLoaderListAdapter.ListType listType = MapLoaderListAdapter.ListType.LOG_LIST;

        switch (inSwitchState){
            case LOG_STATE:
                listType = MapLoaderListAdapter.ListType.LOG_LIST;
                break;

            case WISH_LIST_STATE:
                listType = MapLoaderListAdapter.ListType.WISH_LIST;
                break;
        }

        return listType;
    }

    /**
     * Writes the mode fields. The sort fields are written separately in onSaveInstanceState, and a
     * null bundle is ignored.
     */
    private void SaveState(Bundle outBundle){
        if(outBundle != null){
            outBundle.putSerializable(SWITCH_STATE_TAG, mSwitchState);
            outBundle.putBoolean(BACK_ACTIVE_TAG, mIsBackActive);
            outBundle.putBoolean(BACK_ACTIVE_OLD_TAG, mIsBackActiveOld);
            outBundle.putSerializable(OPERATION_MODE_TAG, mOperationMode);
            outBundle.putInt(TRIP_ID_TAG, mTripId);
            outBundle.putString(NEW_TRIP_NAME, mNewTripName);
        }

    }

    /**
     * Reads the keys that SaveState and onSaveInstanceState write, so it works for both saved
     * state and intent extras. A missing mode becomes VIEW_MODE, and missing sort keys (as in
     * intent extras) fall back to mSettingSortType, which onCreate loads before calling this.
     */
    private void RestoreState(Bundle inBundle){
        if(inBundle != null) {
            mSwitchState = (SwitchState)inBundle.getSerializable(SWITCH_STATE_TAG);
            mIsBackActive = inBundle.getBoolean(BACK_ACTIVE_TAG, true);
            mIsBackActiveOld = inBundle.getBoolean(BACK_ACTIVE_OLD_TAG, mIsBackActive);
            mOperationMode = (OperationMode)inBundle.getSerializable(OPERATION_MODE_TAG);
            if (mOperationMode == null){
                mOperationMode = OperationMode.VIEW_MODE;
            }
            mTripId = inBundle.getInt(TRIP_ID_TAG, -1);
            mNewTripName = inBundle.getString(NEW_TRIP_NAME);

            mbSortFragmentOpened = inBundle.getBoolean(SORT_FRAGMENT_OPENED_KEY, false);

            mCurrentSortTypeLog = inBundle.getInt(CURRENT_SORT_TYPE_LOG, mSettingSortType);
            mCurrentSortTypeWish = inBundle.getInt(CURRENT_SORT_TYPE_WISH, mSettingSortType);
            mSortType = inBundle.getInt(SORT_TYPE, mSettingSortType);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SORT_FRAGMENT_OPENED_KEY, mbSortFragmentOpened);

        outState.putInt(CURRENT_SORT_TYPE_LOG, mCurrentSortTypeLog);
        outState.putInt(CURRENT_SORT_TYPE_WISH, mCurrentSortTypeWish);
        outState.putInt(SORT_TYPE, mSortType);
        SaveState(outState);
    }

    /**
     * Each preview request code refreshes one item of the matching type when the result is
     * RESULT_ATTRIBUTE_CHANGED; data must then carry an "ID" extra, and a negative id is ignored.
     * The name editor result either enters new-trip selection or goes back to edit mode. A
     * successful sync reloads both lists. super is always called last.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

            switch (requestCode){
                case OdUtils.REQUEST_CODE_JOURNAL_WP_CONTENT:
                {
                    if(OdUtils.RESULT_ATTRIBUTE_CHANGED == resultCode){
                        final int ID = data.getIntExtra("ID", -1);
                        if(ID >= 0){
                            getDataFragment().updateItem(TTWListItem.ItemType.WAYPOINT_TYPE, ID);
                        }
                    }
                    break;
                }
                case OdUtils.REQUEST_CODE_JOURNAL_TRIP_CONTENT:
                case OdUtils.REQUEST_CODE_JOURNAL_ROUTE_CONTENT:
                {
                    if(OdUtils.RESULT_ATTRIBUTE_CHANGED == resultCode){
                        final int ID = data.getIntExtra("ID", -1);
                        if(ID >= 0){
                            getDataFragment().updateItem(TTWListItem.ItemType.TRIP_TYPE, ID);
                        }
                    }
                    break;
                }
                case OdUtils.REQUEST_CODE_JOURNAL_TRAIL_CONTENT: {
                    if (OdUtils.RESULT_ATTRIBUTE_CHANGED == resultCode) {
                        final int ID = data.getIntExtra("ID", -1);
                        if (ID >= 0) {
                            getDataFragment().updateItem(TTWListItem.ItemType.TRAIL_TYPE, ID);
                        }
                    }
                    break;
                }
                case OdUtils.REQUEST_CODE_ADD_NEW_JOURNAL_ENTRY:{
                    if(OdUtils.RESULT_EDITED == resultCode){
                        // The extra key is the text of the ID_NAME string, the same key
                        // startNewTripNameEntering uses for the starting name.
                        mNewTripName = data.getStringExtra(getString(R.string.ID_NAME));
                        customizeLookForNewTripSelectionMode();
                    }else{
                        // Cancelling the name editor leaves selection mode without a full reload
                        // and lands back in journal edit mode.
                        returnFromNewTripSelectionMode(false);
                    }
                    break;
                }
                case ORVSynchronizeActivity.REQUESTCODE_SYNC_ACTIVITY: {
                    if (Activity.RESULT_OK == resultCode) {
                        TripListHeadlessFragment frag = getDataFragment();

                        frag.completelyUpdateLists();
                    }
                    break;
                }
            }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        if (OperationMode.EDIT_JOURNAL_MODE == mOperationMode){
            getBarManager().setDialogBarVisibility(false);
            returnFromJournalEdition();
        }
        else if (mIsBackActive){
            super.onBackPressed();
        }
        else if (OperationMode.ENTRIES_FOR_NEW_TRIP_SELECTION_MODE == mOperationMode){
            startNewTripNameEntering();
        }else{
            startMainActivity();
        }

    }

    @Override
    public void checkClick(boolean isAtLeastOneCheckbox){
        ControlBar controlBar = null;
        switch(mOperationMode){
            case VIEW_MODE:
                break;
            case ADD_ENTRIES_TO_TRIP_MODE:
                controlBar = getBarManager().getBottomBar();
                if (controlBar != null){
                    controlBar.enableAction(mAddEntriesToTripActionId, isAtLeastOneCheckbox);
                }
                break;
            case EDIT_JOURNAL_MODE:
                if (mDeleteJournalEntriesButton != null){
                    mDeleteJournalEntriesButton.setEnabled(isAtLeastOneCheckbox);
                }
                break;
            case ENTRIES_FOR_NEW_TRIP_SELECTION_MODE:
                controlBar = getBarManager().getBottomBar();
                if (controlBar != null){
                    controlBar.enableAction(mAddEntriesToNewTripActionId, isAtLeastOneCheckbox);
                }
                break;
        }
    }

    /**
     * Builds the view-mode bars: the bottom bar with the log and wish switch, the edit button and
     * the sort toggle, then the top bar with the dashboard action, the title and the spinner. A
     * failure while wiring the bottom bar is caught, so the top bar is still set up.
     */
    private void customizeLookForViewMode(){
        getBarManager().addBottomBar(R.layout.view_controlbar_bottom_journal);

        try{
            ControlBar controlBar = getBarManager().getBottomBar();
            RadioButton logButton = (RadioButton)controlBar.findViewById(R.id.journal_log_list_selection);
            logButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    TripListHeadlessFragment lFrag = getDataFragment();
                    // The list type is set on every click, even on the list already shown. The
                    // flag is true when the stored sort differs from the one this list last used,
                    // for example stored Nearest while the log list last used a different sort.
                    lFrag.setListType(MapLoaderListAdapter.ListType.LOG_LIST, mSettingSortType != mCurrentSortTypeLog);

                    if (JournalActivity.this.mSwitchState != SwitchState.LOG_STATE){
                        JournalActivity.this.mSwitchState = SwitchState.LOG_STATE;
                        // On a real switch the list takes over the stored sort, and an open sort
                        // grid is reopened so its highlight matches.
                        mCurrentSortTypeLog = mSettingSortType;
                        Log.d("reviews", String.format(Locale.getDefault(), "mCurrentSortTypeLog = %d", mCurrentSortTypeLog));
                        refreshSortKind();

                        Activity activity = JournalActivity.this;
                        // Reported after mSwitchState changes, so getGAMetricTrakableName returns
                        // the new list's name.
                        AnalitycsTools.reportActivityIfTrackable(activity);
                        ((TripListFragment) getRightFragment()).showHideBanner();
                    }
                }
            });

            RadioButton wisthButton = (RadioButton)controlBar.findViewById(R.id.journal_wish_list_selection);
            wisthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TripListHeadlessFragment lFrag = getDataFragment();
                    lFrag.setListType(MapLoaderListAdapter.ListType.WISH_LIST, mSettingSortType != mCurrentSortTypeWish);

                    if (JournalActivity.this.mSwitchState != SwitchState.WISH_LIST_STATE){
                        JournalActivity.this.mSwitchState = SwitchState.WISH_LIST_STATE;
                        mCurrentSortTypeWish = mSettingSortType;
                        Log.d("reviews", String.format(Locale.getDefault(), "mCurrentSortTypeWish = %d", mCurrentSortTypeWish));
                        refreshSortKind();

                        Activity activity = JournalActivity.this;
                        AnalitycsTools.reportActivityIfTrackable(activity);
                        ((TripListFragment) getRightFragment()).showHideBanner();
                    }

                }
            });

            // Checks the radio button of the restored list, since the switch state may come from
            // saved state or extras.
            logButton.setChecked(mSwitchState == SwitchState.LOG_STATE);
            wisthButton.setChecked(mSwitchState == SwitchState.WISH_LIST_STATE);

			View view = controlBar.findViewById(R.id.journal_log_edit_button);
            view.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0, JOURNAL_EDIT_CMD, this));

            RadioButton btnSort = (RadioButton)controlBar.findViewById(R.id.sortButton);
            if(btnSort != null){
                // Reopens the sort grid after recreation if it was open before.
                if (mbSortFragmentOpened){
                    btnSort.setChecked(mbSortFragmentOpened);
                    showSortMenuFragment();
                }

                btnSort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Whether the grid fragment exists under its tag decides if this click
                        // opens or closes it.
                        Fragment frag = getFragmentManager().findFragmentByTag(SORT_FRAGMENT_OPENED_KEY);
                        if (frag == null){
                            showSortMenuFragment();
                        }else{
                            closeSortMenuFragment();
                        }
                    }
                });
            }
		} catch (Exception e){
		
		}

        // The id is kept so journal edit mode can disable the dashboard action and turn it back on
        // later.
        mDashboardActionId = getBarManager().getTopBar().addAction(getString(R.string.ID_DASHBOARD),ControlBar.Alignment.LEFT, new View.OnClickListener() {
           public void onClick(View v) {
               startMainActivity();
           }
        });

        getBarManager().getTopBar().setTitle(getString(R.string.ID_JOURNAL));
        // The spinner is added anew each time this bar is built and starts hidden until
        // onDataProcessStarted.
        mProgressSpinner = getBarManager().getTopBar().addView(R.layout.view_main_progress_spinner, ControlBar.Alignment.RIGHT);
        showProgressSpiner(false);
    }

    /**
     * Reopens the grid only if it is open, so its selected position is worked out again from
     * mSortType.
     */
    private void refreshSortKind(){
        Fragment frag = getFragmentManager().findFragmentByTag(SORT_FRAGMENT_OPENED_KEY);
        if (frag != null){
            closeSortMenuFragment();
            showSortMenuFragment();
        }
    }

    /**
     * Replaces the bottom bar with Cancel and Add. Add starts enabled only if the data fragment
     * already has checked entries, as it can after recreation. The top bar gets a back button and
     * the add-entries title.
     */
    private void customizeLookForAddEntriesToTripMode(){
        boolean defaultEnabled = false;

        getBarManager().addStandardBottomBar();
        ControlBar controlBar = getBarManager().getBottomBar();
        if (controlBar != null){
            controlBar.addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, CANCEL_FROM_ADD_ENTRIES_TO_TRIP_CMD, this));
            mAddEntriesToTripActionId = controlBar.addAction(getString(R.string.ID_JOURNAL_ADD_ENTRIES_TO_TRIP), ControlBar.Alignment.RIGHT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, ADD_ENTRIES_TO_TRIP_CMD, this));
            controlBar.enableAction(mAddEntriesToTripActionId, (!getDataFragment().isCheckedListEmpty()) ? true: defaultEnabled);
        }

        controlBar = getBarManager().getTopBar();
        if (controlBar != null){
            controlBar.addBackButton();
            controlBar.setBackText(getString(R.string.ID_JOURNAL_ADD_ENTRIES_TO_TRIP_BACK_TEXT));
            controlBar.setTitle(getString(R.string.ID_JOURNAL_ADD_ENTRIES_TO_TRIP_TITLE));
        }
    }

    /**
     * Pushes the edit bar over the view bar. New Trip is offered only for the log list; on the
     * wish list it is made invisible while keeping its space. Delete is enabled only when
     * something is checked, and the dashboard action is disabled. The delete confirmation is built
     * once and hidden at once, so the delete command only has to show it. The mode is set last, so
     * a failure before that keeps the old mode.
     */
    private void customizeLookForJournalEdition(){
        try{
            getBarManager().addBottomBar(R.layout.view_controlbar_bottom_trip_journal_edit);
            ControlBar controlBar = getBarManager().getBottomBar();

            View v = controlBar.findViewById(R.id.btnEditTrailJournalCancel);
            v.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0, JOURNAL_EDIT_CANCEL_CMD, this));


            v = controlBar.findViewById(R.id.btnEditTrailJournalAdd);
            if (mSwitchState != SwitchState.WISH_LIST_STATE){
                Button button = (Button)controlBar.findViewById(R.id.btnEditTrailJournalAddInternalComponent);
                button.setText(getString(R.string.ID_NEW_TRIP));
                v.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0, JOURNAL_EDIT_NEW_TRIP_CMD, this));
                v.setVisibility(View.VISIBLE);
            }else{
                v.setVisibility(View.INVISIBLE);
            }

            mDeleteJournalEntriesButton = controlBar.findViewById(R.id.bottom_bar_trip_journal_edit_delete_btn);
            mDeleteJournalEntriesButton.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0, JOURNAL_EDIT_DELETE_ENTRIES_CMD, this));
            boolean isDeleteButtonEnabled = false;
            try{
                if(!((MapLoaderListAdapter)getDataFragment().getListAdapter()).isChecklistEmpty()){
                    isDeleteButtonEnabled = true;
                }else{
                    isDeleteButtonEnabled = false;
                }
            }catch(Exception e){}
            mDeleteJournalEntriesButton.setEnabled(isDeleteButtonEnabled);

            getBarManager().getTopBar().enableAction(mDashboardActionId, false);

            if (!getBarManager().isDialogBarVisible()){
                // onClick tells this dialog's buttons apart by the ID_DELETE_SELECTED_ENTRIES id
                // passed here.
                getBarManager().showOkCancelDialog(R.string.ID_DELETE_SELECTED_ENTRIES, 0);
                getBarManager().setDialogBarVisibility(false);
            }

            mOperationMode = OperationMode.EDIT_JOURNAL_MODE;
        } catch (Exception e){

        }
    }

    /**
     * Does nothing if already in this mode. Otherwise it hides trips, rebuilds the top bar,
     * replaces the bottom bar with Cancel and Save, and enables Save only when entries are
     * checked. It then stores the back flag and sets it to false, so back reopens the name editor.
     */
    private void customizeLookForNewTripSelectionMode(){
        try{
            if (OperationMode.ENTRIES_FOR_NEW_TRIP_SELECTION_MODE != mOperationMode){
                getDataFragment().setHideTrips(true);
                ControlBar controlBar = getBarManager().getTopBar();
                controlBar.removeAllElements();
                controlBar.addBackButton();
                controlBar.setBackText(getString(R.string.ID_NAME));
                controlBar.setTitle(getString(R.string.ID_JOURNAL_ADD_ENTRIES_TO_TRIP_TITLE));
                mProgressSpinner = getBarManager().getTopBar().addView(R.layout.view_main_progress_spinner, ControlBar.Alignment.RIGHT);
                showProgressSpiner(false);

                getBarManager().popBottomBar();
                getBarManager().addStandardBottomBar();
                controlBar = getBarManager().getBottomBar();
                controlBar.addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, CANCEL_FROM_ADD_ENTRIES_TO_NEW_TRIP_NOTIFICATION_CMD, this));
                mAddEntriesToNewTripActionId = controlBar.addAction(getString(R.string.ID_COMMON_SAVE_BUTTON), ControlBar.Alignment.RIGHT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, ADD_ENTRIES_TO_NEW_TRIP_CMD, this));
                boolean isSaveButtonEnabled = false;
                try{
                    if (!((MapLoaderListAdapter) getDataFragment().getListAdapter()).isChecklistEmpty()){
                        isSaveButtonEnabled = true;
                    }else{
                        isSaveButtonEnabled = false;
                    }
                }catch(Exception e){}
                controlBar.enableAction(mAddEntriesToNewTripActionId, isSaveButtonEnabled);

                mOperationMode = OperationMode.ENTRIES_FOR_NEW_TRIP_SELECTION_MODE;
                mIsBackActiveOld = mIsBackActive;
                mIsBackActive = false;
            }
        }catch(Exception e){

        }
    }

    /**
     * Leaves journal editing: selection is turned off, the dashboard action is enabled again, and
     * the edit bar is popped to show the view bar. The sort grid is then shown or closed to match
     * mbSortFragmentOpened.
     */
    private void returnFromJournalEdition(){
        try{
            getDataFragment().setSelectionMode(false);
            getBarManager().getTopBar().enableAction(mDashboardActionId, true);
            getBarManager().popBottomBar();
            mOperationMode = OperationMode.VIEW_MODE;
            mDeleteJournalEntriesButton = null;

            if (mbSortFragmentOpened){
                showSortMenuFragment();
            }else {
                closeSortMenuFragment();
            }
        } catch (Exception e){

        }
    }

    /**
     * Handles commands from the bar listeners, switching on the command or dialog button id. For
     * the dialog buttons, idDialogBar names the dialog they belong to.
     */
    public void onClick(int idButton, int idDialogBar){
        switch (idButton){
            case CANCEL_FROM_ADD_ENTRIES_TO_TRIP_CMD:
            {
                Intent intent = new Intent();
                // Returns result code 14 with an empty intent, then goes back the same way a back
                // press would.
                setResult(14, intent);
                onBackPressed();
                break;
            }
            case ADD_ENTRIES_TO_TRIP_CMD:
            {
                try{
                    // The target trip is loaded by id and the checked entries are added to it. The
                    // caller gets RESULT_EDITED with EDIT_OBJECT_ID set to the trip id before
                    // mTripId is cleared.
                    Trip trip = new Trip();
                    TripDataProvider.GetObjectById(mTripId, trip);
                    getDataFragment().addEntriesToTrip(trip);
                    Intent intent = new Intent();
                    intent.putExtra("EDIT_OBJECT_ID", mTripId);
                    setResult(OdUtils.RESULT_EDITED, intent);
                    mTripId = -1;
                }catch(Exception e){}

                onBackPressed();
                break;
            }
            case JOURNAL_EDIT_CMD:
            {
                try {
                    // Turns on checkboxes and closes the sort grid before the edit bar is built.
                    getDataFragment().setSelectionMode(true);
                    closeSortMenuFragment();
                }catch (Exception e){}
                customizeLookForJournalEdition();
                break;
            }
            case JOURNAL_EDIT_CANCEL_CMD:
            {
                returnFromJournalEdition();
                break;
            }
            case JOURNAL_EDIT_NEW_TRIP_CMD:
            {
                mNewTripName = "";
                startNewTripNameEntering();
                break;
            }
            case JOURNAL_EDIT_DELETE_ENTRIES_CMD:
                // Shows the delete confirmation that customizeLookForJournalEdition built and hid.
                getBarManager().setDialogBarVisibility(true);
                break;
            // dialog bar close button
            case BaseUserInteractionManager.ID_CANCEL_BUTTON_ID:
                switch(idDialogBar){
                    case R.string.ID_DELETE_SELECTED_ENTRIES:
                        // Cancelling the delete dialog ends journal editing altogether, not just
                        // the dialog.
                        returnFromJournalEdition();
                        break;
                    default:
                        break;
                }
                break;
            // dialog bar OK button
            case BaseUserInteractionManager.ID_OK_BUTTON_ID:
                switch(idDialogBar){
                    case R.string.ID_DELETE_SELECTED_ENTRIES:
                        try{
                            getDataFragment().deleteSelectedItems();
                        }catch(Exception e){}

                        returnFromJournalEdition();
                        break;
                    case R.string.ID_JOURNAL_DISCARD_NEW_TRIP:
                        returnFromNewTripSelectionModeToViewMode();
                        break;
                    default:
                        break;
                }
                break;
            case CANCEL_FROM_ADD_ENTRIES_TO_NEW_TRIP_NOTIFICATION_CMD:
            {
                // Asks before discarding; the OK answer arrives as ID_JOURNAL_DISCARD_NEW_TRIP
                // above.
                getBarManager().showOkCancelDialog(R.string.ID_JOURNAL_DISCARD_NEW_TRIP, 0);
                break;
            }
            case ADD_ENTRIES_TO_NEW_TRIP_CMD:
                try{
                    // Creates the trip from the checked entries under mNewTripName, then goes back
                    // to view mode.
                    getDataFragment().createNewTrip(mNewTripName);
                    returnFromNewTripSelectionModeToViewMode();
                }catch (Exception e){}

                break;
        }
    }

    /**
     * Opens the name editor with a Cancel caption, a New Trip title and a starting name. The
     * starting name is the current one, or the provider's default when it is null or empty. All
     * bundle keys are string resource texts, and the result arrives in onActivityResult under
     * REQUEST_CODE_ADD_NEW_JOURNAL_ENTRY.
     */
    private void startNewTripNameEntering(){
        Intent intent = new Intent(this, EditNameActivity.class);
        Bundle args = new Bundle();
        args.putString(getString(R.string.ID_KEY_BUTTON_CAPTION), getString(R.string.ID_COMMON_CANCEL_BUTTON));
        args.putString(getString(R.string.ID_KEY_EDIT_TITLE), getString(R.string.ID_NEW_TRIP));
        String s = ((mNewTripName != null) && (!mNewTripName.isEmpty())) ? mNewTripName : TripDataProvider.GetDefName(getString(R.string.ID_EDIT_NAME_DEFAULT_TRIP));
        args.putString(getString(R.string.ID_NAME), s);
        intent.putExtras(args);
        FlowHandler.startActivityForResultOnClick(this, intent, OdUtils.REQUEST_CODE_ADD_NEW_JOURNAL_ENTRY);
    }

    /**
     * Shows trips again, optionally reloads the whole list, clears the top bar, pops the bottom
     * bar and rebuilds the view bar with the edit bar on top. It therefore ends in
     * EDIT_JOURNAL_MODE, and the saved back flag is restored.
     */
    private void returnFromNewTripSelectionMode(boolean isCompleteListUpdate){
        try{
            getDataFragment().setHideTrips(false);

            if (isCompleteListUpdate){
                getDataFragment().completelyUpdateList();
            }

            ControlBar controlBar = getBarManager().getTopBar();
            controlBar.removeAllElements();
            getBarManager().popBottomBar();
            customizeLookForViewMode();
            customizeLookForJournalEdition();
            mIsBackActive = mIsBackActiveOld;
        }catch(Exception e){}
    }

    /**
     * Hides the dialog, goes back to edit mode with a full reload, and then leaves edit mode,
     * ending in view mode.
     */
    private void returnFromNewTripSelectionModeToViewMode(){
        getBarManager().setDialogBarVisibility(false);
        returnFromNewTripSelectionMode(true);
        returnFromJournalEdition();
    }

    /**
     * Two sets, ids and names, that clickTrackEvent always updates together.
     */
    private class SelectedTracksTable{
        HashSet<Integer> mIds = new HashSet<Integer>();
        HashSet<String> mNames = new HashSet<String>();
    }

    /**
     * Called by the data fragment when loading starts; it shows the spinner while the work runs.
     */
    public void onDataProcessStarted(){
        showProgressSpiner(true);
    }

    public void onDataProcessEnded(){
        showProgressSpiner(false);
    }

    /**
     * Screen name reported to analytics; it depends only on whether the log or the wish list is
     * shown.
     */
    public String getGAMetricTrakableName() {
        String screenOrEventName = null;
        if (mSwitchState == SwitchState.LOG_STATE){
            screenOrEventName = "Journal.Log_4.0";
        }else{
            screenOrEventName = "Journal.WishList_4.4";
        }

        return screenOrEventName;
    }

    /**
     * Checks the sort button and marks the grid as open. The grid gets the sort array resource, an
     * empty no-selection list and the position of mSortType, which is left out when the value is
     * not found. It then replaces the bottom toolbar frame with the grid under its tag.
     */
    private void showSortMenuFragment(){
        Log.d("reviews", String.format(Locale.getDefault(), "showSortMenuFragment: mCurrentSortTypeLog = %d, mCurrentSortTypeWish = %d", mCurrentSortTypeLog, mCurrentSortTypeWish));
        RadioButton btnSort = (RadioButton)getBarManager().getBottomBar().findViewById(R.id.sortButton);
        if(btnSort != null){
            btnSort.setChecked(true);
        }


        mbSortFragmentOpened = true;
        TextItemsGridFragment filterFrag = new TextItemsGridFragment();
        Bundle args = new Bundle();
        args.putInt("RESOURCE", R.array.serch_sort_by);
        UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, R.string.ID_ORV_SEARCH_SORT_BY_SOURCE);
        final ArrayList<Integer> arr = new ArrayList<Integer>();
        args.putIntegerArrayList("NO_SELECTION_LIST", arr);

        int index = UIUtils.getIndexByValueInStringResArray(this, R.array.serch_sort_by, mSortType);
        if (index >= 0){
            args.putInt("SEECTED_POSITION", index);
        }

        filterFrag.setArguments(args);

        getFragmentManager().beginTransaction().replace(R.id.bottomToolbarFrame, filterFrag, SORT_FRAGMENT_OPENED_KEY).commit();
    }

    /**
     * Unchecks the sort button, marks the grid closed and removes it if it is attached; without an
     * attached grid only the flag and button change.
     */
    private void closeSortMenuFragment(){
        RadioButton btnFilter = (RadioButton)getBarManager().getBottomBar().findViewById(R.id.sortButton);
        if(btnFilter != null){
            btnFilter.setChecked(false);
        }

        mbSortFragmentOpened = false;
        Fragment frag = getFragmentManager().findFragmentByTag(SORT_FRAGMENT_OPENED_KEY);
        if (frag != null){
            getFragmentManager().beginTransaction().remove(frag).commit();
        }
    }

    @Override
    public void onItemSelected(int pos, int resId) {
        mSortType = resId;

        if (mSettingSortType != mSortType){
            Log.i("reviews", String.format(Locale.getDefault(),"change sort type to %s", mSortType));

            TripListHeadlessFragment lFrag = getDataFragment();
            if (lFrag != null){
                Bundle args = lFrag.getArguments();
                args.putString(CURRENT_SORT_TYPE, TripListHeadlessFragment.Sorts.getSortParamertrByResourceId(mSortType));

                updateSortSetting();

                lFrag.updateSortParameter();
                lFrag.completelyUpdateList();
            }
        }
    }

    /**
     * Records the sort for the list now shown, writes its sort id to the preferences and updates
     * mSettingSortType, so later list switches and selections compare against it. commit() writes
     * the preference synchronously.
     */
    protected void updateSortSetting(){
        if (mSwitchState == SwitchState.LOG_STATE){
            mCurrentSortTypeLog = mSortType;
        }
        if (mSwitchState == SwitchState.WISH_LIST_STATE){
            mCurrentSortTypeWish = mSortType;
        }

        Log.d("reviews", String.format(Locale.getDefault(),"updateSortSetting: mCurrentSortTypeLog = %d, mCurrentSortTypeWish = %d", mCurrentSortTypeLog, mCurrentSortTypeWish));

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putInt(CURRENT_SORT_TYPE, TripListHeadlessFragment.Sorts.getSortsIdIdByResourceId(mSortType)).commit();

        mSettingSortType = mSortType;
    }

    /**
     * Disables and dims both list switch buttons, or enables them at full opacity. The null checks
     * cover bars that lack these buttons.
     */
    private void disableSwitch(boolean bDisable){
        RadioButton logButton = (RadioButton)findViewById(R.id.journal_log_list_selection);
        if (logButton != null){
            logButton.setEnabled(!bDisable);
            logButton.setAlpha((bDisable)?0.4f:1.0f);}

        RadioButton wishListButton = (RadioButton)findViewById(R.id.journal_wish_list_selection);
        if(wishListButton != null){
            wishListButton.setEnabled((bDisable)?false:true);
            wishListButton.setAlpha((bDisable)?0.4f:1.0f);
        }
    }
}
