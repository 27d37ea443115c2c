package com.melvera.ORV.Trip;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MapPreview.EditNameDescriptionActivity;
import com.melvera.ORV.MapPreview.EditObjectActivity;
import com.melvera.ORV.MapPreview.WaypointDetailsFragment;
import com.melvera.ORV.R;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;
import com.melvera.ORV.Synchronization.SyncServiceHelper;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.OverlayViewController;
import com.melvera.ORV.Util.RecordAudio;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.WaypointType.WaypointSelectTypeActivity;
import com.melvera.ORV.WaypointType.WaypointTypeActivity;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedSet;

public class ORVTrackMeActivity extends BaseORVMapActivity implements
                                BaseUserInteractionManager.ORVActivityOnClick,
                                ActionMenuFragment.ActionMenuListener,
                                RecordAudio.RecordStatusUpdater,
                                AnalitycsTools.GAMetricTrackable,
                                MapController.ViewportInitialized,
                                MapOptionsFragment.MapOptionsFragmentController,
                                BaseStoreInstance.UpdateLicensesHandler
{
    private SortedSet<ORVLiveDBManager.Achivement> mAchivements;
    private ReturnState m_return_state = ReturnState.NONE;
    private Trip mCurTrip;
    private EditObjectData mEditObjectData;
    private WaypointDetailsFragment mWptFragment;
    private GeographicCoord mCurrentPosition;
    private GeographicCoord mCurrentAudioPosition;
    private float mCurrentAudioElevation;
    private int mCurrentState;
    private boolean mSaveWptToActiveTrack;

    private RecordAudio mAudioRecorder;

    private boolean mIsHideMenuOnResume;
    private boolean mIsAudioWaypoint;
    private boolean mIsMenuItemsDisabledForAudioRecording;

    private OverlayViewController mOverlayViewController;
    private ReferenceParcelable mBubbleListData;
    private TTWListItem mBubbleItem;
    private int mBubbleListSelectedItemIndex;
    private int mSavedTrailId;
    private int mSavedTripId;
    private final GoProUtils mGoProUtils;

    private TrackMeBarController mBarController;

    /**
     * WAYPOINT_SAVED_TO_LOG is set each time a result adds a waypoint.
     */
    private enum ReturnState {
        NONE,
        WAYPOINT_SAVED_TO_LOG
    }

    @Override
    public void onHideActionMenu(ActionMenuFragment menu) {
        // The bar controller may not exist yet when the menu is hidden.
        if (mBarController != null) {
            mBarController.menuClosed();
        }
    }

    @Override
    public void onCreateActionMenu(final ActionMenuFragment menu) {
        ControlBar bottomControlBarMenuOpened = menu.getControlBar();
        if (null != bottomControlBarMenuOpened) {
            // The waypoint button only sets the top title to paused and closes the menu.
            int btn_id = bottomControlBarMenuOpened.addAction(R.drawable.orv_waypoint_button_state_selector,
                        ControlBar.Alignment.LEFT, new View.OnClickListener() {
                            public void onClick(View v) {
                                getBarManager().getTopBar().setTitle(
                                        getString(R.string.ID_PAUSED));
                                menu.dismiss();
                            }
                        });
            ImageButton button = (ImageButton) bottomControlBarMenuOpened.findViewById(btn_id);
            int padding = getResources().getDimensionPixelOffset(R.dimen.action_menu_bar_btn_padding);
            button.setPadding(padding, 0, padding, 0);
        }

        // Capacity 2 fits the two listeners placed in this map.
        HashMap<Integer, android.view.View.OnClickListener> map = new HashMap<Integer, android.view.View.OnClickListener>(2);
        map.put(R.id.audio_button_item, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button toggles: a running recording is paused; otherwise the location is
                // read first, then recording starts with mCurrentAudioPosition and the other menu
                // items are disabled.
                if (mAudioRecorder.isRecording()) {
                    mAudioRecorder.pause();
                } else {
                    getCurrentLocation(true);
                    mAudioRecorder.startRecord(v.getContext(), mCurrentAudioPosition);
                    disableMenuItemsForAudioRecording(true);
                }
                // The label is rebuilt from the recorder state after the toggle, so it shows the
                // new state.
                AudioItemText itemText = new AudioItemText(mAudioRecorder.isRecording(),
                                                                mAudioRecorder.isRecordedFile(),
                                                                ((View)v.getParent()).getContext());
                itemText.enableSaveTextChangeItemText(menu, true);
            }
        });

        map.put(R.id.save_text_item, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving pauses a running recording first and shows the label as paused with a
                // recorded file, then opens the name editor as an audio waypoint under request
                // 2000.
                if (mAudioRecorder.isRecording()) {
                    mAudioRecorder.pause();
                    AudioItemText itemText = new AudioItemText(false,
                                                                    true,
                                                                    ((View)v.getParent()).getContext());
                    itemText.enableSaveTextChangeItemText(menu, false);
                }
                mEditObjectData.setWaypointTripID(OdUtils.getWaypointTripID(true));
                startEditNameActivity(2000, true);
            }
        });

        // The recorder is attached lazily here; the click listeners above only dereference it when
        // tapped, which happens after this line has run.
        if (mAudioRecorder == null) {
            mAudioRecorder = AudioRecorderHeadlessFragment.attach(this).getRecorder();
        }

        AudioItemText itemText = new AudioItemText(mAudioRecorder.isRecording(),
                                                    mAudioRecorder.isRecordedFile(),
                                                    this);

        menu.addItem(itemText.getText(), R.layout.view_menulist_item_audio, map, mAudioRecorder.isRecording(), mAudioRecorder.getDuration());


        menu.addItem(R.string.ID_CREATE_BY_POSITION_BUTTON, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type 8 marks a waypoint created by position; startWaypointTypeActivity keeps
                // this type instead of forcing 1.
                mEditObjectData.setType(8);
                mEditObjectData.setWaypointTripID(OdUtils.getWaypointTripID(true));
                startWaypointTypeActivity(2000);
            }
        });
        menu.addItem(R.string.ID_POINT_ON_MAP, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startWptPreview(6, true, false);
            }
        });
        menu.addItem(R.string.ID_COORDINATES, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentEdit = new Intent(ORVTrackMeActivity.this, EditNameDescriptionActivity.class);
                if (null != intentEdit) {
                    // A waypoint entered by coordinates is not saved to the active track; its
                    // result returns under request 2100.
                    mSaveWptToActiveTrack = false;
                    getCurrentLocation(false);
                    mEditObjectData.setPosition(getRawGPSPosition());
                    mEditObjectData.setElevation(getRawElevation());
                    mEditObjectData.setType(1);
                    mEditObjectData.setWaypointTripID(OdUtils.getWaypointTripID(true));
                    intentEdit.putExtra("com.melvera.ORV.EditNameDescriptionActivity", mEditObjectData);
                    FlowHandler.startActivityForResultOnClick(ORVTrackMeActivity.this, intentEdit, 2100);
                }
            }
        });

        // Closing the menu also restores the paused title.
        menu.addCloseAction(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                getBarManager().getTopBar().setTitle(getString(
                        R.string.ID_PAUSED));
            }
        });
    }

    /**
     * This relies on onCreateActionMenu having run first, since that is where mAudioRecorder is
     * attached, and on mCurrentPosition being set.
     */
    @Override
    public void onShowActionMenu(final ActionMenuFragment menu) {
        menu.setItemEnabled(0, OdUtils.isActiveTrackValid(mCurrentPosition.getLatitude(),
                                                        mCurrentPosition.getLongitude()),
                                                        false, false);

        menu.setItemEnabled(1, OdUtils.isActiveTrackValid(mCurrentPosition.getLatitude(),
                mCurrentPosition.getLongitude()),
                false, false);

        // Item 0 is set again from the recorder state after the track check above, with different
        // trailing flags; this later call comes last.
        menu.setItemEnabled(0, (mAudioRecorder.isRecording() || mAudioRecorder.isRecordedFile()), true, true);
        if (mIsMenuItemsDisabledForAudioRecording) {
            disableMenuItemsForAudioRecording(true);
        }
    }

    private void startWaypointSelectTypeActivity() {
        // Mnemonic -1 clears any icon left from an earlier waypoint before the type is chosen.
        mEditObjectData.setmIconMnemonic(-1);
        mSaveWptToActiveTrack = true;
        getCurrentLocation(false);
        mEditObjectData.setPosition(getRawGPSPosition());
        setTrkParsToEditObjectData(getRawGPSPosition());
        mEditObjectData.setElevation(getRawElevation());

        mEditObjectData.setType(1);

        Intent intent = new Intent(this, WaypointSelectTypeActivity.class);
        intent.putExtra("waypoint_types_template_id", R.xml.waypoint_types2);
        intent.putExtra("title",
                getString(R.string.ID_VIEW_QUICK_WAYPOINT_SELECT_TYPE));

        FlowHandler.startActivityForResultOnClick(this, intent,
                2000);
    }

    private void startWaypointTypeActivity(int requestCode) {
        mEditObjectData.setmIconMnemonic(-1);
        // Only request 2000 captures a fresh GPS fix and marks the waypoint for the active track;
        // other codes keep the position already held in mEditObjectData.
        if (requestCode == 2000){
            mSaveWptToActiveTrack = true;
            getCurrentLocation(false);
            mEditObjectData.setPosition(getRawGPSPosition());
            setTrkParsToEditObjectData(getRawGPSPosition());
            mEditObjectData.setElevation(getRawElevation());
        }

        // Type 8, set by the create-by-position item, survives here; every other type is forced to
        // 1.
        if (mEditObjectData.getType() != 8) {
            mEditObjectData.setType(1);
        }

        Intent intent = new Intent(this, WaypointTypeActivity.class);
        intent.putExtra("EDIT_OBJECT", mEditObjectData);
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("BACK_BUTTON_TEXT",
                getString(R.string.ID_MARK_WAYPOINT));

        FlowHandler.startActivityForResultOnClick(this, intent,
                requestCode);
    }

    /**
     * Starts the screen to edit the name of a selected item
     */
    private void startEditNameActivity(int requestCode, boolean isAudiWP) {
        try {
            Intent intent = new Intent(this, EditObjectActivity.class);
            if (null != intent) {
                switch (requestCode) {
                    case 2000: {
                        if (isAudiWP) {
                            // An audio waypoint uses the position and elevation captured when
                            // recording started, not the current fix, and gets icon mnemonic 245
                            // and a default audio name.
                            mIsAudioWaypoint = true;
                            mEditObjectData.setmIconMnemonic(245);
                            mEditObjectData.setPosition(mCurrentAudioPosition);
                            mEditObjectData.setElevation(mCurrentAudioElevation);
                            setTrkParsToEditObjectData(mCurrentAudioPosition);
                        } else {
                            mEditObjectData.setmIconMnemonic(-1);
                            if (requestCode == 2000){
                                mSaveWptToActiveTrack = true;
                                getCurrentLocation(false);
                                mEditObjectData.setPosition(getRawGPSPosition());
                                mEditObjectData.setElevation(getRawElevation());
                            }
                        }

                        mEditObjectData.setType(1);
                        mEditObjectData.setName(isAudiWP ?
                                WaypointDataProvider.GetDefName(getString(R.string.ID_EDIT_NAME_DEFAULT_AUDIO_WAYPOINT)) : "");
                        break;
                    }
                    // Request 5000 opens the track-save form; the active trip is loaded into the
                    // reused mCurTrip that the 5000 result branch reads.
                    case 5000: {
                        mEditObjectData.setType(4);

                        mEditObjectData.setName(TrackDataProvider.GetDefName(getString(
                                R.string.ID_EDIT_NAME_DEFAULT_TRACK)));
                        intent.putExtra("BACK_BUTTON_TEXT",
                                        getString(R.string.ID_RESUME));

                        // With no active trip (id 0), mCurTrip keeps its previous value, which may
                        // be null.
                        if (TripDataProvider.GetActiveTripId() != 0) {
                            if (mCurTrip == null) {
                                mCurTrip = new Trip();
                            }

                            TripDataProvider.GetObjectById(
                                    TripDataProvider.GetActiveTripId(),
                                    mCurTrip);
                        }
                    }
                }
                intent.putExtra("com.melvera.ORV.Test.EditNameActivity", mEditObjectData);
                intent.putExtra("IS_TYPE_EDITABLE", true);
                FlowHandler.startActivityForResultOnClick(this, intent, requestCode);
            }
        } finally {
        }
    }

    /**
     * Order matters: the next screen is started before the edit object is refreshed and this
     * activity finishes.
     */
    private void startTrailCompleteActivityAndFinish(int trailID, int tripId) {
        startTrailCompleteActivity(trailID, tripId);
        refreshEditObject();
        finish();
    }

    private void startTrailCompleteActivity(int trailID, int tripId) {
        // Name and difficulty come from the edit object as last returned by the save form.
        String trailName = mEditObjectData.getName();
        String tripDifficulty = mEditObjectData.getDifficulty();
        double distanceMeters = 0.0;
        int hashTagsQnty = 0;
        TripComputerManager tripComputerManager = getTripComputerManager();
        // The counters are read before resetCurrentTripData; moving the reset earlier would send
        // the cleared values. Without a trip computer both stay 0.
        if (tripComputerManager != null) {
            distanceMeters = tripComputerManager.getCurrentTripDirtMiles();
            hashTagsQnty = tripComputerManager.getCurrentTripMagellanOffroad();
            tripComputerManager.resetCurrentTripData();
        }

        Intent intent = new Intent(this, TrailCompleteActivity.class);
        Bundle bundle = new Bundle();
        // These extra keys, including the spellings "HasTagsQnty" and "Achivmenet", have to match
        // what the receiving screen reads.
        bundle.putString("TrailName", trailName);
        bundle.putString("Difficulty", tripDifficulty);
        bundle.putDouble("LengthValue", distanceMeters);
        bundle.putInt("HasTagsQnty", hashTagsQnty);
        bundle.putInt(TrailCompleteActivity.TRAIL_ID, trailID);
        bundle.putInt("TRIPID", tripId);
        intent.putParcelableArrayListExtra("Achivmenet",
                SyncServiceHelper.convertAchivementsDirtMilesExclusive(mAchivements, this));
        intent.putExtras(bundle);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the trail-complete screen forward
        // and removes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch runs inside a catch-all that discards the exception, so a failure midway
        // leaves fields set by earlier lines as they are and skips the rest of that branch.
        try {
            switch (requestCode) {
                case 5000:
                    switch(resultCode){
                        case 3: {
                            if (data != null) {
                                mEditObjectData = data.getParcelableExtra("EDIT_OBJECT");
                            }
                            int TrailID = saveTrack();
                            if (mGoProUtils.havePairedGoPro() && mGoProUtils.isConnectedToGoPro()) {
                                stopGoProRecord();
                                // When the camera disconnect is still pending, the trail-complete
                                // screen and finish are deferred: the ids are stored and the
                                // method leaves through the break without finishing.
                                if (mGoProUtils.disconnectIfNeeded()) {
                                    mSavedTrailId = TrailID;
                                    // mCurTrip is only loaded when the track-save screen is opened
                                    // while an active trip id is nonzero, so this branch expects
                                    // that load to have happened; otherwise GetID is called on
                                    // null and the catch below drops the error.
                                    mSavedTripId = mCurTrip.GetID();
                                    getBarManager().showNotificationDialog(R.string.ID_WARNING_PREPARING_SAVE_TRAIL_DATA, 0);
                                    break;
                                }
                            }
                            // A non-positive trail id skips the trail-complete screen, but the
                            // activity still refreshes and finishes.
                            if (TrailID > 0) {
                                startTrailCompleteActivity(TrailID, mCurTrip.GetID());
                            }

                            refreshEditObject();
                            finish();

                        }break;
                        case 0: {
                            //Resume recording
                            resumeActiveTrack();
                            updateControls();
                        }
                        break;

                        case 5:
                            discardTrail();
                            if (mGoProUtils.havePairedGoPro() && mGoProUtils.isConnectedToGoPro()) {
                                stopGoProRecord();
                                if (mGoProUtils.disconnectIfNeeded()) {
                                    // For a discarded trail the deferred ids are -1 for the trail
                                    // and 1 for the trip, unlike the save path, which stores real
                                    // ids.
                                    mSavedTrailId = -1;
                                    mSavedTripId = 1;
                                    getBarManager().showNotificationDialog(R.string.ID_CAMERA_RESTORING_CONNECTION, 0);
                                    break;
                                }
                            }
                            close();
                            break;
                        default:
                            break;
                    }
                    break;

                case 7000:
                    switch(resultCode){
                        case 5:
                            mIsHideMenuOnResume = mIsAudioWaypoint;
                            refreshEditObject();
                            break;
                        case 7:
                            mCurrentState = 7;
                            mSaveWptToActiveTrack = false;
                            break;
                        case 8:
                            mCurrentState = 8;
                            mSaveWptToActiveTrack = false;
                            break;
                        case 3: {
                            if (data != null) {
                                mEditObjectData = data.getParcelableExtra("EDIT_OBJECT");
                            }
                            addWaypoint(null);
                            m_return_state = ReturnState.WAYPOINT_SAVED_TO_LOG;
                            mIsHideMenuOnResume = true;
                            mCurrentState = 7;
                            break;
                        }
                        case 16:
                            Intent intentEdit = new Intent(this, EditNameDescriptionActivity.class);
                            if (null != intentEdit) {
                                intentEdit.putExtra("com.melvera.ORV.EditNameDescriptionActivity", mEditObjectData);
                                FlowHandler.startActivityForResultOnClick(this, intentEdit, 2100);
                            }
                            break;
                    }
                    // Result 16 hands the same edit object on to the name and description screen,
                    // so its waypoint trip id is kept; any other result clears it to -1.
                    if (16 != resultCode) {
                        mEditObjectData.setWaypointTripID(-1);
                    }
                    break;

                case 2000:
                    switch (resultCode) {
                        case 3:
                            if (data != null) {
                                mEditObjectData = data.getParcelableExtra("EDIT_OBJECT");
                            }
                            if (mIsAudioWaypoint) {
                                // An audio waypoint is always saved to the active track, whatever
                                // the flag was before, and the audio marker is reset so the next
                                // save is treated normally.
                                mSaveWptToActiveTrack = true;
                                addWaypoint(null);
                                mIsAudioWaypoint = false;
                            } else {
                                addWaypoint(null);
                            }
                            m_return_state = ReturnState.WAYPOINT_SAVED_TO_LOG;
                            // State 7 is chosen when a fragment tagged "ORVTrackMeActivity" is
                            // present, else 0.
                            mCurrentState = getFragmentManager().findFragmentByTag("ORVTrackMeActivity") != null ? 7 : 0;
                            mIsHideMenuOnResume = true;
                            mIsMenuItemsDisabledForAudioRecording = false;
                            break;

                        case 5:
                            // A recorded file is finalized on this result even though no waypoint
                            // was saved.
                            if (mAudioRecorder.isRecordedFile()) {
                                mAudioRecorder.finalizeRecord();
                            }
                            mIsHideMenuOnResume = mIsAudioWaypoint;
                            refreshEditObject();
                            mIsMenuItemsDisabledForAudioRecording = false;
                            // A cancel label in the returned "BACK_BUTTON_TEXT" sends the screen
                            // to state 0; any other return, or no data, uses state 7.
                            if (data != null && data.getIntExtra(
                                    "BACK_BUTTON_TEXT", -1) == R.string.ID_COMMON_CANCEL_BUTTON) {
                                mCurrentState = 0;
                            } else {
                                mCurrentState = 7;
                            }
                            break;
                        case 12:
                            // Errors while reloading the waypoint details, including a null
                            // fragment, are swallowed so the result is ignored.
                            try {
                                mWptFragment.reloadWaypoint();
                                mWptFragment.update(WaypointDetailsFragment.ScreenLooking.SELECTED_WAYPOINT, true);
                            } catch (Exception e) {
                            }
                            break;
                        case 15: {
                            if (data != null) {
                                // A missing "TYPE" extra gives -1, which falls back to the generic
                                // default waypoint name.
                                int type = data.getIntExtra("TYPE", -1);
                                mEditObjectData.setmIconMnemonic(type);

                                String defName = getString(
                                        R.string.ID_DEFAULT_WAYPOINT_NAME);
                                if (type >= 0) {
                                    String name = UIUtils.getWPTypeName(type, defName,ORVTrackMeActivity.this);
                                    defName = WaypointDataProvider.GetDefName(name);
                                } else {
                                    defName = WaypointDataProvider.GetDefName(defName);
                                }
                                mEditObjectData.setName(defName);
                                addWaypoint(null);
                                m_return_state = ReturnState.WAYPOINT_SAVED_TO_LOG;

                                mCurrentState = getFragmentManager().findFragmentByTag("ORVTrackMeActivity") != null ? 7
                                        : 0;
                                mIsHideMenuOnResume = true;
                            }
                        }
                            break;
                    }
                    // After any result from request 2000 the waypoint trip id is cleared to -1,
                    // including cancels and unknown codes.
                    mEditObjectData.setWaypointTripID(-1);
                    break;
                case 2100:
                    switch (resultCode) {
                        case 3:
                            mEditObjectData = data.getParcelableExtra(
                                    "com.melvera.ORV.EditNameDescriptionActivity");
                            startWptPreview(5, false, false);
                            break;
                        default:
                            break;
                    }
                    // Only result 3 goes on to the waypoint preview, which still needs the trip
                    // id; every other result clears it.
                    if (3 != resultCode) {
                        mEditObjectData.setWaypointTripID(-1);
                    }
                    break;
                case 33000:
                    if (12 == resultCode) {
                        Waypoint wpt = new Waypoint();

                        // A single bubble re-reads its one waypoint; a list bubble replaces the
                        // selected entry in both the adapter and the backing list so the two stay
                        // in step.
                        if (OverlayViewController.TBubbleType.eSingle ==
                                (mOverlayViewController.getBubbleType())) {

                            WaypointDataProvider.GetObjectById(mBubbleItem.GetID(), wpt);

                            onWaypointSelectedFromMap(wpt);
                        } else {

                            ArrayList<TTWListItem> listData = (ArrayList) mBubbleListData.get();

                            // mBubbleListSelectedItemIndex must be within the bubble list, or the
                            // exception is caught and the result is dropped.
                            WaypointDataProvider.GetObjectById(listData.get(mBubbleListSelectedItemIndex).GetID(), wpt);

                            TTWListItem newItem = getTTWListItemForBubble(wpt, new GeographicCoord(
                                    wpt.GetLat(), wpt.GetLon()));
                            mOverlayViewController.getListAdapter().updateData(mBubbleListSelectedItemIndex, newItem);
                            listData.set(mBubbleListSelectedItemIndex, newItem);
                        }
                    }
                    break;
                case 34000:
                    switch(resultCode) {
                        case 17:
                            // Results 17 and 18 open the same list screen with keys 33 and 9; only
                            // 17 marks it standalone. Both come back under request 26000.
                            Intent intent = new Intent(this, ORVTextItemsGroupListActivity.class);
                            intent.putExtra(getString(R.string.ID_KEY_RESOURCE), 0);
                            intent.putExtra("KEY", 33);
                            intent.putExtra("mIsStandaloneScreen", true);
                            startActivityForResult(intent, 26000);
                            break;
                        case 18: {
                            intent = new Intent(this, ORVTextItemsGroupListActivity.class);
                            intent.putExtra(getString(R.string.ID_KEY_RESOURCE), 0);
                            intent.putExtra("KEY", 9);
                            startActivityForResult(intent, 26000);
                        }
                        break;
                    }
                    break;
                default:
                    // Unhandled request codes go to the base class, and the save-to-active-track
                    // flag is cleared so it does not carry over.
                    super.onActivityResult(requestCode, resultCode, data);
                    mSaveWptToActiveTrack = false;
                    break;
            }
        } catch (Exception e) {

        }
    }
}
