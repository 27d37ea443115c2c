/*
 * Runs the settings screen: picking a row pushes a nested screen (resets, account, sign-up,
 * vehicle, camera, map options, purchases, social networks, navigation apps) into the right pane
 * and records its number in mBars, whose last entry later decides how back presses and dialog
 * results act. Account, sync, reset, map and camera work goes through updateProfile, which stores
 * a task number under "SETTINGS" in a headless SettingsHeadLessFragment and starts it; outcomes
 * come back through doActiveKeyActions and the other listener methods. Bar and dialog buttons
 * reach onClick by number, and editor, picker and purchase results reach onActivityResult.
 * configureActivity rebuilds fragments and bars from mBars once the engine is ready.
 */
package com.melvera.ORV.Settings;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager.ORVActivityOnClickListner;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.EditNameActivity;
import com.melvera.ORV.ErrorNotificationActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.GoPro.ORVCameraConnectionFragment;
import com.melvera.ORV.GoPro.ORVGoProPreviewActivity;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.Journal.AdBanner;
import com.melvera.ORV.Journal.TrxInfoActivity;
import com.melvera.ORV.LocaleManager;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.NavigationManager;
import com.melvera.ORV.Photo.SelectPhotoActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Registration.ORVSocialTokensManager;
import com.melvera.ORV.Registration.SocialLoginActivity;
import com.melvera.ORV.ResourceDownload.BundleVersionChecker;
import com.melvera.ORV.SavedMaps.SavedMapsListActivity;
import com.melvera.ORV.Settings.ORVProfileFragment.ProfileItem;
import com.melvera.ORV.Settings.ORVProfileFragment.ProfileItemData;
import com.melvera.ORV.Settings.ORVProfileFragment.ProfileMode;
import com.melvera.ORV.Settings.ORVTextListFragment.TexListItemData;
import com.melvera.ORV.StartUp.ORVLoginReminderActivity;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ORVPurchasesActivity;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.Synchronization.ORVSyncHelper;
import com.melvera.ORV.Synchronization.ORVSynchronizeActivity;
import com.melvera.ORV.Synchronization.SyncServiceHelper;
import com.melvera.ORV.Update.MapOTA;
import com.melvera.ORV.Update.ORVKernelUpdateActivity;
import com.melvera.ORV.Update.ORVMapsUpdateActivity;
import com.melvera.ORV.Update.ORVSWUpdateActivity;
import com.melvera.ORV.Update.UpdateInfoSaver;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.VehicleProfile.VehicleProfileActivity;
import com.melvera.ORV.VehicleProfile.VehicleProfileListAdapter;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.ControlBar.Alignment;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.EML.Engine;
import com.quanotra.EML.NamedRasterCacheManager;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.Util.Logger;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Settings screen that acts as the listener for its list, profile, account, store, update, Wi-Fi
 * and navigation fragments. Screen state is kept in the fields below and keyed by the KEY_, TAG_
 * and ID_ constants.
 *
 * The settings screen. It hosts the settings fragments and bars and receives their callbacks.
 *
 * Settings screen host: it swaps right-pane fragments and keeps a headless fragment tagged
 * "SETTINGS" for downloads and settings keys.
 *
 * Settings screen that handles all bar and dialog clicks in onClick. The listeners created here
 * carry the same numbers that onClick switches on (for example 10, 15, 17).
 *
 * Settings screen that hosts the list, profile, account, camera and map fragments. mBars is a
 * stack of screen ids whose last element is the screen on top, and most result handlers branch on
 * that top value.
 *
 * Settings screen that handles the profile, vehicle, account, store and map-option lists. mBars is
 * its view history, and the item on top of that history decides what some actions do.
 *
 * Settings list activity. It builds the top and bottom bars and the
 * fragments for each bar code in the bar list, and then runs the actions
 * for the active key and any warning dialog.
 */
