package com.melvera.ORV.Settings;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.R;
import com.melvera.ORV.Registration.ORVSocialTokensManager;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.Update.MapOTA;
import com.melvera.ORV.Update.UpdateInfoSaver;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import java.util.ArrayList;

/**
 * Settings list activity. It builds the top and bottom bars and the
 * fragments for each bar code in the bar list, and then runs the actions
 * for the active key and any warning dialog.
 */
public class ORVTextItemsGroupListActivity extends BaseORVActivity implements
		BaseUserInteractionManager.ORVActivityOnClick,
		BaseORVTextItemsListFragment.TextListFragmentListener,
		ORVProfileFragment.ProfileFragmentListener,
		SettingsHeadLessFragment.SettingsKeyListener,
		BaseStoreInstance.UpdateLicensesHandler, ORVUserAccountFragment.UserAccountFragmentListener, SocialNetworksFragment.SocialNetworksFragmentListener,
        SettingsHeadLessFragment.UpdatesListener,SettingsHeadLessFragment.MapCashListener, WifiConnector.OnConnectionStateChangedListener, AnalitycsTools.GAMetricTrackable,
        InAppPurchasesFragment.InAppPurchasesFragmentListener, ProductDetailsFragment.ProductDetailsFragmentListener,
        SettingsHeadLessFragment.NavigationListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The resource id for this array of strings describing the list. The
	 * same list activity can be used for multiple lists by using different
	 * string resources which may be a main list, or a sub list or any list
	 * required. The resource must be a string array.
	 */
	private int mResId;

    /**
     * vehicle profile Item Id
     */
    private String mVP_itemId;

	/**
	 * Used for the register button id.
	 */
	private int mRegisterId;

    /**
     * Used for the vehicles button id.
     */
    private int mVehiclesId;

	/**
	 * Id for the VP item activity save button .
	 */
	private int mSaveVP_Id;

	/**
	 * Id for the set active vehicle profile .
	 */
	private int mActiveVehicleId;


	/**
	 * The key may be set to other settings Ids to influence the action.
	 */
	private int mActiveKey;

	/**
	 * Id for the connect button.
	 */
	private int mConnectId;

	/**
	 * List of bars for the screen.
	 */
	private ArrayList<Integer> mBars;

	/**
	 * The title for the top bar is set by the user when they choose the
	 * screen to display.
	 */
	private String mTitle;

	/**
	 * This is used as the caption on the top bar left action.
	 */

	private String mButtonCap;

	/**
	 * Set the resource id for a dialog bar.
	 */
	private int mWarningId;

	/**
	 * Set if the top bar shows a left arrow or not.
	 */
	private boolean mShowLeftArrow;

    /**
     * used for current user login state
     */
    private boolean isLoggedIn;

    /**
     * Set if the current vp item activeted or not
     */
    private boolean mIsActiveVPitem;

    /**
     * used for Setting button visibility for first activity
     */
    private boolean misFirst;

	/**
	 * This is set if logout fails and the string will contain the error
	 * message.
	 */
	private String mError;


    /**
     * Set the current mode(Add or Update of VP item) and
     * for displayed title purposes
     */
    private ORVProfileFragment.ProfileMode mMode;

  	/**
	 * This is the main control workhorse of this class. This configurer is
	 * used by all the groups of list activities and builds the appropriate
	 * fragments and bottom bars.
	 */
	protected void configureActivity() {


        boolean bRetriveBitmap = false;
        // Connectivity is checked once, before any fragment is built, and only bar 8 uses it.
        boolean isConnnection = checkInternetConnection();
        // An empty bar list does nothing at all. No fragment or bar is added, and the active key
        // actions and the warning dialog below are skipped, because they sit inside this check.
        if (mBars.size() != 0) {
            // these bars are typically singular and compose the entire screen on their own.
            switch (mBars.get(mBars.size() - 1)) {

                // These bars add no fragment here. Their bars are still built in the loop below.
                // Bar 7 has no case there either, so it gets no bars at all.
                case 1:
                case 7:
                case 46:
                case 47:
                case 129:
                    break;

                case 6:
                    addProfileFragment(false, isLoggedIn, "VEHICLE_PROFILE_ITEM");
                    if (getProfileItemData(ORVProfileFragment.ProfileItem.Photo).getValue() != null
                            && !getProfileItemData(ORVProfileFragment.ProfileItem.Photo).getValue().equals("")) {
                        bRetriveBitmap = true;
                        // This key can still be replaced by 16 further down if mError is set. The
                        // bitmap request itself is deferred until after the bar loop.
                        mActiveKey = 18;
                    } else {
                        updateUserBitmap(null, true);
                        ImageView iv = (ImageView) findViewById(R.id.ivProfile);
                        iv.setBackgroundResource(R.drawable.bg_vehicle_selector);
                    }
                    break;

                // The account profile is added only with a connection. The profile is read only
                // for a logged-in user. Offline, the main area stays without a fragment while the
                // sign-in bars are still added.
                case 8:
                    // ACCOUNT ITEM
                    if (isConnnection) {
                        addProfileFragment(false, isLoggedIn, "ACCOUNT_PROFILE");
                        if (isLoggedIn) {
                            updateProfile(ORVProfileFragment.ProfileMode.Read, R.string.ID_USER_ACCOUNT_RETRIVE_PROFILE);
                        }
                    }
                    break;

                case 9:
                    addUserAccountFragment(false, "USER_ACCOUNT");
                    break;

                case 33:
                    // ACCOUNT ITEM
                    if (mBars.size() == 1) {
                        addProfileFragment(false, true, "CREATE_ACCOUNT");
                    }
                    break;

                case 5:
                    // SOCIAL_NETWORKS
                    Class<SocialNetworksFragment> activityClass = SocialNetworksFragment.class;
                    Bundle bunl = new Bundle();
                    addRightFragment(activityClass, false, "SOCIAL_NETWORKS", bunl);
                    break;

                case 2:
                    addFragment(false, 0, true, "SETTINGS_ACHIEVEMENTS", null, 2);
                    break;

                case 3:
                    addIconsFragment(false);
                    break;

                case 4:
                    // As with bar 33, the profile fragment is added only when bar 4 is the whole
                    // screen.
                    if (mBars.size() == 1) {
                        addProfileFragment(false, isLoggedIn, "ACCOUNT_PROFILE");
                    }
                    break;

                case 70:
                    addInAppPurchasesFragment(true);
                    break;

                case 71:
                    Bundle bundle = new Bundle();
                    addProductDetailsFragment(true, bundle);
                    break;

                case 66:
                    updateFragment(mResId, "SETTINGS_GENERAL",false, false, true);
                    break;

                case 67:
                    updateFragment(mResId, "MAP_DISPLAY",false, false, true);
                    break;

                case 72:
                    updateFragment(mResId, "MAP_SAVE",false, false, true);
                    break;

                default:
                    UpdateInfoSaver uis = new UpdateInfoSaver(this);
                    boolean isNewUpdate = false;
                    ArrayList<Integer> arr = new ArrayList<Integer>();
                    if(uis != null){
                        isNewUpdate = uis.isUpdate();
                    }
                    // hide the update items when there is nothing new
                    if(!isNewUpdate){
                        // A negative index means the item is not in the mResId array and is not
                        // added. Otherwise each collected index is a position in that array, and
                        // the list is passed on to addFragment.
                        int index = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_ITEM_SOFTWARE_UPDATE);
                        if (index >= 0){
                            arr.add(index);
                        }
                    }
                    if(!MapOTA.isNewMapAvailable(this)){
                        int index = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_ITEM_MAPS_UPDATE);
                        if (index >= 0){
                            arr.add(index);
                        }
                    }
                    addFragment(false, 1, false, "SETTINGS_MAIN_LIST", arr, 0);
                    break;

            } // end of switch main

		// now go through the remainder of the bars creating
		// top and bottom bars as necessary
		for (int bar : mBars) {

            // Every bar in the list, including the last one, adds its own top and bottom bars here
            // in list order. A bar value without a case adds nothing.
            switch (bar) {

                case 0:
                    addTopBar(getString(R.string.ID_SETTINGS), getString(R.string.ID_DASHBOARD), true);
                    getBarManager().addEmtyBottomBar();
                    break;
                case 1:
                    addTopBar(getString(R.string.ID_SETTINGS_ITEM_RESETS), getString(R.string.ID_SETTINGS), true);
                    getBarManager().addEmtyBottomBar();
                    break;
                case 3:
                    getBarManager().addStandardBottomBar();
                    getBarManager().getBottomBar().addAction(getString(R.string.ID_ALL_ACHIEVEMENTS_CAPTION), ControlBar.Alignment.CENTRE,
                            new BaseUserInteractionManager.ORVActivityOnClickListner(0, 4, this));
                    addTopBar(getString(R.string.ID_ACHIEVEMENTS), getString(R.string.ID_SETTINGS), true);
                    break;
                case 4:
                    getBarManager().addStandardBottomBar();
                    // bShowConnect, and likewise btnId in case 6 and isConnect in case 47, are
                    // declared inside one case but are reused by later cases. This works because
                    // they share the switch block scope and each later case assigns before
                    // reading. Moving a declaration into braces or reordering the cases breaks the
                    // build.
                    boolean bShowConnect;
                    if (isLoggedIn) {
                        // As the only bar, the top bar has no left caption, so there is no
                        // Settings screen to return to. Otherwise the left caption names Settings.
                        if (mBars.size() == 1) {
                            addTopBar(getString(R.string.ID_ACCOUNT_PROFILE), null, true);
                        } else {
                            addTopBar(getString(R.string.ID_ACCOUNT_PROFILE), getString(R.string.ID_SETTINGS), true);
                        }
                        mVehiclesId = getBarManager().getBottomBar().addAction(getString(R.string.ID_VEHICLES), R.drawable.vehicles_icon_selector, ControlBar.Alignment.CENTRE,
                                new BaseUserInteractionManager.ORVActivityOnClickListner(0, 9, this));
                        showWidget(isLoggedIn, mVehiclesId);
                        showBodyWidget(true, R.id.btnSignOut);
                    } else {
                        addTopBar(getString(R.string.ID_SETTINGS_SIGN_IN), getString(R.string.ID_SETTINGS), true);
                        mConnectId = getBarManager().getBottomBar().addAction(
                                getString(R.string.ID_SETTINGS_CONNECT), 0, ControlBar.Alignment.RIGHT,
                                new BaseUserInteractionManager.ORVActivityOnClickListner(0, 5, this));
                        getBarManager().getBottomBar()
                                .addAction(getString(R.string.ID_SETTINGS_NEW_ACCOUNT), 0, ControlBar.Alignment.LEFT,
                                        new BaseUserInteractionManager.ORVActivityOnClickListner(0, 14, this));
                        // Connect is enabled only when checkForRegisterEnable allows it. New
                        // Account is always enabled.
                        bShowConnect = checkForRegisterEnable();
                        enableWidget(bShowConnect, mConnectId);
                    }
                    break;
                case 6:
                    getBarManager().addStandardBottomBar();
                    mActiveVehicleId = getBarManager().getBottomBar().addAction(getString(R.string.ID_ACTIVE_VEHICLE), R.drawable.orv_checkbox_off_selector, ControlBar.Alignment.CENTRE,
                            new BaseUserInteractionManager.ORVActivityOnClickListner(0, 10, this));
                    getBarManager().addStandardTopBar(false);
                    int btnId = getBarManager().getTopBar().addAction(getString(R.string.ID_VEHICLES),R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT,
                            new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
                    //add new vp (empty vp_itemID)
                    if ("".equals(mVP_itemId)) {
                        mMode = ORVProfileFragment.ProfileMode.AddVP;
                        getBarManager().getTopBar().setTitle(getString(R.string.ID_NEW_VEHICLE));
                        mSaveVP_Id = getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_SAVE_BUTTON), ControlBar.Alignment.RIGHT,
                                new BaseUserInteractionManager.ORVActivityOnClickListner(0, 11, this));
                        // Save starts enabled only if the vehicle profile already holds data. An
                        // empty new profile cannot be saved.
                        enableWidget(!isVP_empty(), mSaveVP_Id);
                        getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), ControlBar.Alignment.LEFT,
                                new BaseUserInteractionManager.ORVActivityOnClickListner(0, 12, this));
                        // A new vehicle profile starts as not active, but only on the first
                        // configuration. Later rebuilds keep the user's choice.
                        if(misFirst){
                            mIsActiveVPitem = false;
                        }
                        // While adding a new vehicle, the Vehicles back action is disabled, so the
                        // screen is left through Save or Cancel.
                        getBarManager().getTopBar().enableAction(btnId, false);
                        setActiveVPitemVisibility(false);
                    } else {
                        mMode = ORVProfileFragment.ProfileMode.UpdateVP;
                        getBarManager().getTopBar().setTitle(getString(R.string.ID_INFO));
                        // On the first configuration the active flag comes from the stored active
                        // vehicle setting. On later calls the previous mIsActiveVPitem is kept, so
                        // a toggle made on this screen survives a rebuild. A null mVP_itemId
                        // compares as not active.
                        if(misFirst){
                            mIsActiveVPitem = getActiveVPitemSetting().equals(mVP_itemId);
                        }
                    }
                    // This runs for both add and update modes, so the final visibility always
                    // follows mIsActiveVPitem. In add mode it overrides the false set just above.
                    setActiveVPitemVisibility(mIsActiveVPitem);
                    break;
                case 8:
                    // Bar 8 always uses Dashboard as the left caption and overwrites any earlier
                    // value. Bar 9 below keeps an existing caption and falls back to Info only
                    // when none is set.
                    mTitle = getString(R.string.ID_SETTINGS_SIGN_IN);
                    mButtonCap = getString(R.string.ID_DASHBOARD);
                    // add a standard bottom bar for connect and new account
                    getBarManager().addStandardBottomBar();
                    mConnectId = getBarManager().getBottomBar().addAction(
                            getString(R.string.ID_SETTINGS_CONNECT), 0, ControlBar.Alignment.RIGHT,
                            new BaseUserInteractionManager.ORVActivityOnClickListner(0, 5,
                                    this));
                    // As in the logged-out branch of bar 4, Connect depends on
                    // checkForRegisterEnable and New Account is always offered.
                    bShowConnect = checkForRegisterEnable();
                     enableWidget(bShowConnect, mConnectId);
                    getBarManager().getBottomBar()
                            .addAction(getString(R.string.ID_SETTINGS_NEW_ACCOUNT), 0, ControlBar.Alignment.LEFT,
                                    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 14, this));
                    // mTitle, mButtonCap and mShowLeftArrow are all set before the no-argument
                    // addTopBar() call below, so they must stay ahead of it.
                    mShowLeftArrow = true;
                    // finish and populte the top bar as appropriate
                    addTopBar();

                    break;
                case 9:
                    mTitle = getString(R.string.ID_SETTINGS_SIGN_IN);

                    if (mButtonCap == null) {
                        mButtonCap = getString(R.string.ID_INFO);
                    }

                    // add a standard bottom bar for connect and new account
                    getBarManager().addStandardBottomBar();

                    mConnectId = getBarManager().getBottomBar().addAction(
                            getString(R.string.ID_SETTINGS_CONNECT), 0, ControlBar.Alignment.RIGHT,
                            new BaseUserInteractionManager.ORVActivityOnClickListner(0, 5,
                                    this));
                    bShowConnect = checkForRegisterEnable();
                     enableWidget(bShowConnect, mConnectId);
                    getBarManager().getBottomBar()
                            .addAction(getString(R.string.ID_SETTINGS_NEW_ACCOUNT), 0, ControlBar.Alignment.LEFT,
                                    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 14, this));
                    mShowLeftArrow = true;
                    // finish and populte the top bar as appropriate
                    addTopBar();
                    break;

                case 33:
                    getBarManager().addStandardTopBar(false);

                    // As the sole bar, the back action uses mButtonCap when one was given, or a
                    // bare arrow when it is null. Inside a longer list, the Settings back action
                    // is added but disabled.
                    if (mBars.size() == 1) {
                        // the top bar left action is either the button cap or a
                        // simple < arrow
                        if (mButtonCap != null) {
                            getBarManager().getTopBar().addAction(mButtonCap, R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT,
                                    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
                        } else {
                            getBarManager().getTopBar().addAction(R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT,
                                    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
                        }

                    } else {
                        btnId = getBarManager().getTopBar().addAction(getString(R.string.ID_SETTINGS),
                                        R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT,
                                        new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
                        getBarManager().getTopBar().enableAction(btnId, false);
                    }

                    // set the title
                    getBarManager().getTopBar().setTitle(getString(R.string.ID_SETTINGS_NEW_ACCOUNT));

                    // add a standard bottom bar for register and cancel
                    getBarManager().addStandardBottomBar();
                    mRegisterId = getBarManager()
                            .getBottomBar()
                            .addAction(getString(R.string.ID_SETTINGS_NEW_ACCOUNT), 0, ControlBar.Alignment.RIGHT,
                                    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 15, this));
                    // Cancel here uses action 0, unlike the back action 3 used for the top bar.
                    getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), 0, ControlBar.Alignment.LEFT,
                            new BaseUserInteractionManager.ORVActivityOnClickListner(0, 0, this));
                    // registering is only possible once email and password are set
                    enableWidget(getProfileItemData(ORVProfileFragment.ProfileItem.Email).getValue() != null
                                    && getProfileItemData(ORVProfileFragment.ProfileItem.Password).getValue() != null,
                            mRegisterId);

                    break;



                case 40:
                    getBarManager().addEmtyBottomBar();
                    mButtonCap = getString(R.string.ID_SETTINGS);
                    mTitle = getString(R.string.ID_SETTINGS_ITEM_PRODUCT_INFO);
                    mShowLeftArrow = true;
                    // finish and populte the top bar as appropriate
                    addTopBar();
                    break;

                case 41:
                    getBarManager().addEmtyBottomBar();
                    mButtonCap = getString(R.string.ID_SETTINGS_ITEM_PRODUCT_INFO_SHORT);
                    mTitle = getString(R.string.ID_SETTINGS_EULA_CUT);
                    mShowLeftArrow = true;
                    // finish and populte the top bar as appropriate
                    addTopBar();
                    break;

                case 2:
                    getBarManager().addEmtyBottomBar();
                    addTopBar(getString(R.string.ID_ALL_ACHIEVEMENTS_CAPTION),
                            getString(R.string.ID_ACHIEVEMENTS),
                            true);
                    break;
                case 47:
                    // The connected state decides the right bottom action. A connected account
                    // gets Done (18) and an unconnected one gets Connect (17). Both cancel and
                    // back use action 3.
                    boolean isConnect = ORVSocialTokensManager.isInstagram(this);
                    mTitle = getString(R.string.ID_INSTAGRAM);
                    getBarManager().addStandardTopBar(false);
                    mButtonCap = getString(R.string.ID_SOCIAL_NETWORKS);
                    mShowLeftArrow = true;
                    btnId = getBarManager().getTopBar().addAction(mButtonCap,
                            R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT,
                            new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
                    getBarManager().getTopBar().enableAction(btnId, false);
                    getBarManager().getTopBar().setTitle(mTitle);
                    getBarManager().addStandardBottomBar();
                    getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), 0,
                            ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0,
                                    3, this));
                    if (isConnect) {
                        getBarManager().getBottomBar().addAction(getString(R.string.ID_DONE), 0, ControlBar.Alignment.RIGHT,
                                new BaseUserInteractionManager.ORVActivityOnClickListner(0, 18,
                                        this));
                    } else {
                        getBarManager().getBottomBar()
                                .addAction(getString(R.string.ID_SETTINGS_CONNECT), 0, ControlBar.Alignment.RIGHT,
                                        new BaseUserInteractionManager.ORVActivityOnClickListner(0, 17,
                                                this));
                    }

                    break;
                case 46:
                    // This is the same layout as bar 47, using the Twitter token state instead.
                    isConnect = ORVSocialTokensManager.isTwitter(this);
                    mTitle = getString(R.string.ID_TWITTER);
                    getBarManager().addStandardTopBar(false);
                    mButtonCap = getString(R.string.ID_SOCIAL_NETWORKS);
                    mShowLeftArrow = true;
                    btnId = getBarManager().getTopBar().addAction(mButtonCap,
                            R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT,
                            new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
                    getBarManager().getTopBar().enableAction(btnId, false);
                    getBarManager().getTopBar().setTitle(mTitle);
                    getBarManager().addStandardBottomBar();
                    getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), 0,
                            ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0,
                                    3, this));

                    if (isConnect) {
                        getBarManager().getBottomBar().addAction(getString(R.string.ID_DONE), 0, ControlBar.Alignment.RIGHT,
                                new BaseUserInteractionManager.ORVActivityOnClickListner(0, 18,
                                        this));
                    } else {
                        getBarManager().getBottomBar()
                                .addAction(getString(R.string.ID_SETTINGS_CONNECT), 0, ControlBar.Alignment.RIGHT,
                                        new BaseUserInteractionManager.ORVActivityOnClickListner(0, 17,
                                                this));
                    }
                    break;
                case 5:
                    addTopBar(getString(R.string.ID_SETTINGS_ITEM_SOCIAL_NETWORKS),
                            getString(R.string.ID_SETTINGS),
                            true);
                    getBarManager().addStandardBottomBar();
                    break;

                case 70:
                    getBarManager().addEmtyBottomBar();
                    addTopBar(getString(R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES),
                            getString(R.string.ID_SETTINGS),
                            true);
                    break;

                case 71:
                    getBarManager().addEmtyBottomBar();
                    addTopBar(getString(R.string.ID_INFO),
                            getString(R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES),
                            true);
                    break;
                case 129:
                    addTopBar(getString(R.string.ID_SETTINGS_ITEM_USER_VOICE),
                            getString(R.string.ID_SETTINGS),
                            true);
                    getBarManager().addEmtyBottomBar();
                    break;
                case 49:
                    addTopBar();
                    // The camera array shows no bottom actions. Every other list under bar 49 gets
                    // a Disconnect action (22).
                    if (mResId == R.array.camera){
                        getBarManager().addEmtyBottomBar();
                    }else{
                        // add a standard bottom bar
                        getBarManager().addStandardBottomBar();
                        getBarManager().getBottomBar().addAction(getString(R.string.ID_SETTINGS_DISCONNECT), 0,
                                ControlBar.Alignment.RIGHT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 22,
                                this));
                    }
                    break;
                case 50:
                case 68:
                    getBarManager().addStandardTopBar(false);
                    // This back action is the only one in this method built with a string resource
                    // as its first argument instead of 0.
                    getBarManager().getTopBar().addAction(getString(R.string.ID_SETTINGS), R.drawable.adp_global_back_button,
                            ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(R.string.ID_CONNECT_YOUR_CAMERA, 21, this));
                    getBarManager().getTopBar().setTitle(getString(R.string.ID_CONNECT_YOUR_CAMERA));

                    // add a standard bottom bar
                    getBarManager().addStandardBottomBar();
                    getBarManager().getBottomBar()
                            .addAction(getString(R.string.ID_NEXT), ControlBar.Alignment.RIGHT,
                                    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 19, this));
                    break;

                // Bar 53 has the same title and back action as bars 50 and 68 but no Next action.
                case 53:
                    getBarManager().addEmtyBottomBar();
                    getBarManager().addStandardTopBar(false);
                    getBarManager().getTopBar().addAction(getString(R.string.ID_SETTINGS), R.drawable.adp_global_back_button,
                    ControlBar.Alignment.LEFT,
                            new BaseUserInteractionManager.ORVActivityOnClickListner(0, 21, this));
                    getBarManager().getTopBar().setTitle(getString(R.string.ID_CONNECT_YOUR_CAMERA));
                    break;

                case 66:
                    getBarManager().addEmtyBottomBar();
                    addTopBar(getString(R.string.ID_SETTINGS_ITEM_GENERAL),
                            getString(R.string.ID_SETTINGS),
                            true);
                    break;

                case 67:
                    getBarManager().addEmtyBottomBar();
                    addTopBar(getString(R.string.ID_SETTINGS_ITEM_MAP_DISPLAY),
                            getString(R.string.ID_SETTINGS),
                            true);
                    break;

                case 72:
                    getBarManager().addEmtyBottomBar();
                    addTopBar(getString(R.string.ID_SETTINGS_ITEM_MAP_SAVE),
                            getString(R.string.ID_SETTINGS),
                            true);
                    break;
                case 73:
                    getBarManager().addEmtyBottomBar();
                    addTopBar(getString(R.string.ID_SETTINGS_ITEM_NAVIGATION),
                            getString(R.string.ID_SETTINGS),
                           true);
                    break;

            } // end of switch(bar)

        } // end of for bar.

        // The bitmap request is sent only after every top and bottom bar exists, so it runs once
        // the whole screen is built rather than from inside the first switch.
        if (bRetriveBitmap) {
            updateProfile(ORVProfileFragment.ProfileMode.RetriveBitmap, R.string.ID_USER_ACCOUNT_RETRIVE_PROFILE);
        }
        if (mError != null) {
            // An error overrides any key chosen while building the screen. For example, the 18 set
            // for a vehicle profile with a photo becomes 16 whenever mError is non-null.
            mActiveKey = 16;
        }
        // set any necessary short timeout or other actions
        // based on the active key
		doActiveKeyActions(mActiveKey, mError);
        // add any warning dialog if necessary
        if (mWarningId > 0) {
            addDialogBar(mWarningId);
            selectView(true);
        }
        }
    }

}
