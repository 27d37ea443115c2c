package com.melvera.ORV.Settings;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.GoPro.ORVCameraConnectionFragment;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.Journal.AdBanner;
import com.melvera.ORV.Journal.TrxInfoActivity;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.NavigationManager;
import com.melvera.ORV.R;
import com.melvera.ORV.SavedMaps.SavedMapsListActivity;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ORVPurchasesActivity;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.Update.ORVKernelUpdateActivity;
import com.melvera.ORV.Update.ORVMapsUpdateActivity;
import com.melvera.ORV.Update.ORVSWUpdateActivity;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The settings screen. It hosts the settings fragments and bars and receives their callbacks.
 */
public class ORVTextItemsGroupListActivity
		extends BaseORVActivity 
		implements BaseUserInteractionManager.ORVActivityOnClick,
			BaseORVTextItemsListFragment.TextListFragmentListener,
			ORVProfileFragment.ProfileFragmentListener,
			SettingsHeadLessFragment.SettingsKeyListener,
			BaseStoreInstance.UpdateLicensesHandler,
			ORVUserAccountFragment.UserAccountFragmentListener,
			SocialNetworksFragment.SocialNetworksFragmentListener,
			SettingsHeadLessFragment.UpdatesListener,
			SettingsHeadLessFragment.MapCashListener,
			WifiConnector.OnConnectionStateChangedListener,
			AnalitycsTools.GAMetricTrackable,
			InAppPurchasesFragment.InAppPurchasesFragmentListener,
			ProductDetailsFragment.ProductDetailsFragmentListener,
			SettingsHeadLessFragment.NavigationListener,
			SharedPreferences.OnSharedPreferenceChangeListener{

	private int mVehiclesId;
	private int mConnectId;
	/**
	 * Ids of the bars pushed while going deeper. The last entry identifies the current screen.
	 */
	private ArrayList<Integer> mBars;
	private int mResId;
	private String mTitle;
	private String mButtonCap; 
	private boolean mShowLeftArrow;
	ArrayList<ORVProfileFragment.ProfileItemData> mProfile;
	ArrayList<ORVTextListFragment.TexListItemData> mAdaptedList;
	ORVTextListFragment.TexListItemData mGoProNetwork;
	private int mWarningId;
	private boolean isLoggedIn;
	private boolean mIsActiveVPitem;
	private boolean mShowYesNoDialog;
	private int mList_key;
	/**
	 * Stays -1 until the TRX info banner has been added.
	 */
	private int m_nUsingBannerIdx = -1;
	private GoProUtils.GoPro mGoProCamera;
	/**
	 * The reset action that the pending confirmation dialog applies to.
	 */
	private enum Resets
	{
		Undefined,
		Dirt_Miles,
		Jeepwaves,
		Delete_ALL,
		Password,
		Delete_Account
	}
	Resets itemResets;

	/**
	 * Dispatches a list selection. Except for -1, itemId is the string resource of the chosen
	 * item. Branches that open a sub-screen set the title, caption and arrow before adding the top
	 * bar.
	 */
	@Override
	public void onItemSelected(int activityId, int itemId) 
	{
		// An itemId of -1 means a row of mAdaptedList was picked, and activityId is that row's
		// index. The last entry in mBars decides whether the row is a navigation app or a camera
		// network.
		if(itemId == -1){
			unselectList();
			// mBars works as a stack of the bars pushed while going deeper, so its last entry
			// identifies the current screen. The size check keeps get() from throwing on an empty
			// stack.
			if(mBars.size() > 0 && mBars.get(mBars.size() - 1) == 73){
				if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					String curApp =	settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), getString(R.string.ID_NONE_VALUE));
					// The names are compared case-insensitively. Picking the app that is already
					// stored does nothing at all.
					if(!mAdaptedList.get(activityId).getInfo().toLowerCase().equals(curApp.toLowerCase())) {
						// Changing the navigation app needs a premium subscription. Users without
						// it get the purchase screen with one-month and one-year options.
						if (getMainApp().getStoreInstance().isLicensed(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST)) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putString(getString(R.string.PREF_KEY_MAP_NAVIGATION), mAdaptedList.get(activityId).getInfo());
							// VN_INSTEAD_OF_P2P is true only when the "none" value is chosen, and
							// false for every real app.
							if (getString(R.string.ID_NONE_VALUE).equals(mAdaptedList.get(activityId).getInfo())) {
								editor.putBoolean("VN_INSTEAD_OF_P2P", true);
							} else {
								editor.putBoolean("VN_INSTEAD_OF_P2P", false);
							}
							editor.commit();
							ArrayList<Integer> noSelArr = new ArrayList<>();
							noSelArr.add(Integer.valueOf(0));
							ArrayList<Integer> checkedArr = new ArrayList<>();
							checkedArr.add(Integer.valueOf(activityId));
							// Redraws the list with row 0 not selectable and the chosen row
							// checked.
							updateTextListFragment(1, false, "ADAPTED_LIST", noSelArr, null, checkedArr, 73);
						} else {
							HashMap<String, Integer> mapTitels = new HashMap<>();
							mapTitels.put(getString(R.string.ID_PRODUCT_ONE_MONTH_SUBSCRIPTION),
									R.string.ID_PRODUCT_PREMIUM_ONE_MONTH_SUBSCRIPTION_BUTTON_TEXT);
							mapTitels.put(getString(R.string.ID_PRODUCT_ONE_YEAR_SUBSCRIPTION),
									R.string.ID_PRODUCT_ONE_YEAR_SUBSCRIPTION_BUTTON_TEXT);
							ORVPurchasesActivity.open(this, R.drawable.bg_premium,
									getResources().getStringArray(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST),
									38000, getString(R.string.ID_SUBSCRIPTION_PREMIUM_ONE_YEAR), mapTitels, null);
						}
					}
				} else {
					// Users who are not logged in get the login reminder instead of any change.
					unselectList();
					startORVLoginReminderActivity(getString(R.string.ID_REMINDER_LOGIN_SIGNUP_TITLE_PARAMETRIC), getString(R.string.ID_REMINDER_LOGIN_SIGNUP_PARAMETR_ACHIEVEMENTS));
				}
			}
			else{
				if(mGoProNetwork != null){
					mGoProNetwork = null;
				}
				// Copies the selected row's key, value, info and flags, with null for the fourth
				// field, before asking for the camera network password.
				mGoProNetwork = new ORVTextListFragment.TexListItemData(mAdaptedList.get(activityId).getKey(),
						mAdaptedList.get(activityId).getValue(),
						mAdaptedList.get(activityId).getInfo(), null,
						mAdaptedList.get(activityId).isEnabled(), mAdaptedList.get(activityId).isArrowVisible());
				startEditNameActivity(28000, getString(R.string.ID_CONNECT_YOUR_CAMERA), null, getString(R.string.ID_ENTER_PASSWORD), 
						getGoProConnectingWarnigBySSID(R.string.ID_CAMERA_CONNECTION_INFO), true, false, false, null);
			}
			return;
		}
		
		if(itemId == R.string.ID_SETTINGS_ITEM_SOFTWARE_UPDATE){
			Intent intent = new Intent(this, ORVSWUpdateActivity.class);
			intent.putExtra("BUTTON_CAPTION", getString(R.string.ID_SETTINGS));
			FlowHandler.startActivityOnClick(this, intent);
			unselectList();
		}
		// Like the software update check above, this is a plain if, not part of the else-if chain
		// that starts with maps update below. After it runs, control still reaches the dialog
		// check at the end of the method.
		if(itemId == R.string.ID_SETTINGS_ITEM_KERNEL_UPDATE){
			ArrayList<ORVMapsUpdateActivity.FileData> list = new ArrayList<ORVMapsUpdateActivity.FileData>();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			String uploadPath = settings.getString("OTAKernelUpdates.KernelKey", "");
			String checkSum = settings.getString("OTAKernelUpdates.KernelETag", "");
			String string = settings.getString("OTAKernelUpdates.KernelSize", "");
			// The size stays 0 when the stored value is empty or not a number.
			long size = 0;
			try{
				size = Long.parseLong(string);
			} catch (NumberFormatException e) {
			}
			// String.split never returns null. An empty key yields [""], which fails the .zip
			// test, so nothing is started. For example, "a/b/kernel.zip" gives the file name
			// "kernel.zip".
			String[] keyArray = uploadPath.split("/");
			if (keyArray != null && keyArray.length > 0) {
				if (keyArray[keyArray.length - 1].toLowerCase().endsWith(".zip")) {
					ORVMapsUpdateActivity.FileData fd = new ORVMapsUpdateActivity.FileData(keyArray[keyArray.length - 1], keyArray[keyArray.length - 1], uploadPath,
							checkSum, size, ORVMapsUpdateActivity.FileData.Type.UNDEFINED);
					list.add(fd);
					String url = ORVMapsUpdateActivity.getOtaServerAddress(this);
					String path = getExternalCacheDir().getAbsolutePath();
					File f = new File(path);
					// The update activity starts only if the cache directory exists or can be
					// created. The list is unselected either way.
					if (f.isDirectory() || f.mkdir()) {
						ORVKernelUpdateActivity.startORVKernelUpdateActivityForResult(this, getString(R.string.ID_COMMON_CANCEL_BUTTON), path,
								url, list);
					}
				}
			}
			unselectList();
		}
		if(itemId == R.string.ID_SETTINGS_ITEM_MAPS_UPDATE){
			// Without a connection, the method shows an error and returns at once, so no profile
			// update and no warning dialog follow.
			if(!checkInternetConnection()){
				createErrorDialogBar(R.string.ID_NO_INTERNET_MAP_UPDATE_CONTEXT, 7);
				unselectList();
				return;
			}
			updateProfile(ORVProfileFragment.ProfileMode.MapUpdate, R.string.ID_CHECKING_FOR_UPDATE);
			unselectList();
		}
		else if(itemId == R.string.ID_SETTINGS_ITEM_RESETS){
			if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
				// The nested choice reads the isLoggedIn field, not the engine. If the field is
				// false, the logged-off resets list is used. Otherwise the metric or imperial list
				// is chosen from the engine's units.
				mResId = isLoggedIn ? Engine.Units.UNITS_METRIC == EngineManager.getEngineManager().getEngine().getUnits() ? 
						R.array.resets_for_metric_system : R.array.resets_for_imperial_system : R.array.resetsLogOff;
				mButtonCap = getString(R.string.ID_SETTINGS);
				mTitle = getString(R.string.ID_SETTINGS_ITEM_RESETS);
				mShowLeftArrow = true;
				addFragment(true, 1, false, "SETTINGS_RESET", null, 1);
				mBars.add(1);
				addTopBar();
			} else {
				unselectList();
				startORVLoginReminderActivity(getString(R.string.ID_REMINDER_LOGIN_SIGNUP_TITLE_PARAMETRIC), getString(R.string.ID_REMINDER_LOGIN_SIGNUP_PARAMETR_RESETS));
			}
		}
		else if(itemId == R.string.ID_CONNECT_YOUR_CAMERA){
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			// When Wi-Fi is off, the method returns before anything is pushed on mBars or shown.
			if(!wifiManager.isWifiEnabled()){
				createErrorDialogBar(R.string.ID_CAMERA_WiFI_DISABLE_WARNING, 7);
				return;
			}
			// A camera already saved in settings opens the preview list. Otherwise the camera
			// model list opens.
			mResId = isCameraSavedInSettings() ? R.array.camera_preview : R.array.camera;
			mButtonCap = getString(R.string.ID_SETTINGS);
			mTitle = getString(R.string.ID_CONNECT_YOUR_CAMERA);
			mShowLeftArrow = true;
			String tag;
			mBars.add(49);
			if(mResId == R.array.camera){
				tag = "CAMERAS";
				getBarManager().addEmtyBottomBar();
			}
			else{
				tag = "CAMERA_PREVIEW";
				// The title becomes the stored network name, falling back to the generic caption
				// when that name is null or empty.
				mTitle = getStringSetting("NETWORK_CONNECTION");
				mGoProCamera = GoProUtils.GoPro.getValue(getIntSetting(GoProUtils.TAG_GO_PRO));
				if(mTitle == null || mTitle.isEmpty()){
					mTitle = getString(R.string.ID_CONNECT_YOUR_CAMERA);
				}
				getBarManager().addStandardBottomBar();
				getBarManager().getBottomBar().addAction(
						getString(R.string.ID_SETTINGS_DISCONNECT), 
						0,
						ControlBar.Alignment.RIGHT, 
						new BaseUserInteractionManager.ORVActivityOnClickListner(
								0, 
								22, 
								this));
			}
			
			addTopBar();
			addFragment(true, 1, false, tag, null, 49);
		}
		else if(itemId == R.string.ID_CAMERA_PREVIEW){
			unselectList();
			updateProfile(ORVProfileFragment.ProfileMode.CheckingNetworkConnectionForPreview, R.string.ID_CAMERA_CONNECTING);
		}
		else if(itemId == R.string.ID_GALLERY){
			unselectList();
			updateProfile(ORVProfileFragment.ProfileMode.CheckingNetworkConnectionForGallery, R.string.ID_CAMERA_CONNECTING);
		}
		else if(itemId == R.string.ID_CAMERA_HERO3){
			mGoProCamera = GoProUtils.GoPro.Hero3;
			getBarManager().addStandardTopBar(false);
			getBarManager().getTopBar().addAction(
					getString(R.string.ID_SETTINGS), 
					R.drawable.adp_global_back_button,
					ControlBar.Alignment.LEFT, 
					new BaseUserInteractionManager.ORVActivityOnClickListner(
							R.string.ID_CONNECT_YOUR_CAMERA, 
							21, 
							this));
			getBarManager().getTopBar().setTitle(getString(R.string.ID_CONNECT_YOUR_CAMERA));
			addCameraConnectionFragment(true, ORVCameraConnectionFragment.CameraConnectionState.POWER, "CAMERA_HERO3");
			getBarManager().addStandardBottomBar();
			getBarManager().getBottomBar().addAction(
					getString(R.string.ID_NEXT), 
					ControlBar.Alignment.RIGHT, 
					new BaseUserInteractionManager.ORVActivityOnClickListner(
							0, 
							19, 
							this));
			mBars.add(50);
		}
		else if(itemId == R.string.ID_CAMERA_HERO4){
			mGoProCamera = GoProUtils.GoPro.Hero4;
			getBarManager().addStandardTopBar(false);
			getBarManager().getTopBar().addAction(
					getString(R.string.ID_SETTINGS), 
					R.drawable.adp_global_back_button,
					ControlBar.Alignment.LEFT, 
					new BaseUserInteractionManager.ORVActivityOnClickListner(
							R.string.ID_CONNECT_YOUR_CAMERA, 
							21, 
							this));
			getBarManager().getTopBar().setTitle(getString(R.string.ID_CONNECT_YOUR_CAMERA));
			addCameraConnectionFragment(true, ORVCameraConnectionFragment.CameraConnectionState.POWER, "CAMERA_HERO4");
			getBarManager().addStandardBottomBar();
			getBarManager().getBottomBar().addAction(
					getString(R.string.ID_NEXT), 
					ControlBar.Alignment.RIGHT, 
					new BaseUserInteractionManager.ORVActivityOnClickListner(
							0, 
							19, 
							this));
			mBars.add(68);
		}
		else if(itemId == R.string.ID_ACHIEVEMENTS){
			if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
				AnalitycsTools.reportEvent("Settings.Achievements_7.5", AnalitycsTools.GAAction.SHOW);
				mButtonCap = getString(R.string.ID_SETTINGS);
				mTitle = getString(R.string.ID_ACHIEVEMENTS);
				mShowLeftArrow = true;
				addIconsFragment(true);
				addTopBar();
				getBarManager().addStandardBottomBar();
				getBarManager().getBottomBar().addAction(
					getString(R.string.ID_ALL_ACHIEVEMENTS_CAPTION),
					ControlBar.Alignment.CENTRE,
					new BaseUserInteractionManager.ORVActivityOnClickListner(0, 4, this));
				mBars.add(3);
			} else {
				unselectList();
				startORVLoginReminderActivity(getString(R.string.ID_REMINDER_LOGIN_SIGNUP_TITLE_PARAMETRIC), getString(R.string.ID_REMINDER_LOGIN_SIGNUP_PARAMETR_ACHIEVEMENTS));
			}
		}
		else if(itemId == R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES){
			if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
				mButtonCap = getString(R.string.ID_SETTINGS);
				mTitle = getString(R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES);
				mShowLeftArrow = true;
				addInAppPurchasesFragment(true);
				addTopBar();
				getBarManager().addEmtyBottomBar();
				mBars.add(70);
			} else {
				unselectList();
				startORVLoginReminderActivity(getString(R.string.ID_REMINDER_LOGIN_SIGNUP_IN_APP_PURCHASES_TITLE), null);
			}
		}
		else if(itemId == R.string.ID_SETTINGS_ITEM_GENERAL){
			mResId = R.array.settings_general;
			mButtonCap = getString(R.string.ID_SETTINGS);
			mTitle = getString(R.string.ID_SETTINGS_ITEM_GENERAL);
			mShowLeftArrow = true;
			addTopBar();
			addFragment(true, 0, true, "SETTINGS_GENERAL", null, 66);
			getBarManager().addEmtyBottomBar();
			mBars.add(66);
		}
		else if(itemId == R.string.ID_SETTINGS_ITEM_USER_VOICE){
			unselectList();
			mResId = R.array.settings_support_items;
			mButtonCap = getString(R.string.ID_SETTINGS);
			mTitle = getString(R.string.ID_SETTINGS_ITEM_USER_VOICE);
			mShowLeftArrow = true;
			ArrayList<Integer> arr = null;
			PackageManager pm = getPackageManager();
            // Hide the phone item on devices without telephony
            if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            	arr = new ArrayList<Integer>();
            	// An index below 0 means the phone item is not in the array. The list then stays
            	// empty and nothing is hidden.
            	int index = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SUPPORT_PHONE);
            	if (index >= 0) {
            		arr.add(Integer.valueOf(index));
            	}
            }
			addFragment(true, 1, false, "SUPPORT", arr, 129);
			mBars.add(129);
			addTopBar();
			getBarManager().addEmtyBottomBar();
		}
		else if (itemId == R.string.ID_SETTINGS_ITEM_TRX_INFO) {
			unselectList();
			
			Intent intent = new Intent(this, TrxInfoActivity.class);
			
			MainApplication mainApplication =  ((MainApplication) getApplication());
			
			AdBanner.Banner trxBanner = new AdBanner.Banner();
			trxBanner.m_bIsSettingsTrxInfo = true;
			trxBanner.m_strType = "reference";
			trxBanner.m_promoBmp = ((BitmapDrawable)(this.getResources().getDrawable(R.drawable.bg_trx7_info))).getBitmap();
			trxBanner.m_strButtonText  = this.getString(R.string.ID_TRX_7_BUTTON);
			trxBanner.m_strDescription = this.getString(R.string.ID_TRX_7_DESCRIPTION);
			trxBanner.m_strPromoText = this.getString(R.string.ID_TRX_7_PROMO);
			trxBanner.m_strRedirectionURL = "http://www.vendor.example/trx7-info";
			mainApplication.m_adBanner.m_banners.add(trxBanner);
			
			// Every selection appends a new banner, and the index always points at the entry just
			// added. For example, with two banners already present it becomes 2.
			m_nUsingBannerIdx = mainApplication.m_adBanner.m_banners.size() - 1;
			mainApplication.m_adBanner.setBannerIdx(m_nUsingBannerIdx);

			FlowHandler.startActivityOnClick(this, intent);
		}
		else if(itemId == R.string.ID_SETTINGS_ITEM_MAP_DISPLAY){
			mResId = R.array.settings_map_display;
			mButtonCap = getString(R.string.ID_SETTINGS);
			mTitle = getString(R.string.ID_SETTINGS_ITEM_MAP_DISPLAY);
			mShowLeftArrow = true;
			addTopBar();
			addFragment(true, 1, true, "MAP_DISPLAY", null, 67);
			getBarManager().addEmtyBottomBar();
			mBars.add(67);
		}
		else if (itemId == R.string.ID_SETTINGS_ITEM_NAVIGATION) {
			NavigationManager nm = new NavigationManager(this);
			if(nm.hasContext()){
				nm.populateNavList();
			}
			unselectList();
		}
		else if (itemId == R.string.ID_SETTINGS_ITEM_MAP_SAVE) {
				mResId = R.array.settings_map_save;
				mButtonCap = getString(R.string.ID_SETTINGS);
				mTitle = getString(R.string.ID_SETTINGS_ITEM_MAP_SAVE);
				mShowLeftArrow = true;
				addTopBar();
				addFragment(true, 1, true, "MAP_SAVE", null, 72);
				getBarManager().addEmtyBottomBar();
				mBars.add(72);
		}
		else if (itemId == R.string.ID_AUTOMATIC_SATELLITE_LAYER_SAVE) {
			String layer = getStringSetting(getString(R.string.PREF_KEY_MAP_LAYER));
			boolean isLicensed = getMainApp().getStoreInstance().isLicensed(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST);
			// This toggles between "both" and "map only". Any other stored value, including null,
			// becomes "both".
			if(getString(R.string.ID_MAP_SAVE_BOTH).equals(layer)){
				layer = getString(R.string.ID_MAP_SAVE_MAP);
			}
			else{
				layer = getString(R.string.ID_MAP_SAVE_BOTH);
			}
			// The new layer is stored only with a raster tiles license. Otherwise the purchase
			// screen opens, and the list is unselected in both cases.
			if(isLicensed){
				updateMapLayer(layer);
				updateFragment(mResId, "MAP_SAVE", false, false, true);
			}
			else{
				HashMap<String, Integer> mapTitels = new HashMap<String, Integer>();
				mapTitels.put(getString(R.string.ID_PRODUCT_ONE_YEAR_RASTER_TILES), R.string.ID_PRODUCT_ONE_YEAR_RASTER_BUTTON);
				ORVPurchasesActivity.open(this, R.drawable.bg_satellite, 
						getResources().getStringArray(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST), 35000, 
						getString(R.string.ID_SUBSCRIPTION_SATELLITE_MAP), mapTitels, null);
			}
			unselectList();
		}
		else if (itemId == R.string.ID_NORTH_UP_BUTTON) {
			// The defaults matter here: compass is treated as off and zoomer as on when unset, so
			// the first tap shows the compass or hides the zoomer.
			updateNorthUpButtonVisibility(!getBooleanSetting(getString(R.string.PREF_KEY_SHOW_COMPASS), false));
			updateFragment(mResId, "MAP_DISPLAY", false, false, true);
			unselectList();
		}
		else if (itemId == R.string.ID_ZOOM_BUTTON) {
			updateZoomButtonVisibility(!getBooleanSetting(getString(R.string.PREF_KEY_SHOW_ZOOMER), true));
			updateFragment(mResId, "MAP_DISPLAY", false, false, true);
			unselectList();
		}
		else if (itemId == R.string.ID_SAVED_MAPS) {
			if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
				Intent intent = new Intent(this, SavedMapsListActivity.class);
				if(getBarManager().getTopBar() != null){
					intent.putExtra(getString(R.string.ID_KEY_BUTTON_CAPTION), getBarManager().getTopBar().getTitle());
				}
				FlowHandler.startActivityOnClick(this, intent);
				unselectList();
			} else {
				unselectList();
				startORVLoginReminderActivity(getString(R.string.ID_REMINDER_LOGIN_SIGNUP_TITLE_PARAMETRIC), getString(R.string.ID_REMINDER_LOGIN_SIGNUP_PARAMETR_SAVED_MAPS));
			}
		}
		else if(itemId == R.string.ID_ACCOUNT_PROFILE){
			// The profile data is rebuilt from scratch on every entry, so stale rows from an
			// earlier visit are not shown.
			mProfile.clear();
			initProfile();
			getBarManager().addStandardBottomBar();
			mButtonCap = getString(R.string.ID_SETTINGS);
			if(isLoggedIn){
				mTitle = getString(R.string.ID_ACCOUNT_PROFILE);
				mVehiclesId = getBarManager().getBottomBar().addAction(getString(R.string.ID_VEHICLES), 
						R.drawable.vehicles_icon_selector,
						ControlBar.Alignment.CENTRE, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 9, this));
				mIsActiveVPitem = false;
				showWidget(isLoggedIn, mVehiclesId);
				addProfileFragment(true, isLoggedIn, "ACCOUNT_PROFILE");
			}
			else{
				mTitle = getString(R.string.ID_SETTINGS_SIGN_IN);
				addUserAccountFragment(true, "USER_ACCOUNT");
				mConnectId = getBarManager().getBottomBar().addAction(getString(R.string.ID_SETTINGS_CONNECT), 
						0, 
						ControlBar.Alignment.RIGHT, 
						new BaseUserInteractionManager.ORVActivityOnClickListner(0, 5, this));
				getBarManager().getBottomBar().addAction(getString(R.string.ID_SETTINGS_NEW_ACCOUNT), 
						0, 
						ControlBar.Alignment.LEFT, 
						new BaseUserInteractionManager.ORVActivityOnClickListner(0, 14, this));
				// The connect action starts disabled, presumably until the account fragment
				// enables it.
				enableWidget(false, mConnectId);
			}
			mShowLeftArrow = true;
			addTopBar();
			mBars.add(4);
			// The profile is read only for logged-in users, after the top bar and the mBars entry
			// are in place.
			if (isLoggedIn) {
				updateProfile(ORVProfileFragment.ProfileMode.Read, R.string.ID_USER_ACCOUNT_RETRIVE_PROFILE);
			}
		}
		else if(itemId == R.string.ID_SETTINGS_ITEM_SIGN_OUT){
			// Sign out only pushes the bar and picks a warning. The dialog at the end of the
			// method shows the warning.
			mBars.add(7);
			if(!checkInternetConnection()){
				mWarningId = R.string.ID_WARNING_NO_INTERNET_CONNECTION_SIGN_OUT;
			}
			else{
				mWarningId = R.string.ID_WARNING_SIGN_OUT;
			}
		}
		else if(itemId == R.string.ID_SETTINGS_ITEM_PRODUCT_INFO){
			addProductInfo();
			getBarManager().addEmtyBottomBar();
			mButtonCap = getString(R.string.ID_SETTINGS);
			mTitle = getString(R.string.ID_SETTINGS_ITEM_PRODUCT_INFO);
			addProfileFragment(true, true, "ACCOUNT_PROFILE");
			mShowLeftArrow = true;
			addTopBar();
		}
		else if(itemId == R.string.ID_SUPPORT_EMAIL){
			unselectList();
			try{
				String val = getString(R.string.ID_SUPPORT_EMAIL); 
				String[] ar = val.split(";");
				String[] addresses = new String[1];
				// The resource is expected as "label;value". A value without ";" makes ar[1]
				// throw, and the catch shows the error dialog instead.
				addresses[0] = ar[1];
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_EMAIL, addresses);
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(intent, "Send email..."));
			}
			catch(Exception e){
				createErrorDialogBar(R.string.ID_WARNING_SERVICE_NOT_AVAILABLE, 7);
			}
		}
		else if(itemId == R.string.ID_SUPPORT_WEB){
			unselectList();
			try{
				String val = getString(R.string.ID_SUPPORT_WEB); 
				String[] ar = val.split(";");
				String url = "http://" + ar[1];
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			catch(Exception e){
				createErrorDialogBar(R.string.ID_WARNING_SERVICE_NOT_AVAILABLE, 7);
			}
		}
		else if(itemId == R.string.ID_SUPPORT_PHONE){
			unselectList();
			PackageManager pm = getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            	try{
    				String val = getString(R.string.ID_SUPPORT_PHONE); 
    				String[] ar = val.split(";");
    				// Every character that is not a digit is removed. For example, "x;12-34"
    				// becomes "tel:1234".
    				String number = "tel:" + ar[1].replaceAll("[^0-9]","");
    				Intent callIntent = new Intent(Intent.ACTION_CALL, 
    		    			Uri.parse(number));
    		    	startActivity(callIntent);
    			}
    			catch(Exception e){
    				createErrorDialogBar(R.string.ID_WARNING_SERVICE_NOT_AVAILABLE, 7);
    			}
            } else {
            	createErrorDialogBar(R.string.ID_WARNING_SERVICE_NOT_AVAILABLE, 7);
            }
		}
		else if(itemId == R.string.ID_RESETS_DIRT_MILES || itemId == R.string.ID_RESETS_DIRT_KMS){
			// The miles and kilometres items map to the same reset, and the shared warning dialog
			// below confirms it.
			itemResets = Resets.Dirt_Miles;
			mWarningId = R.string.ID_WARNING_RESETS;
		}
		else if(itemId == R.string.ID_RESETS_JEEPWAVES){
			itemResets = Resets.Jeepwaves;
			mWarningId = R.string.ID_WARNING_RESETS;
		}
		else if(itemId == R.string.ID_RESETS_DELETE_ALL_DATA){
			itemResets = Resets.Delete_ALL;
			mWarningId = R.string.ID_WARNING_DELETE_ALL;
		}
		else if(itemId == R.string.ID_RESETS_PASSWORD){
			itemResets = Resets.Password;
			mWarningId = R.string.ID_WARNING_PASSWORD;
		}
		else if(itemId == R.string.ID_RESETS_DELETE_ACCOUNT){
			// Deleting the account runs at once without the warning dialog, and a user who is not
			// logged in gets the discard path. Both paths return before the dialog check.
			if(isLoggedIn){
				itemResets = Resets.Delete_Account;
				executeResets(itemResets);
			}
			else{
				cancelFromDiscard();
			}
			return;
		}
		else if(itemId == R.string.ID_SETTINGS_ITEM_SOCIAL_NETWORKS){
			if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
				mButtonCap = getString(R.string.ID_SETTINGS);
				mTitle = getString(R.string.ID_SETTINGS_ITEM_SOCIAL_NETWORKS);
				mShowLeftArrow = true;
				mBars.add(5);
				Class<SocialNetworksFragment> c = SocialNetworksFragment.class;
				Bundle args = new Bundle();
				addRightFragment(c, true, "SOCIAL_NETWORKS", args);
				addTopBar();
				getBarManager().addStandardBottomBar();
			} else {
				unselectList();
				startORVLoginReminderActivity(getString(R.string.ID_REMINDER_LOGIN_SIGNUP_TITLE_PARAMETRIC), getString(R.string.ID_REMINDER_LOGIN_SIGNUP_PARAMETR_SOCIAL_NETWORKS));
			}
		}
		else if(itemId == R.string.ID_SETTINGS_ITEM_MANUAL_SYNC){
			if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
				if(checkInternetConnection()){
					mWarningId = R.string.ID_SETTINGS_SYNC_WITH_TRX_WEB;
					// Sync goes through the dialog at the end with no yes/no choice. mList_key
					// records which item raised it.
					mShowYesNoDialog = false;
					mList_key = R.string.ID_SETTINGS_SYNC_WITH_TRX_WEB;
				}
				else {
					createErrorDialogBar(R.string.ID_NO_INTERNET, 7);
				}
			} else {
				startORVLoginReminderActivity(getString(R.string.ID_REMINDER_LOGIN_SIGNUP_TITLE_PARAMETRIC), getString(R.string.ID_REMINDER_LOGIN_SIGNUP_PARAMETR_SYNCHRONIZE));
			}
			unselectList();
		}
		
		// Any branch that left mWarningId positive gets its confirmation dialog here. This method
		// never clears the field, and branches that return early skip the dialog.
		if(mWarningId > 0){
			addDialogBar(mWarningId);
		}
	}

}
