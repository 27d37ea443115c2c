/*
 * Base screen for choosing a waypoint type. It reads its setup from the launching intent and lets
 * a saved state override it. It then builds a top bar with a back action and a bottom bar with an
 * OK action, and shows WaypointTypeFragment for the list. Picking a row calls
 * onWaypointTypeSelected, which stores the type and enables OK. Subclasses change the labels
 * through getBackBtnText and getOkBtnText and handle OK in onClick; this class handles only the
 * back action, by finishing.
 */
package com.melvera.ORV.WaypointType;

import android.content.Intent;
import android.os.Bundle;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.EditObjectData;
import com.melvera.ORV.WaypointType.fragment.WaypointTypeFragment;
import com.melvera.ORV.Widget.ControlBar;

public class WaypointTypeBaseActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick, WaypointTypeFragment.WaypointTypeListFragmentListener {

    public static final String WAYPOINT_TYPE_FRAGMENT_TAG = "WaypointTypeFragment";
    public static final String TAG = WaypointTypeBaseActivity.class.getName();
    public static final String TYPE = "TYPE";
    public static final String REQUEST_CODE = "REQUEST_CODE";
    public static final String EDIT_OBJECT = "EDIT_OBJECT";
    public static final String TITLE = "title";
    public static final String BACK_BUTTON_TEXT = "BACK_BUTTON_TEXT";
    protected EditObjectData mEditObjectData;
    protected int mRequestCode;
    /**
     * Chosen type mnemonic; -1 means no type has been chosen yet and keeps the OK action disabled.
     */
    protected int mType = -1;
    private int mOkButtonActionId;
    private int mWaypointTypesTemplateId = R.xml.waypoint_types;
    private String mTitle = null;
    protected String mBackText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent incBundle = getIntent();
        if (incBundle != null) {
            mEditObjectData = (EditObjectData) incBundle.getParcelableExtra(EDIT_OBJECT);
            mRequestCode = incBundle.getIntExtra(REQUEST_CODE, -1);
            mType = incBundle.getIntExtra(TYPE, -1);
            mWaypointTypesTemplateId = incBundle.getIntExtra("waypoint_types_template_id", R.xml.waypoint_types);
            mTitle = incBundle.getStringExtra(WaypointTypeBaseActivity.TITLE);
            mBackText = incBundle.getStringExtra(BACK_BUTTON_TEXT);
        }

        // After recreation the saved values win over the intent's; mTitle and mRequestCode are not
        // saved, so they come from the intent again.
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt(TYPE, -1);
            mEditObjectData = savedInstanceState.getParcelable(EDIT_OBJECT);
            mWaypointTypesTemplateId = savedInstanceState.getInt("waypoint_types_template_id", R.xml.waypoint_types);
            mBackText = savedInstanceState.getString(BACK_BUTTON_TEXT);
        }

        // This must come after the fields are loaded, because the label getters, including
        // subclass overrides, read mBackText.
        initToolBars(getBackBtnText(), getOkBtnText());
        addFragment();
    }

    protected String getBackBtnText() {
        return mBackText == null ? this.getString(R.string.ID_COMMON_CANCEL_BUTTON) : mBackText;
    }

    protected String getOkBtnText() {
        return this.getString(R.string.ID_DIALOGBAR_BUTTON_OK_LABEL);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TYPE, mType);
        outState.putString(BACK_BUTTON_TEXT, mBackText);
        outState.putParcelable(EDIT_OBJECT, mEditObjectData);
        outState.putInt("waypoint_types_template_id", mWaypointTypesTemplateId);
    }

    private void addFragment() {
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putInt(TYPE, mType);
        fragmentArguments.putInt("waypoint_types_template_id", mWaypointTypesTemplateId);
        addRightFragment(WaypointTypeFragment.class, false, WAYPOINT_TYPE_FRAGMENT_TAG, fragmentArguments);
    }

    private void initToolBars(String backBtnText, String okBtnText) {

        getBarManager().addStandardTopBar(false);
        String sTitle = mTitle;
        if (sTitle == null) {
            sTitle = this.getString(R.string.ID_VIEW_WAYPOINT_SELECT_TYPE);
        }
        getBarManager().getTopBar().setTitle(sTitle);

        // The second number given to each listener, 3 for back and 4 for OK, is the actionID that
        // onClick and the subclasses switch on.
        getBarManager().getTopBar().addAction(backBtnText, R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT,
                new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));

        getBarManager().addStandardBottomBar();
        // The returned ID is kept so that updateOkButton can enable or disable this action later.
        mOkButtonActionId = getBarManager().getBottomBar().addAction(okBtnText, ControlBar.Alignment.RIGHT,
                new BaseUserInteractionManager.ORVActivityOnClickListner(0, 4, this));
        updateOkButton();
    }

    private void updateOkButton() {
        getBarManager().getBottomBar().enableAction(mOkButtonActionId, mType != -1);
    }

    @Override
    public void onWaypointTypeSelected(int mnemonic, int position) {
        mType = mnemonic;
        updateOkButton();
        try {
            // The scroll is skipped when the right-hand fragment is of another class.
            WaypointTypeFragment fragment = (WaypointTypeFragment) getRightFragment();
            fragment.scrollToSelectedElement(position);
        } catch (ClassCastException e) {

        }
    }

    @Override
    public void onClick(int actionID, int barID) {
        switch (actionID) {
            case 3:
                finish();
                break;
            default:
        }

    }

}