public class ORVTextItemsGroupListActivity extends
		BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick,  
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
		SharedPreferences.OnSharedPreferenceChangeListener {
    

	/**
	 * Every int id here starts at -1, the same value as UNDEFINED_VALUE, meaning "not assigned
	 * yet". Any check for an unset id must compare with -1, not 0.
	 * The resource id for this array of strings describing the list. The
	 * same list activity can be used for multiple lists by using different
	 * string resources which may be a main list, or a sub list or any list
	 * required. The resource must be a string array.
	 */
	private int mResId = -1;
    /**
     * Starts empty, which matches UNDEFINED_STRING_VALUE.
     * vehicle profile Item Id
     */
    private String mVP_itemId = "";
    /**
     * Dialog id handed to showOkDialog so that pressing OK is routed by onClick to
     * syncUserDataFaild. createErrorDialogBar picks it for message type 7, and setError and
     * setFilesDataList pass the same value as the literal 7315241, so a change here has to be made
     * there too.
     */
    private static final int SYNCHRONIZATION_FAILED = 7315241;
    /**
     * Dialog id chosen by createErrorDialogBar for message type 23. onClick routes its OK press to
     * creditionalsFaild, which either reopens the camera password prompt or returns to the camera
     * list.
     */
    private static final int CREDITIONALS_FAILED = 2495163;
    
    /**
     * Used for the register button id.
     */
    private int mRegisterId = -1;
    /**
     * Used for the vehicles button id.
     */
    private int mVehiclesId  = -1;
    /**
     * Id for the VP item activity save button .
     */
    private int mSaveVP_Id = -1;
    /**
     * Id for the set active vehicle profile .
     */
    private int  mActiveVehicleId = -1;
    /**
     * The key may be set to other settings Ids to influence the action.
     */
    private int mActiveKey = -1;
    /**
     * Id for the connect button.
     */
    private int mConnectId = -1;
    /**
     * View highlighted by selectView. Only R.id.btnSignOut and R.id.btnPass change appearance; any
     * other value is ignored. It is kept across recreation under "SELECTED_VIEW" and set back to
     * -1 whenever a dialog or editor is cancelled.
     */
    private int mSelectedViewId = -1;
    /**
     * Read from the "mIsStandaloneScreen" extra. When true, button 0 (the plain back icon and the
     * sign-up Cancel) finishes the activity outright instead of popping one screen with
     * onBackPressed.
     */
    private boolean mIsStandaloneScreen = false;

	/**
	 * Ids of the bars pushed while going deeper. The last entry identifies the current screen.
	 * Screen ids in the order they were added. The last entry is read as the current screen and
	 * decides how clicks and dialog results are handled.
	 * Stack of bar ids, pushed when a bar is added and popped when one is removed; the last entry
	 * is the current bar and entry 0 the root.
	 * List of bars for the screen.
	 */
	private ArrayList<Integer> mBars = new ArrayList<Integer>();
	/**
	 * The title for the top bar is set by the user when they choose the
	 * screen to display.
	 */
	private String mTitle = null;
	/**
	 * This is used as the caption on the top bar left action.
	 */
	private String mButtonCap = null;
	/**
	 * Set the resource id for a dialog bar.
	 */
	private int mWarningId = -1;
	/**
	 * Set if the top bar shows a left arrow or not.
	 */
	private boolean mShowLeftArrow = false;
	ArrayList<IconsGroupListFragment.AchivementItemData> mBadges = 
			new ArrayList<IconsGroupListFragment.AchivementItemData>();		
	/**
	 * Picture handed to SettingsHeadLessFragment.execute for every task that updateProfile starts
	 * through that call. The photo picker result fills it after ORVLiveDBManager.convertBitmap,
	 * setUserPicture can replace it, and refreshProfile sets it back to null.
	 */
	Bitmap mUserPicture = null;
	/**
	 * Rows of the profile fragment. getProfileItemData finds a row by comparing its key with a
	 * ProfileItem ordinal, so each row's key must be the ordinal of its item. Which rows exist
	 * depends on the screen: initProfile adds account rows, initVPprofile adds vehicle rows, and
	 * addProductInfo clears the list and adds product rows.
	 */
	ArrayList<ORVProfileFragment.ProfileItemData> mProfile = 
			new ArrayList<ORVProfileFragment.ProfileItemData>();
	/**
	 * Rows of ORVTextListFragment, filled by getNetworks with camera access points or by setResult
	 * with navigation applications. onItemSelected receives a position in this list as activityId
	 * when itemId is -1, so the list has to stay unchanged between showing and selecting.
	 */
	ArrayList<ORVTextListFragment.TexListItemData> mAdaptedList = 
			new ArrayList<ORVTextListFragment.TexListItemData>();	
	/**
	 * Wi-Fi network the device was on before the camera flow, with the BSSID in its info field.
	 * getCurrentNetworkIPAddress fills it, and onBackPressed compares it with the live connection
	 * to decide whether to drop the current network when leaving the camera screen.
	 */
	ORVTextListFragment.TexListItemData mCurrentNetwork = null;
	// selected GoPro network
	ORVTextListFragment.TexListItemData mGoProNetwork = null;

	// store password for validation and storage
	private String editPassword = null;

	/**
	 * used for current user login state
	 */
	private boolean isLoggedIn = false;

	/**
	 * Set if the current vp item activeted or not
	 */
	private boolean mIsActiveVPitem = false;
	/**
	 * When true, addDialogBar shows a plain notification dialog; otherwise it shows a Yes/No or
	 * OK/Cancel dialog. Only addWarningById sets it.
	 */
	private boolean mIsWarningSimple = false;
	/**
	 * used for Setting button visibility for first activity
	 */
	private boolean misFirst = true;
	/**
	 * One-shot choice for addDialogBar: true gives Yes/No buttons instead of OK/Cancel, and
	 * addDialogBar clears it after use. The sign-out row sets it when an active route would be
	 * lost.
	 */
	private boolean mShowYesNoDialog = false;
	/**
	 * Holds the "KEY" extra, which onCreate pushes as the first screen number when a list resource
	 * was given. The manual-sync row later stores ID_SETTINGS_SYNC_WITH_TRX_WEB here so that
	 * confirming its dialog in onClick opens the synchronization screen; that branch sets it back
	 * to -1.
	 */
	private int mList_key = -1;
	/**
	 * This is set if logout fails and the string will contain the error
	 * message.
	 */
	private String mError = null;
	/**
	 * Scan-results receiver created by updateProfile in Networks mode only when none exists.
	 * getNetworks unregisters it after the first delivery, and onDestroy does so if it is still
	 * set, so each scan that needs results gets a new receiver.
	 */
	private BroadcastReceiver mReceiver = null;

	/**
	 * Language code last applied by setAppLocaleFromSettings, read from the "LANGUAGE" preference
	 * with "en" as the default.
	 */
	public static String m_strLocale = "";
	/**
	 * -1 means this screen holds no banner in the application's banner list.
	 * Stays -1 until the TRX info banner has been added.
	 */
	private int m_nUsingBannerIdx = -1;
	/**
	 * Connector used to join and drop camera networks. This activity is its state listener during
	 * connection attempts, and onDestroy releases it after super.onDestroy.
	 */
	private WifiConnector wc = new WifiConnector();
	
	/**
	 * The KEY_ values are the task numbers written under "SETTINGS" in the headless fragment's
	 * arguments and received by doActiveKeyActions, and several double as screen numbers in mBars
	 * (0 main list, 1 resets, 4 account, 5 social networks). Much of the class uses the literal
	 * numbers instead of these names, so renumbering means changing both. One number can mean two
	 * things: 41 is KEY_EULA as a screen and KEY_RESET_MILES as a task.
	 */
	public static final int KEY_SETTINGS_MAIN_LIST = 0;		
	public static final int KEY_SETTINGS_RESET = KEY_SETTINGS_MAIN_LIST + 1;
	public final int KEY_SETTINGS_ACHIEVEMENTS = KEY_SETTINGS_MAIN_LIST + 2;
	public final int KEY_ICON_GROUPS_LIST = KEY_SETTINGS_MAIN_LIST + 3;
	public static final int KEY_SETTINGS_SIGN_OUT = KEY_SETTINGS_MAIN_LIST + 7;
	public final int KEY_SOCIAL_NETWORKS = KEY_SETTINGS_MAIN_LIST + 5;
	public final int KEY_PRODUCT_INFO = KEY_SETTINGS_MAIN_LIST + 40;
	public final int KEY_EULA = KEY_SETTINGS_MAIN_LIST + 41;
	public final int KEY_SETTINGS_GENERAL = KEY_SETTINGS_MAIN_LIST + 66;
	public final int KEY_SETTINGS_MAP_DISPLAY = KEY_SETTINGS_MAIN_LIST + 67;
	public final int KEY_SETTINGS_IN_APP_PURCHASES = KEY_SETTINGS_MAIN_LIST + 70;
	public final int KEY_SETTINGS_PRODUCT_DETAILS = KEY_SETTINGS_MAIN_LIST + 71;
	public final int KEY_SETTINGS_MAP_SAVE = KEY_SETTINGS_MAIN_LIST + 72;
	public static final int KEY_SETTINGS_NAVIGATION = KEY_SETTINGS_MAIN_LIST + 73;
	public static final int KEY_SETTINGS_SUPPORT = KEY_SETTINGS_MAIN_LIST + 129;
	/**
	 * Fragment tags and bundle keys; the methods below mostly repeat the same text as literals,
	 * for example "SETTINGS_MAIN_LIST" and "MAP_SAVE", so the two must stay equal.
	 */
	public final String TAG_SETTINGS_MAIN_LIST = "SETTINGS_MAIN_LIST";
	public final String TAG_SETTINGS_RESET = "SETTINGS_RESET";
	public final String TAG_SETTINGS_ACHIEVEMENTS = "SETTINGS_ACHIEVEMENTS";
	public final String TAG_SETTINGS_IN_APP_PURCHASES = "SETTINGS_IN_APP_PURCHASES";
	public final String TAG_SETTINGS_PRODUCT_DETAIL = "TAG_SETTINGS_PRODUCT_DETAIL";
	public final String TAG_SETTINGS_GENERAL = "SETTINGS_GENERAL";
	public final String TAG_SETTINGS_MAP_DISPLAY = "MAP_DISPLAY";
	public final String TAG_ICON_GROUPS_LIST = "ICON_GROUPS_LIST";
	public final String TAG_SOCIAL_NETWORKS = "SOCIAL_NETWORKS";	
	public final String TAG_ACTIVE_KEY = "ACTIVE_KEY";
	public final String TAG_SELECTED_VIEW = "SELECTED_VIEW";
	public final String TAG_ERROR = "ERROR";
	public final String TAG_EULA = "EULA";
	public final String TAG_SETTINGS_MAP_SAVE = "MAP_SAVE";
	public final String TAG_SUPPORT = "SUPPORT";
	
	
	private static String LOG_TAG = "ORVTextItemsGroupListActivity";
	/**
	 * The class name. It also serves as the log tag and as the non-empty marker that
	 * updateProfileItems puts in the Photo row.
	 */
	private final String TAG = ORVTextItemsGroupListActivity.class.getName();

	/**
	 * Purchases Manager
	 */
	private StoreInstance mStoreInstance;

	public static final String UNDEFINED_STRING_VALUE = "";
	public static final int UNDEFINED_VALUE = -1;


		
	/**
	 * Extra key read by onCreate into mIsStandaloneScreen and written back by onSaveInstanceState.
	 */
	public final static String STANDALONE_SCREEN = "mIsStandaloneScreen";
	
	   public static final String TAG_USER_LOGGIN = "LOGIN";
	   public static final String TAG_USER_PASSWORD = "PASSWORD";
	   public static final String TAG_CHANGE_PASSWORD_OK = "Password_has_been_changed";
	   public static final String TAG_CREATE_ACCOUNT = "CREATE_ACCOUNT";
	   public static final String TAG_VP_ID = "VP_ID";
	   public static final String TAG_VP_NICKNANE = "NICKNAME";
	   public static final String TAG_VP_MAKE = "MAKE";
	   public static final String TAG_VP_MODEL = "MODEL";
	   public static final String TAG_VP_YEAR = "YEAR";
	   public static final String TAG_DIRT_MILES = "DIRT_MILES";
	   public final static String TAG_ACCOUNT_PROFILE = "ACCOUNT_PROFILE";
	   public static final String TAG_UNITS = "UNITS";
	   public static final String TAG_DISPLAY = "DISPLAY";
	   public static final String TAG_LANGUAGE = "LANGUAGE";
	   
	   private final String TAG_YES_NO = "YES_NO";
	   private final String TAG_SIMPLE_WARNING = "SIMPLE_WARNING";
	   private final String TAG_ACTIVE_VP_ITEM_SETTING = "ACTIVE_VP_SETTING";
	   public static final String TAG_VEHICLE_PROFILE_ITEM = "VEHICLE_PROFILE_ITEM";
	   public static final String TAG_ACCOUNT_PROFILE_ITEM = "ACCOUNT_PROFILE_ITEM";
	   /**
	    * Mode saved by cancelFromDiscard before it forces mMode to Read. The OK and Yes handlers
	    * in onClick put it back only while mMode is still Read, so a cancelled dialog does not
	    * lose the mode of the edit in progress.
	    */
	   private ORVProfileFragment.ProfileMode mBeforeCancelMode = 
	   		ORVProfileFragment.ProfileMode.Undefined;
	   /**
	    * This holds the last mode other than RetriveBitmap.
	    * Set the current mode(Add or Update of VP item) and
	    * for displayed title purposes
	    */
	   private ORVProfileFragment.ProfileMode mMode = ORVProfileFragment.ProfileMode.Read;
	   /**
	    * Profile row being edited. The REQUEST_CODE_PROFILE_EDIT_NAME result writes the entered
	    * text into this row, and updateProfile sends this row to the worker for UpdateUP and
	    * UpdateVP.
	    */
	   private ORVProfileFragment.ProfileItem mProfileItem = ORVProfileFragment.ProfileItem.Undefined;
	   public static final String TAG_MAP_NAVIGATION = "MAP_NAVIGATION";
	   public static final String TAG_MAP_LAYER = "MAP_LAYER";
	   public static final String TAG_MAP_ORIENTATION = "MAP_ORIENTATION";
	   public static final String TAG_ZOOM_BUTTON = "ZOOM_BUTTON";
	   public static final String TAG_NORTH_UP_BUTTON = "NORTH_UP_BUTTON";
	   public static final String TAG_IS_VIEWPORT_CLIPPING_ENABLED = "IS_VIEWPORT_CLIPPING_ENABLED";
	   public static final String TAG_TOTAL_VALUE = "TOTAL_VALUE";
	   public static final String TAG_DOWNLOAD_VALUE = "DOWNLOAD_VALUE";
	   public static final String TAG_NETWORK_CONNECTION = "NETWORK_CONNECTION";
	   public static final String TAG_NETWORK_CONNECTION_PASS = "NETWORK_CONNECTION_PASS";
	   public static final String TAG_RESOLVED_APPLICATIONS = "RESOLVED_APPLICATIONS";
	   public static final String TAG_BITMAP = "BITMAP";
	   public static final String TAG_BITMAP_PATH = "BITMAP_PATH";
	   public static final String TAG_ADAPTED_LIST = "ADAPTED_LIST";
	   public static final String TAG_KEY = "KEY";
	   public static final String TAG_RESULT = "RESULT_DATA";
	   public static final String TAG_START_MAP_UPDATE = "START_MAP_UPDATE";
	   public static final String TAG_UPGRADE_TRAIL_DB = "TAG_UPGRADE_TRAIL_DB";

	   private final String TAG_CAMERAS = "CAMERAS";
	   private final String TAG_CAMERA_PREVIEW = "CAMERA_PREVIEW";
	   private final String TAG_CAMERA_HERO3 = "CAMERA_HERO3";
	   private final String TAG_CAMERA_HERO4 = "CAMERA_HERO4";
	   private final String TAG_CURRENT_NETWORK = "CURRENT_NETWORK";
	   private final String TAG_GO_PRO = "GOPRO";

	/**
	 * Counted from KEY_SETTINGS_MAIN_LIST, which is 0, so each equals its offset:
	 * KEY_ADD_VEHICLE_PROFILE_ITEM is 11, the number updateProfile stores for AddVP, and
	 * KEY_VEHICLE_PROFILE_ITEM is 6, the screen onCreate pushes when no list resource was given.
	 */
	public static final int KEY_ADD_VEHICLE_PROFILE_ITEM = KEY_SETTINGS_MAIN_LIST + 11;
	public static final int KEY_REGISTER = KEY_SETTINGS_MAIN_LIST + 8;
	public static final int KEY_REGISTER_WITH_PROMT = KEY_SETTINGS_MAIN_LIST + 9;
	public static final int KEY_UPDATE_ACCOUNT_PROFILE = KEY_SETTINGS_MAIN_LIST + 10;
	public static final int KEY_FAILED_UPDATE_ACCOUNT_PROFILE = KEY_SETTINGS_MAIN_LIST + 12;
	public static final int KEY_SAVING_OK = KEY_SETTINGS_MAIN_LIST + 13;
	public static final int KEY_REGISTRATION_SYNC_OK = KEY_SETTINGS_MAIN_LIST + 14;
	public static final int KEY_FAILED_SYNC = KEY_SETTINGS_MAIN_LIST + 15;
	public static final int KEY_ERROR = KEY_SETTINGS_MAIN_LIST + 16;
	public static final int KEY_REGISTER_OK = KEY_SETTINGS_MAIN_LIST + 17;
	public static final int KEY_RETRIVE_BITMAP = KEY_SETTINGS_MAIN_LIST + 18;
	public static final int KEY_VEHICLE_PROFILE_ITEM = KEY_SETTINGS_MAIN_LIST + 6;
	public static final int KEY_DELETE_ACCOUNT = KEY_SETTINGS_MAIN_LIST + 24;
	public static final int KEY_DELETE_ACCOUNT_OK = KEY_SETTINGS_MAIN_LIST + 25;
	public static final int KEY_DELETE_ACCOUNT_FAILED = KEY_SETTINGS_MAIN_LIST + 26;	
	public static final int KEY_CHANGE_PASSWORD = KEY_SETTINGS_MAIN_LIST + 27;
	public static final int KEY_CHANGE_PASSWORD_OK = KEY_SETTINGS_MAIN_LIST + 28;
	public static final int KEY_CHANGE_PASSWORD_FAILED = KEY_SETTINGS_MAIN_LIST + 29;
	public static final int KEY_AUTORIZATION = KEY_SETTINGS_MAIN_LIST + 30;
	public static final int KEY_AUTORIZATION_OK = KEY_SETTINGS_MAIN_LIST + 31;
	public static final int KEY_AUTORIZATION_FAILED = KEY_SETTINGS_MAIN_LIST + 32;
	public static final int KEY_NEW_ACCOUNT = KEY_SETTINGS_MAIN_LIST + 33;
	public static final int KEY_CREATE_ACCOUNT_OK = KEY_SETTINGS_MAIN_LIST + 34;
	public static final int KEY_CREATE_ACCOUNT_FAILED = KEY_SETTINGS_MAIN_LIST + 35;
	public static final int KEY_FORGOT_PASSWORD = KEY_SETTINGS_MAIN_LIST + 36;
	public static final int KEY_FORGOT_PASSWORD_OK = KEY_SETTINGS_MAIN_LIST + 37;
	public static final int KEY_FORGOT_PASSWORD_FAILED = KEY_SETTINGS_MAIN_LIST + 38;
	public static final int KEY_SYNC = KEY_SETTINGS_MAIN_LIST + 39;
	public static final int KEY_RESET_MILES = KEY_SETTINGS_MAIN_LIST + 41;
	public static final int KEY_RESET_ALL_DATA = KEY_SETTINGS_MAIN_LIST + 43;
	public static final int KEY_RESET_OK = KEY_SETTINGS_MAIN_LIST + 44;
	public static final int KEY_RESET_FAILED = KEY_SETTINGS_MAIN_LIST + 45;
	public static final int KEY_ACCOUNT_PROFILE = KEY_SETTINGS_MAIN_LIST + 4;
	public static final int KEY_ACCOUNT_CREATION_SYNC_OK = KEY_SETTINGS_MAIN_LIST + 119;
	public static final int KEY_ADD_USER_TO_LICENSES_SERVER = KEY_SETTINGS_MAIN_LIST + 80;
	public static final int KEY_ADD_USER_TO_LICENSES_SERVER_OK = KEY_SETTINGS_MAIN_LIST + 81;
	public static final int KEY_ADD_USER_TO_LICENSES_SERVER_FAILED = KEY_SETTINGS_MAIN_LIST + 82;
	public static final int KEY_AUTHENTICATE_USER_TO_LICENSES_SERVER = KEY_SETTINGS_MAIN_LIST + 90;
	public static final int KEY_AUTHENTICATE_USER_TO_LICENSES_SERVER_OK = KEY_SETTINGS_MAIN_LIST + 91;
	public static final int KEY_AUTHENTICATE_USER_TO_LICENSES_SERVER_FAILED = KEY_SETTINGS_MAIN_LIST + 92;
	public static final int KEY_RESTORE_PURCHASES_OK = KEY_SETTINGS_MAIN_LIST + 100;
	public static final int KEY_RESTORE_PURCHASES_FAILED = KEY_SETTINGS_MAIN_LIST + 101;
	public static final int KEY_DEVICE_REGISTRATION_ON_LICENSES_SERVER = KEY_SETTINGS_MAIN_LIST + 110;
	public static final int KEY_DEVICE_REGISTRATION_ON_LICENSES_SERVER_OK = KEY_SETTINGS_MAIN_LIST + 111;
	public static final int KEY_DEVICE_REGISTRATION_ON_LICENSES_SERVER_FAILED = KEY_SETTINGS_MAIN_LIST + 112;
	public final static int KEY_SYNC_RESTART_REQUIRED = KEY_SETTINGS_MAIN_LIST + 116;
	/**
	 * Written without the base but equal to base plus 117 because the base is 0. onActivityResult
	 * compares the worker's stored key with it to ignore a second map-save request while one is
	 * still loading.
	 */
	public static final int KEY_SAVE_MAP_TO_WISH_LIST = 117;
	public static final int KEY_SAVE_MAP_TO_WISH_LIST_OK = 118;
	public static final int KEY_UPGRADE_DB_BY_DIFF = KEY_SETTINGS_MAIN_LIST + 120;
	public static final int KEY_UPGRADE_DB_FAILED = KEY_SETTINGS_MAIN_LIST + 121;

	public static final int KEY_SETTINGS_SIGN_OUT_OK = KEY_SETTINGS_MAIN_LIST + 21;
	public static final int KEY_SETTINGS_SIGN_OUT_FAILED = KEY_SETTINGS_MAIN_LIST + 22;
	public static final int KEY_SIGN_OUT_SAVING_OK = KEY_SETTINGS_MAIN_LIST + 23;

	/**
	 * These count from KEY_SETTINGS_RESET, which is 1, so each is one more than its offset:
	 * KEY_NETWORKS_SEARCHING is 51, KEY_NETWORK_CONNECTION 52, KEY_NETWORKS 53, KEY_CAMERAS 49,
	 * KEY_CAMERA_HERO3 50, KEY_CAMERA_HERO4 68, KEY_TWITTER 46 and KEY_INSTAGRAM 47. Those are the
	 * literals used for the camera and social-network screens in mBars and for the Networks and
	 * NetworkConnection tasks in updateProfile.
	 */
	public final static int KEY_CHECK_SUM_CALCULATION = KEY_SETTINGS_RESET + 61;
	public final static int KEY_NEW_FILES_DOWNLOAD = KEY_SETTINGS_RESET + 60;
	public final static int KEY_FILES_DOWNLOAD_TERMINATED = KEY_SETTINGS_RESET + 64;
	public final static int KEY_CHECK_SUM_CALCULATION_FAILED = KEY_SETTINGS_RESET + 63;
	public final static int KEY_ROLLBACK_UPDATE = KEY_SETTINGS_RESET + 59;
	public final static int KEY_CANCEL_DOWNLOAD = KEY_SETTINGS_RESET + 58;
	public final static int KEY_MAPS_UPDATE = KEY_SETTINGS_RESET + 57;
	public final static int KEY_CHECK_SUM_CALCULATION_OK = KEY_SETTINGS_RESET + 62;
	public final static int KEY_CHECKING_FOR_MAP_UPDATE = KEY_SETTINGS_RESET + 56;
	public final static int KEY_NETWORK_CONNECTION_CHECKING = KEY_SETTINGS_RESET + 55;
	public final static int KEY_NETWORK_CREDITIONALS_FAILED = KEY_SETTINGS_RESET + 54;
	public final static int KEY_NETWORK_CREATE_CONFIGURATION = KEY_SETTINGS_RESET + 53;
	public final static int KEY_NETWORKS = KEY_SETTINGS_RESET + 52;
	public final static int KEY_NETWORK_CONNECTION = KEY_SETTINGS_RESET + 51;
	public final static int KEY_NETWORKS_SEARCHING = KEY_SETTINGS_RESET + 50;
	public final static int KEY_CAMERA_HERO3 = KEY_SETTINGS_RESET + 49;
	public final static int KEY_CAMERAS = KEY_SETTINGS_RESET + 48;
	public final static int KEY_CAMERA_HERO4 = KEY_SETTINGS_RESET + 67;
	public final static int KEY_CLEAR_COOKIES = KEY_SETTINGS_RESET + 47;
	public final static int KEY_INSTAGRAM = KEY_SETTINGS_RESET + 46;
	public final static int KEY_TWITTER = KEY_SETTINGS_RESET + 45;
	
	
	   /**
	    * True once updateUserBitmap has shown a picture. A call with doKeepOldImage set, as from
	    * onImageLoad, then leaves the shown picture alone; onBackPressed clears the flag so the
	    * next screen starts without one.
	    */
	   private boolean isImageSet = false;

	   /**
	    * Button numbers handled by onClick: 16 forgot password, 24 and 25 language, 26 and 27
	    * units, 28 and 29 2D/3D, 30 to 32 map layer, 33 and 34 orientation. The layer and
	    * orientation numbers are also what addFragment and updateFragment pass as "MAP_LAYER" and
	    * "MAP_ORIENTATION" to mark the current choice.
	    */
	   public static final int ID_FOGOT_PASSWORD = 16;
	   public static final int ID_LANGUAGE_ENGLISH = 24;
	   public static final int ID_LANGUAGE_FRENCH = 25;
	   public static final int ID_UNITS_MILES = 26;
	   public static final int ID_UNITS_KM = 27;
	   public static final int ID_DISPLAY_2D = 28;
	   public static final int ID_DISPLAY_3D = 29;
	   public static final int ID_MAP_LAYER_MAP = 30;
	   public static final int ID_MAP_LAYER_BOTH = 32;
	   public static final int ID_MAP_LAYER_SATELLITE = 31;
	   public static final int ID_MAP_ORIENTATION_NORTH_UP = 33;
	   public static final int ID_MAP_ORIENTATION_TRACK_UP = 34;
	   
	/**
	 * Undefined is the starting value of itemResets, used when no reset item has been chosen.
	 * The reset action that the pending confirmation dialog applies to.
	 * Undefined means no reset is pending; any other value is run by executeResets when a dialog
	 * closes.
	 */
	private enum Resets {Undefined, Dirt_Miles, Jeepwaves, Delete_ALL, Password, Delete_Account};
	/**
	 * Reset chosen from the resets list. It stays set until cancelFromDiscard clears it on the
	 * list screen or the password prompt is abandoned, and the OK and Yes handlers call
	 * executeResets while it is not Undefined.
	 */
	Resets itemResets = Resets.Undefined;

	/**
	 * Camera model chosen on the camera list. onConnected stores its type under
	 * GoProUtils.TAG_GO_PRO, and resetCameraSettings returns it to Undefined.
	 */
	private GoProUtils.GoPro mGoProCamera = GoProUtils.GoPro.Undefined;	
	
	/**
	 * Listener numbers that onClick switches on, written there as literals: ID_REGISTER is 15, so
	 * ID_NETWORK_CONNECT is 17, ID_NETWORK_DISCONNECT 18, ID_CAMERA_CONNECTION_NEXT 19,
	 * ID_CAMERA_CONNECTETED 20, ID_GO_TO_ROOT 21, ID_CAMERA_DISCONNECT 22 and
	 * ID_CREDITIONALS_FAILED 23. 23 is also the message type that createErrorDialogBar maps to
	 * CREDITIONALS_FAILED.
	 */
	private final int ID_BUTTON = 0;
	private final int ID_CANCEL_FROM_DISCARD = 1;
	private final int ID_OK = 2;
	private final int ID_ALL_BADGES = 4;
	private final int ID_CONNECT = 5;
	private final int ID_REGISTER_COMPLETE = 6;
	private final int ID_SYNCHRONIZATION_FAILED = 7;
	private final int ID_NO_CONNECTION = 8;
	private final int ID_VEHICLES = 9;
	private final int ID_ACTIVE_VEHICLE = 10;
	private final int ID_SAVE_VP = 11;
	private final int ID_CANCEL_VP = 12;
	private final int ID_SIGN_OUT_FAILED = 13;
	private final int ID_NEW_ACCOUNT = 14;
	private final int ID_REGISTER = 15;
	private final int ID_NETWORK_CONNECT = ID_REGISTER + 2;
	private final int ID_NETWORK_DISCONNECT = ID_REGISTER + 3;
	private final int ID_CAMERA_CONNECTION_NEXT = ID_REGISTER + 4;
	private final int ID_CAMERA_CONNECTETED = ID_REGISTER + 5;
	private final int ID_GO_TO_ROOT = ID_REGISTER + 6;
	private final int ID_CAMERA_DISCONNECT = ID_REGISTER + 7;
	private final int ID_CREDITIONALS_FAILED = ID_REGISTER + 8;
	/**
	 * Map files last received by setFilesDataList, which also hands them to the map update screen.
	 */
	private ArrayList<ORVMapsUpdateActivity.FileData> mList = null;
	private ORVMapsUpdateActivity.FileData mFullDbFile = null;
	

	/**
	 * Passes doKeepOldImage as true, so a picture that arrives after one is already shown is
	 * ignored rather than replacing it.
	 */
	@Override
	public void onImageLoad(Bitmap bm) {
		updateUserBitmap(bm, false, true);
	}

	/**
	 * Copies every profile value from userProfile into the matching row. Email is not copied: it
	 * becomes the engine's user id, and only when logged in, with any failure left silent. For
	 * Photo the copied value is then overwritten with TAG whenever emptyImage is false, so that
	 * row holds a non-empty marker rather than data from userProfile.
	 */
	@Override
	public void updateProfileItems(ORVLiveDBManager.UserProfile userProfile,
			boolean emptyImage) {
		ORVProfileFragment.ProfileItemData prfItem = null;	
		for (ORVProfileFragment.ProfileItem item : ORVProfileFragment.ProfileItem.values()) {								
			prfItem = getProfileItemData(item);
			if(prfItem!=null && item!=ORVProfileFragment.ProfileItem.Email){
				prfItem.setValue(userProfile.getValue(item));						
			}
			if(prfItem!=null && item==ORVProfileFragment.ProfileItem.Email){
				try{
					if(isLoggedIn)
						prfItem.setValue(EngineManager.getEngineManager().getEngine().getUserId());
				} catch (Exception e) {}
			}
			if(prfItem!=null && item==ORVProfileFragment.ProfileItem.Photo && !emptyImage)
				prfItem.setValue(TAG);
		}               	                    	                      
	}

	/**
	 * Shows the picture and replaces any picture already shown.
	 */
	@Override
	public void updateUserBitmap(Bitmap bp, boolean isEditLabelVisible) {
		updateUserBitmap(bp, isEditLabelVisible, false);
	}

    /**
     * Shows bp in ivProfile, scaled down to the list-row height when taller, keeping the aspect
     * ratio in integer math: with a 200-pixel limit a 400 by 800 bitmap becomes 100 by 200, while
     * a 400 by 150 one is shown unscaled. A null bp clears the image, and the edit label follows
     * isEditLabelVisible. Nothing happens when doKeepOldImage is set and a picture is already
     * shown, or when ivProfile is not in the current layout.
     */
    public void updateUserBitmap(Bitmap bp, boolean isEditLabelVisible, boolean doKeepOldImage){
        if(!doKeepOldImage || !isImageSet)
        {
            final ImageView iv = (ImageView) findViewById(R.id.ivProfile);
            if(iv != null)
            {
                if(bp != null)
                {
                    final int pxSize = getResources().getDimensionPixelSize(R.dimen.orv_journal_biglist_height);
                    iv.setBackgroundResource(android.R.color.transparent);
                    int witdth = bp.getWidth(); int height = bp.getHeight();
                    Bitmap bitmap  = bp;
                    if(height > pxSize){
                        witdth = witdth*pxSize/height;
                        height = pxSize;
                        bitmap = Bitmap.createScaledBitmap(bp, witdth, height, false);
                    }

                    if(bitmap != null) {
                        iv.setImageBitmap(bitmap);
                        isImageSet = true;
                    }
                }else{
                    iv.setImageDrawable(null);
                }

                View v = findViewById(R.id.tvEditProfile);
                if(v != null)
                    v.setVisibility(isEditLabelVisible ? View.VISIBLE: View.INVISIBLE);
            }
        }
    }

    /**
     * Applies the saved "LANGUAGE" preference to this activity's resources and to
     * Locale.getDefault. The locale is changed on a copy of the configuration and pushed with
     * updateConfiguration; bRestart then recreates the activity so every view is rebuilt with the
     * new strings. Being static, it can serve any activity.
     */
    public static void setAppLocaleFromSettings(Activity activity, boolean bRestart) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        m_strLocale = PreferenceManager.getDefaultSharedPreferences(activity).getString("LANGUAGE", "en");
        config.locale = new Locale(m_strLocale);
        Locale.setDefault(config.locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        if (bRestart)
            activity.recreate();
    }

    /**
     * Saves the code with commit, so it is written before setAppLocaleFromSettings reads it back,
     * then restarts the activity.
     */
    private void setLocale(String strLocale) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putString("LANGUAGE", strLocale).commit();
        setAppLocaleFromSettings(this, true);
    }

    private void updateUnits(String units) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putString(getString(R.string.PREF_KEY_UNITS), units).commit();
    }

    private void updateMapLayer(String layer) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putString(getString(R.string.PREF_KEY_MAP_LAYER), layer).commit();
    }

    private void updateNorthUpButtonVisibility(boolean visible) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putBoolean(getString(R.string.PREF_KEY_SHOW_COMPASS), visible).commit();
    }

    private void updateZoomButtonVisibility(boolean visible) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putBoolean(getString(R.string.PREF_KEY_SHOW_ZOOMER), visible).commit();
    }

    /**
     * Writes the value under both the literal "MAP_ORIENTATION" key and PREF_KEY_MAP_ORIENTATION,
     * because addFragment and updateFragment read the two keys separately.
     */
    private void updateMapOrientation(String val) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putString("MAP_ORIENTATION", val).commit();
        settings.edit().putString(getString(R.string.PREF_KEY_MAP_ORIENTATION), val).commit();
    }

    /**
     * Sets up state only; fragments and bars are built later by configureActivity once the engine
     * is ready. A fresh start reads the intent extras and a restart reads the saved state, and in
     * both cases title, caption, arrow, first screen, standalone flag, list resource and vehicle
     * id come from that bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store instance is taken from the application once; license refresh and logout use
        // it.
        if(mStoreInstance == null)
            mStoreInstance = getMainApp().getStoreInstance();

        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            Intent intet = getIntent();
            if (intet != null)
                bundle = intet.getExtras();
            // On a fresh start, records the network the device is on now, so leaving the camera
            // screens can later tell whether to drop the current network.
            getCurrentNetworkIPAddress(true);
        } else {
            // A restored screen is not the first one, so configureActivity keeps the saved
            // active-vehicle flag instead of reading it from preferences.
            misFirst = false;
            mWarningId = bundle.getInt(getString(R.string.ID_COMMON_WARNING));
            mProfile = bundle.getParcelableArrayList(getString(R.string.ID_KEY_PROFILE));
            mAdaptedList = bundle.getParcelableArrayList("ADAPTED_LIST");
            mCurrentNetwork = bundle.getParcelable("CURRENT_NETWORK");
            mGoProNetwork = bundle.getParcelable("GOPRO");
            mBadges = bundle.getParcelableArrayList("BAGES");
            isLoggedIn = bundle.getBoolean(getString(R.string.ID_KEY_LOGGED), false);
            mBars = bundle.getIntegerArrayList(getString(R.string.ID_KEY_CONTROL_BARS));
            mIsActiveVPitem = bundle.getBoolean("ACTIVE_VP_SETTING", false);
            mShowYesNoDialog = bundle.getBoolean("YES_NO", false);
            mIsWarningSimple = bundle.getBoolean("SIMPLE_WARNING", false);
            mError = bundle.getString("ERROR");
            mProfileItem = (ORVProfileFragment.ProfileItem) bundle.getSerializable("ACCOUNT_PROFILE_ITEM");
            mGoProCamera = (GoProUtils.GoPro)bundle.getSerializable("CAMERAS");
            mSelectedViewId = bundle.getInt("SELECTED_VIEW", -1);
        }
        if(bundle != null){
            mTitle = bundle.getString(getString(R.string.ID_KEY_EDIT_TITLE));
            mButtonCap = bundle.getString(getString(R.string.ID_KEY_BUTTON_CAPTION));
            mShowLeftArrow = bundle.getBoolean(getString(R.string.ID_KEY_SHOW_ARROW), false);
            mList_key = bundle.getInt("KEY", -1);
            mIsStandaloneScreen = bundle.getBoolean("mIsStandaloneScreen", false);
            mResId =  bundle.getInt(getString(R.string.ID_KEY_RESOURCE), -1);
            mVP_itemId = bundle.getString("VP_ID");

            // A non-negative list resource means the account-style screens, whose rows initProfile
            // creates; otherwise the activity edits a vehicle, and initVPprofile builds its rows
            // from the extras. Both keep restored rows, because they only fill an empty list.
            if(mResId >= 0)
                initProfile();
            else
                initVPprofile(bundle);
        }

        // An empty history gets one starting screen: the "KEY" extra for lists, or 6, the vehicle
        // item screen. With no extras at all mResId stays -1, so the screen is 6.
        if(mBars.size() == 0){
            if(mResId >= 0)
                mBars.add(mList_key);
            else
                mBars.add(6);
        }

        // Preference changes reach onSharedPreferenceChanged until onDestroy unregisters this
        // listener.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only when the main list (0) is the only screen, it re-reads the list resource for the
     * current login state, so a sign-in or sign-out done elsewhere shows up. Licenses are
     * refreshed on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mBars.size() == 1 && mBars.get(mBars.size() - 1) == 0){
            mResId = getSettingsResID(isLoggedIn);
            updateFragment(mResId, "SETTINGS_MAIN_LIST", true, true, true);
        }
        restorePurchases();
    }

    @Override
    protected void onEngineReady(){
        super.onEngineReady();
        initOnEngine();
    }

    /**
     * Runs from onEngineReady because both the login check and configureActivity need the engine;
     * an exception from either leaves the screen as it is.
     */
    private void initOnEngine(){
        try{
            isLoggedIn = EngineManager.getEngineManager().getEngine().IsLoggedIn();
            configureActivity();
        }catch (Exception e){}

    }

    /**
     * Asks the store to refresh licenses only once the engine is ready; onLicensesUpdated receives
     * the outcome.
     */
    private void restorePurchases(){
        if(EngineManager.isEngineReady())
            mStoreInstance.updateLicensesFromLicenseServer(this);
    }

    /**
     * Adds a top bar from the fields. Without a caption the left action is the back icon with
     * button 0, which finishes a standalone screen; with a caption it is button 3, a plain back,
     * shown with or without the arrow icon per mShowLeftArrow.
     */
    protected void addTopBar(){
        getBarManager().addStandardTopBar(false);
        if(mButtonCap == null)
            getBarManager().getTopBar().addAction(R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 0, this));
        else
            if(mShowLeftArrow)
                getBarManager().getTopBar().addAction(mButtonCap, R.drawable.adp_global_back_button,
                        ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
            else
                getBarManager().getTopBar().addAction(mButtonCap, ControlBar.Alignment.LEFT,
                        new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
        if(mTitle != null)
            getBarManager().getTopBar().setTitle(mTitle);
    }

    /**
     * Same layout as the field-based version but from parameters, so configureActivity can rebuild
     * earlier screens' bars without changing mTitle or mButtonCap.
     */
    protected void addTopBar(String title, String caption, boolean arrow){
        getBarManager().addStandardTopBar(false);
        if(caption == null)
            getBarManager().getTopBar().addAction(R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 0, this));
        else
            if(arrow)
                getBarManager().getTopBar().addAction(caption, R.drawable.adp_global_back_button,
                        ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
            else
                getBarManager().getTopBar().addAction(caption, ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
        if(title != null)
            getBarManager().getTopBar().setTitle(title);
    }

    /**
     * Picks the dialog kind: a notification when mIsWarningSimple, otherwise Yes/No if requested
     * once through mShowYesNoDialog, else OK/Cancel. The button answers reach onClick with the
     * warning id as idDialogBar.
     */
    protected void addDialogBar(int warningId){
        if(mIsWarningSimple)
            getBarManager().showNotificationDialog(warningId, 0);
        else{
            if(mShowYesNoDialog)
                getBarManager().showYesNoDialog(warningId, 0);
            else
                getBarManager().showOkCancelDialog(warningId, 0);
            mShowYesNoDialog = false;
        }
    }

    /**
     * Cleanup runs before super.onDestroy, except the Wi-Fi connector, which is released after it.
     */
    @Override
    protected void onDestroy() {
        // Remove the banner this screen used from the application's banner list.
        if (m_nUsingBannerIdx != -1) {
            MainApplication app = (MainApplication) getApplication();
            // Removes by position the banner added when the TRX info row was opened, and points
            // the banner index back at the first entry.
            app.m_adBanner.m_banners.remove(m_nUsingBannerIdx);
            app.m_adBanner.setBannerIdx(0);
            m_nUsingBannerIdx = -1;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.unregisterOnSharedPreferenceChangeListener(this);
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onDestroy();
        wc.release(this);
    }

    /**
     * Saves every field that onCreate restores under the same keys; a key added on one side has to
     * be added on the other, or a restored screen comes back with defaults.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(getString(R.string.ID_KEY_CONTROL_BARS), mBars);
        outState.putInt(getString(R.string.ID_KEY_RESOURCE), mResId);
        outState.putString("VP_ID", mVP_itemId);
        outState.putString(getString(R.string.ID_KEY_EDIT_TITLE), mTitle);
        outState.putString(getString(R.string.ID_KEY_BUTTON_CAPTION), mButtonCap);
        outState.putInt(getString(R.string.ID_COMMON_WARNING), mWarningId);
        outState.putBoolean(getString(R.string.ID_KEY_SHOW_ARROW), mShowLeftArrow);
        outState.putParcelableArrayList("BAGES", mBadges);
        outState.putParcelableArrayList(getString(R.string.ID_KEY_PROFILE), mProfile);
        outState.putParcelableArrayList("ADAPTED_LIST", mAdaptedList);
        outState.putParcelable("CURRENT_NETWORK", mCurrentNetwork);
        outState.putParcelable("GOPRO", mGoProNetwork);
        outState.putBoolean(getString(R.string.ID_KEY_LOGGED), isLoggedIn);
        outState.putBoolean("ACTIVE_VP_SETTING", mIsActiveVPitem);
        outState.putInt("KEY", mList_key);
        outState.putInt("ACTIVE_KEY", mActiveKey);
        outState.putString("ERROR", mError);
        outState.putInt("SELECTED_VIEW", mSelectedViewId);
        outState.putBoolean("YES_NO", mShowYesNoDialog);
        outState.putBoolean("SIMPLE_WARNING", mIsWarningSimple);
        outState.putSerializable("ACCOUNT_PROFILE_ITEM", mProfileItem);
        outState.putSerializable("CAMERAS", mGoProCamera);
        outState.putBoolean("mIsStandaloneScreen", mIsStandaloneScreen);
    }

    /**
     * Clears the selection of the list in the right pane. If that pane holds another kind of
     * fragment, the cast fails and the exception is dropped, so it can be called from any screen.
     */
    public void unselectList(){
        try{
            BaseORVTextItemsListFragment currFragment = (BaseORVTextItemsListFragment) getRightFragment();
            currFragment.unSelected();
        }catch (Exception e){}

    }

	/**
	 * Handles a tap on a list row. itemId is the row's string resource id and the branches compare
	 * it with each known row; -1 means a row of mAdaptedList, whose position arrives in
	 * activityId. Most branches push a screen: they set list resource, title and caption, add the
	 * fragment and bars, and append the screen number to mBars. Branches that only set mWarningId
	 * get their dialog at the end.
	 */
	@Override
	public void onItemSelected(int activityId, int itemId) 
	{
		// Rows without a string id come from the text list: on the navigation screen (73) they
		// pick a navigation application, on any other screen they pick a camera network.
		if(itemId == -1){
			unselectList();
			if(mBars.size() > 0 && mBars.get(mBars.size() - 1) == 73){
				if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					String curApp =	settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), getString(R.string.ID_NONE_VALUE));
					// A choice equal to the saved one, ignoring case, changes nothing. Otherwise
					// the premium subscription decides whether the choice is saved or the purchase
					// screen opens.
					if(!mAdaptedList.get(activityId).getInfo().toLowerCase().equals(curApp.toLowerCase())) {
						if (getMainApp().getStoreInstance().isLicensed(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST)) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putString(getString(R.string.PREF_KEY_MAP_NAVIGATION), mAdaptedList.get(activityId).getInfo());
							// Choosing None also sets VN_INSTEAD_OF_P2P to true; any application
							// sets it to false.
							if (getString(R.string.ID_NONE_VALUE).equals(mAdaptedList.get(activityId).getInfo())) {
								editor.putBoolean("VN_INSTEAD_OF_P2P", true);
							} else {
								editor.putBoolean("VN_INSTEAD_OF_P2P", false);
							}
							editor.commit();
							// Redraws the list with row 0, the default-application header, not
							// selectable and the chosen row checked.
							ArrayList<Integer> noSelArr = new ArrayList<>();
							noSelArr.add(Integer.valueOf(0));
							ArrayList<Integer> checkedArr = new ArrayList<>();
							checkedArr.add(Integer.valueOf(activityId));
							updateTextListFragment(1, false, "ADAPTED_LIST", noSelArr, null, checkedArr, 73);
						} else {
							HashMap<String, Integer> mapTitels = new HashMap<>();
							mapTitels.put(getString(R.string.ID_PRODUCT_ONE_MONTH_SUBSCRIPTION),
									R.string.ID_PRODUCT_PREMIUM_ONE_MONTH_SUBSCRIPTION_BUTTON_TEXT);
							mapTitels.put(getString(R.string.ID_PRODUCT_ONE_YEAR_SUBSCRIPTION),
									R.string.ID_PRODUCT_ONE_YEAR_SUBSCRIPTION_BUTTON_TEXT);
							// Opened with request 38000; in onActivityResult, 17 and 18 start
							// sign-up and sign-in, while 0 and 23 go back.
							ORVPurchasesActivity.open(this, R.drawable.bg_premium,
									getResources().getStringArray(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST),
									38000, getString(R.string.ID_SUBSCRIPTION_PREMIUM_ONE_YEAR), mapTitels, null);
						}
					}
				} else {
					unselectList();
					startORVLoginReminderActivity(getString(R.string.ID_REMINDER_LOGIN_SIGNUP_TITLE_PARAMETRIC), getString(R.string.ID_REMINDER_LOGIN_SIGNUP_PARAMETR_ACHIEVEMENTS));
				}
			}
			else{
				if(mGoProNetwork != null){
					mGoProNetwork = null;
				}
				// Copies the chosen access point into mGoProNetwork (SSID as value, BSSID as info)
				// and asks for its password. The REQUEST_CODE_NETWORK_PASSWORD result stores the
				// password on this copy and starts the NetworkConnection task.
				mGoProNetwork = new ORVTextListFragment.TexListItemData(mAdaptedList.get(activityId).getKey(),
						mAdaptedList.get(activityId).getValue(),
						mAdaptedList.get(activityId).getInfo(), null,
						mAdaptedList.get(activityId).isEnabled(), mAdaptedList.get(activityId).isArrowVisible());
				startEditNameActivity(OdUtils.REQUEST_CODE_NETWORK_PASSWORD, getString(R.string.ID_CONNECT_YOUR_CAMERA), null, getString(R.string.ID_ENTER_PASSWORD), 
						getGoProConnectingWarnigBySSID(R.string.ID_CAMERA_CONNECTION_INFO), true, false, false, null);
			}
			return;
		}
		
		// This test and the kernel test below are separate ifs, outside the else-if chain that
		// starts with the maps update row; each ends by clearing the list selection.
		if(itemId == R.string.ID_SETTINGS_ITEM_SOFTWARE_UPDATE){
			Intent intent = new Intent(this, ORVSWUpdateActivity.class);
			intent.putExtra("BUTTON_CAPTION", getString(R.string.ID_SETTINGS));
			FlowHandler.startActivityOnClick(this, intent);
			unselectList();
		}
		// Builds a one-file kernel download from three stored OTA values. The key is split on "/"
		// and only its last part counts: "a/b/kernel.zip" gives the name "kernel.zip", while a key
		// not ending in ".zip" starts nothing. An unparsable size stays 0. The update screen
		// starts only when the external cache directory exists or can be created.
		if(itemId == R.string.ID_SETTINGS_ITEM_KERNEL_UPDATE){
			ArrayList<ORVMapsUpdateActivity.FileData> list = new ArrayList<ORVMapsUpdateActivity.FileData>();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			String uploadPath = settings.getString("OTAKernelUpdates.KernelKey", "");
			String checkSum = settings.getString("OTAKernelUpdates.KernelETag", "");
			String string = settings.getString("OTAKernelUpdates.KernelSize", "");
			long size = 0;
			try{
				size = Long.parseLong(string);
			} catch (NumberFormatException e) {
			}
			String[] keyArray = uploadPath.split("/");
			if (keyArray != null && keyArray.length > 0) {
				if (keyArray[keyArray.length - 1].toLowerCase().endsWith(".zip")) {
					ORVMapsUpdateActivity.FileData fd = new ORVMapsUpdateActivity.FileData(keyArray[keyArray.length - 1], keyArray[keyArray.length - 1], uploadPath,
							checkSum, size, ORVMapsUpdateActivity.FileData.Type.UNDEFINED);
					list.add(fd);
					String url = ORVMapsUpdateActivity.getOtaServerAddress(this);
					String path = getExternalCacheDir().getAbsolutePath();
					File f = new File(path);
					if (f.isDirectory() || f.mkdir()) {
						ORVKernelUpdateActivity.startORVKernelUpdateActivityForResult(this, getString(R.string.ID_COMMON_CANCEL_BUTTON), path,
								url, list);
					}
				}
			}
			unselectList();
		}
		// Without internet the error dialog appears and the method returns before the dialog check
		// at the end. Otherwise MapUpdate asks the worker for the list of map files, which comes
		// back in setFilesDataList.
		if(itemId == R.string.ID_SETTINGS_ITEM_MAPS_UPDATE){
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
				// When isLoggedIn, the resets list follows the engine's units (metric or
				// imperial); otherwise the logged-off list is used.
				mResId = isLoggedIn ? Engine.Units.UNITS_METRIC == EngineManager.getEngineManager().getEngine().getUnits() ? 
						R.array.resets_for_metric_system : R.array.resets_for_imperial_system : R.array.resetsLogOff;
				mButtonCap = getString(R.string.ID_SETTINGS);
				mTitle = getString(R.string.ID_SETTINGS_ITEM_RESETS);
				mShowLeftArrow = true;
				// The fragment is added before its screen number is pushed and the top bar is
				// built.
				addFragment(true, 1, false, "SETTINGS_RESET", null, 1);
				mBars.add(1);
				addTopBar();
			} else {
				unselectList();
				startORVLoginReminderActivity(getString(R.string.ID_REMINDER_LOGIN_SIGNUP_TITLE_PARAMETRIC), getString(R.string.ID_REMINDER_LOGIN_SIGNUP_PARAMETR_RESETS));
			}
		}
		else if(itemId == R.string.ID_CONNECT_YOUR_CAMERA){
			// With Wi-Fi off, an error dialog shows and the method returns at once. A camera
			// already saved in preferences opens the preview list with a Disconnect button (22);
			// otherwise the list of camera models opens. Both are screen 49.
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			if(!wifiManager.isWifiEnabled()){
				createErrorDialogBar(R.string.ID_CAMERA_WiFI_DISABLE_WARNING, 7);
				return;
			}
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
				// The title becomes the saved camera SSID, falling back to the generic caption
				// when none is stored.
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
			// Preview and gallery both check the camera connection through updateProfile; once
			// connected, tryOpenGoProFlowActivity opens the screen that matches this mode.
			updateProfile(ORVProfileFragment.ProfileMode.CheckingNetworkConnectionForPreview, R.string.ID_CAMERA_CONNECTING);
		}
		else if(itemId == R.string.ID_GALLERY){
			unselectList();
			updateProfile(ORVProfileFragment.ProfileMode.CheckingNetworkConnectionForGallery, R.string.ID_CAMERA_CONNECTING);
		}
		else if(itemId == R.string.ID_CAMERA_HERO3){
			// Starts camera setup at the POWER step. The back action is 21 (return to the root
			// list) and Next is 19, which onClick moves to the WIFI step and then to a network
			// scan. The screen number is 50 for this model and 68 for the other.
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
			// Needs the engine's login; otherwise the login reminder opens with request
			// REQUEST_CODE_LOGIN_REMINDER. The bottom button 4 opens the full achievements list as
			// screen 2.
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
			// Opens the purchase list as screen 70 for logged-in users; product taps come back
			// through onProductSelected.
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
			// Screen 66, shown with choice mode 0 and a scroll bar; its row taps arrive here again
			// with their own ids.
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
            	int index = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SUPPORT_PHONE);
            	if (index >= 0) {
            		arr.add(Integer.valueOf(index));
            	}
            }
			// Opens screen 129. arr holds the position of the phone row so it cannot be selected
			// on devices without telephony, and stays null otherwise.
			addFragment(true, 1, false, "SUPPORT", arr, 129);
			mBars.add(129);
			addTopBar();
			getBarManager().addEmtyBottomBar();
		}
		else if (itemId == R.string.ID_SETTINGS_ITEM_TRX_INFO) {
			unselectList();
			
			// Appends a banner describing the TRX info to the application's banner list and makes
			// it current before TrxInfoActivity starts. Its position is kept in m_nUsingBannerIdx
			// so onDestroy can remove it.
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
			
			m_nUsingBannerIdx = mainApplication.m_adBanner.m_banners.size() - 1;
			mainApplication.m_adBanner.setBannerIdx(m_nUsingBannerIdx);

			FlowHandler.startActivityOnClick(this, intent);
		}
		else if(itemId == R.string.ID_SETTINGS_ITEM_MAP_DISPLAY){
			// Screen 67; its buttons reach onClick with ids 28 to 34, and the zoom and north-up
			// rows come back here.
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
			// The navigation application list is built later in setResult, which also pushes
			// screen 73.
			NavigationManager nm = new NavigationManager(this);
			if(nm.hasContext()){
				nm.populateNavList();
			}
			unselectList();
		}
		else if (itemId == R.string.ID_SETTINGS_ITEM_MAP_SAVE) {
				// Screen 72, with choice mode 1 and a scroll bar.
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
			// Toggles automatic satellite saving: a stored Both becomes Map, and anything else,
			// null included, becomes Both. Only licensed users have it saved and the list redrawn;
			// others get the satellite purchase screen with request 35000.
			String layer = getStringSetting(getString(R.string.PREF_KEY_MAP_LAYER));
			boolean isLicensed = getMainApp().getStoreInstance().isLicensed(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST);
			if(getString(R.string.ID_MAP_SAVE_BOTH).equals(layer)){
				layer = getString(R.string.ID_MAP_SAVE_MAP);
			}
			else{
				layer = getString(R.string.ID_MAP_SAVE_BOTH);
			}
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
			// Flips the stored value, reading it with the same default the list builders use
			// (false for the compass, true for zoom), then redraws the list.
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
				// Passes the current top bar title as the caption of the saved maps screen's back
				// action.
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
			// Rebuilds the account rows from scratch, then builds screen 4. Logged in, the bottom
			// bar gets Vehicles (9) and the profile is read from the server. Logged out, the
			// sign-in fragment shows with Connect (5), disabled until onLogOn receives valid
			// input, and New account (14).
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
				enableWidget(false, mConnectId);
			}
			mShowLeftArrow = true;
			addTopBar();
			mBars.add(4);
			if (isLoggedIn) {
				updateProfile(ORVProfileFragment.ProfileMode.Read, R.string.ID_USER_ACCOUNT_RETRIVE_PROFILE);
			}
		}
		else if(itemId == R.string.ID_SETTINGS_ITEM_SIGN_OUT){
			// Pushes screen 7 before the dialog is shown. OK or Yes then signs out because screen
			// 7 is on top, while Cancel or No pops it again in cancelFromDiscard. Without internet
			// a different warning text is used.
			mBars.add(7);
			if(!checkInternetConnection()){
				mWarningId = R.string.ID_WARNING_NO_INTERNET_CONNECTION_SIGN_OUT;
			}
			else{
				mWarningId = R.string.ID_WARNING_SIGN_OUT;
			}
		}
		else if(itemId == R.string.ID_SETTINGS_ITEM_PRODUCT_INFO){
			// Replaces the profile rows with version, date, EULA and brand rows and shows them in
			// the profile fragment.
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
				// The support resource holds text separated by ";" and only the second part is
				// used as the address. A value with no ";" throws, and the catch shows the
				// service-not-available dialog instead.
				String val = getString(R.string.ID_SUPPORT_EMAIL); 
				String[] ar = val.split(";");
				String[] addresses = new String[1];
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
    				// Keeps only digits from the second part, so "(12) 3-4" becomes "tel:1234".
    				// Devices without telephony get the service-not-available dialog instead of a
    				// call.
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
			// Each reset row records the reset and its warning; the dialog shown at the end of the
			// method runs executeResets when confirmed.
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
			// Account deletion goes straight to the password prompt instead of a dialog, and
			// returns before the dialog check.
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
			// Screen 5 for logged-in users; picking a network there comes back in
			// onSocialNetworksItemSelected.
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
			// With internet, the sync warning is shown as OK/Cancel, and mList_key marks it so
			// onClick opens the synchronization screen on OK. Without internet an error dialog
			// shows; logged-out users get the login reminder.
			if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
				if(checkInternetConnection()){
					mWarningId = R.string.ID_SETTINGS_SYNC_WITH_TRX_WEB;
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
		
		// Shows the warning set by a branch above, such as sign out, resets or sync.
		if(mWarningId > 0){
			addDialogBar(mWarningId);
		}
	}

    /**
     * Map layer choices: id is the onClick button number (30, 31, 32) that the display list marks
     * as selected, and value is the string resource saved as the layer preference.
     */
    public enum MapLayer
    {
        Basemap(30,R.string.ID_MAP_SAVE_MAP),
        Sattelite(31,R.string.ID_MAP_SAVE_SATELLITE),
        Both(32,R.string.ID_MAP_SAVE_BOTH);

        final int id;
        final int value;
        MapLayer(int ID,int val)
        {
            id=ID;
            value= val;
        }
        public int getId(){return id;};
        public int getValue(){return value;};
        /**
         * Compares the stored setting with each layer's localized string. If none matches,
         * including a value saved in another language, it falls back to Basemap's id (30). For
         * example, the satellite string gives 31.
         * Matches res against each layer's localized label. If nothing matches, it falls back to
         * the Basemap id 30. For example, the label for ID_MAP_SAVE_BOTH gives 32.
         */
        // Returns the button id of the layer whose caption matches the stored setting, Basemap if none does
        public static int getButtonIdBySetting(Context context, String setting)
        {
            int layerId= Basemap.getId();
            MapLayer[] all = MapLayer.values();
            for(int i=0; i < all.length;i++)
            {
                MapLayer item = all[i];
                if(context.getString(item.getValue()).equals(setting))
                {
                    layerId=item.getId();
                    break;

                }
            }
            return layerId;

        }
    }

    boolean writeToExternalDir(String strFileName,String strHtml)
    {
        boolean bResult = false;
        try
        {
            FileOutputStream fos = new FileOutputStream(getExternalFilesDir(null) +"/"+strFileName);
            fos.write(strHtml.getBytes());
            fos.close();
            bResult = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bResult;
    }

    String readFileFromAssets(String strFileName)
    {
        String strResult = "";
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(getAssets().open(strFileName),"UTF-8"));
            String strLine;
            while((strLine = reader.readLine()) != null)
            {
                strResult += strLine +"\n";
            }
        }
        catch (IOException e)
        {
            // return what has been read so far
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    //can be safely ignored
                }
            }
        }
        return strResult;
    }

    /**
     * Adds the worker fragment under "SETTINGS" only if none exists, or removes it when add is
     * false. onBackPressed calls it with false, so leaving any screen drops the worker together
     * with its arguments.
     */
    private void addSettingsHeadlessFragment(boolean add, Bundle args)
    {
        FragmentManager frManager = getFragmentManager();
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        if (add)
        {
            if (headlessFragment == null)
            {
                headlessFragment = new SettingsHeadLessFragment();
                if (args != null)
                {
                    headlessFragment.setArguments(args);
                }

                frManager.beginTransaction().add(headlessFragment, "SETTINGS").commit();
            }
        }

        if (!add)
        {
            if (headlessFragment != null)
            {
                frManager.beginTransaction().remove(headlessFragment).commit();
            }
        }
    }


    /**
     * Copies mActiveKey into the worker's "SETTINGS" argument, the same slot updateProfile uses
     * for the task number, so the worker sees -1 once a task has ended or been cancelled. Nothing
     * happens without a worker or without arguments.
     */
    private void updateSettingsHeadlessFragmentToActiveKey()
    {
        FragmentManager frManager = getFragmentManager();

        // Check to see if we have retained the worker fragment.
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");


        if (headlessFragment != null)
        {
            Bundle args = headlessFragment.getArguments();
            if(args !=null)args.putInt("SETTINGS", mActiveKey);
        }

    }

    /**
     * Adds the grouped settings list built from mResId. The bundle carries the current language,
     * units, map orientation, layer, compass and zoom preferences so the list can mark current
     * choices, plus the rows that are not selectable or hidden.
     */
    protected void addFragment(boolean addBackStack, int choiceMode, boolean showScrollBar, String tag, ArrayList<Integer> noSelPos, int key)
    {
        Bundle args =  new Bundle();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        String language = settings.getString("LANGUAGE",null);
        String units = settings.getString(getString(R.string.PREF_KEY_UNITS),null);
        String display = settings.getString(getString(R.string.PREF_KEY_MAP_ORIENTATION), null);
        String followMode = settings.getString("MAP_ORIENTATION", null);
        String navMap= settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), getString(R.string.ID_NAV_SETTING_GOOGLE));

        // The first call also seeds the literal "MAP_ORIENTATION" preference when it is missing:
        // north up if the orientation preference says north up, else the 2D entry. The list
        // argument is 33 or 34, matching the onClick orientation buttons.
        if(getString(R.string.ID_MAP_ORIENTATION_ENTRY_NORTH_UP).equals(display))
        {
            if(followMode==null)settings.edit().putString
                                                    (
                                                    "MAP_ORIENTATION",
                                                   getString(R.string.ID_MAP_ORIENTATION_ENTRY_NORTH_UP)
                                                    ).commit();
            args.putInt("MAP_ORIENTATION", 33);
        }
        else
        {
            if(followMode==null)settings.edit().putString
                                                (
                                                "MAP_ORIENTATION",
                                                getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D)
                                                ).commit();
            args.putInt("MAP_ORIENTATION", 34);
        }
        String layer = settings.getString(getString(R.string.PREF_KEY_MAP_LAYER), null);
        boolean bNorthUpButton = settings.getBoolean(getString(R.string.PREF_KEY_SHOW_COMPASS), false);
        boolean bZoomButton = settings.getBoolean(getString(R.string.PREF_KEY_SHOW_ZOOMER), true);
        args.putBoolean("NORTH_UP_BUTTON",bNorthUpButton);
        args.putBoolean("ZOOM_BUTTON",bZoomButton);
        if(language != null) args.putString("LANGUAGE", language);
        if(units != null) args.putString("UNITS", units);
        if(display != null) args.putString("DISPLAY", display);
        // The saved layer text becomes a button id; text that matches no layer maps to 30, the
        // base map.
        if (layer != null)args.putInt("MAP_LAYER", MapLayer.getButtonIdBySetting(this, layer));
        args.putInt("RESOURCE", mResId);
        args.putBoolean("SCROLL_ID", showScrollBar);
        args.putInt("CHOICE_MODE",choiceMode);
        args.putIntegerArrayList("NO_SELECTION_LIST", noSelPos);
        args.putIntegerArrayList("HIDDEN_LIST", getSettingsHiddenList());
        args.putString("MAP_NAVIGATION",navMap);
        ORVTextItemsGroupListFragment fragment = (ORVTextItemsGroupListFragment)addRightFragment(ORVTextItemsGroupListFragment.class, addBackStack, tag, args);

    }
    /**
     * Add to the activity a fragment with a simple text list
     * @param addBackStack if true the fragment will be added to the back stack else swap the current fragment by new
     * @param choiceMode ListView mode single, multiple or none
     * @param showScrollBar if true the list shows a scroll bar
     * @param tag fragment tag
     */
    protected void addTextListFragment(boolean addBackStack, int choiceMode, boolean showScrollBar, String tag, ArrayList<Integer> noSelPos, ArrayList<Integer> hiddenPos, ArrayList<Integer> checkedPos, int key)
    {
        // Adds the plain text list built from mAdaptedList. key is stored under "KEY"; callers
        // pass 49 for camera networks and 73 for navigation applications.
        Bundle args =  new Bundle();
        args.putParcelableArrayList("ADAPTED_LIST", mAdaptedList);
        args.putBoolean("SCROLL_ID", showScrollBar);
        args.putInt("CHOICE_MODE",choiceMode);
        args.putIntegerArrayList("NO_SELECTION_LIST", noSelPos);
        args.putIntegerArrayList("HIDDEN_LIST", hiddenPos);
        args.putIntegerArrayList("CHECKED_LIST", checkedPos);
        args.putInt("KEY", key);
        ORVTextListFragment fragment = (ORVTextListFragment)addRightFragment(ORVTextListFragment.class, addBackStack, tag, args);
    }

    /**
     * Rewrites the arguments of the existing list fragment with this tag and calls populate, so
     * the list changes without a new fragment or back stack entry. Nothing happens when no such
     * fragment exists or it has no arguments.
     */
    protected void updateTextListFragment(int choiceMode, boolean showScrollBar, String tag, ArrayList<Integer> noSelPos, ArrayList<Integer> hiddenPos, ArrayList<Integer> checkedPos, int key)
    {
        FragmentManager frManager = getFragmentManager();
        Fragment frag = frManager.findFragmentByTag(tag);

        if (frag != null && frag instanceof ORVTextListFragment)
        {
            Bundle args = frag.getArguments();
            if (args != null)
            {

                args.putParcelableArrayList("ADAPTED_LIST", mAdaptedList);
                args.putBoolean("SCROLL_ID", showScrollBar);
                args.putInt("CHOICE_MODE", choiceMode);
                args.putIntegerArrayList("NO_SELECTION_LIST", noSelPos);
                args.putIntegerArrayList("HIDDEN_LIST", hiddenPos);
                args.putIntegerArrayList("CHECKED_LIST", checkedPos);
                args.putInt("KEY", key);
               ((ORVTextListFragment)frag).populate();
            }
        }

    }
    /**
     *
     * Add a ORVProfileFragment to the activity.
     * @param addBackStack if true the fragment will be added to the back stack else swap the current fragment by new
     */
    protected void addProfileFragment(boolean addBackStack, boolean enable, String tag)
    {
        // enableProfileItems runs first so the rows handed to the fragment already carry their
        // enabled flags.
        Bundle args =  new Bundle();
        enableProfileItems(enable);
        args.putParcelableArrayList(getString(R.string.ID_KEY_PROFILE), mProfile);
        ORVProfileFragment fragment = (ORVProfileFragment)addRightFragment(ORVProfileFragment.class, addBackStack, tag, args);

    }

    /**
     * The fragment reads its starting step from TAG_CAMERA_CONNECTION in the arguments.
     */
    protected void addCameraConnectionFragment(boolean bAddBackStack, ORVCameraConnectionFragment.CameraConnectionState state, String tag)
    {
        Bundle args =  new Bundle();
        args.putSerializable(ORVCameraConnectionFragment.TAG_CAMERA_CONNECTION, state);
        ORVCameraConnectionFragment fragment = (ORVCameraConnectionFragment)addRightFragment(ORVCameraConnectionFragment.class, bAddBackStack, tag, args);

    }

    /**
     * Moves the right-pane camera fragment to another step by rewriting its argument and calling
     * setCameraState; any other fragment is left alone.
     */
    public void updateCameraConnectionFragment(ORVCameraConnectionFragment.CameraConnectionState state)
    {
        Fragment frag = getRightFragment();
        if (frag != null && frag instanceof ORVCameraConnectionFragment)
        {
            Bundle args = frag.getArguments();
            if (args != null)
            {
                args.putSerializable(ORVCameraConnectionFragment.TAG_CAMERA_CONNECTION, state);
                ((ORVCameraConnectionFragment)frag).setCameraState();
            }
        }
    }

    protected void addUserAccountFragment(boolean addBackStack, String tag)
    {

        ORVUserAccountFragment fragment = (ORVUserAccountFragment)addRightFragment(ORVUserAccountFragment.class, addBackStack, tag, null);

    }

    protected void addIconsFragment(boolean addBackStack)
    {
        addRightFragment(IconsGroupListFragment.class, addBackStack,"ICON_GROUPS_LIST", null);
    }

    /**
     * Collects product ids for the purchase list. The outer array holds ids of string arrays;
     * every non-zero id is expanded and appended, so arrays of 2 and 3 products give a list of 5.
     * The typed array is recycled both on normal exit and before an error is rethrown.
     */
    protected void addInAppPurchasesFragment(boolean addBackStack)
    {
        TypedArray productArrays = getResources().obtainTypedArray(R.array.ID_CATEGORY_ORV_LIST_PRODUCT_ARRAYS);
        ArrayList<String> productList = new ArrayList<String>();
        int count = productArrays.length();
        for (int i = 0; i < count; i++)
        {
            try
            {
                int id = productArrays.getResourceId(i, 0);
                if (id > 0)
                {
                    productList.addAll(Arrays.asList(getResources().getStringArray(id)));
                }
            }
            catch (Throwable e)
            {
                productArrays.recycle();
                throw e;
            }
        }
        productArrays.recycle();
        String[] arrayProductList= productList.toArray(new String[productList.size()]);

        Bundle args = new Bundle();
        args.putStringArray("com.melvera.ORV.InAppPurchasesFragment.ProductList", arrayProductList);

        addRightFragment(InAppPurchasesFragment.class, addBackStack,"SETTINGS_IN_APP_PURCHASES", args);

    }

    /**
     * Opens the detail screen (71) for one product, with the purchase list as the back caption.
     */
    protected void addProductDetailsFragment(boolean addBackStack, Bundle product)
    {
        mButtonCap = getString(R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES);
        mTitle = getString(R.string.ID_INFO);
        mShowLeftArrow= true;
        addRightFragment(ProductDetailsFragment.class, addBackStack, "TAG_SETTINGS_PRODUCT_DETAIL", product);
        addTopBar();
        getBarManager().addEmtyBottomBar();
        mBars.add(71);

    }

    private String getWarningBySelName(String name)
    {
        String res=null;
        if(mTitle!=null)
        {
            if(mTitle.equals(getString(R.string.ID_SETTINGS_ITEM_RESETS)))res=getString(R.string.ID_WARNING_RESETS);
            if (mTitle.equals(getString(R.string.ID_SETTINGS_ITEM_RESETS)))res=getString(R.string.ID_WARNING_RESETS);
            //... add here new warning text by title
        }
        return res;
    }

    /**
     * Starts the chosen reset, but only when the engine has a trip computer manager. Miles and
     * all-data resets run as worker tasks; Password only closes the dialog; account deletion first
     * asks for the current password. Jeepwaves and Undefined do nothing.
     */
    protected void executeResets(Resets item)
    {
        TripComputerManager tripComputerManager = EngineManager.getEngineManager().getEngine().getTripComputerManager();
        if (tripComputerManager != null)
        {
            switch (item)
            {

                case Dirt_Miles:
                    updateProfile(ORVProfileFragment.ProfileMode.ResetMiles, R.string.ID_RESETS_EXECUTE);
                    break;


                case Password:
                    cancelFromDiscard();
                    break;

                case Delete_ALL:
                    updateProfile(ORVProfileFragment.ProfileMode.ResetAllData, R.string.ID_RESETS_EXECUTE);
                    break;

                case Delete_Account:
                    startEditNameActivity_Delete_Account();
                    break;


            }
        }
    }

    /**
     * Cancels a running map save to the wish list: stops the worker's thread, zeroes the progress,
     * cancels the vector download or the raster wish-list download, and for raster maps turns
     * viewport clipping back on if it was on when the save started. Then overlay and dialog are
     * hidden, the keys cleared and the worker removed.
     */
    protected void cancelFromMapSaveToWishList()
    {
        FragmentManager frManager = getFragmentManager();
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        if (headlessFragment != null)
        {
            ((SettingsHeadLessFragment)headlessFragment).stopDownloadMapToCashTread();
            ((SettingsHeadLessFragment)headlessFragment).setStatus(2);
            Bundle args = headlessFragment.getArguments();
            if (args != null)
            {
                args.putLong("DOWNLOAD_VALUE", 0);
                args.putLong("TOTAL_VALUE", 0);
                boolean isVectorMap;
                isVectorMap = args.getBoolean("MAP_LAYER", false);
                if(isVectorMap)
                {
                    EngineManager.getEngineManager().getEngine().getCacheLoggingManager().cancelDownload();
                }
                else
                {

                EngineManager engineManager = EngineManager.getEngineManager();
                NamedRasterCacheManager mngr = engineManager.getEngine().getNamedRasterCacheManager();
                mngr.cancelDownloadForWishList();
                    boolean bIsVCE = args.getBoolean("IS_VIEWPORT_CLIPPING_ENABLED", true);
                    if (bIsVCE)
                    {
                        OnlineRasterMapsManager orm_manager = EngineManager.getEngineManager().getEngine().getOnlineRasterMapsManager();
                        orm_manager.EnableViewportClipping();
                    }
                }



                }

            hideCoullisse();
            setDialogBarVisibility(false);
            mActiveKey = -1;
            mWarningId = -1;
            updateSettingsHeadlessFragmentToActiveKey();
            frManager.beginTransaction().remove(headlessFragment).commit();

        }

    }

    /**
     * Closes the current dialog and returns to reading, keeping the previous mode in
     * mBeforeCancelMode. On the grouped list screen it also clears the active key, the selection
     * and the pending reset. A sign-out screen (7) on top of the history is popped.
     */
    protected void cancelFromDiscard()
    {
        mBeforeCancelMode = mMode;
        mMode= ORVProfileFragment.ProfileMode.Read;
        mWarningId = -1;

        setDialogBarVisibility(false);
        if (getRightFragment() instanceof ORVTextItemsGroupListFragment)
        {
            mActiveKey=-1;
            ORVTextItemsGroupListFragment frag = (ORVTextItemsGroupListFragment)getRightFragment();
            if (frag != null)
            {
                frag.unSelected();
                itemResets = Resets.Undefined;
            }
        }
        if(mBars.size()>0 && mBars.get(mBars.size()-1)==7)
        {
            mBars.remove(mBars.size()-1);

        }

    }

    /**
     * Starts the SignOut task. The progress text says data is being synchronized only when online
     * and the sync service reports pending objects; otherwise it is the plain sign-out text.
     */
    protected void executeSignOut()
    {
        boolean isConnnection= checkInternetConnection();

        mMode = ORVProfileFragment.ProfileMode.SignOut;
        int warning;
        if(!isConnnection)
        {
            warning =R.string.ID_USER_ACCOUNT_SIGN_OUT;
        }
        else
        {
            if(mSyncServiceBinder!=null && mSyncServiceBinder.isAnyObjectToSync())
            {
                warning =R.string.ID_USER_DATA_SYNCHRONIZATION;
            }
            else
            {
                warning =R.string.ID_USER_ACCOUNT_SIGN_OUT;
            }
        }

        updateProfile(mMode, (warning));
    }

    /**
     * Asks for the current password with masked input. A result of 3 stores it and starts
     * Autorization; when that succeeds, doActiveKeyActions starts the deletion because the resets
     * screen (1) is on top.
     */
    protected void startEditNameActivity_Delete_Account()
    {
        try
        {

            Intent intent = new Intent(this, EditNameActivity.class);

            intent.putExtra(getString(R.string.ID_KEY_EDIT_TITLE), getString(R.string.ID_RESETS_DELETE_ACCOUNT));
            intent.putExtra(getString(R.string.ID_KEY_BUTTON_CAPTION), getString(R.string.ID_COMMON_CANCEL_BUTTON));
            intent.putExtra(getString(R.string.ID_KEY_HINT), getString(R.string.ID_PROFILE_HINT_ENTER_CURRENT_PASSWORD));
            intent.putExtra(getString(R.string.ID_KEY_EDIT_PASSWORD_HIDE), true);
            // The result comes back to this activity under request code REQUEST_CODE_ENTER_CURRENT_PASSWORD.
            FlowHandler.startActivityForResultOnClick(this, intent, OdUtils.REQUEST_CODE_ENTER_CURRENT_PASSWORD);

        }
        finally
        {
        }
    }

    /**
     * Opens the text editor for one value. title, name, hint and info fill the screen;
     * hide_password masks input, bOnlyDigits limits it to digits, and inputVerifier checks it
     * before it is accepted. The result comes back under reqCode with the text in the ID_NAME
     * extra, and the handlers in onActivityResult treat result code 3 as accepted.
     */
    protected void startEditNameActivity(final int reqCode, String title, String name, String hint, String info, boolean hide_password,boolean bIgnoreComplete, boolean bOnlyDigits, Parcelable inputVerifier)
    {
        try
        {
            Intent intent = new Intent(this, EditNameActivity.class);

            intent.putExtra(getString(R.string.ID_KEY_EDIT_TITLE), title);
            intent.putExtra(getString(R.string.ID_NAME), name);
            intent.putExtra(getString(R.string.ID_KEY_BUTTON_CAPTION), getString(R.string.ID_COMMON_CANCEL_BUTTON));
            intent.putExtra(getString(R.string.ID_KEY_HINT),hint);
            intent.putExtra("INFO",info);
            intent.putExtra(getString(R.string.ID_KEY_EDIT_PASSWORD_HIDE), hide_password);
            intent.putExtra("IGNORE_EDIT_COMPLETE", bIgnoreComplete);
            intent.putExtra("INPUT_VERIFIER", inputVerifier);
            intent.putExtra("ONLY_DIGITS", bOnlyDigits);
            FlowHandler.startActivityForResultOnClick(this, intent, reqCode);

        }
        finally
        {
        }

    }

    /**
     * Same as pressing New account (14).
     */
    private void startSignUp()
    {
        onClick(14, 0);
    }

    /**
     * Same as tapping the account profile row, which shows the sign-in screen when logged out.
     */
    private void startSignIn()
    {
        onItemSelected(0, R.string.ID_ACCOUNT_PROFILE);
    }

	/**
	 * idButton selects the action. idDialogBar matters only for the dialog result ids ID_CANCEL_BUTTON_ID,
	 * ID_OK_BUTTON_ID, ID_YES_BUTTON_ID and ID_NO_BUTTON_ID.
	 */
	@Override
	public void onClick(int idButton, int idDialogBar) {
		// The label lets the inner switches leave the whole method with "break buttonSwitch". A
		// plain break inside case ID_OK_BUTTON_ID falls into the shared cleanup that follows that inner
		// switch.
		buttonSwitch: switch (idButton) {
		// Button 0: finish when started standalone, otherwise one step back.
		case 0: {
			if (mIsStandaloneScreen) {
				finish();
			} else {
				onBackPressed();
			}
		}
			break;

			// Button 3: one step back.
			case 3: {
				onBackPressed();
			}
			break;

		// Button 4: all achievements as screen 2.
		case 4: {
			mResId = R.array.all_badges;
			mButtonCap = getString(R.string.ID_ACHIEVEMENTS);

			mTitle = getString(R.string.ID_ALL_ACHIEVEMENTS_CAPTION);
			mShowLeftArrow = true;

			addTopBar();
			addFragment(true, 0, true, "SETTINGS_ACHIEVEMENTS", null, 2);

			getBarManager().addEmtyBottomBar();
			mBars.add(2);

		}
			break;

			// Button 5, Connect: needs internet and the presence of Email and Password rows (not
			// their values). It pauses the auto-sync check and starts Register; the progress text
			// says saving when already logged in.
			case 5: {
				if (!checkInternetConnection()) {
					createErrorDialogBar(R.string.ID_NO_INTERNET, 7);
					break;
				}
				if (getProfileItemData(ORVProfileFragment.ProfileItem.Email) != null
						&& getProfileItemData(ORVProfileFragment.ProfileItem.Password) != null) {
					mMode = ORVProfileFragment.ProfileMode.Register;

					int id;
					if (isLoggedIn) {
						id = R.string.ID_USER_ACCOUNT_SAVING;
					} else {
						id = R.string.ID_USER_ACCOUNT_REGISTER;
					}

					if (mSyncServiceBinder != null) {
						mSyncServiceBinder.setPauseCheckForAutoSync(true);
					}

					updateProfile(ORVProfileFragment.ProfileMode.Register, id);
				}
			}
			break;

		// Button 8 closes the dialog first, because onBackPressed does nothing while it is
		// visible.
		case 8: {
            setDialogBarVisibility(false);
            onBackPressed();
        }
            break;

		case 9: {
			Intent intentVP = new Intent(this, VehicleProfileActivity.class);
			if (intentVP != null) {
				FlowHandler.startActivityOnClick(this, intentVP);
			}

		}
			break;

		// Button 10, active vehicle: turning it off happens at once by replacing the checkbox with
		// the off version; turning it on asks first, and the OK and Yes handlers put in the on
		// version because screen 6 or 11 is on top.
		case 10: {
			View viewB = getBarManager().getBottomBar().findViewById(
					mActiveVehicleId);
			if (viewB != null) {
				if (mIsActiveVPitem) {
					getBarManager().getBottomBar().RemoveView(
							ControlBar.Alignment.CENTRE);
					mActiveVehicleId = getBarManager()
							.getBottomBar()
							.addAction(
									getString(R.string.ID_ACTIVE_VEHICLE),
									R.drawable.orv_checkbox_off_selector,
									ControlBar.Alignment.CENTRE,
									new BaseUserInteractionManager.ORVActivityOnClickListner(
											0,
											10,
											this));
					mIsActiveVPitem = false;
				} else {
					mWarningId = R.string.ID_WARNING_ACTIVE_VEHICLE;
					addDialogBar(mWarningId);
				}
			}
		}
			break;

		// Button 11 saves a new vehicle through the AddVP task; button 12 cancels with
		// RESULT_CANCELED.
		case 11: {
			mMode = ORVProfileFragment.ProfileMode.AddVP;
			updateProfile(mMode, R.string.ID_USER_ACCOUNT_UPDATE_PROFILE);
		}
			break;

		case 12: {
			setResult(RESULT_CANCELED);
			finish();
		}
			break;

		// Button 14, New account: pushes screen 33 with empty rows. Back reads Sign in when the
		// history started at the sign-in screen (9). The Register button (15) stays disabled until
		// the REQUEST_CODE_CONFIRM_PASSWORD or REQUEST_CODE_PROFILE_EDIT_LOGIN results enable it.
		case 14: {
			if (!checkInternetConnection()) {
				createErrorDialogBar(R.string.ID_NO_INTERNET, 7);
				break;
			}
			refreshProfile();
			mBars.add(33);
			String p = getString(R.string.ID_SETTINGS);
			if (mBars.get(0) == 9) {
				p = getString(R.string.ID_SETTINGS_SIGN_IN);
			}
			getBarManager().addStandardTopBar(false);
			getBarManager().getTopBar().addAction(p,
					R.drawable.adp_global_back_button,
					ControlBar.Alignment.LEFT,
					new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
			getBarManager().getTopBar().setTitle(
					getString(R.string.ID_SETTINGS_NEW_ACCOUNT));

			getBarManager().addStandardBottomBar();
			mRegisterId = getBarManager().getBottomBar().addAction(
					getString(R.string.ID_SETTINGS_NEW_ACCOUNT), 0,
					ControlBar.Alignment.RIGHT,
					new BaseUserInteractionManager.ORVActivityOnClickListner(0, 15, this));
			getBarManager().getBottomBar().addAction(
					getString(R.string.ID_COMMON_CANCEL_BUTTON), 0,
					ControlBar.Alignment.LEFT,
					new BaseUserInteractionManager.ORVActivityOnClickListner(0, 0, this));
			enableWidget(false, mRegisterId);
            addProfileFragment(true, true, "CREATE_ACCOUNT");
		}
			break;

		// Button 15 starts CreateAccount with the email and password rows.
		case 15: {
			if (!checkInternetConnection()) {
				createErrorDialogBar(R.string.ID_NO_INTERNET, 7);
				break;
			}
			updateProfile(ORVProfileFragment.ProfileMode.CreateAccount, R.string.ID_USER_ACCOUNT_CREATION);
		}
			break;

		case 16: {
			if (!checkInternetConnection()) {
				createErrorDialogBar(R.string.ID_NO_INTERNET,
						7);
				break;
			}
			// 36 marks the password item as active. REQUEST_CODE_FORGOT_PASSWORD is the request code of the forgot
			// password editor.
			mActiveKey = 36;
			mSelectedViewId = R.id.btnPass;
			selectView(true);
			startEditNameActivity(OdUtils.REQUEST_CODE_FORGOT_PASSWORD,
					getString(R.string.ID_SETTINGS_FORGOT_PASSWORD_TITLE),
					null,
					getString(R.string.ID_SETTINGS_FORGOT_PASSWORD_HINT),
					null, false, false, false, null);
		}
			break;

		// Button 17 starts the login screen for the network on top: 46 Twitter, 47 Instagram.
		// onActivityResult treats requests 100 and 102 as those two logins.
		case 17: {
			boolean isConnnection = checkInternetConnection();
			if (!isConnnection) {
				createErrorDialogBar(R.string.ID_NO_INTERNET,
						7);
				break;
			}

			if (mBars.size() > 0) {
				if (mBars.get(mBars.size() - 1) == 46) {
					SocialLoginActivity.startTwitterLoginActivity(this);
				}
			}

			if (mBars.size() > 0) {
				if (mBars.get(mBars.size() - 1) == 47) {
					SocialLoginActivity.startInstagramLoginActivity(this);
				}
			}
		}
			break;

		// Button 18 deletes the stored token of the network on top, refreshes its status, and
		// replaces the bottom bar with Cancel (3) and Connect (17).
		case 18: {

			if (mBars.size() > 0) {
				if (mBars.get(mBars.size() - 1) == 46) {
					ORVSocialTokensManager.deleteTwitterToken(this);
					updateSocialNetworksStatusFragment(46);
				}
			}
			if (mBars.size() > 0) {
				if (mBars.get(mBars.size() - 1) == 47) {
					ORVSocialTokensManager.deleteInstagramToken(this);
					updateSocialNetworksStatusFragment(47);
				}
			}
			getBarManager().popBottomBar();
			getBarManager().addStandardBottomBar();

			getBarManager().getBottomBar().addAction(
					getString(R.string.ID_COMMON_CANCEL_BUTTON), 0,
					ControlBar.Alignment.LEFT,
					new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
			getBarManager().getBottomBar().addAction(
					getString(R.string.ID_SETTINGS_CONNECT), 0,
					ControlBar.Alignment.RIGHT,
					new BaseUserInteractionManager.ORVActivityOnClickListner(0, 17, this));
		}
			break;

			// Button 19, Next: the POWER step moves to WIFI, and the WIFI step starts a network
			// scan. Other steps ignore it.
			case 19: {
				Fragment frag = getRightFragment();
				if (frag != null && frag instanceof ORVCameraConnectionFragment) {
					ORVCameraConnectionFragment.CameraConnectionState state = ((ORVCameraConnectionFragment) frag)
							.getCameraState();
					switch (state) {
					case POWER:
						updateCameraConnectionFragment(ORVCameraConnectionFragment.CameraConnectionState.WIFI);
						break;
					case WIFI:
						updateProfile(ORVProfileFragment.ProfileMode.Networks,
								R.string.ID_SEARCHING);
						break;
					default:
						break;
					}
				}
		}
			break;

		// Button 20 runs after the first successful camera connection, once onConnected has saved
		// it: it clears the task state, returns to the root and reopens the camera row, which now
		// finds a saved camera and shows the preview list.
		case 20: {
			unselectList();
			mActiveKey = -1;
			mError = null;
			setDialogBarVisibility(false);
			updateSettingsHeadlessFragmentToActiveKey();
			gotoRootFragment();
			onItemSelected(0,
					R.string.ID_CONNECT_YOUR_CAMERA);
		}
			break;

        // Button 21 returns to the root list.
        case 21: {
            gotoRootFragment();
        }
            break;


		// Button 22, Disconnect: forgets every Wi-Fi configuration for the saved camera SSID and
		// the saved camera itself, steps back, and reopens the camera row, which now shows the
		// model list.
		case 22: {

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			String xSSID = settings.getString("NETWORK_CONNECTION", "");
			removeNetworkConfigurationsBySSID(xSSID);
			resetCameraSettings();
			mGoProNetwork = null;
			onBackPressed();
            onItemSelected(0,
                    R.string.ID_CONNECT_YOUR_CAMERA);
		}
			break;

		// Buttons 24 and 25 change the language and restart the activity; 26 and 27 change units.
		case 24: {
			setLocale(LocaleManager.LANGUAGE_EN);
		}
			break;
		case 25: {
			setLocale(LocaleManager.LANGUAGE_FR);
		}
			break;

		case 26: {
			updateUnits(LocaleManager.UNITS_IMPERIAL);
		}
			break;
		case 27: {
			updateUnits(LocaleManager.UNITS_METRIC);
		}
			break;
		// Buttons 28 and 29 switch the map view and redraw the display list.
		case 28: {
			UIUtils.updateMapView(
					getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D), this);
			updateFragment(mResId, "MAP_DISPLAY", false, false, true);
		}
			break;
		case 29: {
			UIUtils.set3DMode(this,
					getString(R.string.ID_SETTINGS_ITEM_MAP_DISPLAY));
			updateFragment(mResId, "MAP_DISPLAY", false, false, true);
		}
			break;

			// Buttons 30 to 32 set the map layer and do nothing when it is already that layer.
			// Satellite and Both need a PND device or a raster license; otherwise the purchase
			// screen opens with 35000 or 36000, and a result of 23 repeats the button.
			case 30: {
				String curValue = getStringSetting(getString(R.string.PREF_KEY_MAP_LAYER));
				if (null != curValue && curValue.equals(getString(R.string.ID_MAP_SAVE_MAP))) break;
				updateMapLayer(getString(R.string.ID_MAP_SAVE_MAP));
			}
		break;

		case 31: {
			String curValue = getStringSetting(getString(R.string.PREF_KEY_MAP_LAYER));
			if (null != curValue && curValue.equals(getString(R.string.ID_MAP_SAVE_SATELLITE))) break;

			if (!OdUtils.isPND(this) && !getMainApp().getStoreInstance().isLicensed(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST)) {
				HashMap<String, Integer> mapTitels = new HashMap<>();
				mapTitels.put(getString(R.string.ID_PRODUCT_ONE_YEAR_RASTER_TILES), R.string.ID_PRODUCT_ONE_YEAR_RASTER_BUTTON);
				ORVPurchasesActivity.open(this, R.drawable.bg_satellite, getResources().getStringArray(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST), 35000, getString(R.string.ID_SUBSCRIPTION_SATELLITE_MAP), mapTitels, null);
			} else {
				updateMapLayer(getString(R.string.ID_MAP_SAVE_SATELLITE));
			}

		}
		break;

		case 32: {
			String curValue = getStringSetting(getString(R.string.PREF_KEY_MAP_LAYER));
			if (null != curValue && curValue.equals(getString(R.string.ID_MAP_SAVE_BOTH))) break;

			if (!OdUtils.isPND(this) && !getMainApp().getStoreInstance().isLicensed(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST)) {
				HashMap<String, Integer> mapTitels = new HashMap<>();
				mapTitels.put(getString(R.string.ID_PRODUCT_ONE_YEAR_RASTER_TILES), R.string.ID_PRODUCT_ONE_YEAR_RASTER_BUTTON);
				ORVPurchasesActivity.open(this, R.drawable.bg_satellite, getResources().getStringArray(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST), 36000, getString(R.string.ID_SUBSCRIPTION_SATELLITE_MAP), mapTitels, null);
			} else {
				updateMapLayer(getString(R.string.ID_MAP_SAVE_BOTH));
			}
		}
		break;

		// Buttons 33 and 34 save the orientation; the list is not redrawn here.
		case 33: {
			updateMapOrientation(getString(R.string.ID_MAP_ORIENTATION_ENTRY_NORTH_UP));
		}
			break;
		case 34: {
			updateMapOrientation(getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D));
		}
			break;

			// Cancel on a map-loading dialog stops the download; any other Cancel deselects and
			// closes.
			case BaseUserInteractionManager.ID_CANCEL_BUTTON_ID:
                switch (idDialogBar) {
                    case R.string.ID_SETTINGS_LOADING_RASTER_MAPS:
                    case R.string.ID_SETTINGS_LOADING_VECTOR_MAPS: {
                        cancelFromMapSaveToWishList();
                    }
                    break;
                    default: {
                        selectView(false);
                        mSelectedViewId = -1;
                        cancelFromDiscard();
                    }
					break;
				}
				break;

			// OK: dialog ids with their own handling leave the whole method; the rest fall through
			// to the common handling after the inner switch.
			case BaseUserInteractionManager.ID_OK_BUTTON_ID:
			switch (idDialogBar) {
			case CREDITIONALS_FAILED: {
				creditionalsFaild();
			}
				break buttonSwitch;
			case SYNCHRONIZATION_FAILED: {
				syncUserDataFaild();
			}
				break buttonSwitch;
			case R.string.ID_REGISTRATION_ON_LICENSES_SERVER_SUCCESS:
			case R.string.ID_ACCOUNT_CREATION_ON_LICENSES_SERVER_SUCCESS:
			{
				getBarManager().showOkDialog(R.string.ID_SETTINGS_DIALOG_RESTART, 0);
			}
			break buttonSwitch;

			// On the sign-in (9) or sign-up (33) screen this only sets RESULT_OK; elsewhere it
			// clears the task state and shows Vehicles for a logged-in user.
			case R.string.ID_USER_ACCOUNT_REGISTER_SUCCESS: {
				if (mBars.size() > 0
						&& (mBars.get(mBars.size() - 1) == 9
						|| mBars.get(mBars.size() - 1) == 33)) {
					setResult(RESULT_OK);
				} else {
					mActiveKey = -1;

					mError = null;

					setDialogBarVisibility(false);
					showWidget(isLoggedIn, mVehiclesId);

					updateSettingsHeadlessFragmentToActiveKey();
				}

			}
				break buttonSwitch;

			// A failed synchronization restarts the application after the usual failure cleanup.
			case R.string.ID_USER_DATA_SYNCHRONIZING_FAILED: {
				syncUserDataFaild();
				UIUtils.terminateAppAndRestart(this);
			}
				break buttonSwitch;

			case R.string.ID_UPDATE_PROFILE_FAILED: {
				syncUserDataFaild();
			}
				break buttonSwitch;

			case R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNC_SUCCESS:
			case R.string.ID_MAP_SAVE_FAILED_MESSAGE: {
                setDialogBarVisibility(false);
				hideCoullisse();

				mWarningId = -1;
				mActiveKey = -1;
				mError = null;
				updateSettingsHeadlessFragmentToActiveKey();
				FragmentManager frManager = getFragmentManager();
				Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
				if (headlessFragment != null) {
					frManager.beginTransaction().remove(headlessFragment)
							.commit();
				}
			}
				// continues with the common handling after this switch
				break;
			case R.string.ID_SETTINGS_DIALOG_LOGOUT_OK: {
				doActionsAfterLogout();
			}
				break buttonSwitch;
			case R.string.ID_SETTINGS_DIALOG_RESTART: {
				UIUtils.terminateAppAndRestart(this);
			}
				break buttonSwitch;
			case R.string.ID_WARNING_SIGN_OUT_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_WARNING_CHANGE_PASSWORD_OK: {
                signOutFaild();
			} // no break: falls through to the next case
            case R.string.ID_WARNING_CHANGE_PASSWORD_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_WARNING_DELETE_ACCOUNT_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_WARNING_AUTORIZATION_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_WARNING_ACCOUNT_CREATION_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_WARNING_PASSWORD_RESET_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_WARNING_RESET_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_COMFIRMATION_FORGOT_PASSWORD: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_PASSWORD_INCORRECT_LENGTH: {
			}
				break buttonSwitch;
			default:
				break;
			}

			// Common OK handling. A pending manual sync opens the synchronization screen.
			// Otherwise the mode saved before a cancel comes back, a pending reset runs, or the
			// screen on top decides: 7 runs the sign-out steps, 6 or 11 switch the active-vehicle
			// box on, anything else closes the dialog.
			if (mList_key == R.string.ID_SETTINGS_SYNC_WITH_TRX_WEB) {
				ORVSynchronizeActivity.open(
						this,
						getResources().getString(
								R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNCING),
						getResources()
								.getString(
										R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNC_SUCCESS));

				mList_key = -1;
				setDialogBarVisibility(false);
			} else {

				if (ORVProfileFragment.ProfileMode.Undefined != mBeforeCancelMode
						&& ORVProfileFragment.ProfileMode.Read == mMode) {
					mMode = mBeforeCancelMode;
				}
				mWarningId = -1;

				if (itemResets != Resets.Undefined) {
					executeResets(itemResets);
				} else {
					mActiveKey = -1;

					mError = null;
					setDialogBarVisibility(false);
					updateSettingsHeadlessFragmentToActiveKey();

					if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 7) {
						// Before sign-out, the active route is cancelled, trail points discarded
						// and the auto-sync check paused.
						cancelRoute();
						discardTrailByPoints(1);
						if (mSyncServiceBinder != null) {
							mSyncServiceBinder
									.setPauseCheckForAutoSync(true);
						}
						executeSignOut();
					} else if (mBars.size() > 0
							&& (mBars.get(mBars.size() - 1) == 11
							|| mBars.get(mBars.size() - 1) == 6)) {
						getBarManager().getBottomBar().RemoveView(
								ControlBar.Alignment.CENTRE);
						mActiveVehicleId = getBarManager().getBottomBar()
								.addAction(
										getString(R.string.ID_ACTIVE_VEHICLE),
										R.drawable.orv_checkbox_on_selector,
										ControlBar.Alignment.CENTRE,
										new BaseUserInteractionManager.ORVActivityOnClickListner(
												0,
												10,
												this));
						mIsActiveVPitem = true;
					} else {
						cancelFromDiscard();
					}
				}
			}
			break;

			// Yes: the restart question restarts the application; any other Yes repeats the common
			// OK handling.
			case BaseUserInteractionManager.ID_YES_BUTTON_ID:
			switch (idDialogBar) {
			case R.string.ID_SYNC_RESTART_REQUIRED: {
				setDialogBarVisibility(false);
				UIUtils.terminateAppAndRestart(this);
			}
				break;

			default: {
				if (mList_key == R.string.ID_SETTINGS_SYNC_WITH_TRX_WEB) {
					ORVSynchronizeActivity.open(
							this,
							getResources().getString(
									R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNCING),
							getResources()
									.getString(
											R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNC_SUCCESS));

					mList_key = -1;
					setDialogBarVisibility(false);
					break;
				}
				if (ORVProfileFragment.ProfileMode.Undefined != mBeforeCancelMode
						&& ORVProfileFragment.ProfileMode.Read == mMode) {
					mMode = mBeforeCancelMode;
				}
				mWarningId = -1;

				if (itemResets != Resets.Undefined) {
					executeResets(itemResets);
				} else {
					mActiveKey = -1;

					mError = null;
					setDialogBarVisibility(false);
					updateSettingsHeadlessFragmentToActiveKey();

					if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 7) {
						cancelRoute();
						discardTrailByPoints(1);
						if (mSyncServiceBinder != null) {
							mSyncServiceBinder.setPauseCheckForAutoSync(true);
						}
						executeSignOut();
					} else if (mBars.size() > 0
							&& (mBars.get(mBars.size() - 1) == 11
							|| mBars.get(mBars.size() - 1) == 6)) {
						getBarManager().getBottomBar().RemoveView(ControlBar.Alignment.CENTRE);
						mActiveVehicleId = getBarManager().getBottomBar().addAction(
										getString(R.string.ID_ACTIVE_VEHICLE), R.drawable.orv_checkbox_on_selector,
										ControlBar.Alignment.CENTRE,
										new BaseUserInteractionManager.ORVActivityOnClickListner(
												0,
												10,
												this));
						mIsActiveVPitem = true;
					} else {
						cancelFromDiscard();
					}
				}
			}
				break;
			}
			break;

			// No: the restart question only closes; any other No deselects and cancels like
			// Cancel.
			case BaseUserInteractionManager.ID_NO_BUTTON_ID:
                switch (idDialogBar) {
                    case R.string.ID_SYNC_RESTART_REQUIRED: {
                        setDialogBarVisibility(false);
                    }
                    break;
                    default: {
                        selectView(false);
                        mSelectedViewId = -1;
                        cancelFromDiscard();
                    }
					break;
				}
				break;

			default:
				break;
		}

	}

	/**
	 * Runs after a failed sync or an OK on an error. If sign-out with saving was in progress, it
	 * falls back to plain sign-out and asks again with the no-internet warning. Otherwise it
	 * clears the task state, deselects, shows Vehicles for a logged-in user and cancels the
	 * dialog.
	 */
	private void syncUserDataFaild ()
	{
		if (mMode == ProfileMode.SignOutSave)
		{
			mMode = ProfileMode.SignOut;
			getBarManager().showOkCancelDialog(R.string.ID_WARNING_NO_INTERNET_CONNECTION_SIGN_OUT, 0);
		}
		else
		{
			setDialogBarVisibility(false);
			mActiveKey = -1;
			mError = null;
			showWidget(isLoggedIn, mVehiclesId);
			selectView(false);
			mSelectedViewId = -1;
			cancelFromDiscard();
			updateSettingsHeadlessFragmentToActiveKey();
		}
	}

	/**
	 * Clears the error state after a failure dialog. 45 is KEY_RESET_FAILED, so only a failed
	 * reset also runs cancelFromDiscard.
	 */
	private void signOutFaild ()
	{
		if (mActiveKey == 45)
			cancelFromDiscard();
		mActiveKey = -1;
		mError = null;
		selectView(false);
		mSelectedViewId = -1;
		updateSettingsHeadlessFragmentToActiveKey();
	}

	/**
	 * In NetworkConnection mode the password prompt is reopened with request REQUEST_CODE_NETWORK_PASSWORD, so its result
	 * comes back to the camera password handling. Otherwise the user is returned to the root list
	 * and the camera item is reopened.
	 */
	private void creditionalsFaild ()
	{
		setDialogBarVisibility(false);
		mActiveKey = -1;
		mError = null;
		updateSettingsHeadlessFragmentToActiveKey();
		if (mMode == ProfileMode.NetworkConnection)
			startEditNameActivity(OdUtils.REQUEST_CODE_NETWORK_PASSWORD, getString(R.string.ID_CONNECT_YOUR_CAMERA), null, getString(R.string.ID_ENTER_PASSWORD), getGoProConnectingWarnigBySSID(R.string.ID_CAMERA_CONNECTION_INFO), true, false, false, null);
		else
		{
			gotoRootFragment();
			onItemSelected(0, R.string.ID_CONNECT_YOUR_CAMERA);
		}
	}

	/**
	 * Configured SSIDs are stored in double quotes, so "GP1" matches the stored "\"GP1\""; every
	 * matching configuration is removed. The configured list can be null, for example with Wi-Fi
	 * off.
	 */
	private void removeNetworkConfigurationsBySSID (String ssid)
	{
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if (list != null)
			for (WifiConfiguration config : list)
				if (config.SSID.equals("\"" + ssid + "\""))
					wifiManager.removeNetwork(config.networkId);
	}

	/**
	 * Depends on onBackPressed shrinking mBars. onBackPressed does nothing while the dialog bar is
	 * visible, so that bar is hidden first. It is a no-op when mBars holds
	 * one entry or fewer.
	 */
	private void gotoRootFragment ()
	{
		setDialogBarVisibility(false);
		while (mBars.size() > 1 && !getBarManager().isDialogBarVisible())
			onBackPressed();
	}


	/**
	 * One step back, ignored while a dialog is showing. An edited vehicle is published first,
	 * which finishes the activity. Leaving the camera screen (49) disconnects the current network
	 * unless a connection is in progress or the device is still on the network it had before. Then
	 * the fragment back stack, the history, the top and bottom bars and any warning are popped,
	 * and the worker is removed. The first history entry is never popped.
	 */
	@Override
	public void onBackPressed ()
	{
		boolean bShowNotification = false;
		isImageSet = false;
		if (!getBarManager().isDialogBarVisible())
		{
			if (mMode == ProfileMode.UpdateVP)
				publishVP();
			if (!mBars.isEmpty() && mBars.get(mBars.size() - 1) == 49 && mMode != ProfileMode.NetworkConnection && (mCurrentNetwork == null || mCurrentNetwork.getInfo() == null || !mCurrentNetwork.getInfo().equals(wc.getCurrentConnectionBSSID(this))))
				wc.disableCurrentNetwork(this);
			super.onBackPressed();
			if (bShowNotification)
				getBarManager().showNotificationDialog(R.string.ID_CAMERA_RESTORING_CONNECTION, 0);
			if (mBars.size() > 1)
				mBars.remove(mBars.size() - 1);
			// Back at the main list alone, the stored bar button ids are forgotten, the list
			// resource follows the login state and the profile rows are emptied.
			if (mBars.size() == 1 && mBars.get(mBars.size() - 1) == 0)
			{
				mVehiclesId = -1;
				mConnectId = -1;
				mRegisterId = -1;
				mResId = getSettingsResID(isLoggedIn);
				refreshProfile();
			}
			getBarManager().popTopBar();
			getBarManager().popBottomBar();
			if (mWarningId > 0)
			{
				setDialogBarVisibility(false);
				mWarningId = -1;
			}
			addSettingsHeadlessFragment(false, null);
		}
	}


	/**
	 * True only when the saved layer is the Satellite or Both value.
	 */
	private boolean isMapLayerSattelite()
	{
		boolean res = false;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String curValue = settings.getString(getString(R.string.PREF_KEY_MAP_LAYER), null);

		if (curValue != null && (curValue.equals(getString(R.string.ID_MAP_SAVE_BOTH)) || curValue.equals(getString(R.string.ID_MAP_SAVE_SATELLITE))))
			res = true;

		return res;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Request REQUEST_CODE_MAP_UPDATE is handled without passing through super.onActivityResult.
		if (requestCode == OdUtils.REQUEST_CODE_MAP_UPDATE)
		{
			switch (resultCode)
			{
			// Result 20 is passed on to the caller and this screen finishes; any other result
			// closes the dialog.
			case 20:
			{
				setResult(20);
				finish();
				break;
			}
			default:
			{
				cancelFromDiscard();
				break;
			}
			}
		}
		else
		{

			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode)
			{
			// A confirmed Twitter (100) or Instagram (102) login swaps the bottom bar for Done (3)
			// and Cancel (18, which disconnects).
			case 100:
			case 102:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					try
					{
						if (requestCode == 100)
							AnalitycsTools.reportEvent("Settings.TwitterConfirmation_7.3.1.2", AnalitycsTools.GAAction.REGISTER);
						else if (requestCode == 102)
							AnalitycsTools.reportEvent("Settings.InstagramConfirmation_7.4.1.2", AnalitycsTools.GAAction.REGISTER);

						getBarManager().popBottomBar();
						getBarManager().addStandardBottomBar();
						getBarManager().getBottomBar().addAction(getString(R.string.ID_DONE), 0, ControlBar.Alignment.RIGHT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
						getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), 0, ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 18, this));
					}
					catch (Exception e)
					{
					}
				}
				break;
			}
			case 1001:
			{
				updateProductDetailsFragment(requestCode, resultCode, data);
				break;
			}
			// Request 26000 switches the main list to logged-on rows without redrawing it.
			case 26000:
			{
				mResId = getSettingsResID(true);
				updateFragment(mResId, "SETTINGS_MAIN_LIST", true, false, false);
				break;
			}
			// The login reminder returns 18 to sign in and 17 to sign up.
			case OdUtils.REQUEST_CODE_LOGIN_REMINDER:
			{
				switch (resultCode)
				{
				case 18:
					startSignIn();
					break;
				case 17:
					startSignUp();
					break;
				default:
					break;
				}
				break;
			}
			case OdUtils.REQUEST_IMAGES_LIST:
			{
				switch (resultCode)
				{
				// The picker returns 100 with a list of paths and only the first is used. The
				// picture is shown, converted and saved as Profile.png in the external files dir,
				// and that path goes into the Photo row; if the file cannot be opened the original
				// path is used instead. Any exception, such as missing data, is dropped.
				case 100:
				{
					try
					{
						ArrayList<String> imagesPaths = data.getStringArrayListExtra("PAHT_LIST_RESULT");
						String path = imagesPaths.get(0);
						if (path != null)
						{
							Bitmap bp = BitmapFactory.decodeFile(path);
							if (bp != null)
							{
								updateUserBitmap(bp, false);
								mUserPicture = ORVLiveDBManager.convertBitmap(bp);
								String pathConverted = getExternalFilesDir(null) + "/Profile.png";
								FileOutputStream fos = null;
								try
								{
									fos = new FileOutputStream(pathConverted);
									mUserPicture.compress(Bitmap.CompressFormat.PNG, 100, fos);
								}
								catch (FileNotFoundException e)
								{
									pathConverted = path;
								}
								finally
								{
									if (fos != null)
									{
										try
										{
											fos.close();
										}
										catch (IOException e)
										{
										}
									}
								}
								getProfileItemData(ProfileItem.Photo).setValue(pathConverted);

								// The picture is sent at once except when adding a vehicle or
								// signing up (33), where it waits for the Save or Register button.
								if (mMode != ProfileMode.AddVP && mBars.size() > 0 && mBars.get(mBars.size() - 1) != 33)
									updateProfile(mMode, R.string.ID_USER_ACCOUNT_UPDATE_PROFILE);
							}
						}
					}
					catch (Exception e)
					{
					}
					break;
				}
				}
				break;
			}
			case OdUtils.REQUEST_CODE_ENTER_CURRENT_PASSWORD:
			{
				switch (resultCode)
				{
				// 3 means the password was entered, and Autorization starts. Any other result
				// drops the pending reset.
				case 3:
				{
					editPassword = data.getStringExtra(getString(R.string.ID_NAME));
					updateProfile(ProfileMode.Autorization, R.string.ID_USER_ACCOUNT_AUOTORIZATION);
					break;
				}
				default:
					itemResets = Resets.Undefined;
					break;
				}
				break;
			}
			// Start of the two-step password entry: REQUEST_CODE_CHANGE_PASSWORD records the first entry, and REQUEST_CODE_CONFIRM_PASSWORD asks
			// for it again.
			case OdUtils.REQUEST_CODE_CHANGE_PASSWORD:
			{
				switch (resultCode)
				{
				// First entry of a new password: it is kept in editPassword and the same verifier
				// checks the repeat. Titles read Password on the sign-up screen (33) and Change
				// password elsewhere. Cancelling clears the active key.
				case 3:
				{
					String title;
					String hint;
					if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 33)
					{
						title = getString(R.string.ID_PASSWORD);
						hint = getString(R.string.ID_PROFILE_HINT_CONFIRM_PASSWORD);
					}
					else
					{
						title = getString(R.string.ID_PROFILE_CHANGE_PASSWORD);
						hint = getString(R.string.ID_PROFILE_HINT_CONFIRM_NEW_PASSWORD);
					}
					editPassword = data.getStringExtra(getString(R.string.ID_NAME));
					startEditNameActivity(OdUtils.REQUEST_CODE_CONFIRM_PASSWORD, title, null, hint, null, true, false, false, new PasswordVerifierImplementation());
					break;
				}
				default:
				{
					mActiveKey = -1;
					updateSettingsHeadlessFragmentToActiveKey();
				}
				}
				break;
			}
			case OdUtils.REQUEST_CODE_CONFIRM_PASSWORD:
			{
				switch (resultCode)
				{
				case 3:
				{
					String tmpString = data.getStringExtra(getString(R.string.ID_NAME));
					// A null or mismatched confirmation restarts at REQUEST_CODE_CHANGE_PASSWORD, so the loop ends only
					// on a match or a cancel.
					if (tmpString == null || !tmpString.equals(editPassword))
					{
						String title;
						String hint;
						if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 33)
						{
							title = getString(R.string.ID_PASSWORD);
							hint = getString(R.string.ID_PROFILE_HINT_CREATE_PASSWORD);
						}
						else
						{
							title = getString(R.string.ID_PROFILE_CHANGE_PASSWORD);
							hint = getString(R.string.ID_PROFILE_HINT_NEW_PASSWORD);
						}
						startEditNameActivity(OdUtils.REQUEST_CODE_CHANGE_PASSWORD, title, null, hint, null, true, false, false, new PasswordVerifierImplementation());
					}
					else
					{
						// Matching entries: on sign-up the password goes into its row and Register
						// is enabled once an email exists; otherwise the ChangePassword task sends
						// it.
						editPassword = tmpString;
						if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 33)
						{
							getProfileItemData(ProfileItem.Password).setValue(editPassword);
							updateProfileFragment(true, false, "ACCOUNT_PROFILE");
							if (getProfileItemData(ProfileItem.Email).getValue() != null)
								enableWidget(true, mRegisterId);
							else
								enableWidget(false, mRegisterId);
						}
						else
							updateProfile(ProfileMode.ChangePassword, R.string.ID_WARNING_CHANGE_PASSWORD);
					}
					break;
				}
				}
				break;
			}
			case OdUtils.REQUEST_CODE_NEW_PASSWORD:
			{
				switch (resultCode)
				{
				// Stores the new password and enables Register only when the email differs from
				// the signed-in user id.
				case 3:
				{
					getProfileItemData(ProfileItem.Password).setValue(data.getStringExtra(getString(R.string.ID_NAME)));
					updateProfileFragment(isLoggedIn, false, "ACCOUNT_PROFILE");
					String login = EngineManager.getEngineManager().getEngine().getUserId();
					String email = getProfileItemData(ProfileItem.Email).getValue();
					if (email != null && !email.equals(login))
						enableWidget(true, mRegisterId);
					else
						enableWidget(false, mRegisterId);
					break;
				}
				}
				break;
			}
			case OdUtils.REQUEST_CODE_FORGOT_PASSWORD:
			{
				switch (resultCode)
				{
				// The entered email fills the Email row, which the FogotPassword task reads and
				// then empties. Cancelling only removes the highlight.
				case 3:
				{
					getProfileItemData(ProfileItem.Email).setValue(data.getStringExtra(getString(R.string.ID_NAME)));

					// Toggle the soft keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					updateProfile(ProfileMode.FogotPassword, R.string.ID_USER_DATA_SYNCHRONIZATION);
					break;
				}
				default:
					selectView(false);
					mSelectedViewId = -1;
				}
				break;
			}
			case OdUtils.REQUEST_CODE_NETWORK_PASSWORD:
			{
				switch (resultCode)
				{
				// The password is kept on mGoProNetwork and NetworkConnection starts; without a
				// chosen network nothing happens.
				case 3:
				{
					String tmpString = data.getStringExtra(getString(R.string.ID_NAME));
					if (mGoProNetwork != null)
					{
						mGoProNetwork.setPassword(tmpString);
						updateProfile(ProfileMode.NetworkConnection, R.string.ID_CAMERA_CONNECTING);
					}
				}
				default:
					break;
				}
				break;
			}
			case OdUtils.REQUEST_CODE_PROFILE_EDIT_LOGIN:
			{
				switch (resultCode)
				{
				case 3:
				{
					// The email is trimmed at the end and must be a valid address, otherwise an
					// error dialog shows and nothing changes. Register is enabled only when a real
					// password (not the mask) exists and the email differs from the signed-in user
					// id.
					String trimEnd = UIUtils.trimEnd(data.getStringExtra(getString(R.string.ID_NAME)));
					if (trimEnd == null || !isEmailValid(trimEnd))
					{
						setError(R.string.ID_WARNING_INCORRECT_EMAIL);
						return;
					}

					getProfileItemData(ProfileItem.Email).setValue(trimEnd);
					getRightFragment();
					boolean b = true;
					String tag;
					if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 33)
						tag = "CREATE_ACCOUNT";
					else
					{
						tag = "ACCOUNT_PROFILE";
						b = isLoggedIn;
					}
					updateProfileFragment(b, false, tag);
					String pass = getProfileItemData(ProfileItem.Password).getValue();
					String login = EngineManager.getEngineManager().getEngine().getUserId();
					if (pass != null && !pass.equals(getString(R.string.ID_PROFILE_PASSWORD_MASK)) && trimEnd != null && !trimEnd.equals(login))
						enableWidget(true, mRegisterId);
					else
						enableWidget(false, mRegisterId);
					break;
				}
				}
				break;
			}
			case OdUtils.REQUEST_CODE_PROFILE_EDIT_NAME:
			{
				switch (resultCode)
				{
				case 3:
				{
					// Writes the text into the row being edited. A nickname must not be empty and
					// a year must have one to four characters, so "20155" is rejected. On sign-up
					// (33) only the list is redrawn; when adding a vehicle the Save button follows
					// whether a nickname exists; otherwise the change is sent at once.
					String name = data.getStringExtra(getString(R.string.ID_NAME));
					if (mProfileItem == ProfileItem.NickName && (name == null || name.isEmpty()))
					{
						setError(R.string.ID_PROFILE_INVALID_VALUE);
						return;
					}
					if (getProfileItemData(mProfileItem) != null)
					{

						if (mProfileItem == ProfileItem.Year && (name == null || name.isEmpty() || name.length() > 4))
						{
							setError(R.string.ID_PROFILE_INVALID_VALUE);
							return;
						}
						getProfileItemData(mProfileItem).setValue(name);
						if (mMode != ProfileMode.AddVP)
						{
							if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 33)
								updateProfileFragment(true, false, "CREATE_ACCOUNT");
							else
								updateProfile(mMode, R.string.ID_USER_ACCOUNT_UPDATE_PROFILE);
						}
						else
						{
							enableWidget(!isVP_empty(), mSaveVP_Id);
							updateProfileFragment(isLoggedIn, false, "VEHICLE_PROFILE_ITEM");
						}
					}
				}
				}
				break;
			}
			case 29000:
			{
				switch (resultCode)
				{
				// The camera screens return 1 to go back to the root list.
				case 1:
				{
					gotoRootFragment();
					break;
				}
				}
				break;
			}
			case 34000:
			{
				// Purchase screens: 0 goes back and reopens the list, 18 and 17 sign in or up, and
				// 23 repeats the button that needed the purchase, which is 29 (3D) for this
				// request.
				switch (resultCode)
				{
				case 0:
				{
					onBackPressed();
					onItemSelected(0, R.string.ID_SETTINGS_ITEM_MAP_DISPLAY);
					break;
				}
				case 18:
				{
					startSignIn();
					break;
				}
				case 17:
				{
					startSignUp();
					break;
				}
				case 23:
				{
					onClick(29, 0);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 35000:
			{
				// Satellite purchase from the map save row or button 31; 23 repeats button 31.
				switch (resultCode)
				{
				case 0:
				{
					onBackPressed();
					onItemSelected(0, R.string.ID_SETTINGS_ITEM_MAP_SAVE);
					break;
				}
				case 18:
				{
					startSignIn();
					break;
				}
				case 17:
				{
					startSignUp();
					break;
				}
				case 23:
				{
					onClick(31, 0);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 36000:
			{
				// Purchase for the Both layer; 23 repeats button 32.
				switch (resultCode)
				{
				case 0:
				{
					onBackPressed();
					onItemSelected(0, R.string.ID_SETTINGS_ITEM_MAP_SAVE);
					break;
				}
				case 23:
				{
					onClick(32, 0);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 38000:
			{
				// Premium purchase from the navigation list; 0 and 23 both go back.
				switch (resultCode)
				{
				case 17:
				{
					startSignUp();
					break;
				}
				case 0:
				{
					onBackPressed();
					break;
				}
				case 18:
				{
					startSignIn();
					break;
				}
				case 23:
				{
					onBackPressed();
					break;
				}
				default:
					break;
				}
				break;
			}
			case 2461351:
			{
				// Request 2461351 runs the same sign-out steps as confirming the sign-out dialog.
				mActiveKey = -1;
				mError = null;
				setDialogBarVisibility(false);
				updateSettingsHeadlessFragmentToActiveKey();

				cancelRoute();
				discardTrailByPoints(1);

				if (mSyncServiceBinder != null)
					mSyncServiceBinder.setPauseCheckForAutoSync(true);

				executeSignOut();
				break;
			}
			case 246183:
			{
				switch (resultCode)
				{
				// Starts saving maps to the wish list. Nothing happens while sign-out (7) is on
				// top, or for raster maps unless the layer is Satellite or Both. A second request
				// while a save is loading returns at once.
				case Activity.RESULT_OK:
				{
					if (mBars.size() > 0)
					{

						int ResID = mBars.get(mBars.size() - 1);

						if (ResID == 7)
							break;
					}

					boolean isVectorMap = false;

					if (data != null)
					{
						isVectorMap = data.getBooleanExtra("MAP_LAYER", false);
					}

					if (!isVectorMap)
						if (!isMapLayerSattelite())
							break;

					mWarningId = -1;

					FragmentManager frManager = getFragmentManager();
					Fragment headlessFragment = frManager.findFragmentByTag("SETTINGS");

					Bundle args;
					if (headlessFragment == null)
						args = new Bundle();
					else
					{
						args = headlessFragment.getArguments();

						int key = args.getInt("SETTINGS");
						if (key == KEY_SAVE_MAP_TO_WISH_LIST)
							return; // do not process any click during map loading
					}

					// The overlay and a Cancel dialog show 0% progress; onUpdated later replaces
					// the title.
					mActiveKey = KEY_SAVE_MAP_TO_WISH_LIST;

					setDialogBarVisibility(false);
					showCoullisse();

					int messageId;
					if (isVectorMap)
						messageId = R.string.ID_SETTINGS_LOADING_VECTOR_MAPS;
					else
						messageId = R.string.ID_SETTINGS_LOADING_RASTER_MAPS;

					getBarManager().showCancelDialog(messageId, 0);

					String mes = getString(messageId);

					mes = String.format(mes, String.valueOf(0) + "%.");
					getBarManager().getDialogBar().setTitle(mes);

					args.putBoolean("MAP_LAYER", isVectorMap);
					args.putInt("SETTINGS", KEY_SAVE_MAP_TO_WISH_LIST);

					OnlineRasterMapsManager orm_manager = EngineManager.getEngineManager().getEngine().getOnlineRasterMapsManager();

					// Viewport clipping is recorded so cancel and completion can turn it back on.
					boolean vc_enabled = orm_manager.IsViewportClippingEnabled();

					args.putBoolean("IS_VIEWPORT_CLIPPING_ENABLED", vc_enabled);

					// A new worker starts from its arguments; an existing one is told to load the
					// maps.
					if (headlessFragment == null)
						try
						{
							headlessFragment = new SettingsHeadLessFragment();
							headlessFragment.setArguments(args);

							frManager.beginTransaction().add(headlessFragment, "SETTINGS").commit();
						}
						catch (Exception e)
						{
						}
					else
						((SettingsHeadLessFragment) headlessFragment).executeLoadMap();

					break;
				}
				}
				break;
			}

			default:
				break;
			}
		}
	}


	/**
	 * Handles a tap on a profile row, ignored while a dialog is showing. Text rows record the row
	 * in mProfileItem and the mode, then open the editor with REQUEST_CODE_PROFILE_EDIT_NAME, but
	 * only when logged in, with no history, or on the sign-up screen (33).
	 */
	@Override
	public void onProfileItemSelected(ProfileItem item) {
		if(!this.getBarManager().isDialogBarVisible()){
			boolean hide_text = false;
			switch (item) {
			case UserName: {
				// 33 on top of the bar history: sign-up screen
				if (isLoggedIn || mBars.size() == 0 || (mBars.get(mBars.size()-1) == 33)){
					mProfileItem = ProfileItem.UserName;		
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_PROFILE_NAME);
					String hint = getString(R.string.ID_PROFILE_HINT_USER_NAME);
					mMode = ProfileMode.UpdateUP;
					startEditNameActivity(
							OdUtils.REQUEST_CODE_PROFILE_EDIT_NAME,
							label, title, hint, null, hide_text, true, false, null);
				}
				break;
			}
			case RealName: {
				if (isLoggedIn || mBars.size() == 0 || (mBars.get(mBars.size()-1) == 33)){
					mProfileItem = ProfileItem.RealName;
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_PROFILE_REAL_NAME);
					String hint = getString(R.string.ID_PROFILE_HINT_REAL_NAME);
					mMode = ProfileMode.UpdateUP;
					startEditNameActivity(
							OdUtils.REQUEST_CODE_PROFILE_EDIT_NAME,
							label, title, hint, null, hide_text, true, false, null);
				}
				break;
			}
			case City: {
				if (isLoggedIn || mBars.size() == 0 || (mBars.get(mBars.size()-1) == 33)){
					mProfileItem = ProfileItem.City;
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_PROFILE_CITY);
					String hint = getString(R.string.ID_PROFILE_HINT_CITY);
					mMode = ProfileMode.UpdateUP;
					startEditNameActivity(
							OdUtils.REQUEST_CODE_PROFILE_EDIT_NAME,
							label, title, hint, null, hide_text, true, false, null);
				}
				break;
			}
			case State: {
				if (isLoggedIn || mBars.size() == 0 || (mBars.get(mBars.size()-1) == 33)){
					mProfileItem = ProfileItem.State;
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_STATE);
					String hint = getString(R.string.ID_PROFILE_HINT_STATE);
					mMode = ProfileMode.UpdateUP;
					startEditNameActivity(
							OdUtils.REQUEST_CODE_PROFILE_EDIT_NAME,
							label, title, hint, null, hide_text, true, false, null);
				}
				break;
			}
			// The email row is editable in every state and returns under
			// REQUEST_CODE_PROFILE_EDIT_LOGIN.
			case Email:{
				String title = getProfileItemData(item).getValue();
				mProfileItem = ProfileItem.Email;					
				String label = getString(R.string.ID_PROFILE_EMAIL);
				String hint = getString(R.string.ID_PROFILE_HINT_EMAIL);
				mMode = ProfileMode.UpdateUP;	
				startEditNameActivity(OdUtils.REQUEST_CODE_PROFILE_EDIT_LOGIN,
						label, title, hint, null, hide_text, false, false, null);
				break;
			}
			case Password: {
				mProfileItem = ProfileItem.Password;
				String email = EngineManager.getEngineManager().getEngine().getUserId();
				String email_mobile = getProfileItemData(ProfileItem.Email).getValue();
				// Masked input with no prefilled text.
				String title = null;
				String label = "";
				
				String hint = "";
				int ID_req;
				// Request REQUEST_CODE_ENTER_CURRENT_PASSWORD is used only when the signed-in engine user matches the email
				// shown in the profile. Every other case uses REQUEST_CODE_CHANGE_PASSWORD.
				if(isLoggedIn && email.equals(email_mobile)) {
					ID_req = OdUtils.REQUEST_CODE_ENTER_CURRENT_PASSWORD;
				}
				else{
					ID_req = OdUtils.REQUEST_CODE_CHANGE_PASSWORD;
				}
	
				
				if (mBars.size() > 0 && (mBars.get(mBars.size()-1) == 33)){
					hint = getString(R.string.ID_PROFILE_HINT_CREATE_PASSWORD);
					label = getString(R.string.ID_PASSWORD);
				}
				else{
					if(isLoggedIn && email.equals(email_mobile)) 
						hint = getString(R.string.ID_PROFILE_HINT_ENTER_CURRENT_PASSWORD);
					else{
						hint = getString(R.string.ID_ENTER_PASSWORD);	
					}
					label = getString(R.string.ID_PROFILE_CHANGE_PASSWORD);
				}
				hide_text = true;
				mMode = ProfileMode.UpdateUP;
				startEditNameActivity(
						ID_req,
						label, title, hint, null, hide_text, false, false, new PasswordVerifierImplementation());
				
				break;
			}
			// Pushes screen 7 and highlights the sign-out button. A running sync opens the sync
			// screen instead. Offline, the warning depends on pending sync data; online with an
			// active route, a Yes/No route warning is shown; otherwise the plain sign-out warning.
			case SignOut:{
				if(isLoggedIn) {
					mBars.add(7);	// registered in view history	
					boolean isConnnection = checkInternetConnection();
					mSelectedViewId = R.id.btnSignOut;
					selectView(true);
					if (mSyncServiceBinder != null && mSyncServiceBinder.isSynRunung()) {	
						// The Synchronization is running.
						ORVSynchronizeActivity.openAndAttach(this);
						break;
					}
					else if(!isConnnection){
						if(mSyncServiceBinder != null && mSyncServiceBinder.isAnyObjectToSync()){							
							mWarningId = R.string.ID_WARNING_NO_INTERNET_CONNECTION_SIGN_OUT;
						}
						else mWarningId = R.string.ID_WARNING_SIGN_OUT;
					}
					else if (hasActiveTrackByPoints(1))
					{
						mWarningId = R.string.ID_WARNING_LOST_ACTIVE_ROUTE;
						mShowYesNoDialog = true;
					}
					else mWarningId = R.string.ID_WARNING_SIGN_OUT;
					
					addDialogBar(mWarningId);	
				}
				break;
			}
			// Shows the EULA as screen 41, with product info as the back caption.
			case Eula:{
				getBarManager().addEmtyBottomBar();
				
				mButtonCap = getString(R.string.ID_SETTINGS_ITEM_PRODUCT_INFO_SHORT);
				mTitle = getString(R.string.ID_SETTINGS_EULA_CUT);
		        addEulaFragment(true, "EULA");
		        
		        mShowLeftArrow = true;
		        addTopBar();
		        
				mBars.add(41);		
				break;
			}
			// The mode decides how the picked picture is used: account update when a list resource
			// exists, otherwise UpdateVP for an existing vehicle and AddVP for a new one. The
			// picker result arrives as REQUEST_IMAGES_LIST.
			case Photo: {
				if(isLoggedIn || mBars.size() == 0 || (mBars.get(mBars.size()-1) == 33)){
					
					if(this.mResId >= 0){
						mMode = ProfileMode.UpdateUP;
					}
					else
					mMode = !"".equals(mVP_itemId) ? ProfileMode.UpdateVP : ProfileMode.AddVP;
					mProfileItem = ProfileItem.Photo;
					Intent intent =  SelectPhotoActivity.getNandIntent(this, getString(R.string.ID_SETTINGS), true);	
					
					FlowHandler.startActivityForResultOnClick(this, intent, OdUtils.REQUEST_IMAGES_LIST);
				}
				break;
			}
			
			// Vehicle rows need a login. The mode is UpdateVP for an existing vehicle id and AddVP
			// for a new one.
			case NickName: {
				if(isLoggedIn){
					mProfileItem = ProfileItem.NickName;		
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_VP_NICKNAME);
					String hint = getString(R.string.ID_VP_NICKNAME_HINT);
					mMode = !"".equals(mVP_itemId) ? ProfileMode.UpdateVP : ProfileMode.AddVP;
					startEditNameActivity(
							OdUtils.REQUEST_CODE_PROFILE_EDIT_NAME,
							label, title, hint, null, hide_text, true, false, null);
				}
				break;
			}
			
			// The year editor accepts digits only.
			case Year: {
				if(isLoggedIn){
					mProfileItem = ProfileItem.Year;		
					String title = getProfileItemData(item).getValue();
					// 9999 stands for "no year"
					if(title != null){
						if(title.equals(Integer.toString(9999)))
							title = null;
					}
					String label = getString(R.string.ID_VP_YEAR);
					String hint = getString(R.string.ID_VP_YEAR_HINT);
					mMode = !"".equals(mVP_itemId) ? ProfileMode.UpdateVP : ProfileMode.AddVP;
					startEditNameActivity(
							OdUtils.REQUEST_CODE_PROFILE_EDIT_NAME,
							label, title, hint, null, hide_text, true, true, null);
				}
				break;
			}
			
			case Make: {
				if(isLoggedIn){
					mProfileItem = ProfileItem.Make;		
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_VP_MAKE);
					String hint = getString(R.string.ID_VP_MAKE_HINT);
					mMode = !"".equals(mVP_itemId) ? ProfileMode.UpdateVP : ProfileMode.AddVP;
					startEditNameActivity(
							OdUtils.REQUEST_CODE_PROFILE_EDIT_NAME,
							label, title, hint, null, hide_text, true, false, null);
				}	
				break;
			}
			
			case Model: {
				if(isLoggedIn){
					mProfileItem = ProfileItem.Model;		
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_VP_MODEL);
					String hint = getString(R.string.ID_VP_MODEL_HINT);
					mMode = !"".equals(mVP_itemId) ? ProfileMode.UpdateVP : ProfileMode.AddVP;
					startEditNameActivity(
							OdUtils.REQUEST_CODE_PROFILE_EDIT_NAME,
							label, title, hint, null, hide_text, true, false, null);
				}
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * Enables or disables a bottom bar button by id; no bar or no such view means no change.
	 */
	protected void enableWidget(boolean enable, int id){
		if(getBarManager().getBottomBar() != null){
			View v = getBarManager().getBottomBar().findViewById(id);
			if(v != null)	
				v.setEnabled(enable);
		}
	}
	
	/**
	 * Shows or removes a bottom bar button by id, using GONE so it takes no space.
	 */
	protected void showWidget(boolean show, int id){
		if(getBarManager().getBottomBar() != null){
			View v = getBarManager().getBottomBar().findViewById(id);
			if(v != null)	
				v.setVisibility(show ? View.VISIBLE : View.GONE);
		}			
	}
	
	/**
	 * Same as showWidget but searches the whole activity layout.
	 */
	@Override
	public void showBodyWidget(boolean show, int id){
		View v = findViewById(id);
		if(v != null)	
			v.setVisibility(show ? View.VISIBLE : View.GONE);		
	}

	
	public void startORVLoginReminderActivity(String email, String password){
		ORVLoginReminderActivity.open(this, OdUtils.REQUEST_CODE_LOGIN_REMINDER, email, password);
	}

	/**
	 * ORVProfileFragment Listener Implementation
	 */	
	
	@Override
	public void updateProfileFragment(boolean enable, boolean refresh, String fragment){
		// Writes mProfile into the right-pane profile fragment under the key named by fragment and
		// repopulates it; refresh also reloads its picture. Nothing happens when another fragment
		// is in the pane.
		Fragment frag = getRightFragment();     
	    if (frag != null &&
	    	frag instanceof ORVProfileFragment)
	    {
	    	enableProfileItems(enable);
	    	Bundle args = frag.getArguments();
			if (args != null){
				args.putParcelableArrayList(fragment, mProfile);
				((ORVProfileFragment) frag).populate(false);
				if(refresh)
					((ORVProfileFragment) frag).refreshBitmapImage();
			}
	    }
	}

	@Override
	public void updateUserNameLocaly(String fullName)
	{
		ORVLiveDBManager.saveNameToSettings(this, fullName);
	}
	
	/*
	 * Social Networks Handler 
	 */
	
	/**
	 * Set Up Social Networks Status.
	 */
	
	public void updateSocialNetworksStatusFragment(int key){
		// Stores 46 (Twitter) or 47 (Instagram) under "CHOICE_MODE" and redraws the status
		// fragment if it is in the pane.
		Fragment frag = getRightFragment();     
	    if (frag != null &&
	    	frag instanceof SocialNetworksStatusFragment)
	    {
	    	Bundle args = frag.getArguments();
			if (args != null){
				args.putInt("CHOICE_MODE", key);
				((SocialNetworksStatusFragment) frag).populate();
			}
	    }	
	}


	/**
	 * Forwards a purchase result to the product detail fragment when it is in the pane.
	 */
	public void updateProductDetailsFragment(int requestCode, int resultCode,
			Intent data) {
		Fragment frag = getRightFragment();     
	    if (frag != null &&
	    	frag instanceof ProductDetailsFragment)
	    {
	    	((ProductDetailsFragment) frag).onActivityResult(requestCode, resultCode, data);
	    }	
	}

	
	/**
	 * Replaces the centre Active vehicle button with an on or off checkbox, both using button 10,
	 * and keeps the new id. Nothing happens if the current button is not found.
	 */
	protected void setActiveVPitemVisibility(boolean active){
		View v = getBarManager().getBottomBar().findViewById(mActiveVehicleId);
		if(v != null){
			getBarManager().getBottomBar().RemoveView(ControlBar.Alignment.CENTRE);
			if(active){
				mActiveVehicleId = getBarManager().getBottomBar().addAction(getString(R.string.ID_ACTIVE_VEHICLE), R.drawable.orv_checkbox_on_selector, 
						ControlBar.Alignment.CENTRE, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 10, this));				
			}
			else{
				mActiveVehicleId = getBarManager().getBottomBar().addAction(getString(R.string.ID_ACTIVE_VEHICLE), R.drawable.orv_checkbox_off_selector, 
						ControlBar.Alignment.CENTRE, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 10, this));
			}
		}		
	}
	/**
	 * Left Panel Handler 
	 */	
	
	protected void updateFragment(int resId, String fragment_tag, boolean UpdateResId, boolean UpdateNoSelList, boolean populate){

		// Refreshes the arguments of an existing grouped list instead of adding a fragment. It can
		// replace the list resource, recompute the unselectable rows, and always renews the hidden
		// rows and current preference values before the optional populate.
		getFragmentManager();
		Fragment frag = getFragmentManager().findFragmentByTag(fragment_tag);							
		if (frag != null &&
			frag instanceof ORVTextItemsGroupListFragment)
		{
			Bundle args = frag.getArguments();
			if (args != null){
				if(UpdateResId)
					args.putInt("RESOURCE", resId);
				// Rows become unselectable when there is nothing to do: software update without a
				// new update, kernel update without a new kernel, maps update without new maps,
				// support phone without telephony, and always the default navigation application
				// header.
				if(UpdateNoSelList){
					UpdateInfoSaver uis = new UpdateInfoSaver(this);
					boolean newUpdate = false;
					ArrayList<Integer> no_sel_list = new ArrayList<Integer>(); 
					if (uis != null){
						newUpdate = uis.isUpdate();				
					}
					
					if(!newUpdate){
						// Software Update
						int num = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_ITEM_SOFTWARE_UPDATE);
						if (num >= 0)
							no_sel_list.add(num);
					}
					// Select Default Application
					int num = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_NAVIGATION_DEFAULT_APP);
					if (num >= 0)
						no_sel_list.add(num);
			
					if(!ORVKernelUpdateActivity.hasNewKernel(this, true)){
						// Kernel Update
						num = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_ITEM_KERNEL_UPDATE);
						if (num >= 0)
							no_sel_list.add(num);
					}
						
					if(!MapOTA.isNewMapAvailable(this)){
						// Maps Update
						num = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_ITEM_MAPS_UPDATE);
						if (num >= 0)
							no_sel_list.add(num);
					}					

					// Support Phone number
					PackageManager pm = getPackageManager();
					if ( !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						num = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SUPPORT_PHONE);
						if (num >= 0){
							no_sel_list.add(num);
						}
					}
					args.putIntegerArrayList("NO_SELECTION_LIST", no_sel_list);
				}
				args.putIntegerArrayList("HIDDEN_LIST", getSettingsHiddenList());
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				String lang = settings.getString("LANGUAGE", null);
				String units = settings.getString(getString(R.string.PREF_KEY_UNITS), null);
				String display = settings.getString(getString(R.string.PREF_KEY_MAP_ORIENTATION), null);
				if(getString(R.string.ID_MAP_ORIENTATION_ENTRY_NORTH_UP).equals(display)) 
					args.putInt("MAP_ORIENTATION", 33);
				else 
					args.putInt("MAP_ORIENTATION", 34);
				String layer = settings.getString(getString(R.string.PREF_KEY_MAP_LAYER), null);
				boolean northUpButton = settings.getBoolean(getString(R.string.PREF_KEY_SHOW_COMPASS), false);
				boolean zoomButton = settings.getBoolean(getString(R.string.PREF_KEY_SHOW_ZOOMER), true);				
				
				if(layer != null)
					args.putInt("MAP_LAYER", MapLayer.getButtonIdBySetting(this, layer));
				if(lang != null)
					args.putString("LANGUAGE", lang);
				if(units != null)
					args.putString("UNITS", units);
				if(display != null)
					args.putString("DISPLAY", display);
				args.putBoolean("NORTH_UP_BUTTON", northUpButton);
				args.putBoolean("ZOOM_BUTTON", zoomButton);				
				String mapProvider = settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), getString(R.string.ID_NAV_SETTING_GOOGLE));
				args.putString("MAP_NAVIGATION", mapProvider);
				if(populate)
					((ORVTextItemsGroupListFragment) frag).populate();
			}
		}

	}
	
	/**
	 * Id of the active vehicle; the empty string means none.
	 */
	protected String getActiveVPitemSetting(){
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		return settings.getString(VehicleProfileListAdapter.ActiveVehiclePreferenceName, "");
	}
	
	protected void setActiveVPitemSetting(String VPitemId){
		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString(VehicleProfileListAdapter.ActiveVehiclePreferenceName, VPitemId);
		prefEditor.commit();	
	}
	
	@SuppressWarnings("unused")
	private int dpToPx(int dp)
	{
	    float density = getResources().getDisplayMetrics().density;
	    return Math.round((float)dp * density);
	}

	/**
	 * Returns the row whose key equals the item's ordinal, or null. Many callers call getValue on
	 * the result directly, so they rely on that row being present on their screen.
	 */
	protected ProfileItemData getProfileItemData(ProfileItem pi){
		ProfileItemData retVal = null;	
		for(ProfileItemData tmp : mProfile){
			if(tmp.getKey() == pi.ordinal()){
				retVal = tmp;	
				break;
			}
		}			
		return retVal;
	}

	// Fills the arguments of the headless settings fragment for the given mode and
	// starts that fragment or its network and download work.
	protected void updateProfile(ORVProfileFragment.ProfileMode mode, int mess) {
		// RetriveBitmap leaves mMode alone, so the edit mode in progress survives loading a
		// picture.
		if (ORVProfileFragment.ProfileMode.RetriveBitmap != mode) mMode = mode;

		getBarManager().showNotificationDialog(mess, 0);

		final FragmentManager frManager = getFragmentManager();
		Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
		Bundle bundle;
		// An existing worker's arguments are reused, so values from an earlier task stay unless
		// overwritten here.
		if (null == headlessFragment) {
			bundle = new Bundle();
		} else {
			bundle = headlessFragment.getArguments();
		}

		switch (mode) {
			case Autorization:
				// Each mode stores its task number under "SETTINGS", matching a KEY_ constant: 30
				// authorization, 7 sign out, 33 new account, 41 and 43 resets, 24 delete account,
				// 27 change password, 36 forgot password, 11 add vehicle, 10 and 6 profile and
				// vehicle updates, 8 register, 4 read, 18 picture, 57 map update, 51 and 52 camera
				// networks.
				bundle.putInt("SETTINGS", 30);
				bundle.putBoolean("KEY", isLoggedIn);
				bundle.putString("PASSWORD", editPassword);
				break;
			case SignOut:
				ORVSyncHelper.setTurnScreenOnFlags(this, true);
				bundle.putBoolean("KEY", isLoggedIn);
				bundle.putInt("SETTINGS", 7);
				break;
			case CreateAccount:
				bundle.putInt("SETTINGS", 33);
				bundle.putString("LOGIN", getProfileItemData(ORVProfileFragment.ProfileItem.Email).getValue());
				bundle.putString("PASSWORD", getProfileItemData(ORVProfileFragment.ProfileItem.Password).getValue());
				bundle.putParcelableArrayList("ACCOUNT_PROFILE", mProfile);
				break;
			case ResetMiles:
				bundle.putBoolean("KEY", isLoggedIn);
				bundle.putInt("SETTINGS", 41);
				break;
			case ResetAllData:
				bundle.putBoolean("KEY", isLoggedIn);
				bundle.putInt("SETTINGS", 43);
				break;
			case DeleteAccount:
				bundle.putBoolean("KEY", isLoggedIn);
				bundle.putInt("SETTINGS", 24);
				break;
			case ChangePassword:
				bundle.putString("Password_has_been_changed", editPassword);
				bundle.putInt("SETTINGS", 27);
				break;
			case FogotPassword:
				bundle.putInt("SETTINGS", 36);
				bundle.putString("LOGIN", getProfileItemData(ORVProfileFragment.ProfileItem.Email).getValue());
				// The email is copied into the bundle and then the row is emptied.
				getProfileItemData(ORVProfileFragment.ProfileItem.Email).setValue(null);
				break;
			case AddVP:
				bundle.putInt("SETTINGS", 11);
				bundle.putParcelableArrayList("ACCOUNT_PROFILE", mProfile);
				break;
			case UpdateUP:
				bundle.putInt("SETTINGS", 10);
				bundle.putParcelable("ACCOUNT_PROFILE_ITEM", getProfileItemData(mProfileItem));
				bundle.putBoolean("KEY", isLoggedIn);
				break;
			case UpdateVP:
				bundle.putInt("SETTINGS", 6);
				bundle.putParcelable("ACCOUNT_PROFILE_ITEM", getProfileItemData(mProfileItem));
				bundle.putString("VP_ID", mVP_itemId);
				bundle.putBoolean("KEY", isLoggedIn);
				break;
			case Register:
				bundle.putInt("SETTINGS", 8);
				bundle.putString("LOGIN", getProfileItemData(ORVProfileFragment.ProfileItem.Email).getValue());
				bundle.putString("PASSWORD", getProfileItemData(ORVProfileFragment.ProfileItem.Password).getValue());
				bundle.putBoolean("KEY", isLoggedIn);
				break;
			case Read:
				bundle.putInt("SETTINGS", 4);
				break;
			case RetriveBitmap:
				bundle.putInt("SETTINGS", 18);
				bundle.putParcelable("ACCOUNT_PROFILE_ITEM", getProfileItemData(ORVProfileFragment.ProfileItem.Photo));

				break;
			case MapUpdate:
				// Sends two addresses on the OTA server, one for the map file and one for the
				// content list, the maps folder on external storage, and the file name of any
				// interrupted download.
				bundle.putInt("SETTINGS", 57);
				final String mapsUpdateURL =
						ORVMapsUpdateActivity.getOtaServerAddress(this)
								+ "/1/0908/Maps/3_10/new_maps.mdc";
				final String mapsUpdateURLForContentList =
						ORVMapsUpdateActivity.getOtaServerAddress(this)
								+ "/?prefix=1/0908/Maps/3_10";
				final String mapsPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				bundle.putString("CURRENT_DOWNLOAD_FILE_NAME", sp.getString("CURRENT_DOWNLOAD_FILE_NAME", null));
				bundle.putString("MAPS_UPDATE_URL", mapsUpdateURL);
				bundle.putString("MAPS_UPDATE_URL_FOR_CONTENT_LIST", mapsUpdateURLForContentList);
				bundle.putString("MAPS_PATH", mapsPath + "/maps");
				break;
			case Networks:
				// A scan-results receiver is registered once; getNetworks handles its first
				// delivery.
				final IntentFilter wIntentFilter = new IntentFilter();
				wIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

				if (null == mReceiver) {
					mReceiver = new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							getNetworks(wm.getScanResults());
						}
					};
					registerReceiver(mReceiver, wIntentFilter);
				}
				bundle.putInt("SETTINGS", 51);
				break;
			case NetworkConnection:
				// The progress text is formatted with the camera SSID.
				getBarManager().showNotificationDialog(getGoProConnectingWarnigBySSID(mess), 0);
				bundle.putParcelable("NETWORK_CONNECTION", mGoProNetwork);
				bundle.putInt("SETTINGS", 52);
				getCurrentNetworkIPAddress(true);
				break;
			case CheckingNetworkConnectionForPreview:
			case CheckingNetworkConnectionForGallery:
				getBarManager().showNotificationDialog(getGoProConnectingWarnigBySSID(mess), 0);
				// Connects to the saved camera directly through the connector and returns without
				// a worker; if already connected, the camera screen opens right away.
				final String network = getStringSetting("NETWORK_CONNECTION");
				getCurrentNetworkIPAddress(mCurrentNetwork == null);
				wc.setOnConnectionStateChangedListener(this);
				if (!GoProUtils.isConnectedToGoPro(this)) {
					boolean isConnectionInProcess = wc.connectBySSIDNoCallback(this, network);
					if (!isConnectionInProcess) {
						//error handler
						createErrorDialogBar(R.string.ID_CAMERA_CONNECTING_WARNING, 7);
					}
				} else {
					tryOpenGoProFlowActivity();
				}
				return;
			default:
				break;
		}

		// For a new fragment, execute runs right after the add is committed, and only for modes
		// that send or fetch profile data or a picture; for a new account the add is then carried
		// out at once, so its task finds the fragment attached (its store instance set).
		if (null == headlessFragment) {
			try {
				headlessFragment = new SettingsHeadLessFragment();
				headlessFragment.setArguments(bundle);
				frManager.beginTransaction().add(headlessFragment, "SETTINGS").commit();
			} catch (Exception ex) {
			}
			if (mode == ORVProfileFragment.ProfileMode.UpdateVP ||
					mode == ORVProfileFragment.ProfileMode.RetriveBitmap ||
					mode == ORVProfileFragment.ProfileMode.AddVP ||
					mode == ORVProfileFragment.ProfileMode.CreateAccount) {
				((SettingsHeadLessFragment) headlessFragment).execute(mUserPicture);
				if (mode == ORVProfileFragment.ProfileMode.CreateAccount) {
					frManager.executePendingTransactions();
				}
			}
		} else {
			// With a worker already present, network modes rerun its network work, MapUpdate its
			// download service, and every other mode its general task.
			if (
					mode == ORVProfileFragment.ProfileMode.Networks
							|| mode == ORVProfileFragment.ProfileMode.NetworkConnection
							|| mode == ORVProfileFragment.ProfileMode.CheckingNetworkConnectionForPreview
							|| mode == ORVProfileFragment.ProfileMode.CheckingNetworkConnectionForGallery
					) {
				((SettingsHeadLessFragment) headlessFragment).executeNetworks();

			} else {
				if (mode == ORVProfileFragment.ProfileMode.MapUpdate) {
					((SettingsHeadLessFragment) headlessFragment).executeDownloadService();
				} else {
					((SettingsHeadLessFragment) headlessFragment).execute(mUserPicture);
				}
			}
		}
	}

	/**
	 * Reacts to a task number from the worker. A non-null errMessage is stored in mError. Most
	 * numbers only show a progress, OK or failure dialog; the success numbers also rebuild
	 * screens, change login state or finish the activity.
	 */
	@Override
	public void doActiveKeyActions(int activeKey, String errMessage) {
		if (errMessage != null) {
			mError = errMessage;
		}
		switch (activeKey) {
			// -1 hides the dialog.
			case -1:
				setDialogBarVisibility(false);
				break;
			case 4:
			case 18:
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_RETRIVE_PROFILE, 0);
				break;
			case 6:
			case 10:
			case 11:
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_UPDATE_PROFILE, 0);
				break;
			case 7:
				selectView(true);
				getBarManager().showNotificationDialog(R.string.ID_USER_DATA_SYNCHRONIZATION, 0);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(true);
				}
				break;
			// Register and sign-out pause the auto-sync check; the license success and failure
			// results resume it.
			case 8:
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_REGISTER, 0);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(true);
				}
				break;
			case 12:
				getBarManager().showOkDialog(R.string.ID_UPDATE_PROFILE_FAILED, 0);
				break;
			case 13:
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_REGISTER, 0);
				break;
			// 14 and 119 are license-server successes: the screen-on flags are cleared, auto-sync
			// resumes with its no-sync state reset, and the OK of this dialog leads to the restart
			// dialog.
			case 14:
				ORVSyncHelper.setTurnScreenOnFlags(this, false);
				getBarManager().showOkDialog(R.string.ID_REGISTRATION_ON_LICENSES_SERVER_SUCCESS, 0);
				showWidget(isLoggedIn, mVehiclesId);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(false);
					mSyncServiceBinder.processNoSynchReset();
				}
				break;
			case 15:
				ORVSyncHelper.setTurnScreenOnFlags(this, false);
				getBarManager().showOkDialog(R.string.ID_USER_DATA_SYNCHRONIZING_FAILED, 0);
				showWidget(isLoggedIn, mVehiclesId);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(false);
				}
				break;
			case 16: {
				// the message is either a string resource id or the message text itself
				String mes1 = errMessage;
				int id = -1;
				boolean parsed = true;
				try {
					id = Integer.parseInt(errMessage);
				} catch (NumberFormatException e) {
					parsed = false;
				}
				if (parsed) {
					try {
						switch (id) {
							case R.string.ID_CAMERA_CONNECTING_WARNING:
								mes1 = getGoProConnectingWarnigBySSID(id);
								break;
							default:
								mes1 = getString(id);
								break;
						}
					} catch (Exception e) {
						parsed = false;
					}
				}
				if (!parsed) {
					mes1 = errMessage;
					if (getString(R.string.ID_CAMERA_CONNECTING_WARNING).equals(mes1)) {
						mes1 = getGoProConnectingWarnigBySSID(R.string.ID_CAMERA_CONNECTING_WARNING);
					}
				}
				selectView(true); // highlights the VIEW from which the connection was initiated
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(false);
				}
				getBarManager().showOkDialog(mes1, SYNCHRONIZATION_FAILED, 0);
				break;
			}
			// 17 is a successful sign-in: the sign-in fragment, its bars and its screen are
			// removed, then the profile screen (4) is built with Vehicles, the list switches to
			// logged-on rows and social network cookies are cleared. The back caption is dropped
			// when the sign-in screen was the only one.
			case 17: {
				isLoggedIn = true;
				mButtonCap = (mBars.size() == 1 && mBars.get(mBars.size() - 1) == 9) ? null : getString(R.string.ID_SETTINGS);
				FragmentManager frm = getFragmentManager();
				Fragment frag = getFragmentManager().findFragmentByTag("USER_ACCOUNT");
				if (frag != null) {
					frm.beginTransaction().remove(frag).commit();
					getBarManager().popTopBar();
					getBarManager().popBottomBar();
					frm.popBackStack();
					if (mBars.size() >= 1) {
						mBars.remove(mBars.size() - 1);
					}
					mRegisterId = -1;
					mConnectId = -1;
				}
				getBarManager().addStandardBottomBar();
				mTitle = getString(R.string.ID_ACCOUNT_PROFILE);
				mVehiclesId = getBarManager().getBottomBar().addAction(getString(R.string.ID_VEHICLES), R.drawable.vehicles_icon_selector, ControlBar.Alignment.CENTRE, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 9, this));
				mIsActiveVPitem = false;
				showWidget(isLoggedIn, mVehiclesId);
				enableWidget(isLoggedIn, mVehiclesId);
				addProfileFragment(mBars.size() != 0, isLoggedIn, "ACCOUNT_PROFILE");
				mBars.add(4);
				showBodyWidget(true, R.id.btnSignOut);
				mShowLeftArrow = true;
				addTopBar();
				UIUtils.updateMapView(getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D), this);
				mResId = getSettingsResID(true);
				updateFragment(mResId, "SETTINGS_MAIN_LIST", true,
						true,
						false);
				updateProfileFragment(true, false, "ACCOUNT_PROFILE");
				clearSocialNetworksCookies();
				break;
			}
			// 21 is a finished logout: store registration and authentication are cleared and rows
			// emptied, and the OK leads to doActionsAfterLogout.
			case 21:
				isLoggedIn = false;
				mStoreInstance.clearRegistration();
				mStoreInstance.forcedClearAuthenticationData();
				refreshProfile();
				showBodyWidget(false, R.id.btnSignOut);
				updateProfileFragment(true, true, "ACCOUNT_PROFILE");
				getBarManager().showOkDialog(R.string.ID_SETTINGS_DIALOG_LOGOUT_OK, 0);
				break;
			// 22 is a failed sign-out: screen 7 is popped and auto-sync resumes.
			case 22:
				ORVSyncHelper.setTurnScreenOnFlags(this, false);
				if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 7) {
					mBars.remove(mBars.size() - 1);
				}
				getBarManager().showOkDialog(R.string.ID_WARNING_SIGN_OUT_FAILED, 0);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(false);
				}
				break;
			case 23:
				ORVSyncHelper.setTurnScreenOnFlags(this, false);
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_SIGN_OUT, 0);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(false);
				}
				break;
			case 24:
				getBarManager().showNotificationDialog(R.string.ID_WARNING_DELETE_ACCOUNT_STARTED, 0);
				break;
			case 25:
				setDialogBarVisibility(false);
				clearSocialNetworksCookies();
				setResult(13); // instructs caller activity to refresh App immediately
				finish();
				break;
			case 26:
				getBarManager().showOkDialog(R.string.ID_WARNING_DELETE_ACCOUNT_FAILED, 0);
				break;
			case 27:
				getBarManager().showNotificationDialog(R.string.ID_WARNING_CHANGE_PASSWORD, 0);
				break;
			// 28 is a changed password: the new one goes into the Password row before editPassword
			// is cleared.
			case 28:
				setDialogBarVisibility(false);
				if (editPassword != null) {
					getProfileItemData(ORVProfileFragment.ProfileItem.Password).setValue(editPassword);
				}
				editPassword = null; // wipes out the password
				getBarManager().showOkDialog(R.string.ID_WARNING_CHANGE_PASSWORD_OK, 0);
				break;
			case 29:
				editPassword = null; // wipes out the password
				getBarManager().showOkDialog(R.string.ID_WARNING_CHANGE_PASSWORD_FAILED, 0);
				break;
			case 30:
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_AUOTORIZATION, 0);
				break;
			// 31 is a successful password check. With resets (1) on top it starts account
			// deletion; with the profile (4) on top it asks for the new password. A
			// DashboardUpdate broadcast with SignIn true follows.
			case 31: {
				editPassword = null; // clears the password
				setDialogBarVisibility(false);
				switch (mBars.get(mBars.size() - 1)) {
					case 1:
						updateProfile(ORVProfileFragment.ProfileMode.DeleteAccount, R.string.ID_WARNING_DELETE_ACCOUNT_STARTED);
						break;
					case 4:
						startEditNameActivity(OdUtils.REQUEST_CODE_CHANGE_PASSWORD, getString(R.string.ID_PROFILE_CHANGE_PASSWORD), null, getString(R.string.ID_PROFILE_HINT_NEW_PASSWORD), null, true, false, false, new PasswordVerifierImplementation());
						break;
					default:
						break;
				}
				Intent intentBroadCast = new Intent();
				intentBroadCast.setAction("DashboardUpdate");
				intentBroadCast.putExtra("SignIn", true);
				sendBroadcast(intentBroadCast);
				break;
			}
			case 32:
				getBarManager().showOkDialog(R.string.ID_WARNING_AUTORIZATION_FAILED, 0);
				break;
			case 33:
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_CREATION, 0);
				break;
			// 34 is a created account: the sign-up fragment and screen are removed, and the
			// sign-in fragment too unless the history started at sign-in (9). The profile screen
			// is then shown with Vehicles and any picture, and screen 4 is pushed unless the
			// history started at sign-up (33).
			case 34: {
				setDialogBarVisibility(false);
				getFragmentManager();
				FragmentManager frm = getFragmentManager();
				Fragment frag = frm.findFragmentByTag("CREATE_ACCOUNT");
				if (frag != null) {
					frm.beginTransaction().remove(frag).commit();
					getBarManager().popTopBar();
					getBarManager().popBottomBar();
					frm.popBackStack();
					if (mBars.size() > 1) {
						mBars.remove(mBars.size() - 1);
					}
					frag = getFragmentManager().findFragmentByTag("USER_ACCOUNT");
					if (frag != null && mBars.size() > 0 && mBars.get(0) != 9) {
						frm.beginTransaction().remove(frag).commit();
						getBarManager().popTopBar();
						getBarManager().popBottomBar();
						frm.popBackStack();
						if (mBars.size() > 1) {
							mBars.remove(mBars.size() - 1);
						}
						mRegisterId = -1;
						mConnectId = -1;
					}
				}
				if (mBars.size() > 0 && mBars.get(0) != 9) {
					addProfileFragment(true, true, "ACCOUNT_PROFILE");
					if (mUserPicture != null) {
						updateUserBitmap(mUserPicture, false);
					}
					showBodyWidget(true, R.id.btnSignOut);
					String strCaption = (mBars.get(0) == 33) ? null : getString(R.string.ID_SETTINGS);
					addTopBar(getString(R.string.ID_ACCOUNT_PROFILE), strCaption, true);
					getBarManager().addStandardBottomBar();

					mVehiclesId = getBarManager().getBottomBar().addAction(getString(R.string.ID_VEHICLES), R.drawable.vehicles_icon_selector, ControlBar.Alignment.CENTRE, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 9, this));
					mIsActiveVPitem = false;

					showWidget(true, mVehiclesId);

					if (mBars.get(0) != 33) {
						mBars.add(4);
					}
				}
				editPassword = null; // wipes out the password
				break;
			}
			case 35:
				showBodyWidget(false, R.id.btnSignOut);
				getBarManager().showOkDialog(R.string.ID_WARNING_ACCOUNT_CREATION_FAILED, 0);
				break;
			case 36:
				getBarManager().showNotificationDialog(R.string.ID_USER_DATA_SYNCHRONIZATION, 0);
				selectView(true);
				break;
			case 37:
				selectView(true);
				getBarManager().showOkDialog(R.string.ID_COMFIRMATION_FORGOT_PASSWORD, 0);
				break;
			case 38:
				selectView(true);
				getBarManager().showOkDialog(R.string.ID_WARNING_PASSWORD_RESET_FAILED, 0);
				break;
			// 39: the account is treated as logged in, the list uses logged-on rows, and auto-sync
			// is paused while data synchronizes.
			case 39:
				isLoggedIn = true;
				ORVSyncHelper.setTurnScreenOnFlags(this, true);
				mResId = getSettingsResID(true);
				updateFragment(mResId, "SETTINGS_MAIN_LIST", true,
						false,
						false);
				getBarManager().showNotificationDialog(R.string.ID_USER_DATA_SYNCHRONIZATION, 0);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(true);
				}
				break;
			case 41:
			case 43:
				getBarManager().showNotificationDialog(R.string.ID_RESETS_EXECUTE, 0);
				break;
			// 44, a finished reset, closes the dialog and the reset.
			case 44:
				setDialogBarVisibility(false);
				mActiveKey = -1;
				cancelFromDiscard();
				break;
			case 45:
				getBarManager().showOkDialog(R.string.ID_WARNING_RESET_FAILED, 0);
				break;
			case 48:
				clearSocialNetworksCookies();
				break;
			case 51:
				updateProfile(ORVProfileFragment.ProfileMode.Networks, R.string.ID_SEARCHING);
				break;
			// 54 connects to the chosen camera network; a failed start shows the connecting
			// warning.
			case 54: {
				updateSettingsHeadlessFragmentToActiveKey();
				wc.setOnConnectionStateChangedListener(this);
				boolean connected = wc.connectBySSIDNoCallback(this, mGoProNetwork.getValue());
				if (!connected) {
					createErrorDialogBar(R.string.ID_CAMERA_CONNECTING_WARNING, 7);
				}
				break;
			}
			case 55:
				createErrorDialogBar(R.string.ID_CAMERA_INVALID_CREDITIONALS, 23);
				break;
			case 56:
				getBarManager().showNotificationDialog(R.string.ID_CAMERA_CONNECTING, 0);
				break;
			case 57:
				getBarManager().showNotificationDialog(R.string.ID_CHECKING_FOR_UPDATE, 0);
				break;
			case 73:
				getBarManager().showNotificationDialog(R.string.ID_WARNING_GETTING_NAV_APP_LIST, 0);
				break;
			case 80:
			case 81:
			case 82:
			case 90:
			case 91:
			case 92:
			case 100:
			case 101:
			case 110:
			case 111:
			case 112:
				ORVSyncHelper.setTurnScreenOnFlags(this, true);
				break;
			case 116:
				getBarManager().showYesNoDialog(R.string.ID_SYNC_RESTART_REQUIRED, 0);
				break;
			// 117 redraws the loading dialog with the stored progress: 250 of 1000 gives "25"
			// followed by "%.". Without both values the percentage is 0.
			case 117: {
				FragmentManager frManager = getFragmentManager();
				Fragment headlessFragment = frManager.findFragmentByTag("SETTINGS");
				long download_value = 0;
				long total_value = 0;
				boolean isVector = false;
				if (null != headlessFragment) {
					Bundle args = headlessFragment.getArguments();
					download_value = args.getLong("DOWNLOAD_VALUE");
					total_value = args.getLong("TOTAL_VALUE");
					isVector = args.getBoolean("MAP_LAYER", false);
				}
				setDialogBarVisibility(false);
				showCoullisse();
				final int id = isVector ? R.string.ID_SETTINGS_LOADING_VECTOR_MAPS : R.string.ID_SETTINGS_LOADING_RASTER_MAPS;
				getBarManager().showCancelDialog(id, 0);
				String message = getString(id);
				if (0 < download_value && 0 < total_value) {
					// progress in percent
					message = String.format(message, String.valueOf((int) (1.0 * download_value / total_value * 100.0))) + "%.";
				} else {
					message = String.format(message, String.valueOf(0) + "%.");//move "%" out of Locale formatting convention
				}
				getBarManager().getDialogBar().setTitle(message);
				break;
			}
			case 118:
				showCoullisse();
				getBarManager().showOkDialog(R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNC_SUCCESS, 0);
				break;
			case 119:
				ORVSyncHelper.setTurnScreenOnFlags(this, false);
				getBarManager().showOkDialog(R.string.ID_ACCOUNT_CREATION_ON_LICENSES_SERVER_SUCCESS, 0);
				showWidget(isLoggedIn, mVehiclesId);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(false);
					mSyncServiceBinder.processNoSynchReset();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Finishes logging out after the OK: pops sign-out and one screen, clears social cookies,
	 * resumes auto-sync, resets the map view, switches the list to logged-off rows, clears the
	 * local user name and preferences, and re-initialises the store; a failed store start opens
	 * ErrorNotificationActivity.
	 */
	protected void doActionsAfterLogout() {
		setDialogBarVisibility(false);
		selectView(false);
		mSelectedViewId = -1;
		if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 7) {
			mBars.remove(mBars.size() - 1);
		}
		onBackPressed();
		mVehiclesId = -1;
		clearSocialNetworksCookies();
		if (mSyncServiceBinder != null) {
			mSyncServiceBinder.setPauseCheckForAutoSync(false);
		}
		UIUtils.updateMapView(getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D), this);
		mResId = getSettingsResID(false);
		updateFragment(mResId, "SETTINGS_MAIN_LIST", true,
				true,
				true);
		ORVLiveDBManager.clearUserNameLocally(this);
		OdUtils.clearSharedPreferences(this, PreferenceManager.getDefaultSharedPreferences(this));

		mStoreInstance.initialise(new BaseStoreInstance.InitialiseHandler() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					//successful initialisation
					Logger.d(TAG, "StoreInstance was initialization successful.");
				} else {
					//unsuccessful initialisation
					Intent intent = new Intent(ORVTextItemsGroupListActivity.this, ErrorNotificationActivity.class);
					intent.putExtra("RouteCalcNotificationActivity.title", R.string.ID_STARTUP_UNDEFINED_TITLE);
					Logger.d(TAG, "StoreInstance initialization failure");
					ORVTextItemsGroupListActivity.this.startActivity(intent);
				}
			}
		});
	}

	@Override
	public void setActiveKey(int value) {
		mActiveKey = value;
	}

    /**
     * Adds the seven account rows only when the list is empty, so restored rows are kept. The
     * Photo row starts with the Edit text as its value.
     */
    protected void initProfile() {
        if(mProfile.size() == 0) {
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.Email.ordinal(), getString(R.string.ID_PROFILE_EMAIL), null, true));
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.Password.ordinal(), getString(R.string.ID_PASSWORD), null, true));
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.UserName.ordinal(), getString(R.string.ID_PROFILE_NAME), null, true));
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.RealName.ordinal(), getString(R.string.ID_PROFILE_REAL_NAME), null, true));
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.City.ordinal(), getString(R.string.ID_PROFILE_CITY), null, true));
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.State.ordinal(), getString(R.string.ID_STATE), null, true));
            mProfile.add(new ORVProfileFragment.ProfileItemData(ORVProfileFragment.ProfileItem.Photo.ordinal(), getString(R.string.ID_EDIT), getString(R.string.ID_EDIT), true));
        }
    }

    /**
     * Empties every existing row except Photo, which goes back to the Edit text, and forgets the
     * picture and mode.
     */
    protected void refreshProfile() {
        for(ORVProfileFragment.ProfileItem tmp : ORVProfileFragment.ProfileItem.values()) {
            if(getProfileItemData(tmp) != null) {
                if(tmp == ORVProfileFragment.ProfileItem.Photo) {
                    getProfileItemData(tmp).setValue(getString(R.string.ID_EDIT));
                } else {
                    getProfileItemData(tmp).setValue(null);
                }
            }
        }

        mUserPicture = null;
        mMode = ORVProfileFragment.ProfileMode.Read;
    }

    /**
     * Sets every row to enable, then forces Password on and allows Email only on the sign-up
     * screen (33).
     */
    protected void enableProfileItems(boolean enable) {
        for(ORVProfileFragment.ProfileItem tmp : ORVProfileFragment.ProfileItem.values()) {
            if(getProfileItemData(tmp) != null) {
                getProfileItemData(tmp).setEnabled(enable);
                if(tmp == ORVProfileFragment.ProfileItem.Password) {
                    getProfileItemData(tmp).setEnabled(true);
                }
                if(tmp == ORVProfileFragment.ProfileItem.Email) {
                    if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 33) {
                        getProfileItemData(tmp).setEnabled(true);
                    } else {
                        getProfileItemData(tmp).setEnabled(false);
                    }
               }
            }
        }
    }
    /**
     * Saves vehicle edits and finishes with RESULT_OK. The active-vehicle preference follows the
     * checkbox: cleared when this vehicle was active and no longer is, set when it became active.
     * Missing values become empty strings, and a year that is not a number, such as "" or "19a5",
     * is sent as 9999.
     */
    @Override
    public void publishVP() {
        if(getActiveVPitemSetting().equals(mVP_itemId)) {
            if(!mIsActiveVPitem) {
                setActiveVPitemSetting("");
            }
        } else {
            if(mIsActiveVPitem) {
                setActiveVPitemSetting(mVP_itemId);
            }
        }

        String nickname = getProfileItemData(ORVProfileFragment.ProfileItem.NickName).getValue() == null ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.NickName).getValue();
        String make = getProfileItemData(ORVProfileFragment.ProfileItem.Make).getValue() == null ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.Make).getValue();
        String model = getProfileItemData(ORVProfileFragment.ProfileItem.Model).getValue() == null ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.Model).getValue();
        String year = getProfileItemData(ORVProfileFragment.ProfileItem.Year).getValue() == null ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.Year).getValue();
        String path =getProfileItemData(ORVProfileFragment.ProfileItem.Photo).getValue() == null ? "" : getProfileItemData(ORVProfileFragment.ProfileItem.Photo).getValue();

        int year_int = 9999;
        try {
            year_int = Integer.parseInt(year);
        } catch (NumberFormatException e) {
            // not a number: keep the default year
        }

        Intent data = new Intent();
        data.putExtra("VP_ID", mVP_itemId);
        data.putExtra("NICKNAME", nickname);
        data.putExtra("MAKE", make);
        data.putExtra("MODEL", model);
        data.putExtra("YEAR", year_int);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Opens this activity for a vehicle: REQUEST_CODE_VEHICLE_PROFILE_EDIT with an id,
     * REQUEST_CODE_VEHICLE_PROFILE_ADD with an empty one. No list resource is passed, so the
     * activity starts on screen 6 with rows from these extras.
     */
    public static void openVehicleDetails(Activity activity, String vp_id, String nickname, String model, String make, String bitmapPath, int year, float dirtMiles) {
        try {
            Intent intent = new Intent(activity, ORVTextItemsGroupListActivity.class);
            intent.putExtra("VP_ID", vp_id);
            intent.putExtra("NICKNAME", nickname);
            intent.putExtra("MODEL", model);
            intent.putExtra("MAKE", make);
            intent.putExtra("YEAR", year);
            intent.putExtra("DIRT_MILES", dirtMiles);
            intent.putExtra("BITMAP_PATH", bitmapPath);

            // existing vehicle -> details request, empty id -> add request
            int code;
            // The request code tells the caller which flow ran: REQUEST_CODE_VEHICLE_PROFILE_EDIT when an id is given, REQUEST_CODE_VEHICLE_PROFILE_ADD
            // when it is empty. A null vp_id throws here before anything starts.
            if(!vp_id.isEmpty()) {
                code = OdUtils.REQUEST_CODE_VEHICLE_PROFILE_EDIT;
            } else {
                code = OdUtils.REQUEST_CODE_VEHICLE_PROFILE_ADD;
            }

            FlowHandler.startActivityForResultOnClick(activity, intent, code);
        } catch (Throwable e) {
            throw e;
        }
    }

  	/**
	 * This is the main control workhorse of this class. This configurer is
	 * used by all the groups of list activities and builds the appropriate
	 * fragments and bottom bars.
	 */
	protected void configureActivity() {


        // The first switch builds the right-pane fragment for the screen on top only; the loop
        // below then rebuilds the bars for every screen in the history in order, so each back
        // press can pop one top and bottom bar.
        boolean bRetriveBitmap = false;
        boolean isConnnection = checkInternetConnection();
        if (mBars.size() != 0) {
            // these bars are typically singular and compose the entire screen on their own.
            switch (mBars.get(mBars.size() - 1)) {

                // Screens 1, 7, 46, 47 and 129 need no new fragment here.
                case 1:
                case 7:
                case 46:
                case 47:
                case 129:
                    break;

                case 6:
                    addProfileFragment(false, isLoggedIn, "VEHICLE_PROFILE_ITEM");
                    // A vehicle with a stored picture path gets the picture task after the bars
                    // are built; one without shows the empty vehicle background.
                    if (getProfileItemData(ORVProfileFragment.ProfileItem.Photo).getValue() != null
                            && !getProfileItemData(ORVProfileFragment.ProfileItem.Photo).getValue().equals("")) {
                        bRetriveBitmap = true;
                        // This key can still be replaced by KEY_ERROR further down if mError is set. The
                        // bitmap request itself is deferred until after the bar loop.
                        mActiveKey = KEY_RETRIVE_BITMAP;
                    } else {
                        updateUserBitmap(null, true);
                        ImageView iv = (ImageView) findViewById(R.id.ivProfile);
                        iv.setBackgroundResource(R.drawable.bg_vehicle_selector);
                    }
                    break;

                case 8:
                    // ACCOUNT ITEM
                    if (isConnnection) {
                        // The account profile is shown only with a connection, and read from the
                        // server when logged in.
                        addProfileFragment(false, isLoggedIn, "ACCOUNT_PROFILE");
                        if (isLoggedIn) {
                            updateProfile(ORVProfileFragment.ProfileMode.Read, R.string.ID_USER_ACCOUNT_RETRIVE_PROFILE);
                        }
                    }
                    break;

                case 9:
                    addUserAccountFragment(false, "USER_ACCOUNT");
                    break;

                // Sign-up as the only screen gets a fresh sign-up fragment.
                case 33:
                    // ACCOUNT ITEM
                    if (mBars.size() == 1) {
                        addProfileFragment(false, true, "CREATE_ACCOUNT");
                    }
                    break;

                case 5:
                    // SOCIAL_NETWORKS
                    Class<SocialNetworksFragment> activityClass = SocialNetworksFragment.class;
                    addRightFragment(activityClass, false, "SOCIAL_NETWORKS", new Bundle());
                    break;

                case 2:
                    addFragment(false, 0, true, "SETTINGS_ACHIEVEMENTS", null, 2);
                    break;

                case 3:
                    addIconsFragment(false);
                    break;

                case 4:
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

                // Any other screen, such as the main list (0), gets the main list with the
                // software and map update rows unselectable when nothing new exists.
                default:
                    UpdateInfoSaver uis = new UpdateInfoSaver(this);
                    boolean isNewUpdate = false;
                    ArrayList<Integer> arr = new ArrayList<Integer>();
                    if(uis != null){
                        isNewUpdate = uis.isUpdate();
                    }
                    // hide the update items when there is nothing new
                    if(!isNewUpdate){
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
                // Account screen: logged in it shows Vehicles and sign-out, with no back caption
                // when it is the only screen; logged out it shows Connect, enabled by
                // checkForRegisterEnable, and New account.
                case 4:
                    getBarManager().addStandardBottomBar();
                    boolean bShowConnect;
                    if (isLoggedIn) {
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
                        bShowConnect = checkForRegisterEnable();
                        enableWidget(bShowConnect, mConnectId);
                    }
                    break;
                // Vehicle screen: an empty id means a new vehicle with Save (enabled once a
                // nickname exists), Cancel and a disabled back action. An existing id reads the
                // active state from preferences, but only on the first creation; a restored screen
                // keeps its saved flag.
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
                        enableWidget(!isVP_empty(), mSaveVP_Id);
                        getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), ControlBar.Alignment.LEFT,
                                new BaseUserInteractionManager.ORVActivityOnClickListner(0, 12, this));
                        if(misFirst){
                            mIsActiveVPitem = false;
                        }
                        getBarManager().getTopBar().enableAction(btnId, false);
                        setActiveVPitemVisibility(false);
                    } else {
                        mMode = ORVProfileFragment.ProfileMode.UpdateVP;
                        getBarManager().getTopBar().setTitle(getString(R.string.ID_INFO));
                        if(misFirst){
                            mIsActiveVPitem = getActiveVPitemSetting().equals(mVP_itemId);
                        }
                    }
                    setActiveVPitemVisibility(mIsActiveVPitem);
                    break;
                case 8:
                    mTitle = getString(R.string.ID_SETTINGS_SIGN_IN);
                    mButtonCap = getString(R.string.ID_DASHBOARD);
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

                // Sign-up screen: as the only screen the back action uses mButtonCap, else a
                // disabled Settings action. Register is enabled once the email and password rows
                // have values.
                case 33:
                    getBarManager().addStandardTopBar(false);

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
                // Social network status screens show Done (18) when connected and Connect (17)
                // otherwise.
                case 47:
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
                // Camera screen 49 gets Disconnect (22) only for the preview list of a saved
                // camera.
                case 49:
                    addTopBar();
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
                    getBarManager().getTopBar().addAction(getString(R.string.ID_SETTINGS), R.drawable.adp_global_back_button,
                            ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(R.string.ID_CONNECT_YOUR_CAMERA, 21, this));
                    getBarManager().getTopBar().setTitle(getString(R.string.ID_CONNECT_YOUR_CAMERA));

                    // add a standard bottom bar
                    getBarManager().addStandardBottomBar();
                    getBarManager().getBottomBar()
                            .addAction(getString(R.string.ID_NEXT), ControlBar.Alignment.RIGHT,
                                    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 19, this));
                    break;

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

        // The picture task starts only after every bar exists.
        if (bRetriveBitmap) {
            updateProfile(ORVProfileFragment.ProfileMode.RetriveBitmap, R.string.ID_USER_ACCOUNT_RETRIVE_PROFILE);
        }
        if (mError != null) {
            // An error overrides any key chosen while building the screen. For example, the KEY_RETRIVE_BITMAP set
            // for a vehicle profile with a photo becomes KEY_ERROR whenever mError is non-null.
            mActiveKey = KEY_ERROR;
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

	/**
	 * Builds the vehicle rows once, from the extras when editing and empty when adding. Year and
	 * dirt miles use -1 as absent; the dirt miles row is added only when that value is present,
	 * and shows 0 for a new vehicle.
	 */
	protected void initVPprofile(Bundle arguments) {

		String tempVP_itemId = null;

		if (mProfile.size() == 0) {
			for (ProfileItem tmp : ProfileItem.values()) {
				switch (tmp) {
				case Photo:
					if (!"".equals(mVP_itemId))
						tempVP_itemId = arguments.getString("BITMAP_PATH");
					else
						tempVP_itemId = null;
					mProfile.add(new ProfileItemData(
							ProfileItem.Photo.ordinal(), getString(
									R.string.ID_EDIT), tempVP_itemId, true));
					break;
				case NickName:
					if (!"".equals(mVP_itemId))
						tempVP_itemId = arguments.getString("NICKNAME");
					else
						tempVP_itemId = null;
					mProfile.add(new ProfileItemData(
							ProfileItem.NickName.ordinal(),
							getString(R.string.ID_VP_NICKNAME), tempVP_itemId,
							true));
					break;
				case Year:
					Integer year = arguments.getInt("YEAR", -1);
					if (year >= 0) {
						if (!"".equals(mVP_itemId))
							tempVP_itemId = year.toString();
						else
							tempVP_itemId = null;
						mProfile.add(new ProfileItemData(
								ProfileItem.Year.ordinal(),
								getString(R.string.ID_VP_YEAR), tempVP_itemId,
								true));
					} else
						mProfile.add(new ProfileItemData(
								ProfileItem.Year.ordinal(),
								getString(R.string.ID_VP_YEAR), null, true));
					break;
				case Make:
					if (!"".equals(mVP_itemId))
						tempVP_itemId = arguments.getString("MAKE");
					else
						tempVP_itemId = null;
					mProfile.add(new ProfileItemData(
							ProfileItem.Make.ordinal(),
							getString(R.string.ID_VP_MAKE), tempVP_itemId,
							true));
					break;
				case Model:
					if (!"".equals(mVP_itemId))
						tempVP_itemId = arguments.getString("MODEL");
					else
						tempVP_itemId = null;
					mProfile.add(new ProfileItemData(
							ProfileItem.Model.ordinal(),
							getString(R.string.ID_VP_MODEL), tempVP_itemId,
							true));
					break;
				case DirtMiles:
					// getDirtyMilesStrings gives the number text at index 0 and the unit label at
					// index 1, which becomes the row label.
					float dirtmiles = arguments.getFloat("DIRT_MILES", -1);
					if (dirtmiles >= 0) {
						if ("".equals(mVP_itemId))
							dirtmiles = 0.0f;
						String[] dirtmilesUnit = UIUtils.getDirtyMilesStrings(
								dirtmiles, this);
						mProfile.add(new ProfileItemData(
								ProfileItem.DirtMiles.ordinal(),
								dirtmilesUnit[1], dirtmilesUnit[0], true));
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * A vehicle counts as empty until its nickname has text; the Save button follows this.
	 */
	private boolean isVP_empty() {
		boolean res = true;
		ProfileItemData item = getProfileItemData(ProfileItem.NickName);
		if (item != null) {
			if (item.getValue() != null && !item.getValue().isEmpty())
				res = false;
		}
		return res;
	}

	@Override
	public void setProfileItem(ProfileItem mProfileItem) {
		this.mProfileItem = mProfileItem;
	}

	@Override
	public void setUserPicture(Bitmap mUserPicture) {
		this.mUserPicture = mUserPicture;
	}

	@Override
	public void setVPitemId(String mVP_itemId) {
		this.mVP_itemId = mVP_itemId;
	}

	/**
	 * Called as the sign-in fields change. On screens 4 and 9 the text goes into the Email and
	 * Password rows. Connect is enabled when both are non-empty, then disabled again on an error:
	 * a non-empty login must be a valid email and a non-empty password must pass
	 * hasPasswordValidFormat. With no error the failure state is cleared.
	 */
	@Override
	public void onLogOn(String login, String password) {
		setDialogBarVisibility(false);
		String trimLogin = UIUtils.trimEnd(login);

		if (mBars.size() > 0) {
			if (mBars.get(mBars.size() - 1) == 4
					|| mBars.get(mBars.size() - 1) == 9) {
				getProfileItemData(ProfileItem.Email).setValue(trimLogin);
				getProfileItemData(ProfileItem.Password).setValue(password);
			}
		}

		if (login == null || password == null || login.equals("")
				|| password.equals(""))
			enableWidget(false, mConnectId);
		else
			enableWidget(true, mConnectId);

		int idError = 0;
		if (login != null && !login.equals(""))
			if (trimLogin == null || !isEmailValid(trimLogin))
				idError = R.string.ID_WARNING_INCORRECT_EMAIL;
		if (idError == 0)
			if (password != null && !password.equals(""))
				idError = hasPasswordValidFormat(password);
		if (idError > 0) {
			setError(idError);
			enableWidget(false, mConnectId);
		} else
			syncUserDataFaild();
	}

	@Override
	public void setSelectedViewId(int viewId) {
		mSelectedViewId = viewId;
	}

	/**
	 * Highlights or restores the saved view: the sign-out button changes its background and the
	 * password button its text colour.
	 */
	protected void selectView(boolean bSelect) {
		switch (mSelectedViewId) {
		case R.id.btnSignOut:
			View v = findViewById(R.id.btnSignOut);
			if (v != null) {
				if (bSelect)
					v.setBackgroundResource(R.drawable.orv_magellan_selected_selector);
				else
					v.setBackgroundResource(R.drawable.round_button_selector);
			}
			break;
		case R.id.btnPass:
			Button btn = (Button) findViewById(mSelectedViewId);
			if (btn != null)
				if (bSelect)
					btn.setTextColor(getResources().getColor(R.color.theme_blue_light));
				else
					btn.setTextColor(getResources().getColor(R.color.theme_white));
			break;

		default:
			break;
		}
	}

	/**
	 * Runs a sync on the calling thread and returns its result; failures come as SyncErrException.
	 */
	@Override
	public boolean doSync() throws SyncServiceHelper.SyncErrException {
		return new SyncServiceHelper().doSyncSynchronously(this, true);
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Rebuilds the rows as product info. The date is the time of the classes.dex entry in the
	 * installed package, formatted as year.month.day; any failure leaves it null.
	 */
	protected void addProductInfo() {

		// get software version
		String version = ((MainApplication) getApplication())
				.getSoftwareVersion();

		// get software installation date
		String installDate = null;
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
			installDate = dateFormat.format(new Date(time));
			zf.close();
		} catch (Exception e) {
		}

		mProfile.clear();
		mProfile.add(new ProfileItemData(ProfileItem.Version.ordinal(),
				getString(R.string.ID_SETTINGS_VERSION), null, true)); // Version
		mProfile.add(new ProfileItemData(
				ProfileItem.SofrwareVersion.ordinal(),
				getString(R.string.ID_SETTINGS_SOFTWARE_VERSION), version, true));
		mProfile.add(new ProfileItemData(ProfileItem.SoftwareDate.ordinal(),
				getString(R.string.ID_SETTINGS_SOFTWARE_DATE), installDate, true));
		mProfile.add(new ProfileItemData(
				ProfileItem.Eula.ordinal(),
				getString(R.string.ID_SETTINGS_EULA), null, true));
		mProfile.add(new ProfileItemData(
				ProfileItem.Brand.ordinal(),
				getString(R.string.ID_SETTINGS_BRAND), null, true));

	}

	protected void addEulaFragment(boolean bAddBackStack, String tag) {
		ORVEulaFragment fragment = (ORVEulaFragment) addRightFragment(
				ORVEulaFragment.class, bAddBackStack, tag, null);
	}

	/**
	 * True only when both rows have text, the email is valid and the password format is accepted.
	 */
	protected boolean checkForRegisterEnable() {
		boolean bShowConnect = true;
		String login = getProfileItemData(ProfileItem.Email).getValue();
		String password = getProfileItemData(ProfileItem.Password).getValue();
		if (login == null || password == null || login.equals("")
				|| password.equals(""))
			bShowConnect = false;
		else {
			if (!isEmailValid(login))
				bShowConnect = false;
			else if (hasPasswordValidFormat(password) > 0)
				bShowConnect = false;
		}

		return bShowConnect;
	}

	/**
	 * Shows an OK dialog for an error and marks the task state as an error. Message type 7 gives
	 * SYNCHRONIZATION_FAILED and 23 gives CREDITIONALS_FAILED as the dialog id, so OK is routed to
	 * the matching cleanup; other types give -1. The camera warning is formatted with the SSID.
	 */
	protected void createErrorDialogBar(int idErrorMes, int mesType) {
		int messageID = -1;
		switch (mesType) {
		case 7:
			messageID = SYNCHRONIZATION_FAILED;
			break;
		case 23:
			messageID = CREDITIONALS_FAILED;
			break;
		default:
			break;
		}

		mActiveKey = KEY_ERROR;
		mError = getString(idErrorMes);
		switch (idErrorMes) {
		case R.string.ID_CAMERA_CONNECTING_WARNING:
			getBarManager().showOkDialog(
					getGoProConnectingWarnigBySSID(idErrorMes), messageID,
					0);
			break;
		default:
			getBarManager().showOkDialog(getString(idErrorMes), messageID,
					0);
			break;
		}

	}

	private void checkSoftwareUpdate() {
		if (!(getRightFragment() instanceof ORVTextItemsGroupListFragment)) {
			return;
		}
		ORVTextItemsGroupListFragment listFragment = (ORVTextItemsGroupListFragment) getRightFragment();
		
		ListView listView = listFragment.getListView();
		
		for (int i = 0; i < listView.getChildCount(); i++) {
			if (!(listView.getChildAt(i) instanceof LinearLayout)) {
				continue;
			}
			LinearLayout linearLayout = (LinearLayout) listView.getChildAt(i);
			TextView textView = null;
			ImageView imageView = null;
			for (int j = 0; j < linearLayout.getChildCount(); j++) {
				View view = linearLayout.getChildAt(j);
				if (view instanceof TextView) {
					textView = (TextView) view;
				} else if (view instanceof ImageView) {
					imageView = (ImageView) view;
				}
			}
			if (textView == null || imageView == null) {
				continue;
			}
			
			if (!textView.getText().toString().equals(getResources().getString(R.string.ID_SETTINGS_ITEM_SOFTWARE_UPDATE))) {
				continue;
			}
			
			int applicationVersion = BundleVersionChecker.getApplicationVersionCode(this);
			UpdateInfoSaver updateInfoSaver = new UpdateInfoSaver(this);
			UpdateInfoSaver.UpdateInfo updateInfo = updateInfoSaver.read();
			if (updateInfo == null || updateInfo.getVersion() <= applicationVersion) {
				textView.setTextColor(Color.GRAY);
				imageView.setAlpha(50);
				linearLayout.setFocusable(true);
			} else {
				textView.setTextColor(Color.WHITE);
				imageView.setAlpha(255);
				linearLayout.setFocusable(false);
			}
		}
	}

	/**
	 * True when the sync service reports data waiting to be sent.
	 */
	@Override
	public boolean hasNewData() {
		return mSyncServiceBinder != null && mSyncServiceBinder.isAnyObjectToSync();
	}

	/**
	 * Opens the status screen for Twitter (46) or Instagram (47). The top bar goes back to social
	 * networks; the bottom bar has Done plus Cancel (which disconnects) when connected, or Cancel
	 * plus Connect when not.
	 */
	@Override
	public void onSocialNetworksItemSelected(int id) {
		boolean isConnect = false;

		switch (id) {
		case R.string.ID_TWITTER:
			isConnect = ORVSocialTokensManager.isTwitter(this);
			mTitle = getString(R.string.ID_TWITTER);
			addSocialNetworksStatusFragment(true, 46);
			mBars.add(46);
			break;
		case R.string.ID_INSTAGRAM:
			isConnect = ORVSocialTokensManager.isInstagram(this);
			mTitle = getString(R.string.ID_INSTAGRAM);
			addSocialNetworksStatusFragment(true, 47);
			mBars.add(47);
			break;
		}

		getBarManager().addStandardTopBar(false);

		mButtonCap = getString(R.string.ID_SOCIAL_NETWORKS);
		mShowLeftArrow = true;

		int btnId = getBarManager().getTopBar().addAction(mButtonCap, R.drawable.adp_global_back_button, Alignment.LEFT, new ORVActivityOnClickListner(0, 3,this));
		getBarManager().getTopBar().enableAction(btnId, false);
		getBarManager().getTopBar().setTitle(mTitle);

		getBarManager().addStandardBottomBar();
		if (isConnect) {
			getBarManager().getBottomBar().addAction(getString(R.string.ID_DONE), 0, Alignment.RIGHT, new ORVActivityOnClickListner(0, 3, this));
			getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), 0, Alignment.LEFT, new ORVActivityOnClickListner(0, 18, this));
		} 
		else {
			getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), 0, Alignment.LEFT, new ORVActivityOnClickListner(0, 3, this));
			getBarManager().getBottomBar().addAction(getString(R.string.ID_SETTINGS_CONNECT), 0, Alignment.RIGHT, new ORVActivityOnClickListner(0, 17, this));
		}
	}
	

	/**
	 * Sets the warning for the next addDialogBar; -1 clears it and hides the dialog.
	 */
	public void addWarningById(int id, boolean toSimple) {
		if (id != -1) {
			mWarningId = id;
			mIsWarningSimple = toSimple;
		} else {
			mWarningId = -1;
			mIsWarningSimple = false;
			setDialogBarVisibility(false);
		}
	}

	protected void addSocialNetworksStatusFragment(boolean bAddBackStack,int choiceMode) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("LOGIN", true);
		bundle.putInt("CHOICE_MODE",choiceMode);
		SocialNetworksStatusFragment fragment = (SocialNetworksStatusFragment) addRightFragment(
				SocialNetworksStatusFragment.class, bAddBackStack,
				"SOCIAL_NETWORKS_STATUS", bundle);
	}

	/**
	 * Deletes both stored tokens, clears a new WebView's cache and history, and removes all
	 * cookies.
	 */
	protected void clearSocialNetworksCookies() {
		ORVSocialTokensManager.deleteTwitterToken(this);
		ORVSocialTokensManager.deleteInstagramToken(this);

		WebView mwebView = new WebView(this);
		mwebView.stopLoading();
		mwebView.clearCache(true);
		mwebView.clearHistory();

		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
	}

	protected boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Returns 0 when valid, otherwise a message id: under 6 characters gives the length message,
	 * and any character outside letters, digits and the listed symbols gives the
	 * incorrect-password message. So "abc12" fails on length and "abc 123" fails on the space.
	 */
	protected static int hasPasswordValidFormat(CharSequence pasword) {
		int res = 0;
		if (pasword == null || pasword.length() < 6)
			res = R.string.ID_PASSWORD_INCORRECT_LENGTH;
		else {
			Pattern p = Pattern.compile("[a-zA-Z0-9\\$\\!\\#\\%\\&\\'\\`\\~\\(\\)\\*\\?\\[\\]\\{\\}\\,\\<\\>\\=\\:\\;\\|\\/\\\"\\\\\\^\\_\\+\\.\\_\\%\\-\\@]{6,}");
			Matcher mat = p.matcher(pasword);
			if (!mat.matches()) {
				res = R.string.ID_WARNING_INCORRECT_PASSWORD;
			}
		}
		return res;
	}

	/**
	 * Shows an OK dialog with id 7315241, the value of SYNCHRONIZATION_FAILED, so OK runs
	 * syncUserDataFaild.
	 */
	protected void setError(int idErrorMes) {
		mActiveKey = KEY_ERROR;
		mError = getString(idErrorMes);
		updateSettingsHeadlessFragmentToActiveKey();
		getBarManager().showOkDialog(getString(idErrorMes),
				7315241, 0);
	}

	/**
	 * Keeps only access points whose BSSID starts, ignoring case, with one of the listed prefixes.
	 * Each key is the position in the full scan list, so keys can skip numbers. One match is
	 * chosen at once; otherwise the list shows as screen 53. The receiver is removed after this
	 * first delivery.
	 */
	@Override
	public void getNetworks(List<ScanResult> nl) {
		setDialogBarVisibility(false);
		mActiveKey = -1;
		updateSettingsHeadlessFragmentToActiveKey();
		mAdaptedList.clear();
		int i = 0;

		// keep only access points whose BSSID starts with one of the known camera prefixes
		for (ScanResult str : nl) {
			if (str.BSSID.toUpperCase().startsWith("D8:96:85")
					|| str.BSSID.toUpperCase().startsWith("D4:D9:19")
					|| str.BSSID.toUpperCase().startsWith("F4:DD:9E")
					|| str.BSSID.toUpperCase().startsWith("D6:D9:19"))
			mAdaptedList.add(new TexListItemData(i, str.SSID, str.BSSID, null,
					true, false));
			i++;
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mAdaptedList.size() == 1) {
			onItemSelected(0, -1);
		} else {
			getBarManager().addStandardTopBar(false);
			getBarManager().getTopBar().addAction(
					getString(R.string.ID_SETTINGS),
					R.drawable.adp_global_back_button, Alignment.LEFT,
					new ORVActivityOnClickListner(0, 21, this));
			getBarManager().getTopBar().setTitle(
					getString(R.string.ID_CONNECT_YOUR_CAMERA));
			addTextListFragment(true, 1,
					false, "ADAPTED_LIST", null, null, null,
					49);
			getBarManager().addEmtyBottomBar();
			mBars.add(53);
		}

	}

	/**
	 * A camera counts as saved only when both its SSID and password are stored.
	 */
	public boolean isCameraSavedInSettings() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String net = settings.getString("NETWORK_CONNECTION", null);
		String pass = settings.getString("NETWORK_CONNECTION_PASS", null);
		return net != null && pass != null;
	}

	/**
	 * Removes the saved SSID, password and model.
	 */
	public void resetCameraSettings() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		settings.edit().remove("NETWORK_CONNECTION").commit();
		settings.edit().remove("NETWORK_CONNECTION_PASS").commit();
		settings.edit().remove(GoProUtils.TAG_GO_PRO).commit();
		mGoProCamera = GoProUtils.GoPro.Undefined;
	}

	protected String getStringSetting(String tag) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		return settings.getString(tag, null);
	}
	protected int getIntSetting(String tag) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return settings.getInt(tag, -1);
	}
	protected boolean getBooleanSetting(String tag, boolean defaultValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return settings.getBoolean(tag, defaultValue);
	}

    /**
     * Returns the DHCP gateway address as dotted text, or null. With update set it also replaces a
     * stored camera network, or fills an empty one, with the current connection.
     */
    private String getCurrentNetworkIPAddress(boolean update ) {
        String res = null;
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp != null) {
            res = Formatter.formatIpAddress(dhcp.gateway);
        }

        if(update){
            WifiInfo wi = wifiManager.getConnectionInfo();
            if(wi != null){
                if(update){
                    if(mCurrentNetwork != null && GoProUtils.isGoPro(this,mCurrentNetwork.getInfo())){
                        mCurrentNetwork = null;
                    }
                    if(mCurrentNetwork == null){
                        WifiInfo info = WifiConnector.getCurrentConnectionInfo(this);
                        if(WifiConnector.isInfoConnected(info)){
                            mCurrentNetwork = new ORVTextListFragment.TexListItemData(0,info.getSSID(),info.getBSSID(),null,true,true);
                        }
                    }
                }
            }
        }
        return res;
    }
    /**
     *
     * Connect Callbacks
     *
     */
    @Override
    public void onConnected(WifiInfo wifiinfo) {
        // With a saved camera: if the device is not on the camera and a previous network is known,
        // that network is forgotten and the dialog closed; otherwise the camera screen opens.
        // Without one: the chosen network, password and model are saved and button 20 finishes the
        // setup.
        if(isCameraSavedInSettings()){
            if(!GoProUtils.isConnectedToGoPro(this) && mCurrentNetwork != null && mCurrentNetwork.getValue() != null){
                mCurrentNetwork = null;
                setDialogBarVisibility(false);
            }else{
                tryOpenGoProFlowActivity();
            }
        }else{
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            if(mGoProNetwork != null){
                settings.edit().putString("NETWORK_CONNECTION",mGoProNetwork.getValue()).commit();
                settings.edit().putString("NETWORK_CONNECTION_PASS", mGoProNetwork.getPassword()).commit();

                settings.edit().putInt(GoProUtils.TAG_GO_PRO,mGoProCamera.getType()).commit();
            }
            onClick(20, 0);
        }
    }

    /**
     * Opens the camera screen for the checking mode with request 29000. The gateway address is the
     * stream or browse address, and the saved SSID is the caption.
     */
    private void tryOpenGoProFlowActivity() {
        mActiveKey = -1;
        mError = null;
        setDialogBarVisibility(false);
        updateSettingsHeadlessFragmentToActiveKey();

        String ipAddress = getCurrentNetworkIPAddress(false);
        //get Caption
        String caption = getStringSetting("NETWORK_CONNECTION");
        if(caption == null || caption.isEmpty()){
            caption = getString(R.string.ID_CONNECT_YOUR_CAMERA);
        }

        if (mMode == ORVProfileFragment.ProfileMode.CheckingNetworkConnectionForPreview) {
            String pass = getStringSetting("NETWORK_CONNECTION_PASS");
            Intent intent = new Intent(this,ORVGoProPreviewActivity.class);
            intent.putExtra("STREAM_URL",ipAddress);
            intent.putExtra("LEFT_CAPTION",caption);
            intent.putExtra("STREAM_PASSWORD",pass);
            FlowHandler.startActivityForResultOnClick(this, intent, 29000);

        }
        if (mMode == ORVProfileFragment.ProfileMode.CheckingNetworkConnectionForGallery) {
            Intent intent = SelectPhotoActivity.getGoProBrowseIntent(this, caption, ipAddress);
            FlowHandler.startActivityForResultOnClick(this, intent, 29000);

        }
    }

    @Override
    public void onDisconnected(WifiInfo wifiinfo) {
    }

    /**
     * A saved camera gets the connecting warning with type 7; an unsaved one gets the invalid
     * credentials warning with type 23, so OK reopens the password prompt.
     */
    @Override
    public void onTimout() {

        int id = R.string.ID_CAMERA_CONNECTING_WARNING;
        int button = 7;
        if (!isCameraSavedInSettings()) {
            id = R.string.ID_CAMERA_INVALID_CREDITIONALS;
            button = 23;
        }

        createErrorDialogBar(id,button );
    }

    @Override
    public void onError(WifiConnector.WifiConnectorError error) {

        // Authentication errors use the invalid credentials warning with type 23; every other
        // error uses the connecting warning with type 7.
        int id = R.string.ID_CAMERA_CONNECTING_WARNING;
        int button = 7;
        if (error == WifiConnector.WifiConnectorError.ERROR_AUTHENTICATING) {
            id = R.string.ID_CAMERA_INVALID_CREDITIONALS;
            button = 23;
        } 

        createErrorDialogBar(id,button );
    }

    protected ORVTextListFragment.TexListItemData getScanResultItemByWifiInfoSSID(String id) {
        ORVTextListFragment.TexListItemData res = null;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<ScanResult> results = wifiManager.getScanResults();
        int i = 0;
        for (ScanResult result : results) {
            if (id.contains(result.SSID)) {
                res = new ORVTextListFragment.TexListItemData(i, result.SSID, result.BSSID, null, true, true);
                break;
            }
            i++;
        }
        return res;
    }

    /**
     * Formats the message with the saved SSID, or else with the chosen network's SSID; with
     * neither it returns the text unformatted.
     */
    private String getGoProConnectingWarnigBySSID(int id){
        String res = getString(id);
        String net = PreferenceManager.getDefaultSharedPreferences(this).getString("NETWORK_CONNECTION",null);
        if(net == null){
            if(mGoProNetwork!= null && mGoProNetwork.getValue() != null){
                res = String.format(getString(id), mGoProNetwork.getValue());
            }
        }else{
            res = String.format(getString(id), net);
        }
        return res;
    }

    @Override
    public void youCanToContinue(boolean b) {

    }

    /**
     * Opens the map update screen with the files, provided the maps folder exists or can be made;
     * an empty or null list shows a no-update dialog with id 7315241.
     */
    @Override
    public void setFilesDataList(ArrayList<ORVMapsUpdateActivity.FileData> val) {
        setDialogBarVisibility(false);
        mList = val;
        if (mList != null && mList.size() > 0) {
            String url = ORVMapsUpdateActivity.getOtaServerAddress(this);
            File file = Environment.getExternalStorageDirectory();
            String path  = file.getAbsoluteFile() +"/maps";

            File f = new File(path);
            if (f.isDirectory() || f.mkdir()) {

                ORVMapsUpdateActivity.startORVMapUpdateActivityForResult(
                        this,
                        getString(R.string.ID_COMMON_CANCEL_BUTTON),
                        path,
                        url,
                        val,
                        mDbUpgradeFiles);

            }
        } else {
            getBarManager().showOkDialog(getString(R.string.ID_WARNING_NO_NEW_MAP_UPDATE), 7315241, 0);
        }
        unselectList();
    }

    @Override
    public String getGAMetricTrakableName() {
        return "Settings_7.0";
    }
    
    @Override
    public void onProductSelected(Bundle product) {
        addProductDetailsFragment(true,product);
    }

    @Override
    public void onPurchaseResult(ProductDetailsFragment.ProductDetailsFragmentListener.ResultCode result) {
        onBackPressed();
    }

    /**
     * Main list resource for the given login state.
     */
    private int getSettingsResID(boolean logon) {

        return logon? R.array.settings_logon : R.array.settings_logoff;
    }
    /**
     * Positions to hide in the main list: camera when the build has no GoPro, kernel update on
     * other hardware, and purchases, navigation and map view for non-PND users without premium.
     * Returns null when nothing is hidden.
     */
    ArrayList<Integer> getSettingsHiddenList(){
        ArrayList<Integer> arr = new ArrayList<Integer>();
        boolean bShowGoProItem  = getResources().getBoolean(R.bool.build_configuration_gopro);

        int index = UIUtils.getIndexByValueInStringResArray(this, mResId,R.string.ID_CONNECT_YOUR_CAMERA);
        if(!bShowGoProItem && index >= 0){
            arr.add(index);
        }
        boolean isPND_v2 = OdUtils.isPndHW_V2(this);
        index = UIUtils.getIndexByValueInStringResArray(this, mResId,R.string.ID_SETTINGS_ITEM_KERNEL_UPDATE);
        if(!isPND_v2 && index >= 0){
            arr.add(index);
        }
        if(!OdUtils.isPND(this) && !mStoreInstance.isLicensed(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST)){
            //Hide In APP Purchases
            index = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES);
            if(index >= 0){
                arr.add(index);
            }
            //Hide Navigation
            index = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_ITEM_NAVIGATION);
            if(index >= 0){
                arr.add(index);
            }
            //Hide Map View
            index = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_MAP_VIEW);
            if(index >= 0){
                arr.add(index);
            }
        }
        if(arr.size() <= 0){
            arr = null;
        }
        return arr;
    }
    /**
     * Builds the navigation application list: row 0 is the default-application header,
     * applications follow with keys 1 to n, and None is last with key n+1. Three applications give
     * keys 0 to 4 with None at 4, and a null list gives None at 1. The saved application is
     * checked and its name saved; if none matches, None is saved and checked. The list is screen
     * 73.
     */
    @Override
    public void setResult(ArrayList<ApplicationInfo> result) {
        setDialogBarVisibility(false);
        updateSettingsHeadlessFragmentToActiveKey();
        if (mAdaptedList != null) {
            mAdaptedList.clear();
        } else {
            mAdaptedList = new ArrayList<ORVTextListFragment.TexListItemData>();
        }

        int i = 0;
        mAdaptedList.add(new ORVTextListFragment.TexListItemData(i, getString(R.string.ID_NAVIGATION_DEFAULT_APP), null, null, true, false));
        if (result != null) {
            for (i = 1; i <= result.size(); i++) {
                ApplicationInfo o = result.get(i - 1);
                if (o.className != null && o.className.contains("GoogleMapsApplication")) {
                    mAdaptedList.add(new ORVTextListFragment.TexListItemData(i, getString(R.string.ID_GOOGLE_MAPS),  o.packageName, null, true, false));
                } else {
                    mAdaptedList.add(new ORVTextListFragment.TexListItemData(i, o.loadLabel(getPackageManager()).toString(), o.packageName, null, true, false));
                }
            }
        }else{
            i = 1;
        }
        //last is NONE
        mAdaptedList.add(new ORVTextListFragment.TexListItemData(i, getString(R.string.ID_NAVIGATION_NONE),  getString(R.string.ID_NONE_VALUE), null, true, false));
        //set TOP BAR
        mButtonCap = getString(R.string.ID_SETTINGS);
        mTitle = getString(R.string.ID_SETTINGS_ITEM_NAVIGATION);
        mShowLeftArrow = true;
        addTopBar();


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        ArrayList<Integer> noSelArr = new ArrayList<Integer>();
        noSelArr.add(0);

        ArrayList<Integer> checkedArr = new ArrayList<Integer>();
        int sel = getCheckedPosInNavigationList();
        if(sel > 0){
            checkedArr.add(sel);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(getString(R.string.PREF_NAVIGATION_APP_NAME), mAdaptedList.get(sel).getValue());
            editor.commit();
        }else{
            //NONE selected
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(getString(R.string.PREF_KEY_MAP_NAVIGATION), getString(R.string.ID_NONE_VALUE));
            editor.putBoolean("VN_INSTEAD_OF_P2P", true);
            editor.commit();
            checkedArr.add(i);
        }

        // single choice list of navigation apps
        addTextListFragment(true, 1, false, "ADAPTED_LIST",	
                noSelArr,
                null,
                checkedArr,
                73);  


        getBarManager().addEmtyBottomBar();
        mBars.add(73);

    }
    /**
     * Returns the key of the row whose info matches the saved value, ignoring case; row 0 is never
     * matched, and -1 means no match.
     */
    protected int getCheckedPosInNavigationList() {
        int res = -1;

        String packageName = getStringSetting(getString(R.string.PREF_KEY_MAP_NAVIGATION));
        if (packageName != null && mAdaptedList != null) {
            for (ORVTextListFragment.TexListItemData item : mAdaptedList) {
                if (item.getKey() > 0 && packageName.toLowerCase().equals(item.getInfo().toLowerCase())) {
                    res = item.getKey();
                    break;
                }
            }
        }

        return res;
    }

    /**
     * A new kernel or map update redraws the main list so those rows become selectable.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences pr, String key) {
        if(key.equals("OTAKernelUpdates.Version.Ini") || key.equals("OTA_MAP_UPDATE_AVAILABLE")){
             mResId = getSettingsResID(isLoggedIn);
            updateFragment(mResId,"SETTINGS_MAIN_LIST" ,false ,true , true);
        }
    }

    /**
     * Stores progress in the worker's arguments and, while the wish list is not ready and some
     * data arrived, puts a percentage in the dialog title: 300 of 1200 gives "25" followed by
     * "%.".
     */
    @Override
    public void onUpdated(long total, long loaded) {
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        boolean isReady = false;
        boolean isVectorMap = false;
        
        if (null != headlessFragment) {

            Bundle args = headlessFragment.getArguments();
            args.putLong("DOWNLOAD_VALUE", loaded);
            args.putLong("TOTAL_VALUE", total);

            isReady = ((SettingsHeadLessFragment) headlessFragment).isWishListReady();
            isVectorMap = args.getBoolean("MAP_LAYER", false);
        }

        if (!isReady) {
            if (loaded > 0) {
                final String str = getString(isVectorMap ? R.string.ID_SETTINGS_LOADING_VECTOR_MAPS
                        : R.string.ID_SETTINGS_LOADING_RASTER_MAPS).toString();
                String mes = String.format(str, String.valueOf((int)(1.0 * loaded / total * 100))) + "%.";

                getBarManager().bringDialogBarToFront();
                getBarManager().getDialogBar().setTitle(mes);
            }
        }

    }

    /**
     * Resets progress, restores viewport clipping for raster maps if it was on, then shows success
     * or the failure dialog.
     */
    @Override
    public void onCompleted(boolean bSuccess) {

        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        if (null != headlessFragment) {
            Bundle args = headlessFragment.getArguments();
            args.putLong("DOWNLOAD_VALUE", 0);
            args.putLong("TOTAL_VALUE", 0);
            boolean isVectorMap = args.getBoolean("MAP_LAYER", false);
            if(!isVectorMap){
                boolean bIsVCE = args.getBoolean("IS_VIEWPORT_CLIPPING_ENABLED",true);
                if(bIsVCE){
                    OnlineRasterMapsManager orm_manager = EngineManager.getEngineManager().getEngine().getOnlineRasterMapsManager();
                    orm_manager.EnableViewportClipping();
                }
           }
        }

        if (bSuccess) {
            mActiveKey = KEY_SAVE_MAP_TO_WISH_LIST_OK;
            updateSettingsHeadlessFragmentToActiveKey();

            getBarManager().showOkDialog(R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNC_SUCCESS, 0);
        } else {
            createErrorDialogBar(R.string.ID_MAP_SAVE_FAILED_MESSAGE, 7);
        }
    }


    @Override
    public void onLicensesUpdated(LicensingClientErrorCodes result) {

    }
    /**
     * Links settings rows to their string resource ids, returned by getValue.
     */
    public enum ItemsGroup
    {
        Softaware_Update(R.string.ID_SETTINGS_ITEM_SOFTWARE_UPDATE),
        Map_Update(R.string.ID_SETTINGS_ITEM_MAPS_UPDATE),

        Acount_Profile(R.string.ID_ACCOUNT_PROFILE),             
        Social_Networks(R.string.ID_SETTINGS_ITEM_SOCIAL_NETWORKS),
        Achievements(R.string.ID_ACHIEVEMENTS),
        In_App_Purchases(R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES),
        Courses(R.string.ID_SETTINGS_ITEM_COURSES),

        Resets(R.string.ID_SETTINGS_ITEM_RESETS),
        Delete_Account(R.string.ID_RESETS_DELETE_ACCOUNT),  

        Product_Info(R.string.ID_SETTINGS_ITEM_PRODUCT_INFO), 

        Camera(R.string.ID_CONNECT_YOUR_CAMERA),
        Camera_HERO3(R.string.ID_CAMERA_HERO3),
        Camera_HERO4(R.string.ID_CAMERA_HERO4), 
        Camera_Preview(R.string.ID_CAMERA_PREVIEW),
        Camera_Gallery(R.string.ID_GALLERY),


        Settings_General(R.string.ID_SETTINGS_ITEM_GENERAL),  
        Settings_Map_display(R.string.ID_SETTINGS_ITEM_MAP_DISPLAY),
        Settings_Map_Save(R.string.ID_SETTINGS_ITEM_MAP_SAVE), 
        Settings_Kernel_Update(R.string.ID_SETTINGS_ITEM_KERNEL_UPDATE),
        Settings_Saved_Maps(R.string.ID_SAVED_MAPS),
        Settings_Navigation(R.string.ID_SETTINGS_ITEM_NAVIGATION),  

        Settings_Support(R.string.ID_SETTINGS_ITEM_USER_VOICE);

        final int resourceId;
        private ItemsGroup(int id) {
            this.resourceId = id;
        }

        public int getValue() {
            return resourceId;
        }
    }
    /**
     * Verifier carried in the editor intent. It has no fields, so writeToParcel writes nothing and
     * the parcel constructor reads nothing.
     */
    public static class PasswordVerifierImplementation implements Parcelable, EditNameActivity.InputVerifier {

        /**
         * Rejects input under 6 characters and, when asked, input that fails
         * hasPasswordValidFormat, showing a dialog each time. An exception, such as one from null
         * input, lets the input through.
         */
        @Override
        public boolean verifyInput(String input, EditNameActivity activity, boolean checkPasswordFormat) {
            // Check, if password has minimal length
            try {
                if (input.length() < 6)
                {
                    activity.getBarManager().showOkDialog(R.string.ID_PASSWORD_INCORRECT_LENGTH, 0);
                    return false;
                }
                else if (checkPasswordFormat)
                {
                    // Check valid password format
                    int passwordFormat = ORVTextItemsGroupListActivity.hasPasswordValidFormat(input);
                    if (passwordFormat > 0)
                    {
                        activity.getBarManager().showOkDialog(R.string.ID_WARNING_INCORRECT_PASSWORD, 0);
                        return false;
                    }
                }
            } catch (Exception e) {
                return true;
            }
            
            return true;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
        }

        public static final Parcelable.Creator<PasswordVerifierImplementation> CREATOR = new Parcelable.Creator<PasswordVerifierImplementation>() {
            @Override
            public PasswordVerifierImplementation createFromParcel(Parcel in) {
                return new PasswordVerifierImplementation(in);
            }

            @Override
            public PasswordVerifierImplementation[] newArray(int size) {
                return new PasswordVerifierImplementation[size];
            }
        };

        private PasswordVerifierImplementation(Parcel in) {
        }

        public PasswordVerifierImplementation() {
        }
    }

}
