/*
 * Lists saved maps through a SavedMapsListFragment whose adapter and data live in a headless
 * fragment that is found by tag or created on demand, so the list data can outlive a recreated
 * activity. The activity builds a top bar with a title and progress spinner, plus a bottom bar
 * with Edit, Cancel and Delete. It switches between browse mode and edit mode, where items can be
 * checked and then deleted after an OK/Cancel dialog. Loading starts only in onEngineReady, and
 * the headless fragment reports start and end back so the spinner and the engine's raster viewport
 * clipping are switched around the work. Opening a map sets the global online raster state to the
 * item's layer, and the state found when the engine first became ready is written back in
 * onDestroy.
 */
package com.melvera.ORV.SavedMaps;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;

public class SavedMapsListActivity extends BaseORVActivity implements
                                                          SavedMapsListHeadlessFragment.SaveMapListDataProcessListener,
                                                          SavedMapsListFragment.SaveMapClickListener {

    /**
     * These ids feed both the bar listeners and the case labels in onClick, so they must stay
     * constant values and differ from the dialog OK and Cancel button ids that onClick also
     * switches on.
     */
    private final int    ID_EDIT                            = 0;
    private final int    ID_CANCEL                          = 1;
    private final int    ID_DELETE                          = 2;
    /**
     * Back-button caption, taken from the launching intent on first creation and from the saved
     * state afterwards.
     */
    private String       mButtonCap                         = null;
    private final String TAG_EDITABLE                       = "editable";
    private final String TAG_RASTER_MANAGER_MODE            = "RasterManagerMode";

    // ///////////////////////////////////////////////////////////////////////////////
    // Headless Fragment to keep data
    // ///////////////////////////////////////////////////////////////////////////////
    private SavedMapsListHeadlessFragment mDataFragment     = null;

    /**
     * Returns the cached headless fragment, else looks it up by its tag, else creates and adds it;
     * a fragment of another type under that tag is ignored and a new one is added.
     */
    private SavedMapsListHeadlessFragment getDataFragment() {
        if (mDataFragment == null) {
            // find the retained fragment on activity restarts
            try {
                mDataFragment = (SavedMapsListHeadlessFragment) getFragmentManager().findFragmentByTag(
                        "com.melvera.ORV.SavedMaps.SavedMapsListHeadlessFragment");
            } catch (ClassCastException cce) {
            }
            // create the fragment the first time
            if (mDataFragment == null) {
                // add the fragment
                mDataFragment = new SavedMapsListHeadlessFragment();
                Bundle bundle = new Bundle();
                mDataFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().add(mDataFragment,
                        "com.melvera.ORV.SavedMaps.SavedMapsListHeadlessFragment").commit();
                // Running pending transactions at once attaches the new fragment before the caller
                // uses it, and lets a later lookup by tag find it instead of adding a second copy.
                getFragmentManager().executePendingTransactions();
            }
        }
        return mDataFragment;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // GUI
    // ///////////////////////////////////////////////////////////////////////////////

    private int     mEditBtnId              = 0;
    private int     mCancelBtnId            = 0;
    private int     mDeleteBtnId            = 0;

    /**
     * True while in edit mode; saved and restored across recreation.
     */
    private boolean mIsViewEditable         = false;

    enum GlobalRasterMode {
        Undefined, Enable, Disable
    }

    /**
     * Raster state to restore on destroy. It stays Undefined until the first onEngineReady reads
     * it, and it is kept through recreation so a later engine-ready call cannot overwrite it with
     * a state changed by opening a map.
     */
    private GlobalRasterMode mGlobalRasterMode = GlobalRasterMode.Undefined;

    /**
     * Spinner view placed on the top bar; it is null if no top bar was created, and then showing
     * or hiding it does nothing.
     */
    private View             mProgressSpinner  = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation all three values come from the saved state and the intent is not read
        // again.
        if (savedInstanceState != null) {
            mIsViewEditable = savedInstanceState.getBoolean(TAG_EDITABLE, false);
            mGlobalRasterMode = (GlobalRasterMode) savedInstanceState.getSerializable(TAG_RASTER_MANAGER_MODE);
            mButtonCap = savedInstanceState.getString(getString(R.string.ID_KEY_BUTTON_CAPTION));
        } else {
            Intent calledIntent = getIntent();
            if (calledIntent != null) {
                Bundle extras = calledIntent.getExtras();
                if (extras != null) {
                    mButtonCap = extras.getString(getString(R.string.ID_KEY_BUTTON_CAPTION));
                }
            }
        }

        // Called early so the headless fragment exists before the list fragment is wired to it
        // below.
        getDataFragment();

        getBarManager().addStandardTopBar(false);
        ControlBar topBar = getBarManager().getTopBar();
        if (topBar != null) {
            topBar.addBackButton();
            if (mButtonCap != null) {
                topBar.setBackText(mButtonCap);
            }
            topBar.setTitle(getString(R.string.ID_SAVED_MAPS));
            mProgressSpinner = topBar.addView(R.layout.view_main_progress_spinner,
                    ControlBar.Alignment.RIGHT);
        }
        getBarManager().addStandardBottomBar();
        // The returned ids are kept so customizeLookForBottomBar can look the buttons up to show,
        // hide or disable them.
        mEditBtnId = getBarManager().getBottomBar().addAction(R.drawable.i_s_edit_icon_selector,
                ControlBar.Alignment.LEFT,
                new BaseUserInteractionManager.ORVActivityOnClickListner(
                        0, ID_EDIT, this));
        mCancelBtnId = getBarManager().getBottomBar().addAction(
                getString(R.string.ID_COMMON_CANCEL_BUTTON),
                0,
                ControlBar.Alignment.LEFT,
                new BaseUserInteractionManager.ORVActivityOnClickListner(
                        0, ID_CANCEL, this));
        mDeleteBtnId = getBarManager().getBottomBar().addAction(
                R.drawable.adp_global_trash_button,
                ControlBar.Alignment.RIGHT,
                new BaseUserInteractionManager.ORVActivityOnClickListner(
                        0, ID_DELETE, this));
        // The spinner shows from the start and is hidden when the data fragment reports that
        // processing has ended.
        showProgressSpiner(true);
        addRightFragment(SavedMapsListFragment.class, false, SAVE_MAP_LIST_TAG,
                new Bundle());
        // The list fragment shares the headless fragment's adapter and is registered for its data
        // changes; customizeLook then applies the restored edit mode to the bars and the adapter.
        SavedMapsListFragment fragment = (SavedMapsListFragment) getRightFragment();
        fragment.setListAdapter(getDataFragment().getListAdapter());
        getDataFragment().setDataChangeListener(fragment);
        customizeLook();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The headless fragment's map cache is dropped before the raster state is restored and the
        // activity is torn down.
        getDataFragment().killMapCacheOnScreenRotation();
        // restore the raster mode that was active before this screen
        if (mGlobalRasterMode != GlobalRasterMode.Undefined) {
            EngineManager engineManager = EngineManager.getEngineManager();
            OnlineRasterMapsManager ormManager = engineManager.getEngine().getOnlineRasterMapsManager();
            if (mGlobalRasterMode == GlobalRasterMode.Enable) {
                ormManager.Enable();
            } else {
                ormManager.Disable();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onEngineReady() {
        super.onEngineReady();
        EngineManager engineManager = EngineManager.getEngineManager();
        OnlineRasterMapsManager ormManager = engineManager.getEngine().getOnlineRasterMapsManager();
        // Only the first call records the state, so a later engine-ready call, made after a map
        // was opened, does not take the changed state as the original.
        if (mGlobalRasterMode == GlobalRasterMode.Undefined) {
            mGlobalRasterMode = ormManager.IsEnabled() ? GlobalRasterMode.Enable
                    : GlobalRasterMode.Disable;
        }
        // The listener is set before run so the start and end callbacks reach this activity.
        getDataFragment().setDataProcessListener(this);
        getDataFragment().run();
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // LifeCycle
    // ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The headless fragment is removed only on back navigation, so its data survives rotation
        // but is dropped when the user leaves the screen.
        removeHeadlessFragment("com.melvera.ORV.SavedMaps.SavedMapsListHeadlessFragment");
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // Bar System
    // ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(int nCommandID, int nCaptionID) {
        // Every path ends in customizeLook, so after any click the bars and the adapter's
        // selection mode match mIsViewEditable.
        switch (nCommandID) {
            case ID_EDIT:
                mIsViewEditable = true;
                // Selection is cleared on entering edit mode so old checks do not enable Delete.
                getDataFragment().clearSelection();
                customizeLook();
                break;
            case ID_CANCEL:
                mIsViewEditable = false;
                customizeLook();
                break;
            case ID_DELETE:
                // The OK and Cancel cases below recognise the reply to this dialog by comparing
                // nCaptionID with the same string id.
                getBarManager().showOkCancelDialog(R.string.ID_DELETE_SELECTED_ENTRIES, 0);
                customizeLook();
                break;
            case BaseUserInteractionManager.ID_OK_BUTTON_ID:
                getBarManager().setDialogBarVisibility(false);
                switch (nCaptionID) {
                    case R.string.ID_DELETE_SELECTED_ENTRIES:
                        // A failing delete is ignored and edit mode still ends, so the user
                        // returns to browse mode either way.
                        try {
                            getDataFragment().deleteSelectedItems();
                        } catch (Exception ex) {

                        }
                        mIsViewEditable = false;
                        customizeLook();
                        break;
                    default:
                        customizeLook();
                        break;
                }
                break;
            case BaseUserInteractionManager.ID_CANCEL_BUTTON_ID:
                getBarManager().setDialogBarVisibility(false);
                switch (nCaptionID) {
                    // Cancelling the delete dialog also leaves edit mode rather than returning to
                    // it.
                    case R.string.ID_DELETE_SELECTED_ENTRIES:
                        mIsViewEditable = false;
                        customizeLook();
                        break;
                    default:
                        customizeLook();
                        break;
                }
                break;
            default:
                customizeLook();
                break;
        }
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the top bar keeps the spinner's space.
     */
    private void showProgressSpiner(boolean bShow) {
        if (mProgressSpinner != null) {
            mProgressSpinner.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Clipping is turned off while the data fragment processes items and turned back on when it
     * ends; onDataProcessEnded also tells the raster manager that thumbnails are done, so the two
     * callbacks are meant to come in pairs.
     */
    @Override
    public void onDataProcessStarted() {
        showProgressSpiner(true);
        EngineManager engineManager = EngineManager.getEngineManager();
        OnlineRasterMapsManager ormManager = engineManager.getEngine().getOnlineRasterMapsManager();
        ormManager.DisableViewportClipping();
    }

    @Override
    public void onDataProcessEnded() {
        showProgressSpiner(false);
        EngineManager engineManager = EngineManager.getEngineManager();
        OnlineRasterMapsManager ormManager = engineManager.getEngine().getOnlineRasterMapsManager();
        ormManager.EnableViewportClipping();
        ormManager.DoneWithThumbnails();
    }

    /**
     * commit schedules the removal rather than running it at once; nothing happens if no fragment
     * has the tag.
     */
    protected void removeHeadlessFragment(String tag) {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Hidden widgets use GONE so the remaining buttons take up the space; the call is ignored when
     * there is no bottom bar or no view with that id.
     */
    protected void showBottomBarWidget(boolean bshow, int id) {
        if (getBarManager().getBottomBar() != null) {
            View viewWidget = getBarManager().getBottomBar().findViewById(id);
            if (viewWidget != null) {
                viewWidget.setVisibility(bshow ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected void enableBottomBarWidget(boolean benable, int id) {
        if (getBarManager().getBottomBar() != null) {
            View viewWidget = getBarManager().getBottomBar().findViewById(id);
            if (viewWidget != null) {
                viewWidget.setEnabled(benable);
            }
        }
    }

    private void customizeLook() {
        customizeLookForBottomBar();
        getDataFragment().setSelectionMode(mIsViewEditable);
    }

    /**
     * Edit mode shows Cancel and Delete and hides Edit, and browse mode does the reverse; Delete
     * is enabled only while at least one item is checked.
     */
    private void customizeLookForBottomBar() {
        showBottomBarWidget(mIsViewEditable, mCancelBtnId);
        showBottomBarWidget(mIsViewEditable, mDeleteBtnId);
        showBottomBarWidget(!mIsViewEditable, mEditBtnId);
        enableBottomBarWidget(getDataFragment().isAtLeastOneItemChecked(), mDeleteBtnId);
    }

    /**
     * Sets the global online raster maps state to match the chosen item before starting the
     * preview; onDestroy later restores the state captured in onEngineReady.
     */
    @Override
    public void clickSaveMapEvent(SavedMapsListItem item) {
        EngineManager engineManager = EngineManager.getEngineManager();
        OnlineRasterMapsManager rm = engineManager.getEngine().getOnlineRasterMapsManager();
        if (rm != null) {
            if (item.isRasterMapEnable()) {
                rm.Enable();
            } else {
                rm.Disable();
            }
        }
        // Start
        Intent intent = ORVMapPreviewActivity.getSavedMapIntent(this,
                getString(R.string.ID_SAVED_MAPS), item);
        // setFlags replaces any flags already on the intent rather than adding to them.
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent,
                OdUtils.REQUEST_CODE_SAVED_MAP);
    }

    /**
     * A checkbox change only refreshes the bottom bar, so Delete becomes enabled or disabled as
     * items are checked.
     */
    @Override
    public void checkClick() {
        customizeLookForBottomBar();
    }

    /**
     * The raster state and caption are saved with the edit mode so that onCreate can restore all
     * three.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TAG_EDITABLE, mIsViewEditable);
        outState.putSerializable(TAG_RASTER_MANAGER_MODE, mGlobalRasterMode);
        outState.putString(getString(R.string.ID_KEY_BUTTON_CAPTION), mButtonCap);
    }

    /**
     * SAVE_MAP_LIST_TAG is the tag of the list fragment added in onCreate.
     */
    public static final String SAVED_MAP_LIST_ITEM_INDEX_TAG           = "SaveMapIndex";
    public static final String SAVED_MAP_LIST_ITEM_IS_RASTOR_ENABLE_TAG = "SaveMapIndexIsRastorEnable";
    public static final String SAVE_MAP_LIST_TAG                       = "SaveMap";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request code or result triggers any action, so returning from the preview leaves the
        // list as it was.
        switch (requestCode) {
            case OdUtils.REQUEST_CODE_SAVED_MAP:
                switch (resultCode) {
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
